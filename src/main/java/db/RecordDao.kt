/*
 * Access to the records table: insert, look up by id, name or session id, change a session id, end
 * a record, and delete by key, by age or all.
 */
package db

interface RecordDao {
    suspend fun insert(record: RecordEntity)

    suspend fun getAll(): List<RecordEntity>

    suspend fun getByIds(ids: List<String>): List<RecordEntity>

    suspend fun getByName(name: String): RecordEntity?

    suspend fun getBySessionId(sessionId: String): RecordEntity?

    suspend fun updateSessionId(id: String, sessionId: String)

    /** Ends the record: its endDate becomes now. */
    suspend fun update(id: String)

    suspend fun deleteByKey(key: String)

    suspend fun deleteBefore(timestamp: String)

    suspend fun deleteAll()
}
