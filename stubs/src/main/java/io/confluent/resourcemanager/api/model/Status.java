package io.confluent.resourcemanager.api.model;

/**
 * Stand-in for the Resource Manager's status of a failed call.
 */
public record Status(Reason reason) {
  public enum Reason {
    ClientClosedRequest
  }
}
