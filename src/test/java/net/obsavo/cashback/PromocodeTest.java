/*
 * Checks one shop's promo code screen: it lists the offer's codes and shows a code's conditions.
 * Activating a code opens a link built from user id, shop id and code, with a warning first for a
 * desktop-only shop and an offer to log in when no user is stored.
 */
package net.obsavo.cashback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PromocodeTest {

    private static Promocode open(String idOffer, String idMagazine, String isMobile, int codes) throws Exception {
        // The backend must be answering and MyStorage initialised before the activity is built,
        // since its codes and the user id in its links come from them.
        Host.waitForBackend();
        MyStorage.init(RuntimeEnvironment.getApplication());
        // is_mobile "0" marks a desktop-only shop; codes is how many promo codes the offer has in
        // the backend data, which returns them unpaged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Promocode.class)
                .putExtra("name_url", "AliExpress").putExtra("id_offer", idOffer).putExtra("name", "AliExpress")
                .putExtra("id_magazine", idMagazine).putExtra("is_mobile", isMobile);
        Promocode promocode = Robolectric.buildActivity(Promocode.class, intent).setup().get();
        Host.await(() -> promocode.dataModels.size() == codes && !promocode.isLoading);
        return promocode;
    }

    @Test
    public void listsTheOffersCodesShowsConditionsAndActivates() throws Exception {
        Host.login(Host.IVAN, Host.IVAN_TOKEN);
        Promocode p = open("1001", "11", "1", 2);
        assertEquals("Промокоды AliExpress", p.getSupportActionBar().getTitle().toString());
        assertEquals("ALINEW200", p.dataModels.get(0).getText_promocode());

        Host.row(p.listView, 0).findViewById(R.id.item_info).performClick();
        assertTrue(Host.text(Host.dialog()).contains("Скидка 200 руб. на первый заказ от 1000 руб."));
        Host.row(p.listView, 0).findViewById(R.id.button_promocode).performClick();
        // The link reads promo/?u=user&m=id_magazine&c=code, here u=17, m=11 and c=ALINEW200.
        assertEquals("https://cashback-service.example/promo/?u=17&m=11&c=ALINEW200", Host.lastUrl());
    }

    @Test
    public void aDesktopOnlyShopWarnsBeforeActivating() throws Exception {
        Host.login(Host.IVAN, Host.IVAN_TOKEN);
        Promocode p = open("3003", "13", "0", 1);
        Host.row(p.listView, 0).findViewById(R.id.button_promocode).performClick();
        assertTrue(Host.text(Host.dialog()).contains("только за покупки с компьютера"));
        // On this warning the positive button starts nothing, and only the negative one goes on to
        // the link.
        Host.click(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, Host.lastStarted());
        Host.row(p.listView, 0).findViewById(R.id.button_promocode).performClick();
        Host.click(Host.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://cashback-service.example/promo/?u=17&m=13&c=TECH5", Host.lastUrl());
    }

    @Test
    public void loggedOutOffersAnAccountOrTheCodeWithIdZero() throws Exception {
        Promocode p = open("1001", "11", "1", 2);
        Host.row(p.listView, 1).findViewById(R.id.button_promocode).performClick();
        assertTrue(Host.text(Host.dialog()).contains("Хотите сделать это сейчас?"));
        // Logged out, the negative answer still opens the code, with u=0, while the positive one
        // opens the login screen.
        Host.click(Host.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://cashback-service.example/promo/?u=0&m=11&c=SALE10", Host.lastUrl());

        Host.row(p.listView, 1).findViewById(R.id.button_promocode).performClick();
        Host.click(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), Host.lastStartedClass());
    }
}
