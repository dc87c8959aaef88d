/*
 * Stores analytics events in the Events table and reads them back through a SqlDriver, with the
 * Events adapter turning the type field to and from its stored string form. Writes notify
 * listeners registered under "Events", so any live Query from the two reads runs again after a row
 * is added or deleted. The two reads bind their parameter on each execution, not when the query is
 * built. Passing the rowid returned for offset n to deleteOldestEvents removes the oldest n+1
 * rows.
 */
package vet.inpulse.analytics.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import vet.inpulse.analytics.model.Trackable

/**
 * The same adapter encodes type on insert and decodes it on read, so both directions must agree on
 * the string form.
 */
public class EventsQueries(
  driver: SqlDriver,
  private val EventsAdapter: Events.Adapter,
) : TransacterImpl(driver) {
  /**
   * Rows come back in ascending rowid order, so these are the first `value_` rows inserted that are
   * still present. A null type column makes the `!!` throw before the mapper runs.
   */
  public fun <T : Any> selectLastEvents(value_: Long, mapper: (
    userId: String?,
    anonymousId: String?,
    messageId: String?,
    type: Trackable.Type,
    timestamp: String?,
    traits: String?,
    event: String?,
    properties: String?,
    name: String?,
    groupId: String?,
  ) -> T): Query<T> = SelectLastEventsQuery(value_) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      EventsAdapter.typeAdapter.decode(cursor.getString(3)!!),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)
    )
  }

  /**
   * Builds Events from the ten columns, passed in the same order as the table's columns.
   */
  public fun selectLastEvents(value_: Long): Query<Events> = selectLastEvents(value_) { userId, anonymousId, messageId, type, timestamp, traits, event, properties, name, groupId ->
    Events(
      userId,
      anonymousId,
      messageId,
      type,
      timestamp,
      traits,
      event,
      properties,
      name,
      groupId
    )
  }

  /**
   * Yields the rowid at zero-based position `value_` in rowid order, or no row when fewer rows
   * exist. With rowids 5, 6, 7 and 8, offset 2 gives 7.
   */
  public fun selectEventRowAtOffset(value_: Long): Query<Long> = SelectEventRowAtOffsetQuery(value_) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Every column is bound as a string by position, 0 to 9, matching the INSERT column list. No
   * rowid is bound, so SQLite assigns it.
   */
  public fun saveEvent(Events: Events) {
    driver.execute(1150124869, """INSERT INTO Events (userId, anonymousId, messageId, type, timestamp, traits, event, properties, name, groupId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 10) {
          bindString(0, Events.userId)
          bindString(1, Events.anonymousId)
          bindString(2, Events.messageId)
          bindString(3, EventsAdapter.typeAdapter.encode(Events.type))
          bindString(4, Events.timestamp)
          bindString(5, Events.traits)
          bindString(6, Events.event)
          bindString(7, Events.properties)
          bindString(8, Events.name)
          bindString(9, Events.groupId)
        }
    // Without this call, observers of either read would keep results that no longer match the
    // table.
    notifyQueries(1150124869) { emit ->
      emit("Events")
    }
  }

  /**
   * Removes every row whose rowid is at most the argument. With rows 5, 6, 7 and 8, passing 7
   * removes 5, 6 and 7 and leaves 8.
   */
  public fun deleteOldestEvents(rowid: Long) {
    driver.execute(208693787, """DELETE FROM Events WHERE Events.rowid <= ?""", 1) {
          bindLong(0, rowid)
        }
    notifyQueries(208693787) { emit ->
      emit("Events")
    }
  }

  /**
   * Keeps value_ so that each re-run after a notification uses the same limit. It listens under
   * "Events", the same name the writes emit.
   */
  private inner class SelectLastEventsQuery<out T : Any>(
    public val value_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Events", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Events", listener = listener)
    }

    /**
     * Under SQLite, a negative limit returns every row, and zero returns none.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(679396419, """SELECT * FROM Events ORDER BY Events.rowid ASC LIMIT ?""", mapper, 1) {
      bindLong(0, value_)
    }

    override fun toString(): String = "Events.sq:selectLastEvents"
  }

  /**
   * Same listener wiring as the other read, so a save or delete makes it run again.
   */
  private inner class SelectEventRowAtOffsetQuery<out T : Any>(
    public val value_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Events", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Events", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-53615206, """SELECT Events.rowid id FROM Events ORDER BY Events.rowid ASC LIMIT 1 OFFSET ?""", mapper, 1) {
      bindLong(0, value_)
    }

    override fun toString(): String = "Events.sq:selectEventRowAtOffset"
  }
}
