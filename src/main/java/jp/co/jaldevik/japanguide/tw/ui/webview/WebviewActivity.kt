/*
 * Shows a web page in a WebView with an optional title bar. onCreate reads the screen name, URL
 * and zoom flag from intent extras and hides the toolbar when no name was given. It then either
 * shows the no-connection dialog or sets up and loads the WebView. Links tapped in the page never
 * load inside it; each one asks for confirmation and, on yes, opens in another app through an
 * ACTION_VIEW intent.
 */
package jp.co.jaldevik.japanguide.tw.ui.webview

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import jp.co.jaldevik.japanguide.tw.BaseActivity
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.utility.DialogHelper
import jp.co.jaldevik.japanguide.tw.utility.Utility

import org.jetbrains.anko.alert

/**
 * Show content webview
 */
class WebviewActivity : BaseActivity() {
    /**
     * Stays null when the intent has no KEY_URL extra.
     */
    var link: String? = null
    /**
     * Empty unless KEY_SCREEN_NAME is passed; an empty value hides the toolbar below.
     */
    var title = ""
    /**
     * Only adds the built-in zoom controls; setSupportZoom(true) is set whether or not this is
     * true.
     */
    var isZoom = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar?)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }

        val intent = intent
        if (intent.extras != null) {
            if (intent.extras.containsKey(Constant.KEY_SCREEN_NAME)){
                title = intent.getStringExtra(Constant.KEY_SCREEN_NAME)
            }
            if (intent.extras.containsKey(Constant.KEY_URL)) {
                link = intent.getStringExtra(Constant.KEY_URL)
            }
            if (intent.extras.containsKey(Constant.IS_ZOOM)) {
                isZoom = intent.getBooleanExtra(Constant.IS_ZOOM, false)
            }
        }

        if (title.isEmpty()) {
            val toolbar = findViewById(R.id.toolbar) as Toolbar
            toolbar.visibility = View.GONE
        } else {
            val tvTitle = findViewById(R.id.tv_title) as TextView?
            if (tvTitle != null) {
                tvTitle.text = title
            }
        }

        // Without a network the WebView is never configured or loaded, so the page stays blank
        // behind the dialog.
        if (!Utility.isNetworkAvailable(this)) {
            DialogHelper.showNoConnectionDialog(this)
        } else {
            val webview = findViewById(R.id.wv) as WebView
            webview.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                }
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                }
                // Returning true keeps the WebView from navigating; the current page stays while
                // the alert decides whether the link goes to an external app.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    this@WebviewActivity.alert(getString(R.string.alert_open_weblink_content),
                            getString(R.string.alert_open_weblink)) {
                        positiveButton(getString(R.string.text_yes)) {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = request?.url
                            this@WebviewActivity.startActivity(intent)
                        }
                        negativeButton(getString(R.string.text_no)) {
                        }
                    }.show()
                    return true
                }
            }

            val webSettings = webview.settings
            webSettings.javaScriptEnabled = true
            webSettings.domStorageEnabled = true
            if (isZoom) {
                webSettings.builtInZoomControls = true
            }
            webSettings.setSupportZoom(true)
            // Together with useWideViewPort, this lays pages out at their wide viewport width and
            // starts zoomed out to fit the screen.
            webSettings.loadWithOverviewMode = true
            webSettings.useWideViewPort = true

            webview.loadUrl(link)
        }
    }

    /**
     * The toolbar Up arrow behaves the same as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
