/*
 * Reads and toggles the keep-screen-on flag on the window of the Activity last passed to
 * setActivity. Both public operations throw ActivityMissingException until an Activity is set, so
 * setActivity must be called first.
 */
package screen.awake

import android.app.Activity
import android.view.WindowManager

class KeepScreenOnManager {
    private var activity: Activity? = null

    /**
     * Assumes activity is non-null, which both public callers check before calling.
     */
    private fun isKeepScreenOnSet(): Boolean {
        val window = activity!!.window
        return window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    }

    fun getKeepScreenOn(): KeepScreenOnMessages.StatusMessage {
        if (activity == null) {
            throw ActivityMissingException()
        }

        return KeepScreenOnMessages.StatusMessage().apply {
            setEnabled(isKeepScreenOnSet())
        }
    }

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    fun setKeepScreenOn(message: KeepScreenOnMessages.ToggleMessage) {
        val activity = this.activity ?: throw ActivityMissingException()
        val current = isKeepScreenOnSet()
        // The enable field must be non-null, or this line throws.
        val needed = message.enable!!
        // The flag is only added or cleared when the current state differs, so a request that
        // matches the current state leaves the window untouched.
        if (needed) {
            if (!current) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } else if (current) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
