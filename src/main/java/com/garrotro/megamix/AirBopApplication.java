package com.garrotro.megamix;

import android.app.Application;

/**
 * The application base that AndromoApplication extends. It used to start the AirBop push
 * service, which is not part of this app, so it adds nothing to Application.
 */
public class AirBopApplication extends Application {
}
