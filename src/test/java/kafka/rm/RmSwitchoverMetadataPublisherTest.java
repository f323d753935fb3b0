/*
 * Tests RmSwitchoverMetadataPublisher against an in-memory Resource Manager, a KRaft image cache
 * and a ClusterLinkMetadataManager, subclassed here to record subscribe attempts, tenant checks
 * and create calls, or to fail them on demand. A test either drives the whole path or calls
 * processSwitchoverPairEvent directly after refreshImage. On the whole path, startup and onElected
 * open a watch, rm.put or rm.delete emit events on the stream's thread, and the publisher writes
 * switchover metadata through the manager. The mutable fields version, links, topics and pair take
 * effect only once refreshImage or process rebuilds the image. Results are read from the manager's
 * metadata for LINK_ID and from the default Yammer registry.
 */
package kafka.rm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.util.Timestamps;
import com.io.confluent.rm.switchover.v1.InternalSwitchoverPair;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricsRegistry;

import io.confluent.kafka.multitenant.KafkaLogicalClusterMetadata;
import io.confluent.link.api.ClusterLink;
import io.confluent.link.api.ClusterLinkConfig.LinkMode;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata.SwitchoverState;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata.SwitchoverType;
import io.confluent.link.api.MirrorTopic;
import io.confluent.resourcemanager.api.client.ApiException;
import io.confluent.resourcemanager.api.client.WatchEvent;
import io.confluent.resourcemanager.api.client.WatchEvent.EventType;
import io.confluent.resourcemanager.api.model.Status;
import io.confluent.rm.api.RmClient;
import io.confluent.rm.api.RmSubscription;
import io.confluent.rm.api.RmWatcher;
import io.confluent.rm.api.RmWatcher.ContinueWithToken;
import io.confluent.rm.api.RmWatcher.LoadSnapshot;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kafka.server.ExampleBroker;
import kafka.server.link.ClusterLinkMetadataManager;

import org.apache.kafka.clients.admin.AlterClusterLinkOp;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.ClusterLinkNotFoundException;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.image.ClusterLinksImage;
import org.apache.kafka.image.FeaturesImage;
import org.apache.kafka.image.MetadataImage;
import org.apache.kafka.image.TopicImage;
import org.apache.kafka.image.TopicsImage;
import org.apache.kafka.metadata.KRaftImageMetadataCache;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.kafka.server.multitenant.MultiTenantMetadata;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

import scala.Option;

/**
 * Drives the publisher as ExampleBroker hosts it: one tenant lkc-1 on pkc-1, whose one link goes
 * to lkc-2, and the in-memory RM.
 */
class RmSwitchoverMetadataPublisherTest {
  private static final String LKC = "lkc-1";
  private static final String REMOTE = "lkc-2";
  /**
   * Created once for the class, so link() and metadata() refer to the same link in every test.
   */
  private static final Uuid LINK_ID = Uuid.randomUuid();
  /**
   * The labels every put carries; the publisher's watch is expected to select them with
   * workload_id=pkc-1, taken from the tenant's physical cluster.
   */
  private static final Map<String, String> LABELS = Map.of("workload_id", "pkc-1");

  private final RecordingRm rm = new RecordingRm();
  /**
   * Counts calls to isUp, so a test can wait until the publisher has checked the tenant metadata a
   * given number of times.
   */
  private final AtomicInteger upChecks = new AtomicInteger();
  private final MultiTenantMetadata tenants = new MultiTenantMetadata() {
    @Override
    public boolean isUp() {
      upChecks.incrementAndGet();
      return super.isUp();
    }
  };
  /**
   * Built with no image; refreshImage installs one before the publisher is built, and again
   * whenever a test changes the fields below.
   */
  private final KRaftImageMetadataCache cache = new KRaftImageMetadataCache(null);
  private final FlakyManager manager = new FlakyManager(cache);
  /**
   * Version, links, topics and pair are the per-test inputs; tests and refusedPairs cases change
   * them and then need process or refreshImage to rebuild the image from them.
   */
  private MetadataVersion version = MetadataVersion.IBP_4_1_IV0;
  private ClusterLink[] links = {link(LKC + "_", LinkMode.BIDIRECTIONAL)};
  // The platform's own topic would fail the active role's check if it were not skipped.
  private TopicImage[] topics = {topic(LKC + "_orders", null), topic(LKC + "__confluent-metrics", MirrorTopic.State.MIRROR)};
  /**
   * An active pair with an empty failover type, pair ID sp-1 and generation 7, whose remote member
   * lkc-2 matches the remote cluster of the link.
   */
  private InternalSwitchoverPair pair = ExampleBroker.pair("pair-1", REMOTE, true, "", "sp-1", 7);
  private RmSwitchoverMetadataPublisher publisher;

