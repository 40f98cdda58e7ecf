/*
 * A singleton object, so the same listener can be passed to every subscribe task. Success logs at
 * debug level, and failure logs at warning level with the task's exception.
 */
package jp.co.jaldevik.japanguide.tw.ui.splash

import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * The topic subscription result is only logged; the app goes on either way.
 */
object TopicSubscribeCompleteListener : OnCompleteListener<Void> {
    private const val TAG = "TopicSubscribe"

    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            Log.d(TAG, "subscribed to topic")
        } else {
            Log.w(TAG, "topic subscription failed", task.exception)
        }
    }
}
