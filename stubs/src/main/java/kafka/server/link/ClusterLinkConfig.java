package kafka.server.link;

/**
 * Stand-in for the broker's cluster link configuration names.
 */
public final class ClusterLinkConfig {
  private ClusterLinkConfig() {
  }

  public static String ClusterLinkPrefixProp() {
    return "cluster.link.prefix";
  }
}
