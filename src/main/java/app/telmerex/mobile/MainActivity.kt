/*
 * Starts the Compose UI and copies the order URL extra from each launching or newly delivered
 * intent into OrderNavigationBus.pendingUrl, after registering the new-orders notification channel
 * on every creation.
 */
package app.telmerex.mobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        createOrderNotificationChannel()
        // Runs before setContent, so the first composition already sees the URL; an intent without
        // the extra stores null.
        OrderNavigationBus.pendingUrl = intent.getStringExtra(OrderNavigationBus.EXTRA_ORDER_URL)
        setContent {
            App()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Overwrites unconditionally, so an intent without the extra clears any URL still pending.
        OrderNavigationBus.pendingUrl = intent.getStringExtra(OrderNavigationBus.EXTRA_ORDER_URL)
    }

    private fun createOrderNotificationChannel() {
        val channel = NotificationChannel(
            ORDER_CHANNEL_ID,
            "Novos pedidos",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Avisos de novos pedidos recebidos no Telmerex App."
        }
        // Repeated on every onCreate; an existing channel ID is not duplicated.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    companion object {
        const val ORDER_CHANNEL_ID = "telmerex_new_orders"
    }
}
