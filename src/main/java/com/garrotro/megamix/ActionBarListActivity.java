/*
 * Abstract AndromoActivity type that also declares itself an AdapterView.OnItemClickListener.
 */
package com.garrotro.megamix;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

}
