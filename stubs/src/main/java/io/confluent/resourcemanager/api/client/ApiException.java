package io.confluent.resourcemanager.api.client;

import io.confluent.resourcemanager.api.model.Status;

/**
 * Stand-in for the Resource Manager client's error, which carries the server's status.
 */
public class ApiException extends RuntimeException {
  private final Status status;

  public ApiException(Status status, String message) {
    super(message);
    this.status = status;
  }

  public Status getStatus() {
    return status;
  }
}