  @BeforeEach
  void setUp() {
    MetricsRegistry registry = Metrics.defaultRegistry();
    // Removes every metric left by an earlier test's publisher, because metric() takes the first
    // match by name and metricsFollowTheWatch expects exactly eight names.
    List.copyOf(registry.allMetrics().keySet()).forEach(registry::removeMetric);
    tenants.add(new KafkaLogicalClusterMetadata(LKC, "pkc-1"));
    tenants.setUp(true);
    refreshImage();
    // Built after the registry is cleared and the image is set, so its metrics are the only ones
    // registered.
    publisher = new RmSwitchoverMetadataPublisher(rm, manager, tenants);
  }

  @AfterEach
  void tearDown() {
    publisher.shutdown();
  }

  /**
   * With an empty RM the first snapshot gives END_OF_SNAPSHOT with token 0 plus STREAM_READY, so
   * the injected SNAPSHOT makes three events; the put of "other" later becomes revision 1.
   */
  @Test
  void electionAndStartupInEitherOrderStartOneWatchAndResignationKeepsTheToken() throws Exception {
    assertEquals("internal-switchover-pair", publisher.watcherType());
    publisher.onElected();
    publisher.startup();
    publisher.startup();
    // Election before startup and a second startup must still leave one open subscription.
    awaitWatchers(1);
    assertEquals(new LoadSnapshot(), rm.lastStart());

    // After END_OF_SNAPSHOT and STREAM_READY, a snapshot pair is queued when this term ends.
    publisher.handleWatchEvent(new WatchEvent<>(EventType.SNAPSHOT, pair, null));
    await(() -> metric("WatchEventCount") == 3);
    publisher.onResigned();
    await(() -> metric("SubscriptionCount") == 0);
    publisher.onElected();
    awaitWatchers(2);
    // The new term continues from token 0, the END_OF_SNAPSHOT token of the empty first snapshot,
    // instead of loading a new snapshot.
    assertEquals(new ContinueWithToken("0"), rm.lastStart());
    // This event flushes whatever is still queued: the snapshot pair of the last term must be gone.
    rm.put("other", LABELS, withMember(pair, "lkc-9"));
    assertEquals("1", resubscribedToken());
    // The "other" pair names lkc-9 as its member, which is not a tenant here, so it writes nothing
    // itself; an empty result therefore means the queued snapshot pair was not applied.
    assertTrue(metadata().isEmpty());
    // Three attempts: the first term, the re-election, and the plain end of stream inside
    // resubscribedToken.
    assertEquals(3, rm.watchers.size());

    publisher.shutdown();
    assertEquals(0, metric("SubscriptionCount"));
    assertEquals(0, metric("IsCoordinator"));
  }

  @Test
  void watchSetUpWaitsForTenantMetadataThenSelectsThisPhysicalCluster() throws Exception {
    tenants.setUp(false);
    tenants.add(new KafkaLogicalClusterMetadata(LKC, null));
    publisher.startup();
    publisher.onElected();
    await(() -> upChecks.get() == 1);
    tenants.setUp(true);
    await(() -> upChecks.get() == 2);
    // Metadata is up but lkc-1 has no physical cluster yet, so no watch may be opened.
    assertTrue(rm.watchers.isEmpty());
    // The next subscribe throws, is still recorded in watchers and counts as a watch event error;
    // the attempt after it succeeds, hence two watchers.
    rm.failures = 1;
    tenants.add(new KafkaLogicalClusterMetadata(LKC, "pkc-1"));
    awaitWatchers(2);
    // The selector is built from pkc-1, the physical cluster given in the entry added above.
    assertEquals("workload_id=pkc-1", rm.watchers.get(0).labelSelector());
    assertEquals(new LoadSnapshot(), rm.lastStart());
    assertEquals(1, metric("WatchEventErrorCount"));
  }

