/*
 * Stores the newest processed exit time in private shared preferences, so exits are not reported
 * twice.
 */
package crash

import android.content.Context

/** Keeps the time of the newest exit record already turned into reports, across starts. */
internal class LastProcessedExitStore(context: Context) {
  private val prefs = context.getSharedPreferences("expo_app_metrics_crash", Context.MODE_PRIVATE)

  /**
   * 0 when never set, so every record counts as newer.
   */
  fun get(): Long = prefs.getLong(KEY, 0L)

  fun set(timestampMillis: Long) {
    prefs.edit().putLong(KEY, timestampMillis).apply()
  }

  private companion object {
    const val KEY = "lastProcessedExitMillis"
  }
}
