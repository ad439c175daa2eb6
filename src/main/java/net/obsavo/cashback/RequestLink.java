/*
 * Fetches a cashback link for a user with a blocking HTTP GET, reads the whole response body as
 * text, parses it as JSON and returns the url found under "result". The value is kept in the
 * public urlAliCashback field, so after any network or parsing failure the method logs the error
 * and returns whatever that field held before.
 */
package net.obsavo.cashback;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestLink {

    public String urlAliCashback = "";

    public String requestOpenLink(String id_user)
    {
        Log.d("LOG", "requestLink TIGER");

        String sURL = "https://cashback-portal.example/products.php?activate_cashback&alicashback&id_user=" + id_user;
        Log.d("LOG", sURL);
        try
        {
            URL url = new URL(sURL);
            HttpURLConnection urlConnectionLink = (HttpURLConnection) url.openConnection();
            urlConnectionLink.setRequestMethod("GET");
            urlConnectionLink.connect();
            InputStream inputStream = urlConnectionLink.getInputStream();
            StringBuffer buffer = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            // readLine drops the line breaks, so a multi-line body is joined into one string. JSON
            // parsing still works because newlines between tokens are only whitespace.
            while ((line = reader.readLine()) != null)
            {
                buffer.append(line);
            }

            String result1 = buffer.toString();
            // Now we expect result1 to be a json string.
            Log.d("LOG", result1);

            try {
                JSONObject reader1 = new JSONObject(result1);
                try {
                    // This expects a body like {"result":{"url":"..."}}. If the "result" object or
                    // its "url" key is missing, a JSONException is thrown and caught here, and the
                    // field keeps its earlier value.
                    urlAliCashback = reader1.getJSONObject("result").getString("url");
                    Log.d("LOG", "urlAliCashback " + urlAliCashback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("LOG1", "Error converting result " + e.toString());
                }
            } catch (org.json.JSONException e) {
                Log.d("LOG1", "ALICASHBACK Error parsing data " + e.toString());
                Log.d("LOG1", "ALICASHBACK Error converting result " + e.toString());
            }
        }
        catch (  Exception e)
        {
            Log.d("LOG", "ALICASHBACK" + e.toString());
        }

        return urlAliCashback;
    }
}
