package io.confluent.rm.api;

import io.confluent.resourcemanager.api.client.WatchEvent;

import java.util.function.Consumer;

/**
 * Stand-in for the Resource Manager client's watch builder: says which resources to watch, where
 * their events go and where the stream starts, and subscribes.
 */
public class RmWatcher<T> {
  /** Where a new stream starts. */
  public sealed interface InitializationStrategy permits LoadSnapshot, ContinueWithToken {
  }

  /** A full snapshot of the matching resources, then the changes after it. */
  public record LoadSnapshot() implements InitializationStrategy {
  }

  /** The changes after the one that gave this continue token. */
  public record ContinueWithToken(String token) implements InitializationStrategy {
  }

  final RmClient client;
  final Class<T> type;
  String subscriptionId;
  String labelSelector = "";
  Consumer<WatchEvent<T>> eventHandler = event -> { };
  Consumer<Throwable> errorHandler = error -> { };
  Runnable completionHandler = () -> { };
  InitializationStrategy initializationStrategy = new LoadSnapshot();

  RmWatcher(RmClient client, Class<T> type) {
    this.client = client;
    this.type = type;
  }

  public RmWatcher<T> subscriptionId(String subscriptionId) {
    this.subscriptionId = subscriptionId;
    return this;
  }

  /** Comma-separated key=value terms, all of which a resource's labels must hold. */
  public RmWatcher<T> labelSelector(String labelSelector) {
    this.labelSelector = labelSelector;
    return this;
  }

  public String labelSelector() {
    return labelSelector;
  }

  public RmWatcher<T> eventHandler(Consumer<WatchEvent<T>> eventHandler) {
    this.eventHandler = eventHandler;
    return this;
  }

  public RmWatcher<T> errorHandler(Consumer<Throwable> errorHandler) {
    this.errorHandler = errorHandler;
    return this;
  }

  public RmWatcher<T> completionHandler(Runnable completionHandler) {
    this.completionHandler = completionHandler;
    return this;
  }

  public RmWatcher<T> initializationStrategy(InitializationStrategy initializationStrategy) {
    this.initializationStrategy = initializationStrategy;
    return this;
  }

  public InitializationStrategy initializationStrategy() {
    return initializationStrategy;
  }

  public RmSubscription subscribe() {
    return client.subscribe(this);
  }
}
