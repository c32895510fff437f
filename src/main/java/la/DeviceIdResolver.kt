/*
 * Returns an id for this install. The first call makes a random UUID and saves it in private
 * preferences, and later calls return that saved id.
 */
package la

import android.content.Context
import java.util.UUID

/** One random id for this install, made on first use and kept in shared preferences. */
object DeviceIdResolver {
    private const val PREFS = "app_metrics"
    private const val KEY = "device_id"

    /**
     * Only one caller at a time runs this, so two simultaneous first calls cannot store two
     * different ids. commit writes synchronously before the id is returned.
     */
    @Synchronized
    fun resolve(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY, it).commit()
        }
    }
}
