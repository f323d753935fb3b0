package io.confluent.resourcemanager.api.client;

/**
 * Stand-in for one event of a Resource Manager watch stream. SNAPSHOT events carry no continue
 * token; END_OF_SNAPSHOT and STREAM_READY carry no object.
 */
public record WatchEvent<T>(EventType eventType, T object, String continueToken) {
  public enum EventType {
    SNAPSHOT,
    END_OF_SNAPSHOT,
    CREATED,
    UPDATED,
    DELETED,
    STREAM_READY
  }
}
