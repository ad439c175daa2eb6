/*
 * Drives MainActivity under Robolectric through its first start, logout, navigation drawer,
 * floating button and options menu. A test may store a login with Host.login, then starts the
 * activity with Host.start and waits with Host.await for figures loaded from the backend before
 * asserting. Dialogs are read with Host.text(Host.dialog()) and answered with Host.click, and each
 * opened page is checked through Host.lastUrl. Drawer items are fired by handing their menu item
 * straight to onNavigationItemSelected, so no drawer gesture is needed.
 */
package net.obsavo.cashback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithSixTabsTheTutorialOnFirstStartOnlyAndPushRegistration() throws Exception {
        MainActivity activity = Host.start().get();
        // TabFragment.tabLayout is static, so it is read without a fragment reference; the tabs
        // are only counted once all six are there.
        Host.await(() -> TabFragment.tabLayout.getTabCount() == 6);
        assertEquals("Кэшбэк", TabFragment.tabLayout.getTabAt(0).getText().toString());
        assertEquals("Помощь", TabFragment.tabLayout.getTabAt(5).getText().toString());
        // getNextStartedService gives the first service the activity started, and that must be the
        // push registration service.
        assertEquals(RegistrationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(PromoActivity.class.getName(), Host.lastStartedClass());

        // A second activity built after the first must not open PromoActivity again, which shows
        // the tutorial runs on the first start only.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotEquals(PromoActivity.class.getName(), Host.lastStartedClass());
    }

    @Test
    public void logoutClearsTheStoredLogin() throws Exception {
        Host.login(Host.IVAN, Host.IVAN_TOKEN);
        MainActivity activity = Host.start().get();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_exit));
        // Logged out means id_user "0" and an empty token, both in storage and in the activity's
        // id_user field; the drawer header then shows its login buttons again.
        assertEquals("0", Host.stored("id_user"));
        assertEquals("", Host.stored("token"));
        assertEquals("0", activity.id_user);
        assertEquals(View.VISIBLE, nav.getHeaderView(0).findViewById(R.id.layout_buttons).getVisibility());
    }

    @Test
    public void drawerShowsTheUsersFiguresAndOpensTheirDialogsAndLinks() throws Exception {
        Host.login(Host.IVAN, Host.IVAN_TOKEN);
        MainActivity activity = Host.start().get();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        // The "7 " prefix on the purchases item shows the user's figures have arrived; each drawer
        // title reads value → label, e.g. 177.70 → Баланс.
        Host.await(() -> menu.findItem(R.id.nav_count_buy).getTitle().toString().startsWith("7 "));
        assertEquals("Мой ID: 17", ((TextView) nav.getHeaderView(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Привет, Иван", ((TextView) nav.getHeaderView(0).findViewById(R.id.text_welcome)).getText().toString());
        assertEquals("177.70 → Баланс", menu.findItem(R.id.nav_balance).getTitle().toString());
        assertEquals("180.30 → Ожидает", menu.findItem(R.id.nav_balance_hold).getTitle().toString());
        assertEquals("120.00 → На друзьях", menu.findItem(R.id.nav_balance_ref).getTitle().toString());
        assertEquals("3 → Выплаты", menu.findItem(R.id.nav_count_pay).getTitle().toString());

        String[][] dialogs = {
                {"nav_balance", "Баланс: 177.70", "account/purse/"},
                {"nav_balance_hold", "Ожидает: 180.30", "account/purse/"},
                {"nav_balance_ref", "Заработано на друзьях: 120.00", "account/partners/"},
                {"nav_count_pay", "Ваши выплаты: 3", "account/purse/"}};
        for (String[] d : dialogs) {
            // The menu item id is looked up by field name in R.id through reflection, so each
            // table row can name its item as a string.
            activity.onNavigationItemSelected(menu.findItem(R.id.class.getField(d[0]).getInt(null)));
            assertTrue(Host.text(Host.dialog()).contains(d[1]));
            Host.click(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            String url = Host.lastUrl();
            // The positive button opens the page through a link carrying id_user=17 and Ivan's
            // token, and the URL must end with that row's account page.
            assertTrue(url, url.contains("id_user=17&token=tok-ivan-5f2c") && url.endsWith(d[2]));
        }
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_count_buy));
        assertTrue(Host.text(Host.dialog()).contains("Ваши покупки: 7"));

        activity.onNavigationItemSelected(menu.findItem(R.id.nav_faq));
        assertEquals("https://rewards-portal.example/#faq", Host.lastUrl());
        activity.onNavigationItemSelected(menu.findItem(R.id.star5));
        assertEquals("https://play.google.com/store/apps/details?id=net.obsavo.cashback", Host.lastUrl());
        // Rating with five stars also sends an analytics event, which shows up as a GAv4 log line.
        assertTrue(Host.logged("GAv4", "5 звезд"));
    }

    @Test
    public void optionsMenuAndFabOpenHelpAndUpdate() throws Exception {
        MainActivity activity = Host.start().get();
        activity.findViewById(R.id.fab).performClick();
        assertTrue(Host.text(Host.dialog()).contains("Вам помочь?"));
        Host.click(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://rewards-portal.example/#contact", Host.lastUrl());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_check_update));
        assertEquals("https://play.google.com/store/apps/details?id=net.obsavo.cashback", Host.lastUrl());

        // The login is stored before a second activity starts, so that activity's settings item
        // opens the messages page for user 17.
        Host.login(Host.IVAN, Host.IVAN_TOKEN);
        MainActivity loggedIn = Host.start().get();
        loggedIn.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Host.click(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.lastUrl().contains("id_user=17&token=tok-ivan-5f2c&url=http://rewards-portal.example/account/messages/"));
    }
}
