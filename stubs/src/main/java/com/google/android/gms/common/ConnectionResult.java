// Stand-in for Google Play services' ConnectionResult codes, the answers of the device's Play
// services check that GooglePlayServicesUtil (stand-in) makes; only the codes it answers or tells
// apart.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
}