  @Test
  void snapshotEventsOnlyQueueUntilTheEndOfTheSnapshot() throws Exception {
    // Called directly, with no stream: the SNAPSHOT pair is held until END_OF_SNAPSHOT, then
    // applied as ACTIVE because the pair is active with an empty failover type.
    publisher.processSwitchoverPairEvent(new WatchEvent<>(EventType.SNAPSHOT, pair, null));
    assertTrue(metadata().isEmpty());
    publisher.processSwitchoverPairEvent(new WatchEvent<>(EventType.END_OF_SNAPSHOT, null, "1"));
    assertEquals(SwitchoverState.ACTIVE, metadata().get().switchoverState());
    assertTrue(metric("LastSnapshotReceiveDurationMs") >= 0);
  }

  @Test
  void newPairCreatesMetadataOnTheLinkToItsRemoteMember() throws Exception {
    start();
    rm.put("pair-1", LABELS, pair);
    await(() -> metadata().isDefined());
    ClusterLinkSwitchoverMetadata created = metadata().get();
    assertEquals(List.of(SwitchoverState.ACTIVE, "sp-1", 7L),
        List.of(created.switchoverState(), created.switchoverPairId(), created.generation()));
  }

  @Test
  void failoverTypeUpdatesTheMetadataThroughAlterClusterLink() throws Exception {
    start();
    InternalSwitchoverPair clean = ExampleBroker.pair("pair-1", REMOTE, true, "CLEAN", "sp-1", 8);
    rm.put("pair-1", LABELS, clean);
    await(() -> metadata().isDefined());
    ClusterLinkSwitchoverMetadata updated = metadata().get();
    // CLEAN on the active side gives REVERSE and PENDING_ACTIVE; the control plane timestamp is
    // the pair's last-updated time in milliseconds.
    assertEquals(List.of(SwitchoverType.REVERSE, SwitchoverState.PENDING_ACTIVE, "sp-1", 8L,
            Timestamps.toMillis(clean.getMetadata().getLastUpdatedTimestamp())),
        List.of(updated.switchoverType(), updated.switchoverState(), updated.switchoverPairId(),
            updated.generation(), updated.controlPlaneTimestampMs()));
  }

  @Test
  void deletedPairDeletesTheMetadata() throws Exception {
    start();
    rm.put("pair-1", LABELS, pair);
    await(() -> metadata().isDefined());
    rm.delete("pair-1");
    await(() -> metadata().isEmpty());
  }

  @Test
  void failedControllerCallsAreRetriedThenGivenUpAndTheTokenAdvances() throws Exception {
    start();
    manager.error = new RuntimeException("controller busy");
    // Two failures, then success: three create calls in all, so a failed create is retried.
    manager.failures = 2;
    rm.put("pair-1", LABELS, pair);
    await(() -> metadata().isDefined());
    assertEquals(3, manager.creates.get());
    rm.delete("pair-1");
    await(() -> metadata().isEmpty());

    // Four failures outlast the retries: creates goes from 3 to 7, the retry-exhausted counter
    // reaches 1, and the continue token still moves to 3, this put's revision.
    manager.failures = 4;
    rm.put("pair-1", LABELS, pair);
    await(() -> metric("WatchEventRetryExhaustedCount") == 1);
    assertEquals("3", resubscribedToken());
    assertEquals(7, manager.creates.get());
    // A pair for lkc-9 is not local, so revision 4 advances the token without any create call.
    rm.put("other", LABELS, withMember(pair, "lkc-9"));
    assertEquals("4", resubscribedToken());
    assertEquals(7, manager.creates.get());

    // InvalidRequestException is not retriable: one attempt (creates 8), token 5, and the
    // retry-exhausted counter stays at 1.
    manager.error = new InvalidRequestException("bad request");
    manager.failures = 1;
    rm.put("pair-1", LABELS, pair);
    assertEquals("5", resubscribedToken());
    assertEquals(8, manager.creates.get());
    assertEquals(1, metric("WatchEventRetryExhaustedCount"));
  }

