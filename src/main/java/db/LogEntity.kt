/*
 * A stored log row, convertible to the LogEntry form.
 */
package db

import logging.LogEntry

/** A row of the `logs` table; sessionId is the id of the record the log belongs to. */
data class LogEntity(
    val logId: String,
    val sessionId: String,
    val timestamp: String,
    val name: String,
    val body: String?,
    val severity: String,
    val attributes: String?,
    val droppedAttributesCount: Int,
) {
    /**
     * Drops logId, sessionId and droppedAttributesCount; the other fields carry over unchanged.
     */
    fun toLogEntry(): LogEntry = LogEntry(timestamp, name, body, severity, attributes)
}
