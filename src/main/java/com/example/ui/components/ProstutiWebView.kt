/*
 * Shows a WebView owned by the caller at full screen and relays its page events to callbacks. The
 * factory configures that one instance by turning on JavaScript and DOM storage. It installs
 * clients that forward page start, finish, main-frame errors, progress and file-chooser requests,
 * and then requests HOME_URL. Back presses are intercepted so the page's history is used before
 * the caller's onBackPress.
 */
package com.example.ui.components

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

// The site's home page, loaded once when the WebView is first shown.
const val HOME_URL = "https://www.example.com/"

@Composable
fun ProstutiWebView(
    webView: WebView,
    onLoadingProgressChanged: (Int) -> Unit,
    onPageStarted: () -> Unit,
    onPageFinished: () -> Unit,
    onPageError: () -> Unit,
    onShowFileChooser: ((ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean)?,
    onBackPress: () -> Unit
) {
    // Back goes through the page's history first, then to the screen.
    BackHandler {
        if (webView.canGoBack()) webView.goBack() else onBackPress()
    }

    AndroidView(
        factory = {
            webView.apply {
                // Both are off by default in WebView, so pages that rely on scripts or web storage
                // need them on.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // The overrides call the lambdas captured when factory ran. Later recompositions
                // that pass new lambdas do not replace them.
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        onPageStarted()
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        onPageFinished()
                    }

                    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                        // A failed image or script inside the page is no page error.
                        if (request?.isForMainFrame == true) onPageError()
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        onLoadingProgressChanged(newProgress)
                    }

                    // With no handler given, false tells the WebView that the callback will not be
                    // invoked.
                    override fun onShowFileChooser(
                        webView: WebView?,
                        filePathCallback: ValueCallback<Array<Uri>>?,
                        fileChooserParams: FileChooserParams?
                    ) = onShowFileChooser?.invoke(filePathCallback, fileChooserParams) ?: false
                }
                // Sits inside factory, so the request is made when the view is created, not on
                // every recomposition.
                loadUrl(HOME_URL)
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}
