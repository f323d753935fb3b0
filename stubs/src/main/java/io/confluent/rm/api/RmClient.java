package io.confluent.rm.api;

import io.confluent.resourcemanager.api.client.WatchEvent;
import io.confluent.resourcemanager.api.client.WatchEvent.EventType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Resource Manager and its client, in memory. It keeps resources by name with
 * their labels; every put or delete is a change with the next revision number, which is also the
 * continue token that change's event carries. The host side puts and deletes resources and can
 * end every open stream. Each stream delivers in order on a daemon thread of its own.
 */
public class RmClient {
  private record Resource(Object object, Map<String, String> labels) {
  }

  private record Change(long revision, EventType type, Resource resource) {
  }

  private final Map<String, Resource> resources = new LinkedHashMap<>();
  private final List<Change> changes = new ArrayList<>();
  private final List<Stream<?>> streams = new ArrayList<>();

  public <T> RmWatcher<T> watch(Class<T> type) {
    return new RmWatcher<>(this, type);
  }

  public synchronized void put(String name, Map<String, String> labels, Object object) {
    Resource resource = new Resource(object, labels);
    boolean created = resources.put(name, resource) == null;
    record(created ? EventType.CREATED : EventType.UPDATED, resource);
  }

  /** A DELETED event carries the resource's last object. */
  public synchronized void delete(String name) {
    Resource resource = resources.remove(name);
    if (resource != null) {
      record(EventType.DELETED, resource);
    }
  }

  /** Ends every open stream: with this error for its error handler, or, if null, plainly. */
  public synchronized void endStreams(Throwable error) {
    streams.forEach(stream -> stream.end(error));
    streams.clear();
  }

  private void record(EventType type, Resource resource) {
    Change change = new Change(changes.size() + 1, type, resource);
    changes.add(change);
    streams.forEach(stream -> stream.send(change));
  }

  protected synchronized <T> RmSubscription subscribe(RmWatcher<T> watcher) {
    Stream<T> stream = new Stream<>(watcher);
    if (watcher.initializationStrategy() instanceof RmWatcher.ContinueWithToken start) {
      long revision = Long.parseLong(start.token());
      changes.stream().filter(change -> change.revision() > revision).forEach(stream::send);
    } else {
      resources.values().forEach(resource -> stream.send(EventType.SNAPSHOT, resource, null));
      stream.send(EventType.END_OF_SNAPSHOT, null, String.valueOf(changes.size()));
    }
    stream.send(EventType.STREAM_READY, null, null);
    streams.add(stream);
    return stream;
  }

  private final class Stream<T> implements RmSubscription {
    private final RmWatcher<T> watcher;
    private final ExecutorService delivery;
    private volatile boolean closed;

    Stream(RmWatcher<T> watcher) {
      this.watcher = watcher;
      this.delivery = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "rm-stream-" + watcher.subscriptionId);
        thread.setDaemon(true);
        return thread;
      });
    }

    void send(Change change) {
      send(change.type(), change.resource(), String.valueOf(change.revision()));
    }

    void send(EventType type, Resource resource, String continueToken) {
      if (resource != null && !(watcher.type.isInstance(resource.object()) && selects(resource.labels()))) {
        return;
      }
      T object = resource == null ? null : watcher.type.cast(resource.object());
      deliver(() -> watcher.eventHandler.accept(new WatchEvent<>(type, object, continueToken)));
    }

    private boolean selects(Map<String, String> labels) {
      for (String term : watcher.labelSelector.split(",")) {
        String[] keyValue = term.split("=", 2);
        if (!term.isBlank() && !keyValue[1].trim().equals(labels.get(keyValue[0].trim()))) {
          return false;
        }
      }
      return true;
    }

    void end(Throwable error) {
      deliver(error == null ? watcher.completionHandler : () -> watcher.errorHandler.accept(error));
      delivery.shutdown();
    }

    private void deliver(Runnable handler) {
      delivery.execute(() -> {
        if (!closed) {
          handler.run();
        }
      });
    }

    @Override
    public void close() {
      closed = true;
      synchronized (RmClient.this) {
        streams.remove(this);
      }
      delivery.shutdown();
    }
  }
}
