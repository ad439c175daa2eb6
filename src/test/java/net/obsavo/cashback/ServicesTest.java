/*
 * Checks the app's background parts: the install-referrer receiver, the push registration service
 * MainActivity starts, and RequestLink's activation lookup against StubBackend.
 */
package net.obsavo.cashback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Test
    public void theInstallReferrerIsPassedToCampaignTrackingAndSaved() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage("net.obsavo.cashback").putExtra("referrer", "utm_source=friend"));
        // Idling the main looper delivers the broadcast to the receivers before the saved referrer
        // and the GAv4 log are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=friend", Host.stored("referrer"));
        assertTrue(Host.logged("GAv4", "campaign referrer=utm_source=friend"));
    }

    @Test
    public void theRegistrationServiceThatMainActivityStartsSavesThePushToken() throws Exception {
        MainActivity activity = Host.start().get();
        Intent started = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(RegistrationService.class, started).create().startCommand(0, 1);
        Host.await(() -> Host.stored("push_token") != null);
        // The InstanceID token reads entity:scope:random id, so this prefix checks the entity and
        // scope the service asks for.
        assertTrue(Host.stored("push_token").startsWith("100000000000:GCM:"));
    }

    @Test
    public void requestLinkReturnsTheUsersActivationLinkAndEmptyOnARefusal() throws Exception {
        Host.waitForBackend();
        assertEquals("https://cashmate.example/AliExpress/shop-11/17/1/", new RequestLink().requestOpenLink("17"));
        // User 999 is unknown, so the backend answers with an error and RequestLink returns an
        // empty string.
        assertEquals("", new RequestLink().requestOpenLink("999"));
    }
}
