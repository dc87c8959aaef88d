/*
 * Row type for the KeyValue table; value_ holds the nullable value column.
 */
package vet.inpulse.analytics.db

public data class KeyValue(
  public val key: String,
  public val value_: String?,
)
