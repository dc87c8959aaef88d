/*
 * Row type for the Events table: one nullable string per column except type, which is stored as
 * text and mapped to Trackable.Type through the Adapter's ColumnAdapter.
 */
package vet.inpulse.analytics.db

import app.cash.sqldelight.ColumnAdapter
import vet.inpulse.analytics.model.Trackable

public data class Events(
  public val userId: String?,
  public val anonymousId: String?,
  public val messageId: String?,
  public val type: Trackable.Type,
  public val timestamp: String?,
  public val traits: String?,
  public val event: String?,
  public val properties: String?,
  public val name: String?,
  public val groupId: String?,
) {
  public class Adapter(
    public val typeAdapter: ColumnAdapter<Trackable.Type, String>,
  )
}
