// Stand-in for the support chat widget, whose service can't be had here. It loads a small local
// chat page into the given WebView and reports each link the user opens in it to the delegate as
// the event "url.click" with the link as its data. Nothing is loaded from the network.
package net.obsavo.cashback;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class JivoSdk {

    public JivoDelegate delegate;
    private final WebView webView;

    public JivoSdk(WebView webView) {
        this.webView = webView;
    }

    public void prepare() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (delegate != null) {
                    delegate.onEvent("url.click", url);
                }
                return true;
            }
        });
        webView.loadDataWithBaseURL("file:///android_asset/", "<html><body>"
                + "<h3>Служба поддержки</h3><p>Оператор: Здравствуйте! Чем можем помочь?</p>"
                + "<p><a href=\"https://rewards-portal.example/#faq\">Частые вопросы</a></p>"
                + "</body></html>", "text/html", "UTF-8", null);
    }
}
