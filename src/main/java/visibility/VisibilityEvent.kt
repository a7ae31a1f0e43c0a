/*
 * Watches window insets on the activity's content view. The last reported state is kept in shown,
 * which starts as false, so a keyboard that is hidden at the first dispatch is never reported.
 * Each call replaces any earlier insets listener on that view.
 */
package visibility

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object VisibilityEvent {
    /** Tells the listener whether the soft keyboard is shown on the activity's window, once per change. */
    fun setEventListener(activity: Activity, listener: (Boolean) -> Unit) {
        val content = activity.findViewById<View>(android.R.id.content)!!
        var shown = false
        ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
            val visible = insets.isVisible(WindowInsetsCompat.Type.ime())
            if (visible != shown) {
                shown = visible
                listener(visible)
            }
            // Default handling still runs, and its result is passed on.
            ViewCompat.onApplyWindowInsets(view, insets)
        }
    }
}
