package io.confluent.link.api;

/**
 * Stand-in for the mirror data of a topic that a cluster link mirrors.
 */
public record MirrorTopic(State mirrorState) {
  public enum State {
    MIRROR,
    STOPPED
  }
}
