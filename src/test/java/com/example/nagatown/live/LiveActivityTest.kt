/*
 * Drives LiveActivity under Robolectric with a player that only records what it is told. The tests
 * raise player events by calling the single registered listener directly. launch builds the
 * activity from an intent carrying the chat URL, token, user agent and, unless null, the live URL.
 * The tests check screen setup, playback across the lifecycle, toasts and dialogs for player and
 * chat events, the chat WebView, rotation, the soft keyboard and back navigation.
 */
package com.example.nagatown.live

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.amazonaws.ivs.player.ErrorType
import com.amazonaws.ivs.player.Player
import com.amazonaws.ivs.player.PlayerException
import com.amazonaws.ivs.player.PlayerView
import com.amazonaws.ivs.player.ResizeMode
import `fun`.standalone.nagatown.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveActivityTest {
    /**
     * Also the Uri that the player must report as loaded.
     */
    private val live = "https://live.example.com/stream.m3u8"

    private fun launch(urlLive: String? = live): ActivityController<LiveActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), LiveActivity::class.java)
            .putExtra("URL_CHAT", "https://chat.example.com/room?id=7")
            .putExtra("TOKEN", "tok")
            .putExtra("USER_AGENT", "NagatownTest")
        // Left out when null, to exercise the case with no live URL.
        urlLive?.let { intent.putExtra("URL_LIVE", it) }
        // setup runs create, start, postCreate, resume and visible, in that order.
        return Robolectric.buildActivity(LiveActivity::class.java, intent).setup()
    }

    /**
     * Fails with a NullPointerException when the id is absent, instead of returning null.
     */
    private fun <T : View> LiveActivity.view(id: Int): T = findViewById<T>(id)!!
    private val LiveActivity.playerView get() = view<PlayerView>(R.id.player_view)
    private val LiveActivity.player get() = playerView.player
    /**
     * single also asserts that exactly one listener was added.
     */
    private fun LiveActivity.listener() = player.listeners.single()

    /** The latest dialog shows the message, can't be cancelled, and its OK closes the screen. */
    private fun assertAlertClosesOnOk(activity: LiveActivity, message: String) {
        // Robolectric keeps the most recently shown dialog. The cast fails if it is not an
        // AppCompat AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(shadowOf(dialog).isCancelable)
        assertFalse(activity.isFinishing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the click posted, so finishing can be checked
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun opensWithActionBarKeptScreenAndLoadedPlayer() {
        val activity = launch().get()
        val bar = activity.supportActionBar!!
        val toolbar = activity.view<Toolbar>(R.id.toolbar)
        assertEquals("Back", bar.title)
        assertNotNull(toolbar.navigationIcon)
        assertEquals(Color.WHITE, (toolbar.background as ColorDrawable).color)
        // The toolbar's title is its only TextView child, and single asserts there is just one.
        val title = (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<TextView>().single()
        assertEquals(activity.getColor(R.color.textColorPrimary), title.currentTextColor)
        // The window flags must include keep-screen-on.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The player must have loaded exactly the live URL from the intent.
        assertEquals(Uri.parse(live), activity.player.loaded)
        // The player view starts with controls enabled, so false proves the activity turned them
        // off.
        assertFalse(activity.playerView.isControlsEnabled)
        assertNotNull(activity.listener())
    }

    @Test
    fun playsOnStartPausesOnStopAndReleasesOnDestroy() {
        val controller = launch()
        val player = controller.get().player
        assertTrue(player.isPlaying)
        // Pausing and stopping must pause the player, and restarting and resuming must play it
        // again.
        controller.pause().stop()
        assertFalse(player.isPlaying)
        controller.restart().resume()
        assertTrue(player.isPlaying)
        // Destroying must release the player.
        controller.pause().stop().destroy()
        assertTrue(player.isReleased)
    }

    @Test
    fun withoutLiveUrlToastsAndLoadsNothing() {
        val activity = launch(null).get()
        assertEquals("データを取得できませんでした", ShadowToast.getTextOfLatestToast())
        // With no live URL, nothing is loaded and no listener is added, yet the screen stays open.
        assertNull(activity.player.loaded)
        assertTrue(activity.player.listeners.isEmpty())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun playerErrorsToastByType() {
        val listener = launch().get().listener()
        mapOf(
            ErrorType.ERROR_AUTHORIZATION to "無効な認証です",
            ErrorType.ERROR_NOT_AVAILABLE to "現在ストリームを利用できません",
            ErrorType.ERROR_GENERIC to "エラーが発生しました"
        ).forEach { (type, text) ->
            listener.onError(PlayerException(type))
            assertEquals(text, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun networkLossToastsAndCloses() {
        val activity = launch().get()
        // Events reach the activity only through this direct call on its listener.
        activity.listener().onNetworkUnavailable()
        assertEquals("ネットワーク接続がありません", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun streamEndShowsDialogThatClosesOnOk() {
        val activity = launch().get()
        // The ENDED state must show the end-of-stream dialog.
        activity.listener().onStateChanged(Player.State.ENDED)
        assertAlertClosesOnOk(activity, "配信は終了しました")
    }

    @Test
    fun chatLoadsWithTokenSettingsAndInterface() {
        val activity = launch().get()
        val webView = activity.view<WebView>(R.id.web_view)
        val shadow = shadowOf(webView)
        // The chat URL already has a query, so the token is appended with & as idToken.
        assertEquals("https://chat.example.com/room?id=7&idToken=tok", shadow.lastLoadedUrl)
        val settings = webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.supportMultipleWindows())
        assertEquals("NagatownTest", settings.userAgentString)
        // The activity itself is the JavaScript interface named Android.
        assertSame(activity, shadow.getJavascriptInterface("Android"))
    }

    @Test
    fun chatAlertsPauseLogAndClose() {
        val activity = launch().get()
        // Called directly on the activity, with no page involved.
        activity.disableContent()
        assertFalse(activity.player.isPlaying)
        assertTrue(ShadowLog.getLogs().any {
            // The debug entry is the alert text prefixed with "LOG_DEBUG onAlert".
            it.type == Log.DEBUG && it.msg == "LOG_DEBUG onAlert 同時に視聴可能なデバイスは1つのみです。"
        })
        assertAlertClosesOnOk(activity, "同時に視聴可能なデバイスは1つのみです。")

        // A fresh activity checks the other alert, since the first one is already finishing.
        val other = launch().get()
        other.notFoundContent()
        val shown = ShadowDialog.getLatestDialog()
        assertAlertClosesOnOk(other, "提供を終了したサービスです。")
        // Once the screen is finishing, a further alert must open no new dialog.
        other.disableContent()
        assertSame(shown, ShadowDialog.getLatestDialog())
    }

    @Test
    fun rotationIsHandledInPlace() {
        val controller = launch()
        val activity = controller.get()
        val webView = activity.view<WebView>(R.id.web_view)
        // configurationChange keeps the same instance only when the activity handles the change
        // itself, which assertSame checks.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        assertSame(activity, controller.get())
        // Landscape hides the action bar and the chat and lets the video fill the screen.
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(View.GONE, webView.visibility)
        assertEquals(ResizeMode.FILL, activity.playerView.resizeMode)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.playerView.layoutParams.height)

        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        // Back in portrait, every one of those changes is undone.
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(ResizeMode.FIT, activity.playerView.resizeMode)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, activity.playerView.layoutParams.height)
    }

    @Test
    fun keyboardNarrowsAndRestoresTheVideo() {
        val activity = launch().get()
        val content = activity.view<View>(android.R.id.content)
        val playerView = activity.playerView
        val params = playerView.layoutParams as ViewGroup.MarginLayoutParams
        // Insets with the IME visible stand for the keyboard opening.
        content.dispatchApplyWindowInsets(WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true).build())
        // A positive width keeps the margin checks from passing trivially at zero.
        assertTrue(playerView.width > 0)
        // Each side margin is 15% of the width, truncated, so a 480-pixel view gets 72.
        assertEquals((playerView.width * .15).toInt(), params.leftMargin)
        assertEquals((playerView.width * .15).toInt(), params.rightMargin)
        assertEquals(ResizeMode.FIT, playerView.resizeMode)

        // Hiding the IME must clear both margins and switch the video to FILL.
        content.dispatchApplyWindowInsets(WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), false).build())
        assertEquals(0, params.leftMargin)
        assertEquals(0, params.rightMargin)
        assertEquals(ResizeMode.FILL, playerView.resizeMode)
    }

    @Test
    fun backAndUpClose() {
        val activity = launch().get()
        // Goes through the dispatcher, as a system back press would.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        val other = launch().get()
        val toolbar = other.view<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<ImageButton>().single().performClick()
        assertTrue(other.isFinishing)
    }
}
