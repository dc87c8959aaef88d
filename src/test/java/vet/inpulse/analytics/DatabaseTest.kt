/*
 * Checks the generated queries against an in-memory SQLite database that the field initialisers
 * build, creating the schema before the Database wraps the driver. The event tests establish that
 * selectLastEvents returns the oldest rows in insertion order. They also show that pruning by a
 * row id removes every row up to and including it. The key-value tests check replacement and null
 * values. The last test checks that each write notifies only the listeners on its own table.
 */
package vet.inpulse.analytics

import app.cash.sqldelight.EnumColumnAdapter
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import vet.inpulse.analytics.db.Database
import vet.inpulse.analytics.db.Events
import vet.inpulse.analytics.db.KeyValue
import vet.inpulse.analytics.model.Trackable

class DatabaseTest {
  private val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { Database.Schema.create(it) }
  private val database = Database(driver, Events.Adapter(EnumColumnAdapter()))
  private val events = database.eventsQueries
  private val keyValues = database.keyValueQueries

  /**
   * Every text column carries n, so the rows differ and a failed comparison shows which row moved.
   */
  private fun event(n: Int, type: Trackable.Type) =
    Events("u$n", "a$n", "m$n", type, "t$n", "tr$n", "e$n", "p$n", "n$n", "g$n")

  @Test
  fun saveEventThenSelectLastEventsGivesTheOldestRows() {
    // One row per enum constant, four in all, saved in declaration order.
    val saved = Trackable.Type.values().mapIndexed { i, type -> event(i, type) }
    saved.forEach(events::saveEvent)

    // Despite its name, selectLastEvents(3) yields the first three saved rows, and a limit above
    // the row count returns all four.
    assertEquals(saved.take(3), events.selectLastEvents(3).executeAsList())
    assertEquals(saved, events.selectLastEvents(10).executeAsList())
    // The mapper overload receives columns in table order, so the third argument is messageId and
    // the fourth is type.
    assertEquals(
      listOf(Trackable.Type.IDENTIFY to "m0", Trackable.Type.TRACK to "m1"),
      events.selectLastEvents(2) { _, _, messageId, type, _, _, _, _, _, _ -> type to messageId!! }.executeAsList(),
    )
  }

  @Test
  fun deleteOldestEventsUpToTheRowAtOffset() {
    val saved = (1..4).map { event(it, Trackable.Type.TRACK) }
    saved.forEach(events::saveEvent)

    // Offset 1 is the second saved row. Deleting up to it removes rows 1 and 2 and leaves two
    // rows, so offset 2 no longer exists.
    val rowid = events.selectEventRowAtOffset(1).executeAsOne()
    events.deleteOldestEvents(rowid)

    assertEquals(saved.drop(2), events.selectLastEvents(10).executeAsList())
    assertNull(events.selectEventRowAtOffset(2).executeAsOneOrNull())
  }

  @Test
  fun saveKeyValueThenGetKey() {
    keyValues.saveKeyValue(KeyValue("userId", "u1"))
    // A second save of userId leaves one row holding u2.
    keyValues.saveKeyValue(KeyValue("userId", "u2"))
    keyValues.saveKeyValue(KeyValue("traits", null))

    assertEquals(listOf(KeyValue("userId", "u2")), keyValues.getKey("userId").executeAsList())
    assertEquals(KeyValue("traits", null), keyValues.getKey("traits").executeAsOne())
    // A key that was never saved gives no row at all, unlike traits, which gives a row whose value
    // is null.
    assertNull(keyValues.getKey("never saved").executeAsOneOrNull())
  }

  @Test
  fun getAllKeysListsEveryKey() {
    keyValues.saveKeyValue(KeyValue("a", "1"))
    keyValues.saveKeyValue(KeyValue("b", null))

    // The rows are compared as a set so the assertion does not depend on row order.
    assertEquals(setOf(KeyValue("a", "1"), KeyValue("b", null)), keyValues.getAllKeys().executeAsList().toSet())
  }

  @Test
  fun writesNotifyListenersOfTheirOwnTable() {
    var eventsChanged = 0
    var keyValueChanged = 0
    // Each write to Events counts once for the Events listener and never for the KeyValue one, so
    // the save and the delete make 2 to 0.
    events.selectLastEvents(1).addListener { eventsChanged++ }
    keyValues.getAllKeys().addListener { keyValueChanged++ }

    events.saveEvent(event(1, Trackable.Type.SCREEN))
    events.deleteOldestEvents(1)
    assertEquals(2 to 0, eventsChanged to keyValueChanged)

    keyValues.saveKeyValue(KeyValue("a", "1"))
    assertEquals(2 to 1, eventsChanged to keyValueChanged)
  }
}
