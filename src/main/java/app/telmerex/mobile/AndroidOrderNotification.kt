/*
 * Carries one order from the notifications reply; formattedTotal divides cents by 100.0, so 1234
 * becomes "R$ 12,34".
 */
package app.telmerex.mobile

import java.util.Locale

data class AndroidOrderNotification(
    val id: String,
    val code: String,
    val customerName: String?,
    val totalCents: Long,
    val createdAt: String,
    val adminUrl: String?,
) {
    val formattedTotal: String
        get() =
            String.format(Locale("pt", "BR"), "R$ %.2f", totalCents / 100.0)
                .replace('.', ',')
}
