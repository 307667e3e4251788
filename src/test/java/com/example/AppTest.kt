/*
 * Robolectric tests drive MainActivity end to end. They fake connectivity through the shadow
 * ConnectivityManager and call the WebView's clients directly to simulate page events. What is on
 * screen is read from the Compose semantics tree by test tag. Each test starts with the INTERNET
 * capability present and advances the main looper in 50 ms steps so that frames and coroutine
 * delays run. File upload relies on a custom shadow for parseResult.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.core.view.children
import com.example.network.NetworkMonitor
import com.example.ui.components.HOME_URL
import kotlinx.coroutines.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.io.FileOutputStream
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Application-level service whose shadow state the tests change to simulate going on and
     * offline.
     */
    private val connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Looked up from the decor view on every access; the !! fails the test if no WebView is
     * attached.
     */
    private val webView get() = find(activity.window.decorView, WebView::class.java)!!
    private val page get() = shadowOf(webView)
    private val chrome get() = page.webChromeClient

    @Before
    fun online() {
        // Paused, the choreographer draws a frame at each step of idle().
        ShadowChoreographer.setPaused(true)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Gives the active network the INTERNET capability, so isCurrentlyConnected starts out
        // true.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    // A live activity would keep its composition running into the next test.
    @After
    fun destroy() {
        // Guarded because the NetworkMonitor test never builds an activity.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        idle()
    }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included.
     */
    private fun <T> find(view: View, type: Class<T>): T? =
        if (type.isInstance(view)) type.cast(view) else (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it, type) }

    // The clock runs the coroutines' delays too (kotlinx.coroutines.main.delay in pom.xml).
    private fun idle(millis: Long = 1000) = repeat((millis / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    // Robolectric tells the registered network callbacks too.
    private fun setOnline(online: Boolean) {
        shadowOf(connectivityManager).setDefaultNetworkActive(online)
        // Idling lets the emitted state recompose the screen before the next assertion.
        idle()
    }

    /**
     * Reads the merged semantics tree, so a tagged container carries its children's merged
     * content. Returns null when no node has the tag.
     */
    private fun node(tag: String) = find(activity.window.decorView, ViewRootForTest::class.java)!!.semanticsOwner
        .getAllSemanticsNodes(mergingEnabled = true).firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    private fun click(tag: String, millis: Long = 1000) {
        // Invokes the node's click action directly instead of simulating a touch, then idles so
        // its effects settle.
        node(tag)!!.config[SemanticsActions.OnClick].action!!()
        idle(millis)
    }

    private fun failOffline() {
        start()
        // The load is finished first, so going offline alone does not bring up the overlay.
        chrome.onProgressChanged(webView, 100)
        setOnline(false)
        // A main-frame request: its every answer is true.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> true }
        // A null error is passed because onReceivedError only reads request.isForMainFrame.
        page.webViewClient.onReceivedError(webView, request as WebResourceRequest, null)
        idle()
    }

    // README's start command: it saves a picture of the first screen too.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startShowsMainScreenAndLoadsHomePage() {
        start()
        assertTrue(node("main_screen") != null)
        assertEquals(HOME_URL, page.lastLoadedUrl)
        val screen = activity.window.decorView
        // Native graphics mode makes drawing the decor view produce real pixels for the saved PNG.
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        FileOutputStream("target/start.png").use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun networkMonitorReportsActiveNetworkAndCallbackChanges() {
        val monitor = NetworkMonitor(RuntimeEnvironment.getApplication())
        // isOnline must return the same Flow instance on every call.
        assertSame(monitor.isOnline(), monitor.isOnline())
        val states = mutableListOf(monitor.isCurrentlyConnected())
        // With the Unconfined dispatcher, each emission is appended on this thread during
        // setOnline.
        val collection = CoroutineScope(Dispatchers.Unconfined).launch { monitor.isOnline().collect { states += it } }
        setOnline(false)
        states += monitor.isCurrentlyConnected()
        setOnline(true)
        collection.cancel()
        // The sequence is initial check true, callback false, check false, callback true. The
        // third value shows that isCurrentlyConnected reads live state.
        assertEquals(listOf(true, false, false, true), states)
        // Cancelling collection must unregister the callback through awaitClose.
        assertEquals(0, shadowOf(connectivityManager).networkCallbacks.size)
    }

    @Test
    fun loadingBarFollowsProgress() {
        start()
        chrome.onProgressChanged(webView, 45)
        idle()
        // Progress 45 appears as 0.45 on the bar's range.
        assertEquals(0.45f, node("page_loading_indicator")!!.config[SemanticsProperties.ProgressBarRangeInfo].current)
        chrome.onProgressChanged(webView, 100)
        idle()
        assertNull(node("page_loading_indicator"))
    }

    @Test
    fun refreshReloadsOnlineAndShowsOverlayOffline() {
        start()
        click("refresh_button")
        assertEquals(1, page.reloadInvocations)
        chrome.onProgressChanged(webView, 100)
        setOnline(false)
        assertNull(node("no_internet_screen"))
        click("refresh_button")
        // Offline, refresh shows the overlay instead of reloading, so the count stays at 1.
        assertEquals(1, page.reloadInvocations)
        assertTrue(node("no_internet_screen") != null)
    }

    @Test
    fun overlayShowsWhenStartedOffline() {
        // Going offline before start means the first composition already sees no connection.
        setOnline(false)
        start()
        // The title is the first child of the overlay's root node.
        val title = node("no_internet_screen")!!.children.first().config[SemanticsProperties.Text].single().text
        assertEquals(activity.getString(R.string.no_internet_title), title)
    }

    @Test
    fun retryChecksThenReloadsOnlyWhenOnline() {
        failOffline()
        // Idles only 300 ms, so the check is still running when the state is read.
        click("retry_button", millis = 300)
        assertTrue(node("checking_connection_indicator") != null && node("retry_button") == null)
        idle()
        // A failed check shows a toast and does not reload.
        assertEquals(activity.getString(R.string.no_internet_title), ShadowToast.getTextOfLatestToast())
        assertEquals(0, page.reloadInvocations)

        // Online again before the callback has said so.
        shadowOf(connectivityManager).setNetworkCallbacksEnabled(false)
        // With callbacks disabled, only the direct check can see that the network is back, so
        // retry itself must do the reload.
        setOnline(true)
        click("retry_button")
        assertEquals(1, page.reloadInvocations)
        assertNull(node("no_internet_screen"))
    }

    @Test
    fun reconnectReloadsAfterFailedLoad() {
        failOffline()
        assertTrue(node("no_internet_screen") != null)
        // The callback's online event alone triggers the reload after a failed load.
        setOnline(true)
        assertEquals(1, page.reloadInvocations)
        assertNull(node("no_internet_screen"))
    }

    @Test
    fun backGoesBackThenPromptsBeforeExit() {
        start()
        page.setCanGoBack(true)
        // With canGoBack true, back walks the page history instead of reaching the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        page.setCanGoBack(false)
        // At the root, the first back only shows the exit prompt; the second back finishes the
        // activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(activity.getString(R.string.exit_prompt), ShadowToast.getTextOfLatestToast())
        assertTrue(!activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    // The browser engine's parseResult, which Robolectric lacks: the picked file on OK, else null.
    @Implements(WebChromeClient.FileChooserParams::class)
    class ShadowFileChooserParams {
        companion object {
            /**
             * A cancel, or a result without data, gives null, which the page takes as no file
             * chosen.
             */
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?) = data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileUploadHandsPickedFileOrNullToPage() {
        start()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val picked = Uri.parse("content://files/1")
        var answer: Array<Uri>? = null
        // The lambda stands in for the page's ValueCallback and records what it is handed.
        chrome.onShowFileChooser(webView, { answer = it }, params)
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, started.action)
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(picked, answer!!.single())

        // Reuses the earlier intent for receiveResult. The null check shows that the cancel
        // overwrote the previously picked file.
        chrome.onShowFileChooser(webView, { answer = it }, params)
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
        assertNull(answer)
    }
}
