/*
 * Preference fragment whose final onCreatePreferences does nothing, so it adds no preferences and
 * subclasses cannot override it.
 */
package com.garrotro.megamix;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
