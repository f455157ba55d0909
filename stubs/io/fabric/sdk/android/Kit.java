// Stand-in for the Fabric SDK (a crash-reporting service that can't be had here): a kit that
// Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
