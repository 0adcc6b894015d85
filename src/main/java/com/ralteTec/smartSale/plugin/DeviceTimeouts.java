/*
 * Immutable pair of the two timeout values applied to a device.
 */
package com.ralteTec.smartSale.plugin;

public class DeviceTimeouts {
  public final int tim1, tim2;

  public DeviceTimeouts(int tim1, int tim2) {
    this.tim1 = tim1;
    this.tim2 = tim2;
  }
}
