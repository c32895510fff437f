// Stand-in for the host's JS-record runtime: reads and writes a record's properties by index.
package tc

interface l_2 {
    fun `__pika$PropertyGet`(instance: Any?, propertyIndex: Int): Any?

    fun `__pika$PropertySet`(instance: Any?, propertyIndex: Int, value: Any?)
}
