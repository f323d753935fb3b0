package io.confluent.link.api;

/**
 * Stand-in for the broker's cluster link topic rules, written from the topic names: the platform
 * names its internal topics "_confluent...", ksqlDB "_confluent-ksql-...", and Kafka Streams
 * "<application ID>-<store or operator>-changelog" or "-repartition".
 */
public final class ClusterLinkUtils {
  private static final String PLATFORM_INTERNAL_PREFIX = "_confluent";
  private static final String KSQL_INTERNAL_PREFIX = "_confluent-ksql-";

  private ClusterLinkUtils() {
  }

  /** True for the platform's own internal topics, after a tenant prefix of the given length. */
  public static boolean isConfluentInternalTopic(String topic, int prefixLength) {
    String name = topic.substring(prefixLength);
    return name.startsWith(PLATFORM_INTERNAL_PREFIX) && !isKsqlOrKstreamsInternalTopic(name);
  }

  public static boolean isKsqlOrKstreamsInternalTopic(String topic) {
    return topic.startsWith(KSQL_INTERNAL_PREFIX)
        || topic.endsWith("-changelog")
        || topic.endsWith("-repartition");
  }
}
