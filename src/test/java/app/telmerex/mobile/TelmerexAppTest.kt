package app.telmerex.mobile

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TelmerexAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val api = MobileApiStandIn.demo()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun clearPendingOrder() {
        OrderNavigationBus.pendingUrl = null
    }

    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun closeAppAndApi() {
        api.close()
        controller.pause().stop().destroy()
        compose.waitForIdle()
    }

    @Test
    fun launchCreatesTheChannelKeepsTheOrderUrlAndShowsTheSignInForm() {
        launch { putExtra(OrderNavigationBus.EXTRA_ORDER_URL, "https://loja.example/dashboard/orders/1") }

        val manager = context.getSystemService(NotificationManager::class.java)
        assertEquals("Novos pedidos", manager.getNotificationChannel(MainActivity.ORDER_CHANNEL_ID).name)
        assertEquals("https://loja.example/dashboard/orders/1", OrderNavigationBus.pendingUrl)
        compose.onNodeWithText("Entrar").assertExists()
    }

    @Test
    fun signInShowsTheServersErrorThenReachesTheDashboard() {
        launch()
        signIn("errada")
        waitFor { shows("E-mail ou senha incorretos.") }

        compose.onNodeWithText("Senha").performTextReplacement("senha123")
        compose.onNodeWithText("Entrar").performClick()
        waitFor { shows("Loja Exemplo") }
    }

    @Test
    fun dashboardOpensTheSessionsPageAndSeedsItsTokensOnceLoaded() {
        val activity = launch()
        signIn()
        val webView = webView(activity.window.decorView)!!
        val session = ViewModelProvider(activity)[TelmerexMobileViewModel::class.java].session!!

        assertEquals("https://loja.example/dashboard", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        webView.webViewClient.onPageFinished(webView, session.dashboardUrl)
        assertEquals(session.bootstrapJavaScript, shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun deviceIsRegisteredWithTheNotificationAnswer() {
        val activity = launch()
        signIn()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val answer = { api.devices.values.singleOrNull()?.getString("notificationPermission") }
        waitFor { answer() == "denied" }

        // Already granted, the next sign-in answers at once, and the new answer replaces the old.
        shadowOf(context).grantPermissions(POST_NOTIFICATIONS)
        compose.onNodeWithText("Sair").performClick()
        signIn()
        waitFor { answer() == "granted" }
        assertEquals(AndroidInstallId.value(context), api.devices.keys.single())

        // Offline, a failed registration leaves the app running.
        var crash: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crash = error }
        api.close()
        ViewModelProvider(activity)[TelmerexMobileViewModel::class.java].updateNotificationPermission(context, true)
        Thread.sleep(1_000)
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(null, crash)
    }

    @Test
    fun onlyOrdersAfterTheFirstPollAreNotified() {
        api.addOrder("loja.example", "T-1", "Ana", 5_000)
        launch()
        signIn()
        waitFor(::pollScheduled)
        api.addOrder("loja.example", "T-2", "Bia", 12_345)

        ShadowLooper.idleMainLooper(30, SECONDS)
        waitFor { notifications.isNotEmpty() }
        val notification = notifications.single()
        assertEquals("Novo pedido T-2", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Bia · R$ 123,45", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun aTappedOrderNotificationOpensTheOrderInTheOpenDashboard() {
        val activity = launch()
        signIn()
        val url = "https://loja.example/dashboard/orders/7"
        showNewOrderNotification(context, AndroidOrderNotification("7", "T-7", null, 990, "", url))

        controller.newIntent(shadowOf(notifications.single().contentIntent).savedIntent)
        waitFor { shadowOf(webView(activity.window.decorView)).lastLoadedUrl == url }
        assertEquals(null, ViewModelProvider(activity)[TelmerexMobileViewModel::class.java].pendingOrderUrl)
    }

    @Test
    fun signingOutStopsPollingAndShowsTheFormAgain() {
        launch()
        signIn()
        waitFor(::pollScheduled)

        compose.onNodeWithText("Sair").performClick()
        compose.onNodeWithText("Entrar").assertExists()
        assertFalse(pollScheduled())
    }

    private fun launch(extras: Intent.() -> Unit = {}): MainActivity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.apply(extras)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return controller.get()
    }

    /** Signs in to the stand-in's store, as its owner types it; with the right password, waits for the dashboard. */
    private fun signIn(password: String = "senha123") {
        compose.onNodeWithText("Domínio da loja").performTextInput("https://Loja.example/")
        compose.onNodeWithText("E-mail").performTextInput("dona@loja.example")
        compose.onNodeWithText("Senha").performTextInput(password)
        compose.onNodeWithText("Entrar").performClick()
        if (password == "senha123") waitFor { shows("Sair") }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper()
        condition()
    }

    /** A poll is done and the next waits its 30 s on the main looper. */
    private fun pollScheduled() =
        shadowOf(Looper.getMainLooper()).lastScheduledTaskTime > Duration.ofMillis(SystemClock.uptimeMillis() + 29_000)

    private fun webView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::webView)
}
