// Stand-in for Google Analytics' campaign tracking: logs the install referrer it is handed under
// the tag "GAv4". Nothing leaves the machine.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("GAv4", "campaign referrer=" + intent.getStringExtra("referrer"));
    }
}
