package org.apache.kafka.image;

import org.apache.kafka.server.common.MetadataVersion;

/**
 * Stand-in for the features of the broker's metadata image; the metadata version is null until
 * it is known.
 */
public record FeaturesImage(MetadataVersion metadataVersion) {
  public MetadataVersion metadataVersionOrThrow() {
    if (metadataVersion == null) {
      throw new IllegalStateException("No metadata version is known");
    }
    return metadataVersion;
  }
}
