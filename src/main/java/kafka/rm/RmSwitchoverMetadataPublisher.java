/*
 * Keeps cluster-link switchover metadata in step with InternalSwitchoverPair resources from RM,
 * but only while this broker is both started and the elected watch coordinator. Election, startup
 * and the RM watcher's event, error and completion callbacks all hand their work to one
 * single-threaded scheduled executor. That executor owns the subscription, the pending create,
 * update and delete maps, and the retry counters. Each event becomes at most one SwitchoverInfo
 * for a local logical cluster, which is staged in a map by type and flushed to the
 * ClusterLinkMetadataManager on flush-triggering events, waiting on the controller futures.
 * Failures either resubscribe with exponential backoff or retry the event, and the saved continue
 * token lets a new subscription resume instead of reloading a snapshot.
 */
package kafka.rm;

import com.google.protobuf.util.Timestamps;
import com.io.confluent.rm.switchover.v1.InternalSwitchoverPair;
import com.yammer.metrics.core.Counter;

import io.confluent.kafka.multitenant.KafkaLogicalClusterMetadata;
import io.confluent.link.api.ClusterLink;
import io.confluent.link.api.ClusterLinkConfig;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata.SwitchoverState;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata.SwitchoverType;
import io.confluent.link.api.ClusterLinkUtils;
import io.confluent.link.api.MirrorTopic;
import io.confluent.resourcemanager.api.client.ApiException;
import io.confluent.resourcemanager.api.client.WatchEvent;
import io.confluent.resourcemanager.api.model.Status;
import io.confluent.rm.api.RmClient;
import io.confluent.rm.api.RmSubscription;
import io.confluent.rm.api.RmWatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kafka.rm.coordinator.RmWatchCoordinatorListener;
import kafka.server.link.ClusterLinkData;
import kafka.server.link.ClusterLinkMetadataManager;

import org.apache.kafka.clients.admin.AlterClusterLinkOp;
import org.apache.kafka.common.errors.ClusterLinkNotFoundException;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.utils.ExponentialBackoff;
import org.apache.kafka.common.utils.ThreadUtils;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.image.ClusterLinksImage;
import org.apache.kafka.image.TopicImage;
import org.apache.kafka.image.TopicsImage;
import org.apache.kafka.metadata.KRaftImageMetadataCache;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.kafka.server.metrics.KafkaMetricsGroup;
import org.apache.kafka.server.multitenant.LogicalClusterMetadata;
import org.apache.kafka.server.multitenant.MultiTenantMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * RM Switchover Metadata Publisher subscribes to InternalSwitchoverPair resources
 * in RM while this broker is the watch coordinator, and creates, updates or deletes
 * the switchover metadata of the matching cluster links through the ClusterLinkMetadataManager.
 */
public class RmSwitchoverMetadataPublisher implements RmWatchCoordinatorListener {
  /**
   * Returned by watcherType() as this listener's type.
   */
  public static final String WATCHER_TYPE = "internal-switchover-pair";


  private static final Logger log = LoggerFactory.getLogger(RmSwitchoverMetadataPublisher.class);

  /**
   * Fixed delay for retrying setup while multi-tenant metadata or the physical cluster ID is not
   * yet available; unlike subscribe failures, these waits do not grow.
   */
  private static final long WATCH_SETUP_RETRY_DELAY_SECONDS = 3;
  /**
   * Upper bound each flush waits for all its controller futures; on expiry the TimeoutException
   * counts as retriable, so the event is retried.
   */
  private static final long CONTROLLER_REQUEST_TIMEOUT_SECONDS = 30;

  /**
   * Attempts 0, 1 and 2 may reschedule, so an event is tried at most four times before it is
   * skipped.
   */
  static final int MAX_EVENT_RETRY_COUNT = 3;

  /**
   * watchEventCount counts events taken onto the executor, watchEventErrorCount counts subscribe
   * failures and stream errors, and watchEventRetryExhaustedCount counts events dropped after only
   * retriable failures.
   */
  private final Counter watchEventCount;
  private final Counter watchEventErrorCount;
  private final Counter watchEventRetryExhaustedCount;
  /**
   * Resume point for the next subscription; it is set only from non-empty tokens of events that
   * were handled or given up on, survives resubscription and stopWatching, and stays null until
   * the first such event.
   */
  private volatile String continueToken;
  private final RmClient client;
  /**
   * Created in startup(); because it has a single thread, tasks that touch the maps, counters and
   * subscription never run concurrently with each other.
   */
  private volatile ScheduledExecutorService ex;
  /**
   * Holds the live subscription or null; setup subscribes only when it is null, and
   * getAndSet(null) on close means each subscription is closed at most once.
   */
  private final AtomicReference<RmSubscription> subscription = new AtomicReference<>();
  private final ClusterLinkMetadataManager metadataManager;
  private final MultiTenantMetadata multiTenantMetadata;
  /**
   * Staging maps keyed by local logical cluster ID, filled by events and drained at flush time; a
   * later event for the same cluster replaces the entry already staged.
   */
  private Map<String, SwitchoverInfo> switchoverMetadataToBeCreated;
  private Map<String, SwitchoverInfo> switchoverMetadataToBeUpdated;
  private Map<String, SwitchoverInfo> switchoverMetadataToBeDeleted;
  /**
   * Message from the most recent failed creation validation, read through getErrorMessage(); null
   * until a validation fails.
   */
  private String errorMessage;

  // Backoff for subscription setup
  private final ExponentialBackoff exponentialBackoff = new ExponentialBackoff(250, 2, 5000, 0.2);

  // Backoff for event processing retries
  private final ExponentialBackoff eventRetryBackoff = new ExponentialBackoff(200, 2, 2000, 0.2);

