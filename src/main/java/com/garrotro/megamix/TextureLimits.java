package com.garrotro.megamix;

/**
 * The largest bitmap a hardware accelerated canvas can draw, written app-wide by
 * MaxTextureSizeLinearLayout on its first accelerated draw; 0 until then.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
