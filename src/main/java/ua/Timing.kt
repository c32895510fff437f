/*
 * Produces the UTC timestamp text that the tables store, and random session ids.
 */
package ua

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Timestamps of the tables: ISO-8601 in UTC with milliseconds, such as 2024-05-01T12:00:00.000Z.
 * The fixed width makes their text order the time order.
 */
object Timing {
    /**
     * The literal 'Z' together with the UTC zone gives fixed-width UTC text. For example,
     * format(0) gives 1970-01-01T00:00:00.000Z.
     */
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /**
     * Defined as cutoff(0), so it shares the formatter and the Instant.now() clock.
     */
    fun now(): String = cutoff(0L)

    /** The time the given number of seconds ago. */
    fun cutoff(seconds: Long): String = formatter.format(Instant.now().minusSeconds(seconds))

    fun format(millis: Long): String = formatter.format(Instant.ofEpochMilli(millis))

    fun newSessionId(): String = UUID.randomUUID().toString()
}
