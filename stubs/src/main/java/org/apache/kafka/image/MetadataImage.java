package org.apache.kafka.image;

/**
 * Stand-in for the broker's metadata image: the parts that the publisher reads.
 */
public record MetadataImage(FeaturesImage features, TopicsImage topics, ClusterLinksImage clusterLinks) {
}