  @Test
  void onlyTransientErrorsAreRetriable() {
    Stream.of(new InvalidRequestException("x"), new ClusterLinkNotFoundException("x"),
            new NullPointerException(), new ClassCastException(), new IllegalArgumentException(),
            new UnsupportedOperationException())
        .forEach(error -> assertFalse(RmSwitchoverMetadataPublisher.isRetriable(error), error.toString()));
    // Of the errors tried here, TimeoutException is the only retriable one.
    assertTrue(RmSwitchoverMetadataPublisher.isRetriable(new TimeoutException()));
  }

  @Test
  void streamErrorOrCompletionResubscribesFromTheLastToken() throws Exception {
    start();
    rm.put("pair-1", LABELS, pair);
    await(() -> metadata().isDefined());
    // An error end goes to the stream's error handler; the publisher counts one watch event error
    // and resubscribes from token 1, the revision of the put above.
    rm.endStreams(new ApiException(new Status(Status.Reason.ClientClosedRequest), "closed by server"));
    awaitWatchers(2);
    assertEquals(new ContinueWithToken("1"), rm.lastStart());
    assertEquals(1, metric("WatchEventErrorCount"));
    // A plain end afterwards resubscribes from the same token 1, since no change came in between.
    assertEquals("1", resubscribedToken());
    // The STREAM_READY event of the new stream resets the backoff.
    await(() -> metric("WatcherRetryCount") == 0);
  }

  @Test
  void validationReportKeysThePairByItsLocalClusterOrKeepsTheFailure() {
    assertEquals(Set.of(LKC), publisher.getLKCtoSwitchoverInfo(pair).keySet());
    assertTrue(publisher.getLKCtoSwitchoverInfo(null).isEmpty());
    // With the link switched to DESTINATION the same pair fails validation: the map is empty and
    // the reason is kept for getErrorMessage.
    links = new ClusterLink[] {link(LKC + "_", LinkMode.DESTINATION)};
    refreshImage();
    assertTrue(publisher.getLKCtoSwitchoverInfo(pair).isEmpty());
    assertTrue(publisher.getErrorMessage().contains("only supported on bidirectional links"));
  }

  @Test
  void metricsFollowTheWatch() throws Exception {
    // The publisher registers these eight metrics when it is built; setUp removed all others.
    assertEquals(Set.of("WatchEventCount", "WatchEventErrorCount", "WatchEventRetryExhaustedCount",
            "WatcherRetryCount", "IsCoordinator", "WatchEventAgeMs", "LastSnapshotReceiveDurationMs",
            "SubscriptionCount"),
        Metrics.defaultRegistry().allMetrics().keySet().stream().map(MetricName::getName).collect(Collectors.toSet()));
    // -1 until the first event arrives.
    assertEquals(-1, metric("WatchEventAgeMs"));
    start();
    assertEquals(1, metric("IsCoordinator"));
    // END_OF_SNAPSHOT and STREAM_READY
    await(() -> metric("WatchEventCount") == 2);
    assertTrue(metric("WatchEventAgeMs") >= 0);
    publisher.onResigned();
    // stopWatching resets the age after it closes the subscription.
    await(() -> metric("SubscriptionCount") == 0 && metric("WatchEventAgeMs") == -1);
    assertEquals(0, metric("IsCoordinator"));
  }

  @ParameterizedTest
  @CsvSource({"'', true, UNKNOWN, ACTIVE", "'', false, UNKNOWN, PASSIVE",
      "CLEAN, true, REVERSE, PENDING_ACTIVE", "CLEAN, false, REVERSE, PENDING_PASSIVE",
      "UNCLEAN, true, FAILOVER, PENDING_ACTIVE", "UNCLEAN, false, FAILOVER, INACTIVE",
      "RESTORE, true, RESTORE, ACTIVE", "RESTORE, false, RESTORE, PENDING_PASSIVE"})
  void failoverTypeGivesTheSwitchoverTypeAndState(String failoverType, boolean active,
                                                  SwitchoverType type, SwitchoverState state) throws Exception {
    pair = ExampleBroker.pair("pair-1", REMOTE, active, failoverType, "sp-1", 1);
    // A passive member's topic must be a mirror or the pair is refused; the active cases keep the
    // default orders topic, which is not mirrored.
    if (!active) {
      topics = new TopicImage[] {topic(LKC + "_orders", MirrorTopic.State.MIRROR)};
    }
    process(EventType.CREATED);
    assertEquals(List.of(type, state), List.of(metadata().get().switchoverType(), metadata().get().switchoverState()));
  }

