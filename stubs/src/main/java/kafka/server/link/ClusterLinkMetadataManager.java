package kafka.server.link;

import io.confluent.link.api.ClusterLinkSwitchoverMetadata;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata.SwitchoverState;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata.SwitchoverType;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.admin.AlterClusterLinkOp;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.ClusterLinkNotFoundException;
import org.apache.kafka.metadata.KRaftImageMetadataCache;

import scala.Option;

/**
 * Stand-in for the broker's cluster link metadata manager. Links are looked up in the metadata
 * cache's current image; it keeps each link's config properties and switchover metadata, and its
 * create, alter and delete write that metadata as the controller would.
 */
public class ClusterLinkMetadataManager {
  private final KRaftImageMetadataCache metadataCache;
  private final Map<Uuid, Properties> configProps = new ConcurrentHashMap<>();
  private final Map<Uuid, ClusterLinkSwitchoverMetadata> switchoverMetadata = new ConcurrentHashMap<>();

  public ClusterLinkMetadataManager(KRaftImageMetadataCache metadataCache) {
    this.metadataCache = metadataCache;
  }

  public KRaftImageMetadataCache metadataCache() {
    return metadataCache;
  }

  public Option<ClusterLinkData> getClusterLinkData(String linkName) {
    return Option.apply(metadataCache.currentImage().clusterLinks().clusterLink(linkName)
        .map(link -> new ClusterLinkData(link.linkId()))
        .orElse(null));
  }

  /** The link's own properties, which the host side may change. */
  public Properties getClusterLinkConfigProps(Uuid linkId) {
    if (!exists(linkId)) {
      throw notFound(linkId);
    }
    return configProps.computeIfAbsent(linkId, id -> new Properties());
  }

  public Option<ClusterLinkSwitchoverMetadata> clusterLinkSwitchoverMetadata(Uuid linkId) {
    return Option.apply(switchoverMetadata.get(linkId));
  }

  public CompletableFuture<Void> createSwitchoverMetadata(
      Uuid linkId, long timestampMs, SwitchoverState state, String switchoverPairId, long generation) {
    return write(linkId, new ClusterLinkSwitchoverMetadata(SwitchoverType.UNKNOWN, timestampMs, state,
        (short) -1, "", null, switchoverPairId, generation));
  }

  public CompletableFuture<Void> alterClusterLink(
      Uuid linkId, AlterClusterLinkOp op, SwitchoverType type, long timestampMs, SwitchoverState state,
      short errorCode, String errorMessage, Long controlPlaneTimestampMs, String switchoverPairId,
      long generation) {
    return write(linkId, new ClusterLinkSwitchoverMetadata(type, timestampMs, state, errorCode,
        errorMessage, controlPlaneTimestampMs, switchoverPairId, generation));
  }

  public CompletableFuture<Void> deleteSwitchoverMetadata(Uuid linkId) {
    return write(linkId, null);
  }

  private CompletableFuture<Void> write(Uuid linkId, ClusterLinkSwitchoverMetadata metadata) {
    if (!exists(linkId)) {
      return CompletableFuture.failedFuture(notFound(linkId));
    }
    if (metadata == null) {
      switchoverMetadata.remove(linkId);
    } else {
      switchoverMetadata.put(linkId, metadata);
    }
    return CompletableFuture.completedFuture(null);
  }

  private boolean exists(Uuid linkId) {
    return metadataCache.currentImage().clusterLinks().linksById().containsKey(linkId);
  }

  private static ClusterLinkNotFoundException notFound(Uuid linkId) {
    return new ClusterLinkNotFoundException("Cluster link " + linkId + " does not exist");
  }
}
