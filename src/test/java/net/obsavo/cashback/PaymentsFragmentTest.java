/*
 * Checks the payments tab: with a login it lists the user's payments under a header counting those
 * in processing, opens a payment's details and the purse page, and copes with a refresh and a
 * refused token; without a login the header is hidden and the list stays empty.
 */
package net.obsavo.cashback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentsFragmentTest {

    @Test
    public void listsThePaymentsUnderTheActivePaymentsHeader() throws Exception {
        Host.login(Host.IVAN, Host.IVAN_TOKEN);
        MainActivity activity = Host.start().get();
        PrimaryFragment primary = Host.tab(activity, 0, PrimaryFragment.class);
        Host.await(() -> primary.isWorked);
        PaymentsFragment payments = Host.tab(activity, 2, PaymentsFragment.class);
        Host.await(() -> payments.dataModels.size() == 3);
        View header = (View) payments.txtPayments.getParent();
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("В обработке выплат: 1 на сумму 150.00 руб.", payments.txtPayments.getText().toString());
        assertEquals("150.00", payments.dataModels.get(2).getMoney());

        Host.tapRow(payments.listView, 1);
        assertTrue(Host.text(activity.getWindow().getDecorView()).contains("Телефон +7 900 000-00-01. Сумма: 100.00 руб."));

        header.findViewById(R.id.btnPayments).performClick();
        assertEquals("https://rewards.example/api.php?auth&id_user=17&token=tok-ivan-5f2c&url=https://rewards.example/account/purse/", Host.lastUrl());

        payments.onRefresh();
        Host.layoutBeforeUpdates(payments.listView);
        // Three rows after the refresh, not six, show that a refresh replaces the list instead of
        // appending the same page again.
        Host.await(() -> payments.dataModels.size() == 3 && !payments.isLoading);

        // With a token the backend refuses, the refresh gets an error answer; the spinner must
        // still stop and the loading flag must clear.
        Host.login(Host.IVAN, "wrong-token");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) payments.getView().findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true);
        payments.onRefresh();
        Host.await(() -> !swipe.isRefreshing());
        assertFalse(payments.isLoading);
    }

    @Test
    public void theHeaderIsHiddenWhenLoggedOut() throws Exception {
        PaymentsFragment payments = Host.tab(Host.start().get(), 2, PaymentsFragment.class);
        assertEquals(View.GONE, ((View) payments.txtPayments.getParent()).getVisibility());
        assertEquals(0, payments.dataModels.size());
    }
}
