/*
 * Exercises MetricsStorage under Robolectric: records with their request details and end dates,
 * logs and metrics stored under a record id, and crash rows. It also covers insert listeners,
 * age-based pruning, and the JsLogRecord and JsDebugSession values built from stored rows. The
 * storage API does most of the work; the database's DAOs are called only to plant rows it would
 * not write, such as records or crash rows dated in the past. The log and metric helpers give each
 * row a session id, which insertion replaces with the record id.
 */
package expo.modules.appmetrics.storage

import database.SessionWithDetails
import db.CrashReportEntity
import db.LogEntity
import db.MetricEntity
import kotlinx.coroutines.runBlocking
import la.DeviceIdResolver
import la.RequestInfo
import logging.LogEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sa.MetricEntry
import ua.QueryString
import ua.Timing

@RunWith(RobolectricTestRunner::class)
class MetricsStorageTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Used only to plant rows the storage API would not write, such as a record or crash row dated
     * in the past.
     */
    private val database = MetricsDatabase.getInstance(context)
    private val storage = MetricsStorage(context)
    /**
     * 8 * 86400 seconds back, eight days before now: old enough for the pruning tests to see such
     * rows removed.
     */
    private val eightDaysAgo = Timing.cutoff(8 * 86400L)

    private fun log(id: String, timestamp: String, sessionId: String = "other", attributes: String? = null) =
        LogEntity(id, sessionId, timestamp, "event", "body $id", "INFO", attributes, 0)

    private fun metric(id: String, timestamp: String, routeName: String? = null, sessionId: String = "other") =
        MetricEntity(id, sessionId, timestamp, "navigation", "load", 1.5, routeName, null, null)

    /**
     * Turns lists of entities into lists of their ids, one list per argument; anything that is not
     * a LogEntity is cast to MetricEntity.
     */
    private fun ids(vararg idLists: List<Any>) = idLists.map { list -> list.map { (it as? LogEntity)?.logId ?: (it as MetricEntity).metricId } }

    /**
     * Each test starts without the records, logs, metrics or crash rows of an earlier one.
     */
    @Before
    fun clear() = runBlocking { storage.clearAll() }

    @Test
    fun storesLogsAndMetricsOfARecordAndTellsListeners() = runBlocking {
        storage.createRecord("r1", "home")
        val logsHeard = mutableListOf<LogEntry>()
        val metricsHeard = mutableListOf<MetricEntry>()
        storage.addLogsInsertListener(object : MetricsStorage.LogsInsertListener {
            override suspend fun onLogsInserted(entries: List<LogEntry>) { logsHeard += entries }
        })
        storage.addMetricsInsertListener(object : MetricsStorage.MetricsInsertListener {
            override suspend fun onMetricsInserted(entries: List<MetricEntry>) { metricsHeard += entries }
        })

        // Inserted newest first under session other, so the reads below show that logs come back
        // oldest first and carry r1 as sessionId.
        val logs = listOf(log("l2", "2024-01-01T00:00:02.000Z"), log("l1", "2024-01-01T00:00:01.000Z"))
        storage.insertLogs(logs, "r1")
        // In the first route name, token and utm_source are dropped while tab stays, which gives
        // /home?tab=2.
        storage.insertMetrics(listOf(
            metric("m2", "2024-01-01T00:00:02.000Z", "/home?token=abc&tab=2&utm_source=x"),
            metric("m1", "2024-01-01T00:00:01.000Z", "/home"),
        ), "r1")

        val stored = storage.getLogsByKey("r1")
        assertEquals(listOf("l1", "l2"), stored.map { it.logId })
        assertTrue(stored.all { it.sessionId == "r1" })
        val metrics = storage.getMetricsByKey("r1")
        assertEquals(listOf("m1", "m2"), metrics.map { it.metricId })
        assertEquals(listOf("/home", "/home?tab=2"), metrics.map { it.routeName })
        assertTrue(metrics.all { it.sessionId == "r1" })
        assertEquals(logs.map { it.toLogEntry() }, logsHeard)
        // Listeners hear entries in insert order, not sorted, with route names already cleaned.
        assertEquals(listOf("/home?tab=2", "/home"), metricsHeard.map { it.routeName })
    }

    @Test
    fun createsFindsTouchesEndsAndGroupsRecords() = runBlocking {
        // The utm_source and utm_campaign values of this query come back as the record's source
        // and campaign, and the header map is stored as JSON text.
        val query = QueryString.parse("/shop?utm_source=mail&utm_campaign=spring")!!.copy(headers = mapOf("a" to "1"))
        storage.createRecord("r1", "checkout", RequestInfo(method = "GET", host = "example.test", query = query, statusCode = 200))
        storage.createRecord("r2", "cart", sessionId = "s2")

        val record = storage.getRecordsByName("checkout")!!
        // A record created without a sessionId takes the device id from DeviceIdResolver.
        assertEquals(DeviceIdResolver.resolve(context), record.sessionId)
        assertEquals("""{"a":"1"}""", record.headers)
        assertEquals(listOf("mail", "spring", "GET", "example.test", 200), listOf(record.source, record.campaign, record.method, record.host, record.status))
        assertNull(record.endDate)
        // getRecords finds a record by its sessionId, and getAllLogs lists records, here r1 and
        // r2.
        assertEquals("r1", storage.getRecords(record.sessionId)?.id)
        assertEquals(setOf("r1", "r2"), storage.getAllLogs().map { it.id }.toSet())

        // touchRecord gives r1 a new sessionId, so the old one no longer finds it.
        storage.touchRecord("r1")
        val touched = storage.getRecordsByName("checkout")!!
        assertNotEquals(record.sessionId, touched.sessionId)
        assertNull(storage.getRecords(record.sessionId))
        // updateRecord sets an end date on r1 alone; cart keeps null.
        storage.updateRecord("r1")
        assertNotNull(storage.getRecordsByName("checkout")!!.endDate)
        assertNull(storage.getRecordsByName("cart")!!.endDate)

        val logs1 = listOf(log("a", "2024-01-01T00:00:03.000Z"), log("b", "2024-01-01T00:00:01.000Z"))
        val logs2 = listOf(log("c", "2024-01-01T00:00:02.000Z"))
        storage.insertLogs(logs1, "r1")
        storage.insertLogs(logs2, "r2")
        // Logs come back grouped per record and oldest first within a group: b at 01 before a at
        // 03.
        val grouped = storage.getLogsWithRecords(ids(logs1, logs2))
        assertEquals(listOf("r1" to listOf("b", "a"), "r2" to listOf("c")), grouped.map { it.record.id to it.logs.map { l -> l.logId } })
        val metrics = listOf(metric("m1", "2024-01-01T00:00:01.000Z"), metric("m2", "2024-01-01T00:00:02.000Z"))
        storage.insertMetrics(metrics.take(1), "r2")
        storage.insertMetrics(metrics.drop(1), "r1")
        val byRecord = storage.getMetricsWithRecords(ids(metrics))
        // In both checks the group holding the oldest entry comes first: r1 with b at 01 for logs,
        // and r2 with m1 at 01 for metrics.
        assertEquals(listOf("r2" to listOf("m1"), "r1" to listOf("m2")), byRecord.map { it.record.id to it.metrics.map { m -> m.metricId } })
    }

    @Test
    fun maintenanceRemovesOnlyOldRowsAndClears() = runBlocking {
        storage.createRecord("new", "fresh")
        // A copy of fresh, written straight through the DAO with a start date eight days back.
        database.recordDao().insert(storage.getRecordsByName("fresh")!!.copy(id = "old", name = "stale", startDate = eightDaysAgo))
        storage.insertMetrics(listOf(metric("m-old", eightDaysAgo), metric("m-new", Timing.now())), "new")

        // Only the eight-day-old metric goes; the one stamped now stays.
        storage.deleteMetricsOlderThanSevenDays()
        assertEquals(listOf("m-new"), storage.getMetricsByKey("new").map { it.metricId })
        // Drops the old record and keeps new; getAllLogs lists records.
        storage.pruneExpiredLogs()
        assertEquals(listOf("new"), storage.getAllLogs().map { it.id })
        storage.createRecord("other", "other")
        // Removes the record new itself, leaving other.
        storage.deleteLogsByKey("new")
        assertEquals(listOf("other"), storage.getAllLogs().map { it.id })
        storage.insertRecord("c1", "{}", "other")
        // clearAll empties both the records and the crash rows, where c1 was just added.
        storage.clearAll()
        assertTrue(storage.getAllLogs().isEmpty())
        assertTrue(storage.getLatestRecord().isEmpty())
    }

    @Test
    fun storesAndReadsCrashReportRows() = runBlocking {
        storage.createRecord("r1", "crashed")
        // An unattached crash row dated 60 seconds back, older than c1.
        database.crashReportDao().insert(CrashReportEntity("c0", null, "{}", Timing.cutoff(60)))
        storage.insertRecord("c1", """{"reason":"boom"}""", "r1")

        // getSessionValue returns the payload of a record's crash row, or null when the record has
        // none.
        assertEquals("""{"reason":"boom"}""", storage.getSessionValue("r1"))
        assertNull(storage.getSessionValue("r2"))
        // getLatestRecord lists crash rows newest first, whether or not they are tied to a record.
        assertEquals(listOf("c1", "c0"), storage.getLatestRecord().map { it.id })
        assertEquals("r1", storage.getLatestRecord().first().sessionId)
    }

    @Test
    fun buildsJsRecordsFromStoredRows() = runBlocking {
        val stored = log("l1", "2024-01-01T00:00:01.000Z", "r1", """{"n":1,"d":1.5,"s":"x","b":true,"z":null,"l":[1,"y"],"m":{"k":false}}""")
        // The attribute JSON is parsed into Kotlin values: whole numbers as Long, fractions as
        // Double, null kept, arrays as lists and objects as maps.
        val record = JsLogRecord.fromLog(stored.toLogEntry())
        val attributes = mapOf("n" to 1L, "d" to 1.5, "s" to "x", "b" to true, "z" to null, "l" to listOf(1L, "y"), "m" to mapOf("k" to false))
        assertEquals(JsLogRecord("2024-01-01T00:00:01.000Z", "event", "body l1", "INFO", attributes), record)

        // Indexes 0 to 4 stand for timestamp, name, body, severity and attributes. Setting writes
        // into the same record, which then equals a record built from the values set.
        val accessor = record.getIntrospectionData().properties[0].accessor
        val values = listOf("t", "n", null, "WARN", mapOf("a" to 1L))
        assertEquals(listOf(record.timestamp, record.name, record.body, record.severity, record.attributes), (0..4).map { accessor.`__pika$PropertyGet`(record, it) })
        values.forEachIndexed { i, value -> accessor.`__pika$PropertySet`(record, i, value) }
        assertEquals(JsLogRecord("t", "n", null, "WARN", mapOf("a" to 1L)), record)

        storage.createRecord("r1", "main")
        // updateRecord runs first so the session has an end date to carry over.
        storage.updateRecord("r1")
        val session = storage.getRecordsByName("main")!!
        val details = SessionWithDetails(session, listOf(metric("m1", "2024-01-01T00:00:00.000Z", "/a", "r1")), listOf(stored),
            CrashReportEntity("c1", "r1", """{"reason":"boom"}""", Timing.now()))
        // type comes from the record's name, and the crash payload is parsed into a map; with no
        // crash report, crashReport is null.
        val js = JsDebugSession.fromPayload(details)
        assertEquals(listOf("r1", "main", session.startDate, session.endDate), listOf(js.id, js.type, js.startDate, js.endDate))
        assertEquals(listOf("/a"), js.metrics.map { it.routeName })
        assertEquals(listOf(attributes), js.logs.map { it.attributes })
        assertEquals(mapOf("reason" to "boom"), js.crashReport)
        assertNull(JsDebugSession.fromPayload(details.copy(crashReport = null)).crashReport)
    }

    @Test
    fun deleteLogsByKeyCascadesToTheRecordsLogsAndMetricsOnly() = runBlocking {
        storage.createRecord("r1", "one")
        storage.createRecord("r2", "two")
        storage.insertLogs(listOf(log("l1", Timing.now())), "r1")
        storage.insertLogs(listOf(log("l2", Timing.now())), "r2")
        storage.insertMetrics(listOf(metric("m1", Timing.now())), "r1")
        storage.insertMetrics(listOf(metric("m2", Timing.now())), "r2")

        // Deleting r1 takes its logs and metrics with it; r2's rows stay.
        storage.deleteLogsByKey("r1")
        assertTrue(storage.getLogsByKey("r1").isEmpty())
        assertTrue(storage.getMetricsByKey("r1").isEmpty())
        assertEquals(listOf("l2"), storage.getLogsByKey("r2").map { it.logId })
        assertEquals(listOf("m2"), storage.getMetricsByKey("r2").map { it.metricId })
    }

    @Test
    fun pruningDetachesCrashReportsOfOldRecordsAndDropsOnlyOldOrphans() = runBlocking {
        storage.createRecord("new", "fresh")
        database.recordDao().insert(storage.getRecordsByName("fresh")!!.copy(id = "old", name = "stale", startDate = eightDaysAgo))
        storage.insertLogs(listOf(log("l-old", Timing.now())), "old")
        val dao = database.crashReportDao()
        dao.insert(CrashReportEntity("attached", "old", "{}", eightDaysAgo))
        dao.insert(CrashReportEntity("orphan-old", null, "{}", eightDaysAgo))
        dao.insert(CrashReportEntity("orphan-new", null, "{}", Timing.now()))

        // The old record and its logs go. The crash row tied to that record stays but has its
        // session set to null, although it is as old as orphan-old, which is dropped. orphan-new
        // stays.
        storage.pruneExpiredLogs()
        assertTrue(storage.getLogsByKey("old").isEmpty())
        assertEquals(setOf("attached" to null, "orphan-new" to null), dao.getAll().map { it.id to it.sessionId }.toSet())
    }

    @Test
    fun groupingFetchesOver900IdsInBatchesAndSortsAcrossThem() = runBlocking {
        storage.createRecord("r1", "many")
        // Later ids carry earlier timestamps, so the second batch holds the oldest logs.
        val logs = (0 until 950).map { log("l%04d".format(it), Timing.cutoff(it.toLong())) }
        storage.insertLogs(logs, "r1")

        // 950 ids, more than 900, are passed as lists of 500 and 450. The single group runs oldest
        // first across both lists, from l0949 down to l0000, and an empty list of lists gives no
        // groups.
        val grouped = storage.getLogsWithRecords(listOf(logs.take(500).map { it.logId }, logs.drop(500).map { it.logId }))
        assertEquals(listOf("r1"), grouped.map { it.record.id })
        assertEquals(logs.map { it.logId }.reversed(), grouped.single().logs.map { it.logId })
        assertTrue(storage.getLogsWithRecords(emptyList()).isEmpty())
    }

    @Test
    fun aThrowingListenerNeitherStopsTheNextNorUndoesTheInsert() = runBlocking {
        storage.createRecord("r1", "home")
        var heard = 0
        storage.addLogsInsertListener(object : MetricsStorage.LogsInsertListener {
            override suspend fun onLogsInserted(entries: List<LogEntry>) = throw IllegalStateException("log listener")
        })
        storage.addLogsInsertListener(object : MetricsStorage.LogsInsertListener {
            override suspend fun onLogsInserted(entries: List<LogEntry>) { heard += entries.size }
        })
        storage.addMetricsInsertListener(object : MetricsStorage.MetricsInsertListener {
            override suspend fun onMetricsInserted(entries: List<MetricEntry>) = throw IllegalStateException("metric listener")
        })
        storage.addMetricsInsertListener(object : MetricsStorage.MetricsInsertListener {
            override suspend fun onMetricsInserted(entries: List<MetricEntry>) { heard += entries.size }
        })

        // A listener that throws is passed over: the second log listener and the second metric
        // listener still count one entry each, and the rows stay stored.
        storage.insertLogs(listOf(log("l1", Timing.now())), "r1")
        storage.insertMetrics(listOf(metric("m1", Timing.now())), "r1")
        assertEquals(2, heard)
        assertEquals(1, storage.getLogsByKey("r1").size)
        assertEquals(1, storage.getMetricsByKey("r1").size)
    }

    @Test
    fun routeNamesThatAreNotUrlsAreStoredUnchanged() = runBlocking {
        storage.createRecord("r1", "home")
        storage.insertMetrics(listOf(metric("m1", Timing.now(), "not a url?key=1"), metric("m2", Timing.now(), null)), "r1")
        // Both rows share a timestamp, so they are sorted by id. A value that is no URL keeps its
        // query as is, and null stays null.
        assertEquals(listOf("not a url?key=1", null), storage.getMetricsByKey("r1").sortedBy { it.metricId }.map { it.routeName })
    }

    @Test
    fun propertyAccessorRefusesOtherIndexes() {
        val record = JsLogRecord("t", "n", "b", "INFO", null)
        val accessor = JsLogRecord.PropertyAccessor
        // Valid indexes are 0 to 4. Both -1 and 5 throw on get and set, and the failed sets leave
        // the record unchanged.
        for (index in listOf(-1, 5)) {
            assertThrows(IndexOutOfBoundsException::class.java) { accessor.`__pika$PropertyGet`(record, index) }
            assertThrows(IndexOutOfBoundsException::class.java) { accessor.`__pika$PropertySet`(record, index, "x") }
        }
        assertEquals(JsLogRecord("t", "n", "b", "INFO", null), record)
    }
}
