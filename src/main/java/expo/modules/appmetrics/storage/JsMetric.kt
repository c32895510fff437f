/*
 * A mutable copy of a stored metric, shaped for handing across to the JS side. fromPayload copies
 * the stored fields directly and turns the params JSON text into a map through AttributeConverter.
 */
package expo.modules.appmetrics.storage

import Cb.a_2
import Cb.e_2

import Ib.x_2

import db.MetricEntity
import logging.AttributeConverter

@x_2
data class JsMetric(
    @property:a_2
    var timestamp: String,
    @property:a_2
    var category: String,
    @property:a_2
    var name: String,
    @property:a_2
    var value: Double,
    @property:a_2
    var routeName: String?,
    @property:a_2
    var updateId: String?,
    @property:a_2
    var params: Map<String, Any?>?,
) : e_2 {

    /**
     * The only conversion from a stored metric; the metric's id and session id are not carried
     * into the copy.
     */
    companion object {
        /**
         * The stored metric's fields are copied unchanged; only params (JSON text) become a map.
         */
        fun fromPayload(metric: MetricEntity): JsMetric = JsMetric(
            timestamp = metric.timestamp,
            category = metric.category,
            name = metric.name,
            value = metric.value,
            routeName = metric.routeName,
            updateId = metric.updateId,
            params = AttributeConverter.convert(metric.params),
        )
    }
}
