package org.apache.kafka.server.multitenant;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the broker's multi-tenant metadata: the tenants' logical clusters, and whether the
 * metadata is up. The host side adds the clusters and sets the flag.
 */
public class MultiTenantMetadata {
  private final Map<String, LogicalClusterMetadata> clusters = new ConcurrentHashMap<>();
  private volatile boolean up;

  public boolean isUp() {
    return up;
  }

  public void setUp(boolean up) {
    this.up = up;
  }

  public void add(LogicalClusterMetadata metadata) {
    clusters.put(metadata.logicalClusterId(), metadata);
  }

  public Set<String> logicalClusterIds() {
    return Set.copyOf(clusters.keySet());
  }

  public LogicalClusterMetadata metadata(String logicalClusterId) {
    return clusters.get(logicalClusterId);
  }
}
