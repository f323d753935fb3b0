package kafka.server;

import com.google.protobuf.util.Timestamps;
import com.io.confluent.rm.switchover.v1.InternalSwitchoverPair;
import com.yammer.metrics.core.Counter;

import io.confluent.kafka.multitenant.KafkaLogicalClusterMetadata;
import io.confluent.link.api.ClusterLink;
import io.confluent.link.api.ClusterLinkConfig.LinkMode;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata.SwitchoverType;
import io.confluent.rm.api.RmClient;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kafka.rm.RmSwitchoverMetadataPublisher;
import kafka.server.link.ClusterLinkMetadataManager;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.image.ClusterLinksImage;
import org.apache.kafka.image.FeaturesImage;
import org.apache.kafka.image.MetadataImage;
import org.apache.kafka.image.TopicImage;
import org.apache.kafka.image.TopicsImage;
import org.apache.kafka.metadata.KRaftImageMetadataCache;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.kafka.server.metrics.KafkaMetricsGroup;
import org.apache.kafka.server.multitenant.MultiTenantMetadata;

import scala.Option;

/**
 * Stand-in for the broker that hosts the publisher, as a short example: it builds one tenant with
 * one bidirectional link and the in-memory Resource Manager, creates the real publisher, starts
 * and elects it, then puts, changes and deletes InternalSwitchoverPair resources, printing what
 * the publisher did after each step.
 */
public final class ExampleBroker {
  private static final String LOCAL_CLUSTER_ID = "lkc-1";
  private static final String REMOTE_CLUSTER_ID = "lkc-2";
  private static final String PHYSICAL_CLUSTER_ID = "pkc-1";

  private ExampleBroker() {
  }

  public static void main(String[] args) throws InterruptedException {
    Uuid linkId = Uuid.randomUuid();
    KRaftImageMetadataCache metadataCache = new KRaftImageMetadataCache(new MetadataImage(
        new FeaturesImage(MetadataVersion.IBP_4_1_IV0),
        new TopicsImage(new TopicImage(LOCAL_CLUSTER_ID + "_orders", Optional.empty())),
        new ClusterLinksImage(new ClusterLink(linkId, "link-1", REMOTE_CLUSTER_ID,
            Optional.of(LOCAL_CLUSTER_ID + "_"), LinkMode.BIDIRECTIONAL))));
    ClusterLinkMetadataManager metadataManager = new ClusterLinkMetadataManager(metadataCache);
    MultiTenantMetadata tenants = new MultiTenantMetadata();
    tenants.add(new KafkaLogicalClusterMetadata(LOCAL_CLUSTER_ID, PHYSICAL_CLUSTER_ID));
    tenants.setUp(true);
    RmClient rm = new RmClient();

    RmSwitchoverMetadataPublisher publisher =
        new RmSwitchoverMetadataPublisher(rm, metadataManager, tenants);
    publisher.startup();
    publisher.onElected();

    try {
      Map<String, String> labels = Map.of("workload_id", PHYSICAL_CLUSTER_ID);
      Runnable show = () -> {
        Option<ClusterLinkSwitchoverMetadata> metadata = metadataManager.clusterLinkSwitchoverMetadata(linkId);
        System.out.println("  metadata: " + (metadata.isDefined() ? metadata.get() : "none")
            + "\n  error message: " + publisher.getErrorMessage());
      };

      System.out.println("New pair, this side active:");
      rm.put("pair-1", labels, pair("pair-1", REMOTE_CLUSTER_ID, true, "", "sp-1", 1));
      await(() -> metadataManager.clusterLinkSwitchoverMetadata(linkId).isDefined());
      show.run();

      System.out.println("Failover type set to CLEAN:");
      rm.put("pair-1", labels, pair("pair-1", REMOTE_CLUSTER_ID, true, "CLEAN", "sp-1", 1));
      await(() -> metadataManager.clusterLinkSwitchoverMetadata(linkId).exists(
          metadata -> metadata.switchoverType() == SwitchoverType.REVERSE));
      show.run();

      System.out.println("Pair deleted:");
      rm.delete("pair-1");
      await(() -> metadataManager.clusterLinkSwitchoverMetadata(linkId).isEmpty());
      show.run();

      System.out.println("Pair whose remote member has no link:");
      Counter events = new KafkaMetricsGroup(RmSwitchoverMetadataPublisher.class).newCounter("WatchEventCount");
      long seen = events.count();
      rm.put("pair-2", labels, pair("pair-2", "lkc-9", true, "", "sp-2", 1));
      await(() -> events.count() > seen);
      show.run();
    } finally {
      publisher.shutdown();
    }
  }

  /** A pair whose local member is this example's tenant, updated now. */
  public static InternalSwitchoverPair pair(String name, String remoteMemberId, boolean active,
                                            String failoverType, String switchoverPairId, long generation) {
    return InternalSwitchoverPair.newBuilder()
        .setMetadata(InternalSwitchoverPair.Metadata.newBuilder()
            .setName(name)
            .setLastUpdatedTimestamp(Timestamps.fromMillis(System.currentTimeMillis())))
        .setSpec(InternalSwitchoverPair.Spec.newBuilder()
            .setMember(InternalSwitchoverPair.Member.newBuilder()
                .setMemberId(LOCAL_CLUSTER_ID)
                .setIsActive(active))
            .setRemoteMemberId(remoteMemberId)
            .setFailoverType(failoverType)
            .setSwitchoverPairId(switchoverPairId)
            .setGeneration(generation))
        .build();
  }

  /** Polls until done, for five seconds at most; says whether it got there. */
  public static boolean await(BooleanSupplier done) throws InterruptedException {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
    while (!done.getAsBoolean()) {
      if (System.nanoTime() > deadline) {
        System.out.println("  (timed out waiting for the publisher)");
        return false;
      }
      Thread.sleep(20);
    }
    return true;
  }
}
