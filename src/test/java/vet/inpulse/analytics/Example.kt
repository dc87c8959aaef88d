/*
 * Walks through the database on an in-memory driver. It creates the schema, saves one event of
 * each type, and prints the two oldest. It then prunes up to the row at offset 1 and prints what
 * remains. Finally it saves key-value pairs, overwriting one, and prints single and full lookups.
 * Output goes only to standard out, and nothing outlives the process.
 */
package vet.inpulse.analytics

import app.cash.sqldelight.EnumColumnAdapter
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import vet.inpulse.analytics.db.Database
import vet.inpulse.analytics.db.Events
import vet.inpulse.analytics.db.KeyValue
import vet.inpulse.analytics.model.Trackable

public fun main() {
  val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
  Database.Schema.create(driver)
  val database = Database(driver, Events.Adapter(EnumColumnAdapter()))

  val events = database.eventsQueries
  events.saveEvent(Events("u1", null, "m1", Trackable.Type.IDENTIFY, "2026-12-16T10:00:00Z", """{"plan":"pro"}""", null, null, null, null))
  events.saveEvent(Events("u1", null, "m2", Trackable.Type.TRACK, "2026-12-16T10:01:00Z", null, "Signed In", """{"via":"email"}""", null, null))
  events.saveEvent(Events("u1", null, "m3", Trackable.Type.SCREEN, "2026-12-16T10:02:00Z", null, null, null, "Home", null))
  events.saveEvent(Events("u1", null, "m4", Trackable.Type.GROUP, "2026-12-16T10:03:00Z", null, null, null, null, "clinic-7"))
  println("oldest 2 events:")
  events.selectLastEvents(2).executeAsList().forEach(::println)

  // Offset 1 is the second saved event, so pruning up to it leaves only the SCREEN and GROUP
  // events.
  val lastToDrop = events.selectEventRowAtOffset(1).executeAsOne()
  events.deleteOldestEvents(lastToDrop)
  println("after pruning up to rowid $lastToDrop:")
  events.selectLastEvents(10).executeAsList().forEach(::println)

  val keyValues = database.keyValueQueries
  keyValues.saveKeyValue(KeyValue("anonymousId", "a-123"))
  keyValues.saveKeyValue(KeyValue("userId", "u1"))
  // This overwrites the earlier userId, so the getKey below prints u2, and the missing key prints
  // null.
  keyValues.saveKeyValue(KeyValue("userId", "u2"))
  println("getKey(userId): ${keyValues.getKey("userId").executeAsOneOrNull()}")
  println("getKey(never saved): ${keyValues.getKey("never saved").executeAsOneOrNull()}")
  println("getAllKeys: ${keyValues.getAllKeys().executeAsList()}")
}
