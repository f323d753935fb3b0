package org.apache.kafka.image;

import io.confluent.link.api.MirrorTopic;

import java.util.Optional;

/**
 * Stand-in for a topic in the broker's metadata image, with its mirror data if a link mirrors it.
 */
public record TopicImage(String name, Optional<MirrorTopic> mirrorTopic) {
}
