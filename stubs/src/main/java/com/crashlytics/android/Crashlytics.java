// Stand-in for Crashlytics, because it is not served by Maven Central and its crash report service
// is gone: a kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
