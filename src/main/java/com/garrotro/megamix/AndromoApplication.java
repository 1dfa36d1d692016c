/*
 * Runs process-wide startup: installs MultiDex, keeps the Resources and application Context in
 * static fields for getAppContext, creates two startup singletons around ad setup, and starts
 * Flurry analytics. Order inside onCreate matters, since StartupManager is created before Flurry
 * and ads while LateStartupManager comes only after AdManager.initialize.
 */
package com.garrotro.megamix;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

        private a squareHelper;
        private static Resources resources;
        private static Context appContext;

        /**
         * Returns null until onCreate has stored the context.
         */
        static Context getAppContext() {
            return appContext;
        }

        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            // Runs in attachBaseContext, before onCreate, so classes from secondary dex files can
            // load during the rest of startup.
            android.support.multidex.MultiDex.install(this);
        }

        @Override
        public void onCreate()
        {
            super.onCreate();
            squareHelper = a.a;
            resources = getResources();
            appContext = getApplicationContext();

            // reading the singleton makes sure it is created at startup
            StartupManager startupManager = StartupManager.Holder.INSTANCE;

            FlurryAgent.setVersionName("5.0.10");
            new FlurryAgent.Builder()
                    .withLogEnabled(false)
                    .withLogLevel(Log.VERBOSE)
                    .withListener(new FlurryListener())
                    .build(this, "YOUR_FLURRY_API_KEY");
            AdManager.initialize(this);
            // Read only after AdManager.initialize, so this singleton is created after ad
            // setup.
            LateStartupManager lateStartupManager = LateStartupManager.Holder.INSTANCE;
        }
    }
