package kafka.server.link;

import org.apache.kafka.common.Uuid;

/**
 * Stand-in for the broker's data of one cluster link.
 */
public record ClusterLinkData(Uuid linkId) {
}
