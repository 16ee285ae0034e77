/*
 * Gives the installation a stable random ID: the first call saves a new UUID in private shared
 * preferences, and later calls return the saved one.
 */
package app.telmerex.mobile

import android.content.Context
import java.util.UUID

internal object AndroidInstallId {
    private const val PREFERENCES = "telmerex_mobile"
    private const val KEY = "android_installation_id"

    fun value(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return preferences.getString(KEY, null) ?: UUID.randomUUID().toString().also { id ->
            preferences.edit().putString(KEY, id).apply()
        }
    }
}
