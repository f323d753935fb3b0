package org.apache.kafka.metadata;

import org.apache.kafka.image.MetadataImage;

/**
 * Stand-in for the broker's metadata cache: holds the current metadata image, which the host side
 * replaces.
 */
public class KRaftImageMetadataCache {
  private volatile MetadataImage currentImage;

  public KRaftImageMetadataCache(MetadataImage image) {
    this.currentImage = image;
  }

  public MetadataImage currentImage() {
    return currentImage;
  }

  public void setImage(MetadataImage image) {
    this.currentImage = image;
  }
}