  /**
   * Each case starts from the valid defaults and breaks one check by changing the test's fields;
   * process then rebuilds the image from them.
   */
  static Stream<Arguments> refusedPairs() {
    return Stream.of(
        refused("member not local", test -> {
          // The link prefix is changed to lkc-9_ as well, so the link matches the member but the
          // member is not a tenant on this cluster.
          test.pair = withMember(test.pair, "lkc-9");
          test.links = new ClusterLink[] {link("lkc-9_", LinkMode.BIDIRECTIONAL)};
        }),
        refused("no link to the remote member", test -> test.pair = ExampleBroker.pair("pair-1", "lkc-9", true, "", "sp-1", 1)),
        refused("unknown failover type", test -> test.pair = ExampleBroker.pair("pair-1", REMOTE, true, "PARTIAL", "sp-1", 1)),
        refused("wrong tenant prefix", test -> test.links = new ClusterLink[] {link("lkc-3_", LinkMode.BIDIRECTIONAL)}),
        refused("no tenant prefix", test -> test.links = new ClusterLink[] {link(null, LinkMode.BIDIRECTIONAL)}),
        refused("second link on the tenant", test -> test.links = new ClusterLink[] {test.links[0],
            new ClusterLink(Uuid.randomUuid(), "link-2", "lkc-3", Optional.of(LKC + "_"), LinkMode.BIDIRECTIONAL)}),
        refused("link not bidirectional", test -> test.links = new ClusterLink[] {link(LKC + "_", LinkMode.DESTINATION)}),
        refused("topic prefixing on", test -> test.manager.getClusterLinkConfigProps(LINK_ID).setProperty("cluster.link.prefix", "src_")),
        refused("metadata version without switchover", test -> test.version = MetadataVersion.IBP_4_0_IV0),
        refused("active member's topic mirrored", test -> test.topics = new TopicImage[] {topic(LKC + "_orders", MirrorTopic.State.MIRROR)}),
        refused("passive member's topic not a mirror", test -> test.pair = ExampleBroker.pair("pair-1", REMOTE, false, "", "sp-1", 1)),
        refused("passive member's mirror stopped", test -> {
          test.pair = ExampleBroker.pair("pair-1", REMOTE, false, "", "sp-1", 1);
          test.topics = new TopicImage[] {topic(LKC + "_orders", MirrorTopic.State.STOPPED)};
        }),
        refused("ksqlDB internal topic", test -> test.topics = new TopicImage[] {topic(LKC + "__confluent-ksql-default__command_topic", null)}),
        refused("Kafka Streams internal topic", test -> test.topics = new TopicImage[] {topic(LKC + "_app-counts-changelog", null)}),
        refused("empty pair ID", test -> test.pair = ExampleBroker.pair("pair-1", REMOTE, true, "", "", 1)));
  }

  @ParameterizedTest(name = "{0}")
  @MethodSource("refusedPairs")
  void noMetadataIsWrittenWhenACheckFails(String check, Consumer<RmSwitchoverMetadataPublisherTest> breakIt) throws Exception {
    // Runs before process so that its changes land in the rebuilt image.
    breakIt.accept(this);
    process(EventType.CREATED);
    assertTrue(metadata().isEmpty(), check);
  }

  @Test
  void existingMetadataIsNotCreatedAgain() throws Exception {
    // Writes metadata for the link through an alter first; the CREATED event must then not call
    // createSwitchoverMetadata.
    manager.alterClusterLink(LINK_ID, AlterClusterLinkOp.UPDATE, SwitchoverType.RESTORE, 1L,
        SwitchoverState.PENDING_PASSIVE, (short) -1, "", 1L, "sp-0", 3).get();
    process(EventType.CREATED);
    assertEquals(0, manager.creates.get());
  }

  private static Arguments refused(String check, Consumer<RmSwitchoverMetadataPublisherTest> breakIt) {
    return Arguments.of(check, breakIt);
  }

  /**
   * Every link from here has LINK_ID and remote lkc-2; a null prefix gives an empty Optional, that
   * is, no tenant prefix.
   */
  private static ClusterLink link(String tenantPrefix, LinkMode mode) {
    return new ClusterLink(LINK_ID, "link-1", REMOTE, Optional.ofNullable(tenantPrefix), mode);
  }

