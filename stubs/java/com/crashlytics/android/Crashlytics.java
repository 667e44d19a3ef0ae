// Stand-in for Fabric's Crashlytics kit (the SDK is not available here): a kit handed to
// Fabric.with; crash reports go nowhere.
package com.crashlytics.android;

/**
 * Empty here, unlike Fabric's Crashlytics, which is a Kit with logging methods.
 */
public class Crashlytics {
}