  /**
   * Consecutive setup attempts since the last received event, reset on each event and in
   * stopWatching, and passed to the setup backoff; with base 250 ms and multiplier 2, the first
   * retry waits backoff(1), about 500 ms plus or minus 20%.
   */
  private long switchoverWatcherRetryCount = 0L;
  /**
   * Wall-clock time of the last event, or -1 when there has been none since the watch started; the
   * WatchEventAgeMs gauge reports the time elapsed since it.
   */
  private volatile long lastWatchEventTimeMs = -1L;
  /**
   * Start of the snapshot in progress, or -1; the first SNAPSHOT event sets it and END_OF_SNAPSHOT
   * turns it into lastSnapshotDurationMs.
   */
  private volatile long snapshotStartTimeMs = -1L;
  private volatile long lastSnapshotDurationMs = -1L;

  /**
   * Work runs only when both flags are true, and each queued task rechecks them because either one
   * may flip before the task runs.
   */
  private final AtomicBoolean isCoordinator = new AtomicBoolean(false);
  private final AtomicBoolean isStarted = new AtomicBoolean(false);

  /**
   * Metrics are registered at construction, before startup, and the gauges read these fields
   * whenever they are sampled; the three staging maps start empty.
   */
  public RmSwitchoverMetadataPublisher(
      RmClient client, ClusterLinkMetadataManager metadataManager, MultiTenantMetadata multiTenantMetadata) {
    this.client = client;
    this.metadataManager = metadataManager;
    this.multiTenantMetadata = multiTenantMetadata;
    this.switchoverMetadataToBeCreated = new HashMap<>();
    this.switchoverMetadataToBeUpdated = new HashMap<>();
    this.switchoverMetadataToBeDeleted = new HashMap<>();
    KafkaMetricsGroup metricsGroup = new KafkaMetricsGroup(RmSwitchoverMetadataPublisher.class);
    this.watchEventCount = metricsGroup.newCounter("WatchEventCount");
    this.watchEventErrorCount = metricsGroup.newCounter("WatchEventErrorCount");
    this.watchEventRetryExhaustedCount = metricsGroup.newCounter("WatchEventRetryExhaustedCount");
    metricsGroup.newGauge("WatcherRetryCount", () -> switchoverWatcherRetryCount);
    metricsGroup.newGauge("IsCoordinator", () -> isCoordinator.get() ? 1 : 0);
    metricsGroup.newGauge("WatchEventAgeMs", () ->
        lastWatchEventTimeMs == -1 ? -1 : System.currentTimeMillis() - lastWatchEventTimeMs);
    metricsGroup.newGauge("LastSnapshotReceiveDurationMs", () -> lastSnapshotDurationMs);
    metricsGroup.newGauge("SubscriptionCount", () -> subscription.get() != null ? 1 : 0);
  }

  @Override
  public String watcherType() {
    return WATCHER_TYPE;
  }

  @Override
  public void onElected() {
    log.info("This broker is elected as coordinator for internal switchover pair watching");
    isCoordinator.set(true);
    if (isStarted.get()) {
      startWatching();
    }
  }

  @Override
  public void onResigned() {
    // The flag is cleared before the stop task is queued, so event or retry tasks already in the
    // queue see it and do nothing.
    isCoordinator.set(false);
    if (!isStarted.get()) {
      log.info("Resigned before startup, clearing coordinator flag only");
      return;
    }
    // Stopping runs on the executor so it cannot interleave with an event being processed or a
    // setup in progress.
    ex.execute(() -> {
      log.info("This broker resigned as coordinator for internal switchover pair watching");
      stopWatching();
    });
  }

  public synchronized void startup() {
    // Synchronization makes repeated startup calls no-ops, so only one executor is created. The
    // executor is assigned before isStarted is set, so a callback that sees the flag can use it.
    if (!isStarted.get()) {
      ex = Executors.newScheduledThreadPool(1, ThreadUtils.createThreadFactory(
          "rm-switchover-metadata", false));
      isStarted.set(true);
      log.info("RmSwitchoverMetadataPublisher started, waiting for coordinator election");
      // In case onElected() was called before startup()
      if (isCoordinator.get()) {
        startWatching();
      }
    }
  }

  /**
   * Called from onElected and startup; it queues setup on the executor so the caller is not
   * blocked by the subscribe call.
   */
  private void startWatching() {
    if (!isStarted.get() || !isCoordinator.get()) {
      log.debug("Not starting watch: started={}, coordinator={}",
          isStarted.get(), isCoordinator.get());
      return;
    }
    ex.execute(() -> {
      log.info("Starting RM switchover watch as coordinator, continueToken={}",
          continueToken == null ? "absent" : (continueToken.isEmpty() ? "empty" : "present"));
      setUpSwitchoverWatch();
    });
  }

  /**
   * Resets watch-scoped state so a later election starts with short backoff and empty staging
   * maps; continueToken is kept, so the next watch resumes from it.
   */
  private void stopWatching() {
    log.info("Stopping RM switchover watch");
    tryCloseSubscription();
    switchoverWatcherRetryCount = 0L;
    lastWatchEventTimeMs = -1L;
    snapshotStartTimeMs = -1L;
    clearPendingMetadata();
  }

  /**
   * Safely closes the subscription.
   */
  private void tryCloseSubscription() {
    try {
      // The field is cleared before close is called, so a later setup sees no subscription even if
      // close throws.
      RmSubscription sub = subscription.getAndSet(null);
      if (sub != null) {
        sub.close();
      } else {
        log.trace("Not closing subscription because there is no active subscription.");
      }
    } catch (Exception e) {
      log.error("Received unexpected error when closing the subscription.", e);
    }
  }

