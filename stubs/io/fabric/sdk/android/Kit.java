// Stand-in for Fabric's Kit (crash-report/analytics service SDK, not on Maven Central).
package io.fabric.sdk.android;

/** A part of the service that Fabric.with is started with. */
public abstract class Kit {
}
