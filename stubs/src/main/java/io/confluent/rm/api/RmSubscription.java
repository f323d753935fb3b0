package io.confluent.rm.api;

/**
 * Stand-in for an open Resource Manager watch stream; close stops its delivery.
 */
public interface RmSubscription {
  void close();
}