  /**
   * Runs on the executor, including from scheduled retries, so it rechecks the started and
   * coordinator flags each time; the subscription check keeps a repeated election from opening a
   * second watch.
   */
  public void setUpSwitchoverWatch() {
    if (!isStarted.get()) {
      log.debug("Not started, skipping watch setup");
      return;
    }
    if (!isCoordinator.get()) {
      log.info("No longer coordinator, skipping watch setup");
      return;
    }
    if (subscription.get() != null) {
      log.info("Watch subscription already exists, skipping setup");
      return;
    }
    // The physical cluster ID comes from multi-tenant metadata, so setup polls every 3 seconds
    // until that metadata is up.
    if (!multiTenantMetadata.isUp()) {
      log.info("MultiTenantMetadata is not up, retrying watch setup after {} seconds",
          WATCH_SETUP_RETRY_DELAY_SECONDS);
      ex.schedule(this::setUpSwitchoverWatch, WATCH_SETUP_RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
      return;
    }

    Optional<String> physicalClusterId = resolvePhysicalClusterId();
    if (physicalClusterId.isEmpty()) {
      log.warn("Physical cluster ID is empty even though MultiTenantMetadata is up, "
          + "retrying watch setup after {} seconds", WATCH_SETUP_RETRY_DELAY_SECONDS);
      ex.schedule(this::setUpSwitchoverWatch, WATCH_SETUP_RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
      return;
    }

    log.info("Setting up Switchover metadata watch");

    // The millisecond timestamp gives each subscribe attempt a distinct ID.
    String subscriptionId = "internal-switchover-pair-watch-" + System.currentTimeMillis();
    // Restricts the watch to pairs labelled with this physical cluster's ID.
    String labelSelector = "workload_id=" + physicalClusterId.get();

    RmWatcher<InternalSwitchoverPair> watcher = client.watch(InternalSwitchoverPair.class)
        .subscriptionId(subscriptionId)
        .labelSelector(labelSelector)
        .eventHandler(this::handleWatchEvent)
        .errorHandler(this::handleWatchError)
        .completionHandler(this::handleWatchCompletion);


    // Apply continue token if available, otherwise start from the beginning (snapshot)
    if (continueToken != null && !continueToken.isEmpty()) {
      // Resuming by token skips the snapshot, so the staging maps are filled only by the change
      // events that follow.
      watcher = watcher.initializationStrategy(new RmWatcher.ContinueWithToken(continueToken));
    } else {
      if (continueToken != null && continueToken.isEmpty()) {
        log.info("Empty continue token. Loading full snapshot instead.");
      }
      watcher = watcher.initializationStrategy(new RmWatcher.LoadSnapshot());
    }

    try {
      // On failure the subscription stays null, so a later setup is not skipped; a retry is
      // scheduled only while this broker is still coordinator.
      subscription.set(watcher.subscribe());
    } catch (Exception e) {
      log.error("Failed to subscribe to switchover watch", e);
      watchEventErrorCount.inc();
      if (isCoordinator.get()) {
        switchoverWatcherRetryCount++;
        // Example: the first failure raises the count to 1 and waits about 500 ms, then about
        // 1000, 2000 and 4000 ms, after which the wait stays capped at 5000 ms.
        long backoffTime = exponentialBackoff.backoff(switchoverWatcherRetryCount);
        log.info("Retrying watch setup after {} ms (attempt {})", backoffTime, switchoverWatcherRetryCount);
        ex.schedule(this::setUpSwitchoverWatch, backoffTime, TimeUnit.MILLISECONDS);
      }
    }
  }

  /**
   * Turns one pair into a map with at most one entry, keyed by the member ID, which must be a
   * local logical cluster; any failed lookup or check returns an empty map, so the caller stages
   * nothing. Link checks for creation happen here, while the metadata-version, topic and pair-ID
   * checks wait until flush time.
   */
  public Map<String, SwitchoverInfo> getLKCtoSwitchoverInfo(InternalSwitchoverPair switchoverPair) {
    if (switchoverPair == null) {
      log.warn("Received null InternalSwitchoverPair in getLKCtoSwitchoverInfo");
      return Collections.emptyMap();
    }

    String localClusterId = switchoverPair.getSpec().getMember().getMemberId();

    // Verify this switchover pair belongs to one of our locally known logical clusters.
    if (!multiTenantMetadata.logicalClusterIds().contains(localClusterId)) {
      log.error("Switchover pair does not belong to this cluster: localClusterId={}, knownClusterIds={}",
          localClusterId, multiTenantMetadata.logicalClusterIds());
      return Collections.emptyMap();
    }

    // Find the cluster link whose remote cluster ID matches the remote member ID of this switchover pair resource.
    String remoteMemberId = switchoverPair.getSpec().getRemoteMemberId();
    // The link is found only by remote cluster ID across the whole current image; whether it
    // belongs to this tenant is checked below, and only for creations.
    Optional<String> clusterLinkNameOpt = findClusterLinkNameByRemoteClusterId(remoteMemberId);
    if (clusterLinkNameOpt.isEmpty()) {
      log.error("Could not find cluster link matching remote cluster ID: {} for localClusterId={}. "
          + "A link may exist on the tenant but does not match the expected remote cluster ID.",
          remoteMemberId, localClusterId);
      return Collections.emptyMap();
    }

    String linkName = clusterLinkNameOpt.get();

    // Example: "CLEAN" becomes REVERSE and "" becomes UNKNOWN, while an unrecognised value yields
    // empty, so the event is dropped.
    Optional<SwitchoverType> switchoverType = concludeSwitchoverType(switchoverPair.getSpec().getFailoverType());

    if (switchoverType.isEmpty()) {
      log.error("Could not determine switchover type: {}", switchoverPair.getMetadata().getName());
      return Collections.emptyMap();
    }

    // For pre-creation (UNKNOWN type), validate that the cluster link is eligible for switchover.
    String tenantPrefix = tenantPrefixFor(localClusterId);
    // Only UNKNOWN, a pair with no failover type yet, is routed to the create map, so only
    // creations need link eligibility checks; updates skip them.
    if (switchoverType.get() == SwitchoverType.UNKNOWN) {
      KRaftImageMetadataCache metadataCache =
          (KRaftImageMetadataCache) metadataManager.metadataCache();
      if (!validateClusterLinkForSwitchoverCreation(localClusterId, tenantPrefix, linkName, metadataCache)) {
        return Collections.emptyMap();
      }
    }

    SwitchoverInfo switchoverInfo = new SwitchoverInfo(
        localClusterId,
        switchoverPair.getSpec().getMember().getIsActive(),
        linkName,
        Timestamps.toMillis(switchoverPair.getMetadata().getLastUpdatedTimestamp()),
        switchoverType.get(),
        switchoverPair.getSpec().getSwitchoverPairId(),
        (int) switchoverPair.getSpec().getGeneration());
    return Collections.singletonMap(localClusterId, switchoverInfo);
  }

  /**
   * Example: cluster ID "abc" gives "abc_", the form compared with link tenant prefixes and used
   * to list the tenant's topics.
   */
  private static String tenantPrefixFor(String clusterId) {
    return clusterId + "_";
  }

  /**
   * Reads the current KRaft image on each call, so the result reflects metadata at event time; the
   * cast requires the manager's cache to be a KRaftImageMetadataCache.
   */
  private Optional<String> findClusterLinkNameByRemoteClusterId(String remoteClusterId) {
    KRaftImageMetadataCache metadataCache =
        (KRaftImageMetadataCache) metadataManager.metadataCache();
    ClusterLinksImage image = metadataCache.currentImage().clusterLinks();
    return image.findLinkNameByRemoteClusterId(remoteClusterId);
  }

  /**
   * Checks in order that the link exists, that its tenant prefix equals this tenant's, that it is
   * the only link with that prefix, that it is bidirectional and that no topic prefix is
   * configured; the first failure records the error and returns false.
   */
  private boolean validateClusterLinkForSwitchoverCreation(
      String localClusterId,
      String tenantPrefix,
      String linkName,
      KRaftImageMetadataCache metadataCache) {

    ClusterLinksImage image = metadataCache.currentImage().clusterLinks();
    Optional<ClusterLink> linkOptional = image.clusterLink(linkName);
    if (linkOptional.isEmpty()) {
      setValidationError(localClusterId,
          "Failed to get cluster link metadata for link " + linkName);
      return false;
    }

    ClusterLink link = linkOptional.get();

    // Validate tenant prefix matches this tenant
    if (link.tenantPrefix().isPresent()) {
      if (!link.tenantPrefix().get().equals(tenantPrefix)) {
        setValidationError(localClusterId, "Cluster link " + linkName
            + " has tenant prefix " + link.tenantPrefix().get()
            + " which does not match local cluster ID " + localClusterId);
        return false;
      }
    } else {
      setValidationError(localClusterId, "Cluster link " + linkName
          + " is missing tenant prefix for local cluster " + localClusterId);
      return false;
    }

    // Validate there is only one cluster link on the tenant
    List<String> tenantLinks = image.linksById().values().stream()
        .filter(l -> l.tenantPrefix().isPresent()
            && l.tenantPrefix().get().equals(tenantPrefix))
        .map(ClusterLink::linkName)
        .toList();
    if (tenantLinks.size() > 1) {
      setValidationError(localClusterId, "Multiple cluster links exist on tenant "
          + localClusterId + ": " + tenantLinks
          + ". Switchover pairing requires exactly one link.");
      return false;
    }

    // Validate link mode must be bidirectional
    if (link.linkMode() != ClusterLinkConfig.LinkMode.BIDIRECTIONAL) {
      setValidationError(localClusterId, "Switchover is only supported on bidirectional links, "
          + "the link mode on " + linkName + " is " + link.linkMode());
      return false;
    }

    // Validate topic prefixing on the link is not enabled
    Properties configProps = metadataManager.getClusterLinkConfigProps(link.linkId());
    // A missing prefix property defaults to "", which counts as no prefixing.
    String prefix = configProps.getProperty(
        kafka.server.link.ClusterLinkConfig.ClusterLinkPrefixProp(), "");

    if (!prefix.isEmpty()) {
      setValidationError(localClusterId, "Cluster link " + linkName
          + " has topic prefixing enabled, which is not supported for switchover");
      return false;
    }

    return true;
  }

  /**
   * Called at flush time and only for creations, so an older metadata version rejects new
   * switchover metadata but still lets updates through.
   */
  private boolean validateMetadataVersionForSwitchoverCreation(
      String localClusterId,
      KRaftImageMetadataCache metadataCache) {
    MetadataVersion metadataVersion = metadataCache.currentImage().features().metadataVersionOrThrow();
    if (!metadataVersion.isSwitchoverMetadataSupported()) {
      setValidationError(localClusterId, "Switchover metadata is not supported at the current metadata version: "
          + metadataVersion);
      return false;
    }
    return true;
  }

  /**
   * Walks every topic of the tenant and stops at the first that fails; a tenant with no topics
   * passes.
   */
  private boolean validateTopicsForSwitchoverCreation(
      String localClusterId,
      String tenantPrefix,
      boolean isActive,
      KRaftImageMetadataCache metadataCache) {
    TopicsImage topicsImage = metadataCache.currentImage().topics();
    // Check all existing topics on this tenant and validate them based on the cluster's role.
    Set<String> tenantTopics = topicsImage.topicsByTenant(tenantPrefix);
    int prefixLength = tenantPrefix.length();
    for (String topic : tenantTopics) {
      TopicImage topicImage = topicsImage.getTopic(topic);
      if (topicImage == null) {
        setValidationError(localClusterId, "Topic " + topic
            + " not found in metadata for cluster " + localClusterId);
        return false;
      }
      // Strips the tenant prefix, so "abc_orders" becomes "orders", for the ksqlDB and KStreams
      // name check; the internal-topic check takes the full name together with the prefix length
      // instead.
      String unprefixedName = topic.substring(prefixLength);
      // Confluent internal topics are skipped before any further checks.
      if (ClusterLinkUtils.isConfluentInternalTopic(topic, prefixLength)) {
        continue;
      }
      // Tenants with ksqlDB or KStreams internal topics are rejected.
      if (ClusterLinkUtils.isKsqlOrKstreamsInternalTopic(unprefixedName)) {
        setValidationError(localClusterId, "Topic " + topic
            + " is a ksqlDB or KStreams internal topic. Switchover is not supported "
            + "on tenants with ksqlDB or KStreams internal topics.");
        return false;
      }

      if (!validateTopicForSwitchoverCreation(localClusterId, topicImage, isActive)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Reads only the topic's mirror metadata from the image; isActive comes from the member spec of
   * the pair.
   */
  private boolean validateTopicForSwitchoverCreation(
      String localClusterId,
      TopicImage topicImage,
      boolean isActive) {
    Optional<MirrorTopic> mirrorTopic = topicImage.mirrorTopic();

    if (isActive) {
      // On the primary cluster, topics must be writeable (no mirror data or mirror stopped)
      if (mirrorTopic.isPresent() && mirrorTopic.get().mirrorState() != MirrorTopic.State.STOPPED) {
        setValidationError(localClusterId, "Topic " + topicImage.name()
            + " on primary cluster is not writeable: mirror state is "
            + mirrorTopic.get().mirrorState() + " (expected no mirror data or STOPPED)");
        return false;
      }
    } else {
      // On the secondary cluster, topics must be mirror topics in MIRROR state
      if (mirrorTopic.isEmpty()) {
        setValidationError(localClusterId, "Topic " + topicImage.name()
            + " on secondary cluster is not a mirror topic");
        return false;
      }
      if (mirrorTopic.get().mirrorState() != MirrorTopic.State.MIRROR) {
        setValidationError(localClusterId, "Topic " + topicImage.name()
            + " on secondary cluster has mirror state "
            + mirrorTopic.get().mirrorState() + " (expected MIRROR)");
        return false;
      }
    }
    return true;
  }

  /**
   * Logs and records the message without throwing; callers then return false or skip the entry, so
   * a validation failure is never retried.
   */
  private void setValidationError(String clusterId, String message) {
    log.error("Validation for switchover pair creation failed on cluster {}: {}", clusterId, message);
    this.errorMessage = message;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   * Routes by type: UNKNOWN goes to the create map and any resolved type to the update map, while
   * an empty lookup stages nothing.
   */
  private void putNewSwitchoverInfoToMetadataToBeCreatedAndUpdated(WatchEvent<InternalSwitchoverPair> watchEvent) {
    InternalSwitchoverPair isp = watchEvent.object();
    Map<String, SwitchoverInfo> lKCtoSwitchoverInfo = getLKCtoSwitchoverInfo(isp);
    if (!lKCtoSwitchoverInfo.isEmpty()) {
      String localClusterId = lKCtoSwitchoverInfo.keySet().iterator().next();
      SwitchoverInfo switchoverInfo = lKCtoSwitchoverInfo.get(localClusterId);
      if (switchoverInfo.switchoverType == SwitchoverType.UNKNOWN) {
        switchoverMetadataToBeCreated.put(localClusterId, switchoverInfo);
      } else {
        switchoverMetadataToBeUpdated.put(localClusterId, switchoverInfo);
      }
    }
  }

  /**
   * Sends one controller request per staged entry in the chosen map, then blocks the executor
   * until all requests finish or 30 seconds pass; the caller clears the map only after this
   * returns normally, so on an exception the entries stay staged for the retry.
   */
  private void createOrUpdateSwitchoverMetadata(boolean isCreate) throws ExecutionException, InterruptedException, TimeoutException {
    Map<String, SwitchoverInfo> metadataInProcess;
    if (isCreate) {
      metadataInProcess = switchoverMetadataToBeCreated;
    } else {
      metadataInProcess = switchoverMetadataToBeUpdated;
    }

    List<CompletableFuture<Void>> futures = new ArrayList<>();
    metadataInProcess.forEach((clusterId, switchoverInfo) -> {
      if (isCreate) {
        // Validate the metadata version supports switchover metadata
        KRaftImageMetadataCache metadataCache =
            (KRaftImageMetadataCache) metadataManager.metadataCache();
        if (!validateMetadataVersionForSwitchoverCreation(clusterId, metadataCache)) {
          // A return inside forEach skips only this entry; the remaining entries are still
          // processed.
          return;
        }
        String tenantPrefix = tenantPrefixFor(clusterId);
        if (!validateTopicsForSwitchoverCreation(clusterId, tenantPrefix, switchoverInfo.isActive, metadataCache)) {
          return;
        }
        // Validate switchoverPairId is non-empty for new switchover metadata
        if (switchoverInfo.switchoverPairId == null || switchoverInfo.switchoverPairId.isEmpty()) {
          setValidationError(clusterId, "SwitchoverPairId must be non-empty when creating switchover metadata.");
          return;
        }
      }
      log.info("{} switchover metadata for cluster {} with state {} and type {}",
          isCreate ? "Creating" : "Updating",
          clusterId,
          mapSwitchoverState(switchoverInfo.switchoverType, switchoverInfo.isActive),
          switchoverInfo.switchoverType);
      // Link data is looked up by name again at flush time; if the link has gone, the entry is
      // logged and dropped without failing the event.
      Option<ClusterLinkData> linkData = metadataManager.getClusterLinkData(switchoverInfo.clusterLinkName);
      if (linkData.isEmpty()) {
        log.error("Cluster link data not found for cluster link: {}", switchoverInfo.clusterLinkName);
      } else {
        if (isCreate) {
          Option<ClusterLinkSwitchoverMetadata> metadataOpt = metadataManager.clusterLinkSwitchoverMetadata(linkData.get().linkId());
          // Creation is skipped when metadata already exists for the link, so replaying a snapshot
          // after resubscribing does not create it a second time.
          if (metadataOpt.isEmpty()) {
            futures.add(metadataManager.createSwitchoverMetadata(
                linkData.get().linkId(),
                Time.SYSTEM.milliseconds(),
                mapSwitchoverState(switchoverInfo.switchoverType, switchoverInfo.isActive),
                switchoverInfo.switchoverPairId,
                switchoverInfo.generation));
          } else {
            log.info("Switchover metadata already exists for cluster {}, skipping creation", clusterId);
          }
        } else {
          // Updates carry the resolved type, the mapped state and the RM lastUpdatedTimestamp,
          // together with the pair ID and generation.
          futures.add(metadataManager.alterClusterLink(
              linkData.get().linkId(),
              AlterClusterLinkOp.UPDATE,
              switchoverInfo.switchoverType,
              Time.SYSTEM.milliseconds(),
              mapSwitchoverState(switchoverInfo.switchoverType, switchoverInfo.isActive),
              (short) -1,
              "",
              switchoverInfo.controlPlaneTimestamp,
              switchoverInfo.switchoverPairId,
              switchoverInfo.generation));
        }
      }
    });

    if (!futures.isEmpty()) {
      // allOf fails if any request fails, while requests that already succeeded stay applied;
      // processEventWithRetry unwraps the resulting ExecutionException to decide whether to retry.
      CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
          .get(CONTROLLER_REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }
  }

  /**
   * Handles incoming watch events from RM.
   */
  public void handleWatchEvent(WatchEvent<InternalSwitchoverPair> watchEvent) {
    if (!isStarted.get()) {
      log.debug("Not started, ignoring watch event");
      return;
    }
    if (!isCoordinator.get()) {
      log.debug("Ignoring watch event, no longer coordinator");
      return;
    }
    ex.execute(() -> {
      log.info("Received watch event for switchoverPair: {}", watchEvent);
      watchEventCount.inc();
      lastWatchEventTimeMs = System.currentTimeMillis();
      // Receiving an event shows the stream is working, so the reconnect backoff starts again from
      // its smallest step.
      switchoverWatcherRetryCount = 0L;

      processEventWithRetry(watchEvent, 0);
    });
  }

  /**
   * Processes a watch event with retry support for transient errors.
   * Uses exponential backoff via this publisher's scheduled executor. Only retries errors
   * that are likely transient (e.g., controller timeouts). Fatal errors such as
   * InvalidRequestException are not retried since they will never succeed.
   */
  void processEventWithRetry(WatchEvent<InternalSwitchoverPair> watchEvent, int attempt) {
    if (!isStarted.get()) {
      log.debug("Not started, skipping event retry");
      return;
    }
    if (!isCoordinator.get()) {
      log.debug("No longer coordinator, skipping event retry");
      return;
    }
    try {
      processSwitchoverPairEvent(watchEvent);
      // The token advances only after success here or after giving up below; a retriable failure
      // leaves it unchanged, so a resubscription during retries resumes from before this event.
      maybeUpdateContinueToken(watchEvent.continueToken());
    } catch (Exception e) {
      // Controller futures surface as ExecutionException, so its cause is classified instead of
      // the wrapper.
      Throwable cause = (e instanceof ExecutionException) && e.getCause() != null ? e.getCause() : e;
      if (isRetriable(cause) && attempt < MAX_EVENT_RETRY_COUNT) {
        log.warn("Retriable error processing watch event (attempt {}/{}), will retry: {}",
            attempt + 1, MAX_EVENT_RETRY_COUNT, watchEvent, e);
        // Example: if attempt 0 fails, the retry runs after backoff(1), about 400 ms, then after
        // about 800 and 1600 ms; once attempt 3 fails the event is skipped. Events already queued
        // run before each retry.
        long backoffTime = eventRetryBackoff.backoff(attempt + 1);
        ex.schedule(() -> processEventWithRetry(watchEvent, attempt + 1),
            backoffTime, TimeUnit.MILLISECONDS);
      } else {
        log.error("Failed to process watch event (retriable={}, attempt {}/{}), skipping: {}",
            isRetriable(cause), attempt + 1, MAX_EVENT_RETRY_COUNT, watchEvent, e);
        if (isRetriable(cause)) {
          watchEventRetryExhaustedCount.inc();
        }
        // Clearing drops this event's staged entries along with any staged snapshot entries, and
        // the token still advances so the skipped event is not replayed on resubscription.
        clearPendingMetadata();
        maybeUpdateContinueToken(watchEvent.continueToken());
      }
    }
  }

  /**
   * Clears all pending metadata maps. Called on retry exhaustion or fatal errors
   * to prevent stale or partially processed metadata from being created/updated/deleted
   * when a later event triggers the metadata creation/update/deletion logic.
   */
  private void clearPendingMetadata() {
    switchoverMetadataToBeCreated.clear();
    switchoverMetadataToBeUpdated.clear();
    switchoverMetadataToBeDeleted.clear();
  }

  /**
   * Determines if an exception is likely transient and worth retrying.
   */
  static boolean isRetriable(Throwable t) {
    return !(t instanceof InvalidRequestException
        || t instanceof ClusterLinkNotFoundException
        || t instanceof NullPointerException
        || t instanceof ClassCastException
        || t instanceof IllegalArgumentException
        || t instanceof UnsupportedOperationException);
  }

  /**
   * Process switchover pair event.
   */
  void processSwitchoverPairEvent(WatchEvent<InternalSwitchoverPair> watchEvent) throws Exception {
    boolean updateSwitchoverMetadata;
    switch (watchEvent.eventType()) {
      case SNAPSHOT:
        log.info("Got the snapshot for Switchover status");
        // Only the first SNAPSHOT event of a snapshot sets the start time.
        if (snapshotStartTimeMs == -1L) {
          snapshotStartTimeMs = System.currentTimeMillis();
        }
        // Snapshot events are staged only when they carry an object; CREATED and UPDATED events
        // are staged unconditionally.
        if (watchEvent.object() != null) {
          putNewSwitchoverInfoToMetadataToBeCreatedAndUpdated(watchEvent);
        }
        updateSwitchoverMetadata = false;
        break;

      case END_OF_SNAPSHOT:
        log.info("Got end of snapshot for Switchover status.");
        if (snapshotStartTimeMs != -1L) {
          lastSnapshotDurationMs = System.currentTimeMillis() - snapshotStartTimeMs;
          snapshotStartTimeMs = -1L;
        }
        if (watchEvent.object() != null) {
          putNewSwitchoverInfoToMetadataToBeCreatedAndUpdated(watchEvent);
        }
        updateSwitchoverMetadata = true;
        break;

      case CREATED:
      case UPDATED:
        putNewSwitchoverInfoToMetadataToBeCreatedAndUpdated(watchEvent);
        updateSwitchoverMetadata = true;
        break;

      case DELETED:
        InternalSwitchoverPair switchoverPair = watchEvent.object();
        Map<String, SwitchoverInfo> lKCtoSwitchoverInfo = getLKCtoSwitchoverInfo(switchoverPair);
        if (!lKCtoSwitchoverInfo.isEmpty()) {
          // The map holds at most one entry, for the local cluster.
          String localClusterId = lKCtoSwitchoverInfo.keySet().iterator().next();
          SwitchoverInfo switchoverInfo = lKCtoSwitchoverInfo.get(localClusterId);
          // Deletion reuses getLKCtoSwitchoverInfo, so a deleted pair stages nothing when that
          // lookup returns empty, for example for an unrecognised failover type.
          switchoverMetadataToBeDeleted.put(localClusterId, switchoverInfo);
        }
        updateSwitchoverMetadata = true;
        break;

      case STREAM_READY:
        log.info("Watch stream is ready for Switchover status");
        updateSwitchoverMetadata = false;
        break;

      default:
        updateSwitchoverMetadata = false;
        log.error("Unhandled event type for internal switchover pair {}", watchEvent.eventType());
        break;
    }

    // Creations flush before updates, so entries staged by one snapshot reach the controller as
    // creates first.
    if (updateSwitchoverMetadata && !switchoverMetadataToBeCreated.isEmpty()) {
      createOrUpdateSwitchoverMetadata(true);
      switchoverMetadataToBeCreated.clear();
    }
    if (updateSwitchoverMetadata && !switchoverMetadataToBeUpdated.isEmpty()) {
      createOrUpdateSwitchoverMetadata(false);
      switchoverMetadataToBeUpdated.clear();
    }
    if (updateSwitchoverMetadata && !switchoverMetadataToBeDeleted.isEmpty()) {
      List<CompletableFuture<Void>> deleteFutures = new ArrayList<>();
      switchoverMetadataToBeDeleted.forEach((clusterId, switchoverInfo) -> {
        Option<ClusterLinkData> linkData = metadataManager.getClusterLinkData(switchoverInfo.clusterLinkName);
        if (linkData.isEmpty()) {
          log.error("Cluster link data not found for cluster link: {}", switchoverInfo.clusterLinkName);
        } else {
          deleteFutures.add(metadataManager.deleteSwitchoverMetadata(linkData.get().linkId()));
        }
      });
      if (!deleteFutures.isEmpty()) {
        // Uses the same 30-second wait; if a deletion fails, the delete map is not cleared and
        // stays staged for the retry.
        CompletableFuture.allOf(deleteFutures.toArray(new CompletableFuture[0]))
            .get(CONTROLLER_REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      }
      switchoverMetadataToBeDeleted.clear();
    }
  }

  /**
   * Null or empty tokens are ignored, so the last usable resume point is kept.
   */
  private void maybeUpdateContinueToken(String token) {
    if (token != null && !token.isEmpty()) {
      this.continueToken = token;
    }
  }

  /**
   * Example: FAILOVER gives PENDING_ACTIVE for the active member and INACTIVE for the passive one;
   * UNKNOWN, the type of every creation, falls to the default branch and maps to ACTIVE or PASSIVE
   * with a warning.
   */
  private SwitchoverState mapSwitchoverState(SwitchoverType switchoverType, boolean isActive) {
    switch (switchoverType) {
      case REVERSE:
        return isActive ? SwitchoverState.PENDING_ACTIVE : SwitchoverState.PENDING_PASSIVE;
      case FAILOVER:
        return isActive ? SwitchoverState.PENDING_ACTIVE : SwitchoverState.INACTIVE;
      case RESTORE:
        return isActive ? SwitchoverState.ACTIVE : SwitchoverState.PENDING_PASSIVE;
      default:
        log.warn("Unknown switchover type: {}, mapping based on isActive={}", switchoverType, isActive);
        return isActive ? SwitchoverState.ACTIVE : SwitchoverState.PASSIVE;
    }
  }

  /**
   * Closes the failed subscription and schedules a new setup with growing backoff; unlike events,
   * errors do not reset the retry count, so repeated errors back off further.
   */
  public void handleWatchError(Throwable t) {
    if (!isStarted.get()) {
      log.debug("Not started, ignoring watch error");
      return;
    }
    ex.execute(() -> {
      // Unwraps one level so that an ApiException wrapped once is still recognised.
      Throwable underlying = t.getCause() != null ? t.getCause() : t;
      if (underlying instanceof ApiException apiEx
          && apiEx.getStatus().reason().equals(Status.Reason.ClientClosedRequest)) {
        log.info("Switchover watch stream closed by server, reconnecting...");
      } else {
        log.warn("Received watch update error for {} ", InternalSwitchoverPair.class, t);
      }
      watchEventErrorCount.inc();
      tryCloseSubscription();

      if (!isCoordinator.get()) {
        log.info("No longer coordinator, not retrying watch");
        return;
      }
      switchoverWatcherRetryCount++;
      long backoffTime = exponentialBackoff.backoff(switchoverWatcherRetryCount);
      log.info("Retrying watch after {} ms (attempt {})", backoffTime, switchoverWatcherRetryCount);
      ex.schedule(this::setUpSwitchoverWatch, backoffTime, TimeUnit.MILLISECONDS);
    });
  }

  /**
   * Handles a watch completion (stream closed). Logs the completion and attempts reconnection.
   * This method is triggered when the RM server closes the watch stream.
   */
  public void handleWatchCompletion() {
    if (!isStarted.get()) {
      log.info("Watch completed for Switchover metadata. Not restarting subscription since we are shutting down.");
      return;
    }
    if (!isCoordinator.get()) {
      log.info("Watch completed for Switchover metadata. Not restarting since no longer coordinator.");
      return;
    }

    ex.execute(() -> {
      switchoverWatcherRetryCount++;
      long backoffTime = exponentialBackoff.backoff(switchoverWatcherRetryCount);
      log.info("Watch stream closed by RM server. Reconnecting in {} ms (attempt {}).",
          backoffTime, switchoverWatcherRetryCount);
      tryCloseSubscription();
      ex.schedule(this::setUpSwitchoverWatch, backoffTime, TimeUnit.MILLISECONDS);
    });
  }

  /**
   * The input comes from a protobuf string field, which reads as "" when unset, and that value
   * maps to UNKNOWN.
   */
  private Optional<SwitchoverType> concludeSwitchoverType(String failoverType) {
    switch (failoverType) {
      case "UNCLEAN":
        return Optional.of(SwitchoverType.FAILOVER);
      case "CLEAN":
        return Optional.of(SwitchoverType.REVERSE);
      case "RESTORE":
        return Optional.of(SwitchoverType.RESTORE);
      case "":  // Not provided in Spec, it's just the initial status.
        return Optional.of(SwitchoverType.UNKNOWN);
      default:
        log.error("Unknown failover type: {}", failoverType);
        return Optional.empty();
    }
  }

  /**
   * Returns the physical ID of the first logical cluster, in the set's iteration order, whose
   * metadata is KafkaLogicalClusterMetadata with a non-null ID.
   */
  private Optional<String> resolvePhysicalClusterId() {
    for (String logicalClusterId : multiTenantMetadata.logicalClusterIds()) {
      LogicalClusterMetadata metadata = multiTenantMetadata.metadata(logicalClusterId);
      if (metadata instanceof KafkaLogicalClusterMetadata) {
        String physicalClusterId = ((KafkaLogicalClusterMetadata) metadata).physicalClusterId();
        if (physicalClusterId != null) {
          return Optional.of(physicalClusterId);
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Clearing both flags first turns callbacks and queued tasks into no-ops; the subscription is
   * then closed on the caller's thread, and the executor gets up to 5 seconds to finish.
   */
  public void shutdown() {
    log.info("Shutting down RmSwitchoverMetadataPublisher");
    isCoordinator.set(false);
    isStarted.set(false);
    tryCloseSubscription();
    ThreadUtils.shutdownExecutorServiceQuietly(ex, 5, TimeUnit.SECONDS);
    log.info("RmSwitchoverMetadataPublisher shutdown complete");
  }

  /**
   * Immutable record of one pair as seen by one local cluster; the outer class reads its private
   * fields directly.
   */
  public static class SwitchoverInfo{
    private final String clusterId;
    private final boolean isActive;
    private final String clusterLinkName;
    private final Long controlPlaneTimestamp;
    private final SwitchoverType switchoverType;
    private final String switchoverPairId;
    private final long generation;

    public SwitchoverInfo(String clusterId, boolean isActive, String clusterLinkName,
                          Long controlPlaneTimestamp, SwitchoverType switchoverType,
                          String switchoverPairId, long generation) {
      this.clusterId = clusterId;
      this.isActive = isActive;
      this.clusterLinkName = clusterLinkName;
      this.controlPlaneTimestamp = controlPlaneTimestamp;
      this.switchoverType = switchoverType;
      this.switchoverPairId = switchoverPairId;
      this.generation = generation;
    }
  }

}
