package org.apache.kafka.server.common;

/**
 * Stand-in for the broker's metadata versions: a few of them, oldest first, each knowing whether
 * the cluster link switchover metadata is supported.
 */
public enum MetadataVersion {
  IBP_4_0_IV0,
  IBP_4_1_IV0;

  public boolean isSwitchoverMetadataSupported() {
    return compareTo(IBP_4_1_IV0) >= 0;
  }
}
