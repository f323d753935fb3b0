package org.apache.kafka.server.metrics;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;

import java.util.function.Supplier;

/**
 * Stand-in for the broker's metrics group: registers a class's metrics in yammer's default
 * registry. A name already registered for the class gives back the metric already there.
 */
public class KafkaMetricsGroup {
  private final Class<?> klass;

  public KafkaMetricsGroup(Class<?> klass) {
    this.klass = klass;
  }

  public Counter newCounter(String name) {
    return Metrics.defaultRegistry().newCounter(klass, name);
  }

  public <T> Gauge<T> newGauge(String name, Supplier<T> metric) {
    return Metrics.defaultRegistry().newGauge(klass, name, new Gauge<T>() {
      @Override
      public T value() {
        return metric.get();
      }
    });
  }
}
