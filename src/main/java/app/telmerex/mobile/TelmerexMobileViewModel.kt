/*
 * Keeps the login session, loading and error flags, and a pending order link as Compose state that
 * only this class can set. A successful login stores the session and starts a loop that fetches
 * order notifications every 30 seconds. Each poll sends the last-seen timestamp and shows a
 * notification for every order newer than it, oldest first. After a login or a logout the first
 * poll only sets the timestamp. Logout stops the loop and clears all state.
 */
package app.telmerex.mobile

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class TelmerexMobileViewModel(application: Application) : AndroidViewModel(application) {
    var session by mutableStateOf<AndroidDashboardSession?>(null)
        private set

    var loading by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    var pendingOrderUrl by mutableStateOf<String?>(null)
        private set

    private var pollingJob: Job? = null
    /**
     * Holds the marker that order timestamps are compared to as strings. Null means there is no
     * marker yet.
     */
    private var lastSeenOrderAt: String? = null

    fun login(host: String, email: String, password: String) {
        viewModelScope.launch {
            loading = true
            errorMessage = null
            try {
                val nextSession = withContext(Dispatchers.IO) {
                    AndroidMobileApi.login(host = host, email = email, password = password)
                }
                session = nextSession
                // Resetting the marker means the first poll for this session records a baseline
                // and does not notify about orders that already exist.
                lastSeenOrderAt = null
                startOrderPolling(nextSession)
            } catch (error: Exception) {
                errorMessage = error.message ?: "Não foi possível acessar o painel."
            } finally {
                loading = false
            }
        }
    }

    fun updateNotificationPermission(context: Context, granted: Boolean) {
        // Without a session there is no device to register, so the permission result is dropped.
        val currentSession = session ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                AndroidMobileApi.registerDevice(
                    context = context,
                    session = currentSession,
                    permission = if (granted) "granted" else "denied",
                )
            } catch (_: Exception) {
                // The answer is sent again with the next permission result.
            }
        }
    }

    fun openOrder(url: String) {
        pendingOrderUrl = url
    }

    fun markOrderOpened() {
        pendingOrderUrl = null
    }

    fun logout() {
        // The loop holds its own copy of the session, so clearing the session alone would not stop
        // polling.
        pollingJob?.cancel()
        pollingJob = null
        session = null
        pendingOrderUrl = null
        lastSeenOrderAt = null
    }

    private fun startOrderPolling(currentSession: AndroidDashboardSession) {
        // Cancels any earlier loop, so a second login never leaves two loops polling at once.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            while (isActive) {
                try {
                    val response = withContext(Dispatchers.IO) {
                        AndroidMobileApi.orderNotifications(currentSession, lastSeenOrderAt)
                    }
                    val newest = response.orders.maxByOrNull { it.createdAt }
                    val seen = lastSeenOrderAt
                    // On the first poll the marker is still null, so nothing is shown.
                    if (seen != null) {
                        response.orders
                            .filter { it.createdAt > seen }
                            .sortedBy { it.createdAt }
                            .forEach { order ->
                                showNewOrderNotification(getApplication(), order)
                            }
                    }
                    // If the orders have createdAt values "10:05" and "10:07", the marker becomes
                    // "10:07". If the list is empty, the marker becomes serverTime, so the next
                    // poll counts only orders created after that time.
                    lastSeenOrderAt = newest?.createdAt ?: response.serverTime
                } catch (_: Exception) {
                    // Keep the dashboard usable; the next poll will retry.
                }
                // The wait also runs after a failed poll, so errors are retried at the same pace.
                delay(30_000)
            }
        }
    }
}
