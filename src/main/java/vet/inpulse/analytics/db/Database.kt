/*
 * Defines the SQLite database on top of SQLDelight. The Database interface exposes the events and
 * key-value query groups, and its companion hands out the schema and builds a DatabaseImpl from a
 * driver and an Events column adapter. Both query groups use the one driver and share
 * TransacterImpl's transaction handling. The schema must be created on the driver before any query
 * runs. At version 1, migration does nothing.
 */
package vet.inpulse.analytics.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

public interface Database : Transacter {
  public val eventsQueries: EventsQueries

  public val keyValueQueries: KeyValueQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = DatabaseImpl.Schema

    public operator fun invoke(driver: SqlDriver, EventsAdapter: Events.Adapter): Database =
        DatabaseImpl(driver, EventsAdapter)
  }
}

private class DatabaseImpl(
  driver: SqlDriver,
  EventsAdapter: Events.Adapter,
) : TransacterImpl(driver), Database {
  override val eventsQueries: EventsQueries = EventsQueries(driver, EventsAdapter)

  override val keyValueQueries: KeyValueQueries = KeyValueQueries(driver)

  /**
   * Version 1 schema: create issues exactly two CREATE TABLE statements, and nothing else in the
   * shown code creates the tables.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Only type is NOT NULL and no key is declared, so SQLite's implicit rowid is the only row
      // identity and the only insertion order the event queries can use.
      driver.execute(null, """
          |CREATE TABLE Events (
          |  userId TEXT,
          |  anonymousId TEXT,
          |  messageId TEXT,
          |  type TEXT NOT NULL,
          |  timestamp TEXT,
          |  traits TEXT,
          |  event TEXT,
          |  properties TEXT,
          |  name TEXT,
          |  groupId TEXT
          |)
          """.trimMargin(), 0)
      // key is the primary key, so each key has at most one row, and the tests show that saving an
      // existing key replaces its value.
      driver.execute(null, """
          |CREATE TABLE KeyValue (
          |  key TEXT NOT NULL PRIMARY KEY,
          |  value TEXT
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // With version fixed at 1 there is nothing to migrate, so every call returns without touching
    // the driver or running callbacks.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
