/*
 * Hosts the Compose UI and hands it a NetworkMonitor, a file-picker bridge and a way to finish the
 * activity. When the page asks for a file, the request's own intent is launched. The page's
 * callback waits in a field until the picker returns. It is then answered with the result of
 * parseResult and cleared.
 */
package com.example

import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import com.example.network.NetworkMonitor
import com.example.ui.screens.MainScreen

class MainActivity : ComponentActivity() {
    // The page's callback waiting for the picker; answered once, with null on cancel.
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Registered while the activity is being constructed, since registerForActivityResult must run
     * before the activity starts.
     */
    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
        filePathCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val networkMonitor = NetworkMonitor(this)
        setContent {
            MaterialTheme {
                MainScreen(
                    networkMonitor = networkMonitor,
                    onShowFileChooser = { callback, params ->
                        params?.createIntent()?.let { intent ->
                            filePathCallback = callback
                            // The callback is stored before launching so the result handler can
                            // answer it. With no params or no intent, false is returned and
                            // nothing is stored.
                            fileChooserLauncher.launch(intent)
                            true
                        } ?: false
                    },
                    onFinishActivity = { finish() }
                )
            }
        }
    }
}
