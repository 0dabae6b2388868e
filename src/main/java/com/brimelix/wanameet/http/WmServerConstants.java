/*
 * Host names of the production and development servers, without any scheme.
 */
package com.brimelix.wanameet.http;

public class WmServerConstants {
    public final static String SERVER_PROD = "prod.scheduler.example";
    public final static String SERVER_DEV = "dev.scheduler.example";
}
