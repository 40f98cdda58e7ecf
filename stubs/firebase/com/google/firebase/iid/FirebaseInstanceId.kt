// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid): the instance-id server
// cannot be reached here, so an id and a token are generated once per process and handed out
// through the real play-services-tasks Task API.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {

    /**
     * Random UUID strings, unlike the service's id and token formats.
     */
    private val result = InstanceIdResult(UUID.randomUUID().toString(), UUID.randomUUID().toString())

    /** A completed task with this process's id and token. */
    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(result)

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
