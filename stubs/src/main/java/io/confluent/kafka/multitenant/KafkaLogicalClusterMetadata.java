package io.confluent.kafka.multitenant;

import org.apache.kafka.server.multitenant.LogicalClusterMetadata;

/**
 * Stand-in for the broker's metadata of a Kafka logical cluster, which lives on a physical cluster.
 */
public record KafkaLogicalClusterMetadata(String logicalClusterId, String physicalClusterId)
    implements LogicalClusterMetadata {
}
