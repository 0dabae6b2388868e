/*
 * Pairs a server name with a flag telling whether that environment is the active one.
 */
package com.brimelix.wanameet.model;

public class WmEnvironment {
    private String serverName;
    private boolean isActive = false;

    public WmEnvironment(String sName, boolean isActive) {
        this.isActive = isActive;
        this.serverName = sName;
    }

    public boolean isActive() {
        return isActive;
    }

    public String getServerName() {
        return serverName;
    }
}
