/*
 * Checks that the help tab loads the support chat's HTML into its WebView. It also checks that a
 * link followed inside that WebView starts an ACTION_VIEW intent for the same address.
 */
package net.obsavo.cashback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Test
    public void theChatShowsAndALinkInItOpensInTheBrowser() throws Exception {
        MainActivity activity = Host.start().get();
        HelpFragment help = Host.tab(activity, 5, HelpFragment.class);
        WebView webView = (WebView) help.getView().findViewById(R.id.webview);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Служба поддержки"));

        // Drains the started-activity queue, so the next call returns only what the link starts.
        Host.lastStarted();
        // Calls the WebView's client directly, as when the page follows a link.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://rewards-portal.example/#faq");
        Intent intent = Host.lastStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://rewards-portal.example/#faq", intent.getData().toString());
    }
}
