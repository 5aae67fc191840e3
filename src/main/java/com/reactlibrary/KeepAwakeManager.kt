/*
 * Keeps the current activity's screen on while at least one tag is held, using a tag set in the
 * companion object that every manager instance shares. activate and deactivate suspend until the
 * window flag change and tag update have run on the UI thread, or resume at once when there is
 * nothing to change or no activity is running.
 */
package com.reactlibrary

import android.app.Activity
import android.view.WindowManager

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class KeepAwakeManager(private val activityProvider: IActivityProvider) {

    interface IActivityProvider {
        fun getRunningActivity(): Activity?
    }

    companion object {
        val tags = mutableSetOf<String>()
    }

    fun isActivated() = tags.count() > 0

    suspend fun activate(tag: String) = suspendCoroutine<Unit> {
        val activity = activityProvider.getRunningActivity()
        // The activation check runs on the calling thread before posting. Once any tag is present,
        // later calls add nothing, so only the first tag is recorded.
        if (!isActivated() && activity != null) {
            activity.runOnUiThread {
                println("KeepScreenOn ENABLED")
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                tags.add(tag)
                it.resume(Unit)
            }
        } else {
            it.resume(Unit)
        }
    }

    suspend fun deactivate(tag: String) = suspendCoroutine<Unit> {
        val activity = activityProvider.getRunningActivity()
        // Any held tag is enough to clear the flag, whichever tag is passed in.
        if (isActivated() && activity != null) {
            activity.runOnUiThread {
                println("KeepScreenOn DISABLED")
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                tags.remove(tag)
                it.resume(Unit)
            }
        } else {
            it.resume(Unit)
        }
    }
}
