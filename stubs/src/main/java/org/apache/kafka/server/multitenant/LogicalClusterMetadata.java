package org.apache.kafka.server.multitenant;

/**
 * Stand-in for the broker's metadata of one tenant's logical cluster.
 */
public interface LogicalClusterMetadata {
  String logicalClusterId();
}
