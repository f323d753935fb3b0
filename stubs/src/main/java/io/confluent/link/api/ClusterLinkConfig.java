package io.confluent.link.api;

/**
 * Stand-in for the broker's cluster link configuration: the modes a link has.
 */
public final class ClusterLinkConfig {
  private ClusterLinkConfig() {
  }

  public enum LinkMode {
    SOURCE,
    DESTINATION,
    BIDIRECTIONAL
  }
}
