/*
 * Robolectric tests for the purchases tab (Buys) in MainActivity, run against the local backend
 * through Host. They cover the status icon per row, loading a further page when the list reaches
 * its end, tapping a row, and the info icon's dialog. They also cover pull-to-refresh, a page the
 * backend refuses, and the payments button when logged out and logged in.
 */
package net.obsavo.cashback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuysTest {

    /**
     * Builds the row through the adapter with no recycled view and returns the resource id its
     * info icon's drawable was created from, so a test can compare it with R.drawable ids.
     */
    static int icon(ListAdapter adapter, int position, View parent) {
        ImageView info = (ImageView) adapter.getView(position, null, (android.view.ViewGroup) parent).findViewById(R.id.item_info);
        return shadowOf(info.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsThePurchasesWithTheirStatusAndLoadsTheNextPageOnScroll() throws Exception {
        Host.login(Host.IVAN, Host.IVAN_TOKEN);
        MainActivity activity = Host.start().get();
        Buys buys = Host.tab(activity, 1, Buys.class);
        // The first page brings at least 5 purchases.
        Host.await(() -> buys.dataModels.size() >= 5);
        // The list has header or footer rows, so this is the inner adapter, whose positions count
        // only purchases.
        ListAdapter adapter = ((HeaderViewListAdapter) buys.listView.getAdapter()).getWrappedAdapter();
        assertEquals(R.drawable.status_yes, icon(adapter, 0, buys.listView));
        assertEquals(R.drawable.status_new, icon(adapter, 2, buys.listView));
        assertEquals(R.drawable.status_no, icon(adapter, 3, buys.listView));

        // Selecting the last row triggers loading of the next page, which brings the total to at
        // least 7.
        buys.listView.setSelection(buys.listView.getCount() - 1);
        Host.await(() -> buys.dataModels.size() >= 7);
        assertEquals("AliExpress", buys.dataModels.get(6).getOffer_name());
        assertEquals("+22.00", buys.dataModels.get(6).getOpen_commission());

        // Host.row and tapRow use ListView positions, which include header rows. Tapping row 1
        // puts its order line and cashback into the screen's text.
        Host.tapRow(buys.listView, 1);
        assertTrue(Host.text(activity.getWindow().getDecorView()).contains("AliExpress #80000137\nКэшбэк: +45.20"));
        Host.tapRow(buys.listView, 0);

        // Idling the main looper lets the click's posted work run, so both the status line and the
        // dialog exist before the checks.
        Host.row(buys.listView, 3).findViewById(R.id.item_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.text(activity.getWindow().getDecorView()).contains("Статус: \"Ожидает\" c 2026-11-10"));
        assertTrue(Host.text(Host.dialog()).contains("В ожидании"));

        // layoutBeforeUpdates lays the list out again before the refresh's posted update runs. The
        // list must still settle back to exactly the first 5 rows with no load running.
        buys.onRefresh();
        Host.layoutBeforeUpdates(buys.listView);
        Host.await(() -> buys.dataModels.size() == 5 && !buys.isLoading);
    }

    @Test
    public void aRefusedPageStopsTheSpinnerAndLetsTheNextLoadStart() throws Exception {
        // A wrong token makes the backend refuse the page.
        Host.login(Host.IVAN, "wrong-token");
        Buys buys = Host.tab(Host.start().get(), 1, Buys.class);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) buys.getView().findViewById(R.id.swipe_refresh_layout);
        // The spinner is set by hand so the test can see that a refused load turns it off and
        // clears isLoading.
        swipe.setRefreshing(true);
        buys.onRefresh();
        Host.await(() -> !swipe.isRefreshing());
        assertFalse(buys.isLoading);
        assertEquals(0, buys.dataModels.size());
    }

    @Test
    public void paymentsButtonOpensThePurseOrLogin() throws Exception {
        // Not logged in, so the payments button starts LoginActivity.
        Buys loggedOut = Host.tab(Host.start().get(), 1, Buys.class);
        ((View) loggedOut.txtBuysTips.getParent()).findViewById(R.id.btnPayments).performClick();
        assertEquals(LoginActivity.class.getName(), Host.lastStartedClass());

        // After storing a login, the same fragment's button opens a URL carrying that id_user and
        // token.
        Host.login(Host.IVAN, Host.IVAN_TOKEN);
        ((View) loggedOut.txtBuysTips.getParent()).findViewById(R.id.btnPayments).performClick();
        assertEquals("https://shop-rewards.example/api.php?auth&id_user=17&token=tok-ivan-5f2c&url=https://shop-rewards.example/account/purse/", Host.lastUrl());
    }
}
