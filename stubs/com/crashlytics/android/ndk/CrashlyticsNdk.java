package com.crashlytics.android.ndk;

/**
 * Stand-in for the Crashlytics NDK kit (not served): a kit handed to Fabric.with, with no behaviour.
 */
public class CrashlyticsNdk {
}
