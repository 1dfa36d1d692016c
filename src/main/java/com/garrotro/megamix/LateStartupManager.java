package com.garrotro.megamix;

/**
 * App-wide singleton created while the application starts, after AdManager.initialize
 * (AndromoApplication reads Holder.INSTANCE). It holds no state of its own.
 */
public final class LateStartupManager {

    private LateStartupManager() {
    }

    /** Creates the instance the first time it is read. */
    static final class Holder {
        static final LateStartupManager INSTANCE = new LateStartupManager();
    }
}
