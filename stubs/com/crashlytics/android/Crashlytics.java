package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit (not served): a kit handed to Fabric.with, with no behaviour.
 */
public class Crashlytics {
}
