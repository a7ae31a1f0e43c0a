/*
 * Plays a live stream in an IVS PlayerView and shows a chat page in a WebView below it, with the
 * stream URL, chat URL, token and user agent all read from the launching Intent's extras. onCreate
 * builds the layout and toolbar, then initPlayer loads the stream and attaches the player listener
 * before loadChat opens the chat page. Losing the network, the stream ending, and the chat page's
 * JavaScript alerts each lead to finish(), directly or through an OK button. Orientation changes
 * switch between a full-screen landscape player and a portrait layout with chat, and keyboard
 * visibility narrows or restores the player. onStart and onStop play and pause the player, and
 * onDestroy releases it.
 */
package com.example.nagatown.live

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.amazonaws.ivs.player.Cue
import com.amazonaws.ivs.player.ErrorType
import com.amazonaws.ivs.player.Player
import com.amazonaws.ivs.player.PlayerException
import com.amazonaws.ivs.player.PlayerView
import com.amazonaws.ivs.player.Quality
import com.amazonaws.ivs.player.ResizeMode
import databinding.LiveBinding
import `fun`.standalone.nagatown.R
import kotlinx.coroutines.launch
import logging.DebugLogger
import visibility.VisibilityEvent

/**
 * Every lifecycle callback after onCreate reads playerView, so onCreate must reach initPlayer
 * before any of them runs.
 */
class LiveActivity : AppCompatActivity() {

    /**
     * Assigned only in initPlayer. Being lateinit, any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var playerView: PlayerView
    private lateinit var binding: LiveBinding

    /**
     * Called only from initPlayer, after load and only when a stream URL was given, so one
     * listener is registered per activity. Only onError, onNetworkUnavailable and onStateChanged
     * act.
     */
    private fun addPlayerListener() {
        playerView.player.addListener(object : Player.Listener() {
            override fun onCue(cue: Cue) {
            }

            override fun onDurationChanged(durationMs: Long) {
            }

            override fun onError(exception: PlayerException) {
                // Authorization and not-available errors get their own message, and every other
                // type gets the generic one. An error only shows a toast and leaves the screen
                // open.
                val errorMessage = when (exception.errorType) {
                    ErrorType.ERROR_AUTHORIZATION -> {
                        "無効な認証です"
                    }
                    ErrorType.ERROR_NOT_AVAILABLE -> {
                        "現在ストリームを利用できません"
                    }
                    else -> {
                        "エラーが発生しました"
                    }
                }
                Toast.makeText(
                    this@LiveActivity.applicationContext, errorMessage,
                    Toast.LENGTH_LONG
                ).show()
            }

            override fun onNetworkUnavailable() {
                Toast.makeText(
                    this@LiveActivity.applicationContext, "ネットワーク接続がありません",
                    Toast.LENGTH_LONG
                ).show()
                // Unlike onError, losing the network closes the screen right after the toast.
                finish()
            }

            override fun onQualityChanged(quality: Quality) {
            }

            override fun onRebuffering() {
            }

            override fun onSeekCompleted(positionMs: Long) {
            }

            override fun onStateChanged(state: Player.State) {
                // Only ENDED reacts. The dialog is not cancelable and ignores outside touches, so
                // OK, which finishes the activity, is the only way out.
                if (state == Player.State.ENDED) {
                    val dialog = AlertDialog.Builder(this@LiveActivity)
                    dialog.setCancelable(false)
                    dialog.setMessage("配信は終了しました")
                    dialog.setPositiveButton(android.R.string.ok) { _, _ ->
                        finish()
                    }
                    val instance = dialog.create()
                    instance.setCanceledOnTouchOutside(false)
                    instance.show()
                }
            }

            override fun onVideoSizeChanged(width: Int, height: Int) {
            }
        })
    }

    private fun hideKeyboard(activity: AppCompatActivity) {
        // With no focused view there is no window token to hide the keyboard from, so the call is
        // skipped.
        if (activity.currentFocus != null) {
            val inputManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(
                activity.currentFocus?.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS
            )
        }
    }

