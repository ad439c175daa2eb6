/*
 * Checks the first tab, PrimaryFragment: the balances and app info it loads, how it keeps a stored
 * balance when the backend refuses the token, how its activate button chooses between the login
 * screen, a web link and the AliExpress app, and its rate, update, support and tutorial prompts.
 * Most tests store Ivan's login, open tab 0 with Host.tab and wait for a loaded value before
 * asserting.
 */
package net.obsavo.cashback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.design.widget.NavigationView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PrimaryFragmentTest {

    @Test
    public void showsTheAppInfoTheSupportPanelAndTheUsersBalances() throws Exception {
        Host.login(Host.IVAN, Host.IVAN_TOKEN);
        PrimaryFragment f = Host.tab(Host.start().get(), 0, PrimaryFragment.class);
        Host.await(() -> f.textBalance.getText().toString().equals("177.70"));
        assertEquals("180.30", f.textWait.getText().toString());
        assertEquals("150.00", f.textPaid.getText().toString());
        assertEquals("до 12%", f.text_cashback.getText().toString());
        assertEquals("Кэшбэк с каждой покупки", f.text_text_promo.getText().toString());
        assertEquals(View.VISIBLE, f.support.getVisibility());
        assertEquals("Анна", f.support_name.getText().toString());
        assertEquals(View.VISIBLE, f.btnCashbackTutorial.getVisibility());
    }

    @Test
    public void aWrongTokenLeavesTheBalancesAsTheyWere() throws Exception {
        Host.login(Host.IVAN, "wrong-token");
        // A balance saved in the "cashback" preferences before start stands for an earlier
        // session; the refused request must leave it both on screen and in the drawer.
        RuntimeEnvironment.getApplication().getSharedPreferences("cashback", 0).edit().putString("balance", "55.00").commit();
        MainActivity activity = Host.start().get();
        PrimaryFragment f = Host.tab(activity, 0, PrimaryFragment.class);
        // A non-empty cashback text marks that loading got as far as the app info; only then is
        // the balance read.
        Host.await(() -> f.text_cashback.getText().length() > 0);
        assertEquals("55.00", f.textBalance.getText().toString());
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        assertEquals("55.00 → Баланс", nav.getMenu().findItem(R.id.nav_balance).getTitle().toString());

        f.swipeRefreshLayout.setRefreshing(true);
        f.onRefresh();
        Host.await(() -> !f.swipeRefreshLayout.isRefreshing());
        assertEquals("55.00", f.textBalance.getText().toString());
    }

    @Test
    public void activateOpensLoginWhenLoggedOutAndTheShopWhenLoggedIn() throws Exception {
        PrimaryFragment loggedOut = Host.tab(Host.start().get(), 0, PrimaryFragment.class);
        loggedOut.circularButton1.performClick();
        Host.await(() -> LoginActivity.class.getName().equals(Host.lastStartedClass()));
        loggedOut.onRefresh();
        // Logged out, a refresh leaves "-" in the balance field.
        assertEquals("-", loggedOut.textBalance.getText().toString());

        Host.login(Host.IVAN, Host.IVAN_TOKEN);
        PrimaryFragment f = Host.tab(Host.start().get(), 0, PrimaryFragment.class);
        Host.await(() -> f.isWorked);
        Host.lastStarted();
        f.circularButton1.performClick();
        // The backend's activation answer puts user 17 in place of _id_user_ in the shop link.
        Host.await(() -> "http://cashmate.example/AliExpress/shop-11/17/1/".equals(Host.lastUrl()));

        // Registering a package with an activity that handles aliexpress: view intents lets that
        // scheme resolve, so the next tap should go through the app's link instead of the web
        // link.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo ali = new PackageInfo();
        ali.packageName = "com.alibaba.aliexpresshd";
        pm.installPackage(ali);
        ComponentName goTo = new ComponentName("com.alibaba.aliexpresshd", "com.alibaba.aliexpresshd.GoTo");
        pm.addActivityIfNotPresent(goTo);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("aliexpress");
        pm.addIntentFilterForActivity(goTo, filter);
        f.circularButton1.performClick();
        Host.await(() -> {
            String url = Host.lastUrl();
            return url != null && url.startsWith("aliexpress://goto?url=http%3A%2F%2Fcashmate.example%2FAliExpress%2Fshop-11%2F17%2F1%2F");
        });
    }

    @Test
    public void rateDialogOnceWithinThreeDaysAndUpdateDialogForANewerVersion() throws Exception {
        Host.login(Host.IVAN, Host.IVAN_TOKEN);
        PrimaryFragment f = Host.tab(Host.start().get(), 0, PrimaryFragment.class);
        Host.await(() -> f.isWorked && Host.dialog() != null);
        assertTrue(Host.text(Host.dialog()).contains("Привет :)"));
        // The rate dialog has already been shown once, so calling showRateDialog again must add no
        // dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        f.showRateDialog();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // With the app's own version the update check adds no dialog; once sCurrentVersion is set
        // to "7" it shows the update prompt.
        f.checkUpdate();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        f.sCurrentVersion = "7";
        f.checkUpdate();
        assertTrue(Host.text(Host.dialog()).contains("Обновление!"));
    }

    @Test
    public void supportAndTutorialButtons() throws Exception {
        Host.login(Host.IVAN, Host.IVAN_TOKEN);
        PrimaryFragment f = Host.tab(Host.start().get(), 0, PrimaryFragment.class);
        Host.await(() -> f.support.getVisibility() == View.VISIBLE);
        // The support button asks first, and the positive answer opens the messages page through
        // the login link.
        f.support_btn.performClick();
        assertTrue(Host.text(Host.dialog()).contains("Здравствуйте, Вам помочь?"));
        Host.click(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.lastUrl().contains("id_user=17&token=tok-ivan-5f2c&url=http://cashmate.example/account/messages/"));

        f.getView().findViewById(R.id.btnTutorial).performClick();
        assertEquals(PromoActivity.class.getName(), Host.lastStartedClass());
        f.btnCashbackTutorial.performClick();
        assertEquals(PromoCashbackActivity.class.getName(), Host.lastStartedClass());
    }
}
