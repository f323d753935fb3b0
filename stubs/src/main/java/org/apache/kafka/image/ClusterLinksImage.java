package org.apache.kafka.image;

import io.confluent.link.api.ClusterLink;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.common.Uuid;

/**
 * Stand-in for the cluster links of the broker's metadata image.
 */
public record ClusterLinksImage(Map<Uuid, ClusterLink> linksById) {
  public ClusterLinksImage(ClusterLink... links) {
    this(Arrays.stream(links).collect(Collectors.toMap(ClusterLink::linkId, Function.identity())));
  }

  public Optional<ClusterLink> clusterLink(String linkName) {
    return linksById.values().stream().filter(link -> link.linkName().equals(linkName)).findFirst();
  }

  public Optional<String> findLinkNameByRemoteClusterId(String remoteClusterId) {
    return linksById.values().stream()
        .filter(link -> link.remoteClusterId().equals(remoteClusterId))
        .map(ClusterLink::linkName)
        .findFirst();
  }
}
