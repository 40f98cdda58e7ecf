// Stand-in for com.hannesdorfmann.debugoverlay (DebugOverlay): not served, and its overlay window
// only shows debug lines; here each line goes to the log.
package com.hannesdorfmann.debugoverlay

import android.content.Context
import android.util.Log

class DebugOverlay private constructor() {

    fun log(message: String) {
        Log.d(TAG, message)
    }

    companion object {
        private const val TAG = "DebugOverlay"
        private val instance = DebugOverlay()

        @JvmStatic
        fun with(context: Context?): DebugOverlay = instance
    }
}
