/*
 * Handles the install broadcast by first forwarding it to Google Analytics campaign tracking and
 * then saving its "referrer" extra through MyStorage. Each step has its own try block, so a
 * failure in one is only logged and does not stop the other.
 */
package net.obsavo.cashback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class InstallReferrerReceiver extends BroadcastReceiver {

    MyStorage Storage = new MyStorage();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Pass the install broadcast on to Google Analytics campaign tracking
        try
        {
            CampaignTrackingReceiver CTReceiver = new CampaignTrackingReceiver();
            CTReceiver.onReceive(context, intent);
        } catch (Exception e) {
            Log.d("LOG", "Error "+ e.getMessage());
        }

        // Store the install referrer for later use
        try
        {
            // getStringExtra returns null when the broadcast carries no "referrer" extra, and that
            // null is logged and passed on unchanged.
            String referrer = intent.getStringExtra("referrer");

            Log.d("LOG", "Referrer is " + referrer);
            MyStorage.init(context);

            MyStorage.addProperty("referrer", referrer);
        } catch (Exception e) {
            Log.d("LOG", "Error "+ e.getMessage());
        }
    }
}
