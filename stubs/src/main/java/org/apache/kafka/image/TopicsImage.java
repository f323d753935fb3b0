package org.apache.kafka.image;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stand-in for the topics of the broker's metadata image. A tenant's topics are named with its
 * tenant prefix.
 */
public record TopicsImage(Map<String, TopicImage> topicsByName) {
  public TopicsImage(TopicImage... topics) {
    this(Arrays.stream(topics).collect(Collectors.toMap(TopicImage::name, Function.identity())));
  }

  public Set<String> topicsByTenant(String tenantPrefix) {
    return topicsByName.keySet().stream()
        .filter(name -> name.startsWith(tenantPrefix))
        .collect(Collectors.toSet());
  }

  public TopicImage getTopic(String name) {
    return topicsByName.get(name);
  }
}
