/*
 * Shows a full-screen WebView under a top bar that has a refresh action and a thin loading bar,
 * with a no-internet overlay laid on top when offline. Page callbacks from ProstutiWebView write
 * the progress, loading and error state, and that state drives the refresh icon's rotation, the
 * progress bar and the overlay. Connectivity arrives two ways: as an observed flow (isOnline) for
 * recomposition, and as direct isCurrentlyConnected() checks inside click handlers. A page is
 * reloaded when connectivity returns with an error flagged, when refresh is tapped while
 * connected, or when "check again" succeeds. Back presses exit only when two arrive within two
 * seconds.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.network.NetworkMonitor
import com.example.ui.components.ProstutiWebView
import com.example.ui.theme.ProstutiGreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * TopAppBar is an experimental Material3 API, so the opt-in is required for this function to
 * compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    networkMonitor: NetworkMonitor,
    onShowFileChooser: ((ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean)?,
    onFinishActivity: () -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    
    // Using the synchronous check as the initial value lets the first frame reflect real
    // connectivity before the flow emits.
    val isOnline by networkMonitor.isOnline().collectAsState(initial = networkMonitor.isCurrentlyConnected())
    
    // Holds the WebView's 0–100 load percentage; it is not reset when a new page starts.
    var progress by remember { mutableIntStateOf(0) }
    // Starts true, so the progress bar and icon rotation are active from the first composition.
    var isLoading by remember { mutableStateOf(true) }
    var hasPageError by remember { mutableStateOf(false) }
    var isCheckingConnection by remember { mutableStateOf(false) }
    // Starting at 0 makes the first back press always fall into the toast branch, because the
    // elapsed time is huge.
    var lastBackPressTime by remember { mutableLongStateOf(0L) }

    // remember keeps one WebView instance across recompositions, so page history and loaded
    // content survive UI updates.
    val webView = remember {
        WebView(context)
    }

    // The angle moves once toward 360 while loading and back to 0 afterwards, which gives a single
    // turn rather than a continuous spin.
    val refreshRotation by animateFloatAsState(
        targetValue = if (isLoading) 360f else 0f,
        label = "refresh_rotation"
    )

    // Auto reconnect/reload when internet restored
    LaunchedEffect(isOnline) {
        // The effect runs on first composition and on every change of isOnline, but reloads only
        // if an earlier failure was recorded.
        if (isOnline && hasPageError) {
            hasPageError = false
            webView.reload()
        }
    }

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .testTag("main_screen"),
        topBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Top app bar with only a refresh action
                TopAppBar(
                    title = {
                        Spacer(modifier = Modifier.width(0.dp))
                    },
                    modifier = Modifier
                        .testTag("clean_top_bar"),
                    actions = {
                        // Refresh action
                        IconButton(
                            onClick = {
                                if (networkMonitor.isCurrentlyConnected()) {
                                    // A direct connectivity check is used here because the
                                    // collected isOnline value can lag behind the real state.
                                    hasPageError = false
                                    webView.reload()
                                } else {
                                    // Flagging an error while offline makes the overlay condition
                                    // true, so tapping refresh offline brings up the no-internet
                                    // screen.
                                    hasPageError = true
                                }
                            },
                            modifier = Modifier.testTag("refresh_button")
                        ) {
                            Icon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = stringResource(R.string.refresh_page),
                                modifier = Modifier.rotate(refreshRotation),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                        titleContentColor = MaterialTheme.colorScheme.onSurface
                    )
                )

                // Page loading progress
                if (isLoading && progress < 100) {
                    // The lambda maps percent to a fraction, e.g. 45 becomes 0.45; the bar
                    // disappears at 100 or whenever loading ends.
                    LinearProgressIndicator(
                        progress = { progress / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(2.5.dp)
                            .testTag("page_loading_indicator"),
                        color = ProstutiGreen,
                        trackColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                }
            }
        }
    ) { innerPadding ->
        // WebView Main Container Area handling loading/errors/connections
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // WebView Viewer component
            ProstutiWebView(
                webView = webView,
                onLoadingProgressChanged = { newProgress ->
                    progress = newProgress
                    if (newProgress >= 100) {
                        // Loading can end here at 100% before onPageFinished arrives, which hides
                        // the bar slightly earlier.
                        isLoading = false
                    }
                },
                onPageStarted = {
                    isLoading = true
                },
                onPageFinished = {
                    isLoading = false
                    // Clear errors upon page finish while connected
                    if (networkMonitor.isCurrentlyConnected()) {
                        // The error is kept if the finish happened while disconnected, so an
                        // offline failure still shows the overlay.
                        hasPageError = false
                    }
                },
                onPageError = {
                    hasPageError = true
                    isLoading = false
                },
                onShowFileChooser = onShowFileChooser,
                onBackPress = { 
                    // Back press closes the app after double tap
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastBackPressTime < 2000) {
                        // A second press within 2000 ms exits, e.g. presses at t and t+1500; a
                        // press at t+2500 instead shows the toast again and restarts the window.
                        onFinishActivity()
                    } else {
                        // Each press outside the window becomes the new reference time.
                        lastBackPressTime = currentTime
                        Toast.makeText(context, context.getString(R.string.exit_prompt), Toast.LENGTH_SHORT).show()
                    }
                }
            )

            // Error screen overlay shown while offline when the load failed or nothing has loaded yet
            AnimatedVisibility(
                visible = !isOnline && hasPageError || (!isOnline && progress == 0),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Declared after the WebView inside the Box, so it draws on top of it. With &&
                // binding tighter than ||, it shows when offline and either an error is flagged or
                // no progress was ever reported. Because progress keeps its last value, once a
                // page has partly loaded only hasPageError can bring the overlay back.
                NoInternetScreen(
                    isLoading = isCheckingConnection,
                    onCheckAgain = {
                        coroutineScope.launch {
                            // Passed into NoInternetScreen as its isLoading flag, so the pause
                            // below is visible to the user.
                            isCheckingConnection = true
                            // The coroutine suspends without blocking the UI thread and is
                            // cancelled if the screen leaves composition.
                            delay(600) // brief pause before re-checking
                            // The check is made once, after the pause, rather than read from the
                            // collected flow.
                            val checkResult = networkMonitor.isCurrentlyConnected()
                            isCheckingConnection = false
                            if (checkResult) {
                                hasPageError = false
                                // Clearing the error first lets the overlay fade out as soon as
                                // the reload starts, since the other overlay term is false while
                                // online.
                                webView.reload()
                            } else {
                                // The toast reuses the no-internet title string as its message.
                                Toast.makeText(context, context.getString(R.string.no_internet_title), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                )
            }
        }
    }
}
