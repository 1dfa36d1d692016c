package com.squareup.a;

/**
 * Stand-in for an obfuscated Square library class (com.squareup.a.a) that is not available here.
 * The app only keeps its shared instance {@link #a}; this stand-in does nothing.
 */
public final class a {
    public static final a a = new a();

    private a() {
    }
}
