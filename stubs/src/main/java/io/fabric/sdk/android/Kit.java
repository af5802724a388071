// Stand-in for Fabric's Kit base class, because Fabric is not served by Maven Central (and its crash
// report service is gone): a kit is just something Fabric.with() keeps.
package io.fabric.sdk.android;

public abstract class Kit {
}
