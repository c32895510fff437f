/*
 * Checks that the OT request types encode to OTLP-style JSON and decode back. Metric and log
 * bodies are matched against exact fragments or whole strings. Compact and pretty output must both
 * decode to equal objects. The collector's answer must parse. Each attribute value kind must
 * round-trip, while empty, unknown or doubled value kinds are refused. everyKind covers every
 * OTValue kind, including arrays and key-value lists nested two deep, and two tests reuse it.
 */
package app.observe

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class OTJsonTest {
    private val everyKind = listOf(
        OTAttribute.ofString("s", "text"),
        OTAttribute("i", OTValue.IntValue(42)),
        OTAttribute("d", OTValue.DoubleValue(1.5)),
        OTAttribute("b", OTValue.BoolValue(true)),
        OTAttribute("a", OTValue.ArrayValue(listOf(OTValue.IntValue(1), OTValue.ArrayValue(listOf(OTValue.StringValue("x")))))),
        OTAttribute("kv", OTValue.KvListValue(listOf(OTAttribute("inner", OTValue.KvListValue(listOf(OTAttribute.ofString("k", "v"))))))),
    )

    @Test
    fun metricsEncodeToOtlpJsonAndBack() {
        val body = OTRequestBody(listOf(OTEvent(
            resource = OTMetadata(listOf(OTAttribute.ofString("service.name", "app"))),
            scopeMetrics = listOf(OTScopeMetrics(OTScope("metrics", "1.0"), listOf(
                OTMetric("ms", "load", OTGauge(listOf(OTDataPoint(1000L, 2.5, everyKind)))),
            ))),
            schemaUrl = "https://schema",
        )))
        // false gives compact text with no spaces after ":" or ",". The fragment checks below
        // depend on that.
        val compact = body.toJsonString(false)
        assertTrue(compact.contains("\"resourceMetrics\":[{\"resource\":{\"attributes\":[{\"key\":\"service.name\",\"value\":{\"stringValue\":\"app\"}}]}"))
        // The int is written as the string "42". timeUnixNano, checked below, stays a bare number.
        assertTrue(compact.contains("{\"key\":\"i\",\"value\":{\"intValue\":\"42\"}}"))
        assertTrue(compact.contains("{\"key\":\"a\",\"value\":{\"arrayValue\":{\"values\":[{\"intValue\":\"1\"},{\"arrayValue\":{\"values\":[{\"stringValue\":\"x\"}]}}]}}}"))
        // The trailing "," shows that the data point's attributes follow asDouble.
        assertTrue(compact.contains("\"gauge\":{\"dataPoints\":[{\"timeUnixNano\":1000,\"asDouble\":2.5,"))
        val pretty = body.toJsonString(true)
        // Pretty output puts the top key on a new line indented by four spaces.
        assertTrue(pretty.contains("\n    \"resourceMetrics\": ["))
        // Both forms decode to an object equal to the original, so neither loses a field.
        assertEquals(body, Json.decodeFromString(OTRequestBody.serializer(), compact))
        assertEquals(body, Json.decodeFromString(OTRequestBody.serializer(), pretty))
    }

    @Test
    fun logsEncodeWithoutNullDroppedCount() {
        val record = OTLogRecord(5L, 6L, 9, "INFO", OTValue.StringValue("started"), listOf(OTAttribute.ofString("k", "v")))
        val body = OTLogsRequestBody(listOf(OTResourceLogs(OTMetadata(emptyList()), listOf(OTScopeLogs(OTScope("logs", "1"), listOf(record))), "")))
        val json = body.toJsonString(false)
        // The whole string is compared, so any extra key, such as a null dropped count, would fail
        // the test. An empty schemaUrl is still written.
        assertEquals(
            "{\"resourceLogs\":[{\"resource\":{\"attributes\":[]},\"scopeLogs\":[{\"scope\":{\"name\":\"logs\",\"version\":\"1\"}," +
                "\"logRecords\":[{\"timeUnixNano\":5,\"observedTimeUnixNano\":6,\"severityNumber\":9,\"severityText\":\"INFO\"," +
                "\"body\":{\"stringValue\":\"started\"},\"attributes\":[{\"key\":\"k\",\"value\":{\"stringValue\":\"v\"}}]}]}],\"schemaUrl\":\"\"}]}",
            json,
        )
    }

    @Test
    fun collectorAnswerDecodes() {
        val answer = Json.decodeFromString(OTServiceResponse.serializer(), "{\"partialSuccess\":{\"rejectedDataPoints\":3}}")
        // The rejected total comes to 3 from rejectedDataPoints alone.
        assertEquals(3, answer.partialSuccess!!.getRejectedTotal())
        // An empty answer leaves partialSuccess null.
        assertNull(Json.decodeFromString(OTServiceResponse.serializer(), "{}").partialSuccess)
    }

    @Test
    fun eachKindRoundTripsAndNumbersAreAcceptedForInt() {
        for (attribute in everyKind) {
            val json = Json.encodeToString(OTValue.serializer(), attribute.value)
            assertEquals(attribute.value, Json.decodeFromString(OTValue.serializer(), json))
        }
        // A bare number is accepted for intValue, even though encoding writes a string.
        assertEquals(OTValue.IntValue(7), Json.decodeFromString(OTValue.serializer(), "{\"intValue\":7}"))
        // An arrayValue without a values key decodes as an empty list.
        assertEquals(OTValue.ArrayValue(emptyList()), Json.decodeFromString(OTValue.serializer(), "{\"arrayValue\":{}}"))
        // doubleValue 1.0 stays a double and is not equal to IntValue(1).
        assertFalse(OTValue.IntValue(1) == Json.decodeFromString(OTValue.serializer(), "{\"doubleValue\":1.0}"))
    }

    @Test
    fun unknownOrEmptyAnyValueIsRefused() {
        // Each of these must be refused: no kind at all, a bytesValue kind, two kinds at once, and
        // a plain string instead of an object.
        for (bad in listOf("{}", "{\"bytesValue\":\"AA==\"}", "{\"stringValue\":\"a\",\"boolValue\":true}", "\"plain\"")) {
            assertThrows(SerializationException::class.java) { Json.decodeFromString(OTValue.serializer(), bad) }
        }
    }
}
