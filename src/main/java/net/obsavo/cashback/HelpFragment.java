package net.obsavo.cashback;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The help tab: the support chat in a WebView. The chat widget reports its events here, and a
 * link opened in the chat goes to the browser.
 */
public class HelpFragment extends Fragment implements JivoDelegate {

    JivoSdk jivoSdk;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, null);
        WebView webView = (WebView) view.findViewById(R.id.webview);
        jivoSdk = new JivoSdk(webView);
        jivoSdk.delegate = this;
        jivoSdk.prepare();
        return view;
    }

    @Override
    public void onEvent(String name, String data) {
        Log.d("LOG", "JIVO event " + name + " " + data);
        if (name.equals("url.click")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
            startActivity(browserIntent);
        }
    }
}
