package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the analytics agent (com.flurry.android.a, with its settings holder a_2), which is
 * not available here. It has only the members AndromoApplication calls: it records what it is
 * given in the static fields below and sends nothing anywhere.
 */
public final class a {

    /** The listener the agent is started with. */
    public interface Listener {
        void onSessionStarted();
    }

    /** The settings the agent is started with; AndromoApplication sets b and c and passes all on. */
    public static class a_2 {
        public static Listener a;
        public boolean b;
        public int c;
        public long d;
        public boolean e;
        public boolean f;
        public int g;
        public boolean h;
    }

    public static String version;
    /** The arguments of the last start, in the order they were passed. */
    public static Object[] started;

    private a() {
    }

    public static void a(String version) {
        a.version = version;
    }

    public static void a(Listener listener, boolean b, int c, long d, boolean e, boolean f, int g,
                         boolean h, Context context, String apiKey) {
        started = new Object[]{listener, b, c, d, e, f, g, h, context, apiKey};
    }
}
