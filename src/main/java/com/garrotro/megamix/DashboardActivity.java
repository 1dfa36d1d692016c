package com.garrotro.megamix;

/**
 * Base of the screens that show a dashboard; it adds nothing to AndromoActivity.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