    private fun hideSystemBars() {
        // API 30 and later use WindowInsetsController, where a swipe brings the bars back. Older
        // versions fall back to the systemUiVisibility flags, where IMMERSIVE keeps the bars
        // hidden while the user touches the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.windowInsetsController?.let { insetController ->
                insetController.hide(WindowInsets.Type.systemBars())
                insetController.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE
            }
        } else {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    private fun hideActionBar() {
        supportActionBar?.hide()
    }

    private fun initPlayer() {
        playerView = binding.playerView
        // If the "URL_LIVE" extra is missing, only a toast is shown and no listener is added.
        // playerView is still assigned above, so onStart, onStop and onDestroy can use it.
        val liveLink = intent.getStringExtra("URL_LIVE")
        liveLink?.let {
            playerView.player.load(Uri.parse(liveLink))
            // The stream is shown without the player's built-in controls; playback is driven only
            // by onStart and onStop.
            playerView.setControlsEnabled(false)
            addPlayerListener()
        } ?: run {
            Toast.makeText(
                this.applicationContext, "データを取得できませんでした", Toast.LENGTH_SHORT
            ).show()
        }
    }

    private suspend fun loadChat() {
        // The TOKEN, URL_CHAT and USER_AGENT extras must all be present, because casting a missing
        // (null) extra to String throws.
        val token = intent.getStringExtra("TOKEN") as String
        val urlChat = intent.getStringExtra("URL_CHAT") as String
        // The token is appended with '&', so URL_CHAT must already carry a query string. For
        // example, "chat?room=1" with token "abc" becomes "chat?room=1&idToken=abc".
        val url = "$urlChat&idToken=$token"
        binding.webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.userAgentString = intent.getStringExtra("USER_AGENT") as String
            settings.setSupportMultipleWindows(true)

            // The page sees this activity as window.Android. Only the @JavascriptInterface
            // methods, disableContent and notFoundContent, are callable from it.
            addJavascriptInterface(this@LiveActivity, "Android")
        }
        binding.webView.loadUrl(url)
    }

    // Called from the chat page through the "Android" JavaScript interface.
    @Suppress("unused")
    @JavascriptInterface
    fun disableContent() {
        showAlert("同時に視聴可能なデバイスは1つのみです。")
    }

    /**
     * Same flow as disableContent, with a different message: pause, show the dialog, then finish
     * on OK.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun notFoundContent() {
        showAlert("提供を終了したサービスです。")
    }

    private fun showAlert(message: String) {
        DebugLogger.log("LOG_DEBUG onAlert $message")
        // JavaScript interface methods run on a WebView background thread, so the dialog is posted
        // to the UI thread.
        runOnUiThread {
            showAlertDialog(this, message)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape hides the bars, toolbar, keyboard and chat, and lets the player take the full
        // height in FILL mode. Portrait reverses each step. Any other orientation value leaves the
        // layout unchanged.
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                hideSystemBars()
                hideActionBar()
                hideKeyboard(this)
                binding.webView.visibility = View.GONE
                playerView.setResizeMode(ResizeMode.FILL)
                playerView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                playerView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                showSystemBars()
                showActionBar()
                binding.webView.visibility = View.VISIBLE
                playerView.setResizeMode(ResizeMode.FIT)
                playerView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                playerView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LiveBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Keeps the display awake for the whole time this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setSupportActionBar(binding.toolbar.apply {
            setTitleTextColor(
                ContextCompat.getColor(applicationContext, R.color.textColorPrimary)
            )
        })
        supportActionBar?.apply {
            title = "Back"
            setSupportActionBar(binding.toolbar)
            setHomeAsUpIndicator(R.drawable.ic_menu_ico_arrow_left)
            setDisplayHomeAsUpEnabled(true)
            setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.colorWhite
                    )
                )
            )
        }
        // Back closes the screen directly, the same as the toolbar's home button.
        onBackPressedDispatcher.addCallback(this) {
            finish()
        }
        // lifecycleScope uses Dispatchers.Main.immediate, so this block starts at once inside
        // onCreate. That sets playerView before onStart reads it, and the player is set up before
        // the chat page loads.
        lifecycleScope.launch {
            initPlayer()
            loadChat()
        }
        // Keyboard visibility changes narrow or restore the video area.
        VisibilityEvent.setEventListener(this) { isKeyboardShown ->
            updateVideoLayout(this, isKeyboardShown)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released here and is not touched again by this activity.
        playerView.player.release()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Playback resumes on every start and pauses on every stop, so leaving and returning to
        // the app pauses and resumes the stream.
        playerView.player.play()
    }

    override fun onStop() {
        super.onStop()
        playerView.player.pause()
    }

    private fun showSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.windowInsetsController?.let { insetController ->
                insetController.show(WindowInsets.Type.systemBars())
            }
        } else {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_VISIBLE)
        }
    }

    private fun showActionBar() {
        supportActionBar?.show()
    }

    companion object {
        /**
         * OK handler for showAlertDialog. It ignores the dialog and the button index and just
         * finishes the activity.
         */
        private fun onAlertDismissed(
            activity: LiveActivity,
            dialog: DialogInterface, @Suppress("UNUSED_PARAMETER") which: Int
        ) {
            activity.finish()
        }

        /**
         * Called by the keyboard visibility listener. Showing the keyboard adds side margins and
         * switches to FIT so the whole frame stays visible; hiding it clears the margins and
         * returns to FILL.
         */
        private fun updateVideoLayout(
            activity: LiveActivity,
            isKeyboardShown: Boolean
        ) {
            val playerView = activity.playerView
            if (isKeyboardShown) {
                playerView.layoutParams.apply {
                    val layoutParams = this as ViewGroup.MarginLayoutParams
                    // Each side margin is 15% of the player's current width. For example, 1080 px
                    // gives 162 px on the left and right, and the top and bottom margins are kept.
                    val margin = (playerView.width * .15).toInt()
                    layoutParams.setMargins(
                        margin,
                        layoutParams.topMargin,
                        margin,
                        layoutParams.bottomMargin
                    )
                    // Assigning the params back makes the view request a new layout, so the new
                    // margins take effect.
                    playerView.layoutParams = this
                }
                playerView.setResizeMode(ResizeMode.FIT)
            } else {
                playerView.layoutParams.apply {
                    val layoutParams = this as ViewGroup.MarginLayoutParams
                    // The keyboard-hidden case resets all four margins to zero, including top and
                    // bottom.
                    layoutParams.setMargins(0, 0, 0, 0)
                    playerView.layoutParams = this
                }
                playerView.setResizeMode(ResizeMode.FILL)
            }
        }

        private fun showAlertDialog(activity: LiveActivity, alertString: String) {
            // Skipped once the activity is finishing, for example when a second JavaScript call
            // arrives after OK was pressed. Otherwise playback pauses while the dialog is up.
            if (!activity.isFinishing) {
                activity.playerView.player.pause()
                val dialog = AlertDialog.Builder(activity)
                dialog.setCancelable(false)
                dialog.setMessage(alertString)
                dialog.setPositiveButton(android.R.string.ok) { dialog, which ->
                    onAlertDismissed(
                        activity, dialog,
                        which
                    )
                }
                val instance = dialog.create()
                instance.setCanceledOnTouchOutside(false)
                instance.show()
            }
        }
    }

}
