/*
 * Robolectric tests for the shops tab (Magazines). They cover paging, search and the category
 * filter, and how a search or refresh made during a page load replaces that load's result. They
 * also cover the per-row buttons for conditions, promo codes and cashback, logged in and logged
 * out.
 */
package net.obsavo.cashback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagazinesTest {

    /**
     * Waits until the first page of 5 shops is in and no load is running.
     */
    private static Magazines open() throws Exception {
        Magazines m = Host.tab(Host.start().get(), 3, Magazines.class);
        Host.await(() -> m.dataModels.size() == 5 && !m.isLoading);
        return m;
    }

    @Test
    public void pagesSearchesAndFiltersByCategory() throws Exception {
        Magazines m = open();
        // Scrolling to the last row loads the next page, which brings the list to 8.
        m.listView.setSelection(m.listView.getCount() - 1);
        Host.await(() -> m.dataModels.size() == 8);

        // Upper case here and lower case in the next test find the same single shop.
        m.searchView.setQuery("ТЕХ", false);
        Host.await(() -> m.dataModels.size() == 1 && !m.isLoading);
        assertEquals("Техносила", m.dataModels.get(0).getText_name());
        // Clearing the query returns the list to the first page of 5.
        m.searchView.setQuery("", false);
        // layoutBeforeUpdates lays the list out again before the reload's posted update runs.
        Host.layoutBeforeUpdates(m.listView);
        Host.await(() -> m.dataModels.size() == 5 && !m.isLoading);

        m.button_name_category.performClick();
        AlertDialog categories = (AlertDialog) Host.dialog();
        assertEquals("Путешествия", categories.getListView().getAdapter().getItem(4).toString());
        // Index 4 is the category checked just above. Choosing it leaves 2 shops.
        categories.getListView().performItemClick(null, 4, 4);
        Host.await(() -> m.dataModels.size() == 2 && !m.isLoading);
        assertEquals("ТурПоиск", m.dataModels.get(0).getText_name());
        // The chosen category's name is shown on the button with four spaces on each side.
        assertEquals("    Путешествия    ", m.button_name_category.getText().toString());
    }

    @Test
    public void aSearchOrRefreshDuringAPageLoadDropsThatPage() throws Exception {
        Magazines m = open();
        m.listView.setSelection(m.listView.getCount() - 1);
        // untilLoading runs the looper without letting workers finish, so the page load is still
        // in flight when the query changes.
        Host.untilLoading(() -> m.isLoading);
        m.searchView.setQuery("тех", false);
        // The in-flight page must not be appended: only the single search result remains.
        Host.await(() -> !m.isLoading);
        assertEquals(1, m.dataModels.size());
        assertEquals("Техносила", m.dataModels.get(0).getText_name());

        m.searchView.setQuery("", false);
        Host.await(() -> m.dataModels.size() == 5 && !m.isLoading);
        m.listView.setSelection(m.listView.getCount() - 1);
        Host.untilLoading(() -> m.isLoading);
        // A refresh during a page load must also drop that page.
        m.onRefresh();
        Host.await(() -> !m.isLoading);
        assertEquals(5, m.dataModels.size());
        // Only the first page's 5 rows remain, and iPage is expected at 2.
        assertEquals(2, m.iPage);
    }

    @Test
    public void rowButtonsShowConditionsOpenPromoCodesAndActivateCashback() throws Exception {
        // A stored login makes the cashback buttons open links instead of LoginActivity.
        Host.login(Host.IVAN, Host.IVAN_TOKEN);
        Magazines m = open();

        // Row 2's info button shows its conditions in a dialog, and that row hides its promo codes
        // button.
        Host.row(m.listView, 2).findViewById(R.id.item_info).performClick();
        assertTrue(Host.text(Host.dialog()).contains("Кэшбэк за одежду и обувь."));
        assertEquals(View.GONE, Host.row(m.listView, 2).findViewById(R.id.button_promocodes).getVisibility());

        // Row 1's promo codes button shows its count of 2 and starts Promocode with the shop's
        // name, offer, shop id and mobile flag.
        Button promocodes = (Button) Host.row(m.listView, 1).findViewById(R.id.button_promocodes);
        assertEquals("Промокоды (2)", promocodes.getText().toString());
        promocodes.performClick();
        Intent intent = Host.lastStarted();
        assertEquals(Promocode.class.getName(), intent.getComponent().getClassName());
        assertEquals("AliExpress", intent.getStringExtra("name_url"));
        assertEquals("1001", intent.getStringExtra("id_offer"));
        assertEquals("11", intent.getStringExtra("id_magazine"));
        assertEquals("1", intent.getStringExtra("is_mobile"));

        // Each cashback link carries the shop's name and id and the stored id_user 17.
        Host.row(m.listView, 1).findViewById(R.id.button_cashback).performClick();
        assertEquals("http://cashback-shop.example/AliExpress/shop-11/17/1/", Host.lastUrl());
        Host.row(m.listView, 2).findViewById(R.id.button_cashback).performClick();
        assertEquals("http://cashback-shop.example/ModnyDom/shop-12/17/1/", Host.lastUrl());
        // Row 3 shows a dialog instead of opening a link.
        Host.row(m.listView, 3).findViewById(R.id.button_cashback).performClick();
        assertTrue(Host.text(Host.dialog()).contains("Только с компьютера"));

        // With id_user set to 0 the row is treated as logged out, so cashback starts
        // LoginActivity.
        MyStorage.addProperty("id_user", "0");
        Host.row(m.listView, 2).findViewById(R.id.button_cashback).performClick();
        assertEquals(LoginActivity.class.getName(), Host.lastStartedClass());
    }
}
