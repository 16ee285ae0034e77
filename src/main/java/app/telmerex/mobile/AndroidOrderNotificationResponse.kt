/*
 * Wraps one order-notification poll result: the server's clock and the returned orders.
 */
package app.telmerex.mobile

internal data class AndroidOrderNotificationResponse(
    val serverTime: String,
    val orders: List<AndroidOrderNotification>,
)
