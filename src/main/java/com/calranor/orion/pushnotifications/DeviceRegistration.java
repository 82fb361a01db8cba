package com.calranor.orion.pushnotifications;

/**
 * Internally used by the Houston Manager
 */
public final class DeviceRegistration {
  /**
   * A non-null error marks a failed registration; reason holds detail.
   */
  public String federatedId;
  public String accessToken;
  public String error;
  public String reason;
}
