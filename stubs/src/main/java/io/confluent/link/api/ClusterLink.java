package io.confluent.link.api;

import java.util.Optional;

import org.apache.kafka.common.Uuid;

/**
 * Stand-in for a cluster link in the broker's metadata image.
 */
public record ClusterLink(Uuid linkId, String linkName, String remoteClusterId,
                          Optional<String> tenantPrefix, ClusterLinkConfig.LinkMode linkMode) {
}
