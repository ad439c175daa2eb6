// The start, with Robolectric standing in for the Android device: it launches MainActivity the way
// Android would on a new install, lets the screens load their data from the stub backend, then
// prints what the screen shows. It is the host's part only, not one of the tests.
package net.obsavo.cashback;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView cashback = (TextView) activity.findViewById(R.id.text_cashback);
        // Unlike on a device, where the main thread runs its queue by itself and the screen keeps
        // updating as data arrives, here the main looper runs only inside idleFor, and the loop
        // stops after 100 rounds, so what follows prints one snapshot that may lack data still
        // loading.
        for (int i = 0; i < 100 && (cashback == null || cashback.getText().length() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            cashback = (TextView) activity.findViewById(R.id.text_cashback);
        }

        System.out.println("== Toolbar: " + activity.getSupportActionBar().getTitle());
        NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        System.out.println("== Drawer header:");
        print(navigationView.getHeaderView(0));
        System.out.println("== Drawer menu:");
        print(navigationView.getMenu());
        System.out.println("== Tabs:");
        for (int i = 0; i < TabFragment.tabLayout.getTabCount(); i++) {
            System.out.println("  " + TabFragment.tabLayout.getTabAt(i).getText());
        }
        System.out.println("== Cashback tab:");
        print(activity.findViewById(R.id.swipe_refresh_layout));
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null) {
            System.out.println("== Opened over it: " + next.getComponent().getShortClassName());
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void print(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void print(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("  " + menu.getItem(i).getTitle());
                if (menu.getItem(i).hasSubMenu()) {
                    print(menu.getItem(i).getSubMenu());
                }
            }
        }
    }
}
