package io.confluent.link.api;

/**
 * Stand-in for a cluster link's switchover metadata: the values that its create and alter write.
 */
public record ClusterLinkSwitchoverMetadata(SwitchoverType switchoverType, long lastUpdatedMs,
                                            SwitchoverState switchoverState, short errorCode,
                                            String errorMessage, Long controlPlaneTimestampMs,
                                            String switchoverPairId, long generation) {
  public enum SwitchoverState {
    ACTIVE,
    PASSIVE,
    PENDING_ACTIVE,
    PENDING_PASSIVE,
    INACTIVE
  }

  public enum SwitchoverType {
    UNKNOWN,
    REVERSE,
    FAILOVER,
    RESTORE
  }
}
