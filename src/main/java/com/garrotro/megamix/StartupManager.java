package com.garrotro.megamix;

/**
 * App-wide singleton created while the application starts, before the analytics and ad set-up
 * (AndromoApplication reads Holder.INSTANCE). It holds no state of its own.
 */
public final class StartupManager {

    private StartupManager() {
    }

    /** Creates the instance the first time it is read. */
    static final class Holder {
        static final StartupManager INSTANCE = new StartupManager();
    }
}
