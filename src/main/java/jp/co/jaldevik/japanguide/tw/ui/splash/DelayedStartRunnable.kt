/*
 * isFinishing is checked when run fires, because the activity may have been closed while the post
 * was pending.
 */
package jp.co.jaldevik.japanguide.tw.ui.splash

/**
 * Runs after the splash delay and starts the permission, version and credential flow. Nothing is
 * done if the user left the splash screen meanwhile.
 */
class DelayedStartRunnable(private val activity: SplashActivity) : Runnable {
    override fun run() {
        if (!activity.isFinishing) {
            activity.checkLogin()
        }
    }
}
