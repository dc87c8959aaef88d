/*
 * Kinds of tracked record, stored by name in Events.type through EnumColumnAdapter.
 */
package vet.inpulse.analytics.model

public interface Trackable {
  public enum class Type {
    IDENTIFY,
    TRACK,
    SCREEN,
    GROUP,
  }
}
