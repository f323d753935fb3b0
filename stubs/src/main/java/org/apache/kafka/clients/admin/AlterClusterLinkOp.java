package org.apache.kafka.clients.admin;

/**
 * Stand-in for the broker's cluster link alter operations: UPDATE writes the given switchover
 * metadata over the link's.
 */
public enum AlterClusterLinkOp {
  UPDATE
}
