package sa

/** A stored metric as handed to insert listeners. */
data class MetricEntry(
    val timestamp: String,
    val category: String,
    val name: String,
    val value: Double,
    val routeName: String?,
    val updateId: String?,
    val params: String?,
)
