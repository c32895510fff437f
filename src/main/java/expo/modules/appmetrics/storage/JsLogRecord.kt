/*
 * Holds one log entry as a mutable data class with a timestamp, name, optional body, severity and
 * optional attribute map, built from a LogEntry by fromLog. The nested PropertyAccessor object
 * keeps one static description of the record: its five properties in declaration order with
 * indices 0 to 4, plus the data-class methods. It also reads or writes a property chosen by index.
 * getIntrospectionData hands out that shared description, so the indices listed there must match
 * the branches of the index-based get and set methods.
 */
package expo.modules.appmetrics.storage

import Ib.x_2
import logging.AttributeConverter
import logging.LogEntry
import tc.f_2
import tc.h_2
import tc.i_2
import tc.j_2
import tc.k_2
import tc.l_2
import tc.s_2
import tc.t_2

/**
 * The properties are var so that __pika$PropertySet can assign them in place; body and attributes
 * are the only nullable ones.
 */
@x_2
data class JsLogRecord(
    @Cb.a_2
    var timestamp: String,

    @Cb.a_2
    var name: String,

    @Cb.a_2
    var body: String?,

    @Cb.a_2
    var severity: String,

    @Cb.a_2
    var attributes: Map<String, Any?>?,
) : Cb.e_2,
    j_2 {
    // Index-based property access backing the introspection data of JsLogRecord.
    object PropertyAccessor : l_2 {
        /**
         * Built once and shared. Each property entry pairs a name with its index (timestamp 0,
         * name 1, body 2, severity 3, attributes 4), and that index must equal its when branch
         * below. body's type entry differs from the other strings, and attributes describes a
         * nullable Map of string keys to nullable values.
         */
        @JvmField
        val introspectionData = i_2(
            JsLogRecord::class.java,
            arrayOf(
                f_2(x_2::class.java, emptyMap()),
            ),
            arrayOf(
                k_2(
                    "timestamp",
                    t_2.PUBLIC,
                    arrayOf(f_2(Cb.a_2::class.java, emptyMap())),
                    s_2.l,
                    0,
                    this,
                    false,
                    true,
                    false,
                ),
                k_2(
                    "name",
                    t_2.PUBLIC,
                    arrayOf(f_2(Cb.a_2::class.java, emptyMap())),
                    s_2.l,
                    1,
                    this,
                    false,
                    true,
                    false,
                ),
                k_2(
                    "body",
                    t_2.PUBLIC,
                    arrayOf(f_2(Cb.a_2::class.java, emptyMap())),
                    s_2.m,
                    2,
                    this,
                    false,
                    true,
                    false,
                ),
                k_2(
                    "severity",
                    t_2.PUBLIC,
                    arrayOf(f_2(Cb.a_2::class.java, emptyMap())),
                    s_2.l,
                    3,
                    this,
                    false,
                    true,
                    false,
                ),
                k_2(
                    "attributes",
                    t_2.PUBLIC,
                    arrayOf(f_2(Cb.a_2::class.java, emptyMap())),
                    s_2.i(
                        kotlin.collections.Map::class.java,
                        true,
                        listOf(
                            s_2.l,
                            s_2.h(kotlin.Any::class.java, true, null),
                        ),
                        null,
                    ),
                    4,
                    this,
                    false,
                    true,
                    false,
                ),
            ),
            arrayOf(
                h_2("component1", t_2.PUBLIC),
                h_2("component2", t_2.PUBLIC),
                h_2("component3", t_2.PUBLIC),
                h_2("component4", t_2.PUBLIC),
                h_2("component5", t_2.PUBLIC),
                h_2("copy", t_2.PUBLIC),
                h_2("toString", t_2.PUBLIC),
                h_2("hashCode", t_2.PUBLIC),
                h_2("equals", t_2.PUBLIC),
            ),
            null,
        )

        /**
         * Casts instance to JsLogRecord first, so any other object fails with ClassCastException.
         * An index outside 0 to 4 throws IndexOutOfBoundsException whose message is the index; for
         * example, 2 returns body, which may be null.
         */
        override fun `__pika$PropertyGet`(instance: Any?, propertyIndex: Int): Any? {
            return when (propertyIndex) {
                0 -> (instance as JsLogRecord).timestamp
                1 -> (instance as JsLogRecord).name
                2 -> (instance as JsLogRecord).body
                3 -> (instance as JsLogRecord).severity
                4 -> (instance as JsLogRecord).attributes
                else -> throw IndexOutOfBoundsException(propertyIndex.toString())
            }
        }

        /**
         * For indices 0, 1 and 3, a null value fails the cast to String and throws. For index 4,
         * generic erasure means only the Map type itself is checked, not its key or value types.
         */
        override fun `__pika$PropertySet`(instance: Any?, propertyIndex: Int, value: Any?) {
            when (propertyIndex) {
                0 -> (instance as JsLogRecord).timestamp = value as String
                1 -> (instance as JsLogRecord).name = value as String
                2 -> (instance as JsLogRecord).body = value as String?
                3 -> (instance as JsLogRecord).severity = value as String
                4 -> (instance as JsLogRecord).attributes = value as kotlin.collections.Map<String, Any?>?
                else -> throw IndexOutOfBoundsException(propertyIndex.toString())
            }
        }
    }

    /**
     * Every instance returns the same object, since it lives on PropertyAccessor.
     */
    override fun getIntrospectionData(): i_2 {
        return PropertyAccessor.introspectionData
    }

    companion object {
        /**
         * Copies the four string fields as they are; only attributes passes through
         * AttributeConverter.convert, whose result is stored as a Map<String, Any?>?.
         */
        fun fromLog(log: LogEntry): JsLogRecord {
            return JsLogRecord(
                timestamp = log.timestamp,
                name = log.name,
                body = log.body,
                severity = log.severity,
                attributes = AttributeConverter.convert(log.attributes),
            )
        }
    }
}
