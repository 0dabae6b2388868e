package com.brimelix.wanameet;

public final class Manifest {
  /**
   * Permissions needed to receive gcm messages.
   */
  public static final class permission {
    /**
     * The permission name sits in the app's package namespace and gates receipt of GCM messages.
     */
    public static final java.lang.String C2D_MESSAGE = "com.brimelix.wanameet.permission.C2D_MESSAGE";
  }
}
