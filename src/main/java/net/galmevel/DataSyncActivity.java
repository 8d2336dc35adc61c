/*
 * Shows the data_sync layout as a screen, passing it to Tools.adjustLayout on creation.
 */
package net.galmevel;

import android.app.Activity;
import android.os.Bundle;

public class DataSyncActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        Tools.adjustLayout(this, R.layout.data_sync);
    }
}
