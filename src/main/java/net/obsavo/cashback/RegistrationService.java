/*
 * Fetches a push registration token for the configured sender id on the IntentService worker
 * thread and stores it under "push_token" through MyStorage. MyStorage is initialised with this
 * service first. On failure the error is only logged, and nothing is stored.
 */
package net.obsavo.cashback;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

public class RegistrationService extends IntentService {
    MyStorage Storage = new MyStorage();
    public RegistrationService() {
        super("RegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Storage.init(this);
        InstanceID instanceID = InstanceID.getInstance(this);

        String token = null;
        try {
            token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            Log.d("LOG", "Registration Token received");

            Storage.addProperty("push_token", token);

        } catch (Exception e) {
            Log.d("LOG", "Error push "+e.toString());
        }
    }

}
