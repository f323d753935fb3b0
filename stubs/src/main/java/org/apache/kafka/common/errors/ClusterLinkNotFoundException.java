package org.apache.kafka.common.errors;

/**
 * Stand-in for the broker's error for a cluster link that does not exist.
 */
public class ClusterLinkNotFoundException extends ApiException {
  public ClusterLinkNotFoundException(String message) {
    super(message);
  }
}
