/*
 * Keeps string settings in a KeyValue table: lookup by key, a scan of all rows, and an
 * insert-or-replace write. saveKeyValue emits "KeyValue", and both reads listen under that name,
 * so they run again after each save.
 */
package vet.inpulse.analytics.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class KeyValueQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The key column is read with !!, so a null key throws. A null value is passed through.
   */
  public fun <T : Any> getKey(key: String, mapper: (key: String, value_: String?) -> T): Query<T>
      = GetKeyQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  public fun getKey(key: String): Query<KeyValue> = getKey(key) { key_, value_ ->
    KeyValue(
      key_,
      value_
    )
  }

  /**
   * Built with the Query factory and listens on "KeyValue". There is no ORDER BY, so the row order
   * is whatever SQLite returns.
   */
  public fun <T : Any> getAllKeys(mapper: (key: String, value_: String?) -> T): Query<T> = Query(-1515543280, arrayOf("KeyValue"), driver, "KeyValue.sq", "getAllKeys", "SELECT * FROM KeyValue") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  public fun getAllKeys(): Query<KeyValue> = getAllKeys { key, value_ ->
    KeyValue(
      key,
      value_
    )
  }

  public fun saveKeyValue(KeyValue: KeyValue) {
    // An existing row is replaced only when a uniqueness constraint conflicts. Otherwise the
    // insert adds another row.
    driver.execute(668419264, """INSERT OR REPLACE INTO KeyValue (key, value) VALUES (?, ?)""", 2) {
          bindString(0, KeyValue.key)
          bindString(1, KeyValue.value_)
        }
    notifyQueries(668419264) { emit ->
      emit("KeyValue")
    }
  }

  private inner class GetKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("KeyValue", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("KeyValue", listener = listener)
    }

    /**
     * Matches key by equality, so it yields every row with that key, or none.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1721238970, """SELECT * FROM KeyValue WHERE key = ?""", mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "KeyValue.sq:getKey"
  }
}
