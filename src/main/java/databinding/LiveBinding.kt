/*
 * Inflates the live screen's layout without a parent and looks up its toolbar, player view and web
 * view once. If any of these ids is missing from the layout, construction fails with a
 * NullPointerException.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.amazonaws.ivs.player.PlayerView
import `fun`.standalone.nagatown.R

/** View binding of res/layout/live.xml. */
class LiveBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val playerView: PlayerView = root.findViewById(R.id.player_view)!!
    val webView: WebView = root.findViewById(R.id.web_view)!!

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = LiveBinding(inflater.inflate(R.layout.live, null, false))
    }
}