  /**
   * A null state gives a topic with no mirror data.
   */
  private static TopicImage topic(String name, MirrorTopic.State mirrorState) {
    return new TopicImage(name, Optional.ofNullable(mirrorState).map(MirrorTopic::new));
  }

  /**
   * Copies the pair with only the local member's ID changed.
   */
  private static InternalSwitchoverPair withMember(InternalSwitchoverPair pair, String memberId) {
    InternalSwitchoverPair.Builder builder = pair.toBuilder();
    builder.getSpecBuilder().getMemberBuilder().setMemberId(memberId);
    return builder.build();
  }

  /**
   * Reads the current fields, so it must run after any change to them.
   */
  private void refreshImage() {
    cache.setImage(new MetadataImage(new FeaturesImage(version), new TopicsImage(topics), new ClusterLinksImage(links)));
  }

  /**
   * Rebuilds the image, then hands the pair to the publisher directly with continue token 1.
   */
  private void process(EventType type) throws Exception {
    refreshImage();
    publisher.processSwitchoverPairEvent(new WatchEvent<>(type, pair, "1"));
  }

  private Option<ClusterLinkSwitchoverMetadata> metadata() {
    return manager.clusterLinkSwitchoverMetadata(LINK_ID);
  }

  private void start() throws InterruptedException {
    publisher.startup();
    publisher.onElected();
    awaitWatchers(1);
  }

  private void awaitWatchers(int count) throws InterruptedException {
    // SubscriptionCount of 1 shows that a subscription is actually open, since failed attempts are
    // also added to watchers.
    await(() -> rm.watchers.size() >= count && metric("SubscriptionCount") == 1);
  }

  /** Ends the stream plainly; the resubscription shows the continue token the publisher kept. */
  private String resubscribedToken() throws InterruptedException {
    // Counted before the stream ends, so the wait is for the resubscription that follows.
    int count = rm.watchers.size();
    rm.endStreams(null);
    awaitWatchers(count + 1);
    return ((ContinueWithToken) rm.lastStart()).token();
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    assertTrue(ExampleBroker.await(done), "timed out");
  }

  private static long metric(String name) {
    // Takes the first metric with that name; orElseThrow fails the test if the name was never
    // registered.
    Metric metric = Metrics.defaultRegistry().allMetrics().entrySet().stream()
        .filter(entry -> entry.getKey().getName().equals(name))
        .findFirst().orElseThrow().getValue();
    // Counters give their count; gauges must return a Number, as WatchEventAgeMs does with -1.
    return metric instanceof Counter counter ? counter.count() : ((Number) ((Gauge<?>) metric).value()).longValue();
  }

  /** Records every subscribe attempt, and fails the next ones while failures lasts. */
  static class RecordingRm extends RmClient {
    final List<RmWatcher<?>> watchers = new CopyOnWriteArrayList<>();
    volatile int failures;

    @Override
    protected synchronized <T> RmSubscription subscribe(RmWatcher<T> watcher) {
      watchers.add(watcher);
      if (failures-- > 0) {
        throw new IllegalStateException("RM unavailable");
      }
      return super.subscribe(watcher);
    }

    RmWatcher.InitializationStrategy lastStart() {
      // The start strategy of the latest attempt; throws if nothing has subscribed yet.
      return watchers.get(watchers.size() - 1).initializationStrategy();
    }
  }

  /** Counts creates, and fails the next ones with the error while failures lasts. */
  static class FlakyManager extends ClusterLinkMetadataManager {
    final AtomicInteger creates = new AtomicInteger();
    volatile int failures;
    volatile RuntimeException error;

    FlakyManager(KRaftImageMetadataCache cache) {
      super(cache);
    }

    @Override
    public CompletableFuture<Void> createSwitchoverMetadata(
        Uuid linkId, long timestampMs, SwitchoverState state, String switchoverPairId, long generation) {
      // Counts every attempt, failed or not, so creates shows how often the publisher retried.
      creates.incrementAndGet();
      // Fails through the returned future rather than by throwing, so the error reaches the
      // publisher as a completed future.
      return failures-- > 0 ? CompletableFuture.failedFuture(error)
          : super.createSwitchoverMetadata(linkId, timestampMs, state, switchoverPairId, generation);
    }
  }
}
