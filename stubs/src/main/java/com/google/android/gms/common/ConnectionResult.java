// Stand-in for Google Play services' ConnectionResult codes, because play-services is not served by
// Maven Central; only the codes GooglePlayServicesUtil (stand-in) answers or tells apart.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
}
