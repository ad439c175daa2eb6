/*
 * Checks the products tab, tab 4: sorting by price, filtering by a row's category, searching, a
 * search that arrives while a further page is loading, and a row's info and buy buttons for
 * logged-in and logged-out users.
 */
package net.obsavo.cashback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    private static Products open() throws Exception {
        Products p = Host.tab(Host.start().get(), 4, Products.class);
        // StubBackend serves lists five rows a page, so a full first page is five models, and the
        // wait also needs loading to be over.
        Host.await(() -> p.dataModels.size() == 5 && !p.isLoading);
        return p;
    }

    @Test
    public void sortsByPriceFiltersByARowsCategoryAndSearches() throws Exception {
        Products p = open();
        RadioGroup sort = (RadioGroup) p.getView().findViewById(R.id.radioGroupSetectTest);
        // The third radio button asks for order_by=low, and the backend sorts by price ascending
        // before paging, so the five rows run from 199.00 upward.
        sort.getChildAt(2).performClick();
        Host.await(() -> p.order_by.equals("low") && p.dataModels.size() == 5 && !p.isLoading);
        String[] low = {"199.00", "450.00", "990.00", "1290.00", "2490.00"};
        for (int i = 0; i < low.length; i++) {
            assertEquals(low[i], p.dataModels.get(i).getInfo_price());
        }

        // List position 1 holds the first product, which the tests below rely on too; its category
        // button narrows the list to three phones and shows the name padded with four spaces on
        // each side.
        Host.row(p.listView, 1).findViewById(R.id.name_category).performClick();
        Host.await(() -> p.dataModels.size() == 3 && !p.isLoading);
        for (DataModelProducts product : p.dataModels) {
            assertEquals("Телефоны", product.getInfo_name_category());
        }
        assertEquals("    Телефоны    ", p.button_name_category.getText().toString());

        p.searchView.setQuery("наушники", false);
        Host.layoutBeforeUpdates(p.listView);
        Host.await(() -> p.dataModels.size() == 1 && !p.isLoading);
        assertEquals("Наушники беспроводные", p.dataModels.get(0).getInfo_name());
    }

    @Test
    public void aSearchDuringAPageLoadDropsThatPageAndAnEmptyResultStopsTheSpinner() throws Exception {
        Products p = open();
        // Scrolling to the last row starts loading the next page, and the search is typed while
        // that load runs; the late page must not join the single search result.
        p.listView.setSelection(p.listView.getCount() - 1);
        Host.untilLoading(() -> p.isLoading);
        p.searchView.setQuery("наушники", false);
        Host.await(() -> !p.isLoading);
        assertEquals(1, p.dataModels.size());
        assertEquals("Наушники беспроводные", p.dataModels.get(0).getInfo_name());

        p.searchView.setQuery("нет такого товара", false);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) p.getView().findViewById(R.id.swipe_refresh_layout);
        Host.await(() -> !swipe.isRefreshing());
        assertEquals(0, p.dataModels.size());
    }

    @Test
    public void rowInfoAndBuyButton() throws Exception {
        Host.login(Host.IVAN, Host.IVAN_TOKEN);
        Products p = open();
        DataModelProducts first = p.dataModels.get(0);
        Host.row(p.listView, 1).findViewById(R.id.item_info).performClick();
        assertTrue(Host.text(Host.dialog()).contains("Ваш кэшбэк составит: " + first.getInfo_cashback() + " руб."));

        Host.row(p.listView, 1).findViewById(R.id.button_cashback).performClick();
        assertEquals("http://cashback-service.example/products.php?click&id_user=17&id_product=" + first.getInfo_id_product(), Host.lastUrl());

        // Writing id_user "0" logs the user out without a restart, so the same buy button now
        // opens the login screen.
        MyStorage.addProperty("id_user", "0");
        Host.row(p.listView, 1).findViewById(R.id.button_cashback).performClick();
        assertEquals(LoginActivity.class.getName(), Host.lastStartedClass());
    }
}
