/*
 * Shares the pending order URL as Compose snapshot state, so composables reading pendingUrl
 * recompose when it changes.
 */
package app.telmerex.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object OrderNavigationBus {
    const val EXTRA_ORDER_URL = "telmerex.order_url"
    var pendingUrl by mutableStateOf<String?>(null)
}
