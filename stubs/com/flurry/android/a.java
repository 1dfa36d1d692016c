package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics agent (the obfuscated FlurryAgent, com.flurry.android.a, with
 * its settings builder a_2), which is not available here. It has only the members
 * AndromoApplication calls; it records what it is given in the static fields below and sends
 * nothing anywhere.
 */
public final class a {

    /** Told by the agent when an analytics session starts; this stand-in starts none. */
    public interface Listener {
        void onSessionStarted();
    }

    /** The settings the agent is started with. */
    public static class a_2 {
        /** The session listener. */
        public static Listener a;
        /** Logging on. */
        public boolean b;
        /** Log level (an android.util.Log priority). */
        public int c;
        /** How long a session continues in the background, in milliseconds. */
        public long d = 10000;
        /** Report uncaught exceptions. */
        public boolean e = true;
        /** Pulse on. */
        public boolean f;
        /** Performance metrics to collect (0 = none). */
        public int g;
        /** Count background sessions in the metrics. */
        public boolean h = true;
    }

    public static String version;
    public static Listener listener;
    public static boolean logEnabled;
    public static int logLevel;
    public static long continueSessionMillis;
    public static boolean captureUncaughtExceptions;
    public static boolean pulseEnabled;
    public static int performanceMetrics;
    public static boolean includeBackgroundSessions;
    public static Context context;
    public static String apiKey;

    private a() {
    }

    /** Records the version the app reports. */
    public static void a(String version) {
        a.version = version;
    }

    /** Records the settings and the API key the agent is started with. */
    public static void a(Listener listener, boolean logEnabled, int logLevel, long continueSessionMillis,
                         boolean captureUncaughtExceptions, boolean pulseEnabled, int performanceMetrics,
                         boolean includeBackgroundSessions, Context context, String apiKey) {
        a.listener = listener;
        a.logEnabled = logEnabled;
        a.logLevel = logLevel;
        a.continueSessionMillis = continueSessionMillis;
        a.captureUncaughtExceptions = captureUncaughtExceptions;
        a.pulseEnabled = pulseEnabled;
        a.performanceMetrics = performanceMetrics;
        a.includeBackgroundSessions = includeBackgroundSessions;
        a.context = context;
        a.apiKey = apiKey;
    }
}
