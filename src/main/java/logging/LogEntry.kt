package logging

/** A stored log as handed to insert listeners and JS; attributes is a JSON object as text. */
data class LogEntry(
    val timestamp: String,
    val name: String,
    val body: String?,
    val severity: String,
    val attributes: String?,
)
