/*
 * Shows the promo codes of one offer in a pull-to-refresh list. onCreate reads the offer from the
 * intent extras, loads the user's credentials from the "cashback" preferences, sends a screen view
 * to the analytics tracker and calls loadPromocodes. loadPromocodes starts a background thread
 * that runs sendPromocodesRequest, which posts the offer and user ids to the service and parses
 * the JSON "items" array into DataModelPromocodes rows. The rows are then handed to the UI thread
 * and appended to the list the adapter shows. onRefresh empties that list and starts a new load,
 * and the loader field lets only the newest thread change the list and the spinner.
 */
package net.obsavo.cashback;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promocode extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    View menu, header;
    TextView text_cashback, text_text, text_text_promo;
    CircularProgressButton circularButton1;
    /**
     * These defaults apply only when the activity starts without extras. With extras, each of the
     * five fields below is replaced by Bundle.getString, which gives null for a missing key.
     */
    String id_offer = "1001";
    String name_url = "AliExpress";
    String name = "";
    String is_mobile = "0";
    String id_magazine = "";
    String info_cashback = "";
    String info_cashback_old = "";
    String info_text = "";
    String info_text_promo= "";

    ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private CustomAdapterPromocodes adapter;
    ArrayList<DataModelPromocodes> dataModels;

    String id_user;
    MyStorage Storage = new MyStorage();
    private Tracker mTracker;

    String token;
    /**
     * Set only in onRefresh, by parsing id_user. The request itself sends the id_user string, not
     * this value.
     */
    int idUser = 0;
    String email, pass;
    /**
     * Reset to 1 on create and on refresh, and incremented each time the UI thread accepts a page.
     * The request URL built here does not include it.
     */
    int iPage = 1;
    /**
     * Becomes true when sendPromocodesRequest begins. It becomes false again only on the UI
     * thread, when the newest loader's page is accepted or loadFailed runs for it.
     */
    Boolean isLoading = false;
    /**
     * The request thread whose codes the list takes. A refresh starts another, and the older one's
     * codes are dropped.
     */
    Thread loader;
    int iAll = 0;

    /**
     * Raw body and parsed root of the latest response. Each request overwrites them from its own
     * thread.
     */
    String result1 = null;
    JSONObject jObj1 = null;

    NavigationView navigationView;
    LinearLayout layout_nav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promocode);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getExtras returns null when the intent carries no extras, and the field defaults are
        // kept in that case.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            id_offer = extras.getString("id_offer");
            name_url = extras.getString("name_url");
            name = extras.getString("name");
            id_magazine = extras.getString("id_magazine");
            is_mobile = extras.getString("is_mobile");
        }
        // The title uses name_url, while the analytics screen name below uses name. With no
        // extras, name stays empty.
        getSupportActionBar().setTitle("Промокоды " + name_url);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        iPage = 1;

        // Must run before loadPromocodes, because the request URL reads id_user and token from
        // these fields.
        LoadPreferences();

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Промокоды " + name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner starts on. sendPromocodesRequest turns it off after a parsed response and in
        // each of its catch blocks, on the UI thread.
        swipeRefreshLayout.setRefreshing(true);

        listView = (ListView) findViewById(R.id.listView);
        dataModels = new ArrayList<>();
        // The adapter holds this same list instance, and sendPromocodesRequest appends to it on the
        // UI thread. That is why notifyDataSetChanged is enough. Assigning a new list to dataModels
        // would leave the adapter on the old one.
        adapter = new CustomAdapterPromocodes(dataModels, this, mTracker);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DataModelPromocodes dataModel = dataModels.get(position);

            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((lastInScreen == totalItemCount) && !isLoading) {
                }
            }
        });

        // Called after the adapter is set, because the page posted by the load thread appends to
        // dataModels and then notifies this adapter.
        loadPromocodes();
    }

    @Override
    public void onRefresh() {
        LoadPreferences();
        // Throws NumberFormatException if the stored id_user is not an integer. The preference
        // default "0" parses to 0.
        idUser = Integer.parseInt(id_user);
        iPage = 1;
        // The list is emptied before the new load starts, so it stays empty until that load posts
        // its page. Pages from older threads are dropped, because loadPromocodes replaces loader.
        dataModels.clear();
        isLoading = false;
        adapter.notifyDataSetChanged();

        Log.d("LOG", "REFRESH BUYS");
        loadPromocodes();
    }

    private void SavePreferences(String key, String value) {
        // commit writes synchronously and returns only after the value is stored. This writes to
        // the activity's own preferences file, not to the "cashback" file that LoadPreferences
        // reads.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private void LoadPreferences() {
        // Missing keys give "0" for id_user and token, and an empty string for email and pass.
        SharedPreferences sharedPreferences = getSharedPreferences("cashback", MODE_PRIVATE);
        id_user = sharedPreferences.getString("id_user", "0");
        token = sharedPreferences.getString("token", "0");
        email = sharedPreferences.getString("email", "");
        pass = sharedPreferences.getString("pass", "");
    }

    /**
     * Each call creates a new thread and makes it the loader. Any exception that escapes
     * sendPromocodesRequest is only logged, and the thread then ends.
     */
    public void loadPromocodes() {
        Log.d("LOG", "Start load promocodes");
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    sendPromocodesRequest();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Log.d("ERRORS", " " + e1);
                }
            }
        };
        // loader is assigned before start(), so the new thread's self checks already match when it
        // posts results.
        loader = thread;
        thread.start();
    }

    /**
     * Runs on a loader thread. It builds a client, posts the request, reads the whole body, parses
     * it and passes the rows to the UI thread. Each failure inside the try blocks ends in
     * loadFailed.
     */
    public void sendPromocodesRequest() {
        // iAll counts the items parsed in this call only.
        isLoading = true;
        iAll = 0;
        // Captured so that the UI-thread code can compare it with loader and ignore results from a
        // superseded load.
        final Thread self = Thread.currentThread();
        Log.d("LOG", "send promocodes request TIGER");
        InputStream is = null;

        HttpClient httpclient = getNewHttpClient();
        Log.d("LOG", "PROMO https://cashback-service.example/json.php?promocode&device=Android&id_offer=" + id_offer + "&id_user=" + id_user);

        // A POST with every parameter in the query string and no body. The token is added here but
        // left out of the log line above.
        HttpPost httppost = new HttpPost("https://cashback-service.example/json.php?promocode&device=Android&id_offer=" + id_offer + "&id_user=" + id_user + "&token=" + token);
        try {
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            // The body is decoded as UTF-8 and reassembled with "\n" after each line. For example,
            // "a\r\nb" becomes "a\nb\n".
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            result1 = sb.toString();
            try {
                // Throws JSONException when the body is not a JSON object. The middle catch
                // handles that case.
                jObj1 = new JSONObject(result1);
                try {
                    // getJSONArray throws if "items" is missing or not an array. The same goes for
                    // each getString below when a key is missing. The inner catch handles this, and
                    // the rows read before the bad item are dropped with the page.
                    JSONArray items = jObj1.getJSONArray("items");
                    // Rows are collected off the UI thread in this separate list, so dataModels,
                    // which the adapter reads, is changed only on the UI thread.
                    final ArrayList<DataModelPromocodes> page = new ArrayList<>();
                    // looping through all items
                    for (int i = 0; i < items.length(); i++) {
                        iAll++;
                        JSONObject c = items.getJSONObject(i);
                        // This local name hides the name field. The row gets the item's value, not
                        // the activity's.
                        String name = c.getString("name");
                        String short_name = c.getString("short_name");
                        String description = c.getString("description");
                        String discount = c.getString("discount");
                        String promocode = c.getString("promocode");
                        String date_start = c.getString("date_start");
                        String date_end = c.getString("date_end");
                        String promolink = c.getString("promolink");
                        // The last three arguments come from activity fields, so every row of one
                        // load gets the same name_url, is_mobile and id_magazine.
                        page.add(new DataModelPromocodes(name, short_name, description, discount, promocode, date_start, date_end, promolink,
                                name_url, is_mobile, id_magazine));
                    }


                    // The rows and the adapter update are posted to the UI thread, unless a newer
                    // load has started. The spinner is always stopped, even when zero items came
                    // back.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A refresh has replaced loader since this thread started, so its page
                            // is discarded and the spinner is left to the newer load.
                            if (self != loader) {
                                return;
                            }
                            dataModels.addAll(page);
                            // An empty page leaves dataModels unchanged, so the notification is
                            // skipped.
                            if (page.size() != 0) {
                                try {
                                    adapter.notifyDataSetChanged();
                                } catch (Exception e1) {
                                }
                            }
                            swipeRefreshLayout.setRefreshing(false);
                            // This increment and the isLoading reset happen only for the newest
                            // loader, after its page has been appended.
                            iPage++;
                            isLoading = false;
                        }
                    });


                } catch (JSONException e) {
                    // Handles a missing or non-array "items", or any item that lacks one of the
                    // eight keys.
                    loadFailed(self);
                    e.printStackTrace();
                    Log.d("LOG", "Error converting result " + e.toString());
                }
            } catch (JSONException e) {
                // Handles a body that does not parse as a JSON object, such as an HTML error page
                // or an empty response.
                loadFailed(self);
                Log.d("LOG1", "ALICASHBACK Error parsing data " + e.toString());
                Log.d("LOG1", "ALICASHBACK Error converting result " + e.toString());
            }
        } catch (Exception e) {
            // Handles failures while sending the request or reading the response.
            loadFailed(self);
            Log.d("LOG", "ALICASHBACK" + e.toString());
        }
    }

    /** Stops the spinner on the UI thread, unless a newer load runs. */
    void loadFailed(final Thread self) {
        // Posted to the UI thread because SwipeRefreshLayout must be changed there, and because
        // loader is compared on the same thread that reads it.
        runOnUiThread(new Runnable() {
            public void run() {
                if (self == loader) {
                    swipeRefreshLayout.setRefreshing(false);
                    isLoading = false;
                }
            }
        });
    }

    /**
     * Called once per request, so each load gets its own client and connection pool.
     */
    public HttpClient getNewHttpClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore
                    .getDefaultType());
            // Loading with a null stream and null password creates an empty key store of the
            // default type.
            trustStore.load(null, null);
            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            HttpParams params = new BasicHttpParams();
            // Allows up to 30 pooled connections in total and 30 per route.
            params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
            params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
                    new ConnPerRouteBean(30));
            // Turns off Expect: 100-continue, so the POST is sent without waiting for an interim
            // response.
            params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
                    registry);
            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // If any step above throws, such as KeyStore.getInstance or load, the method falls
            // back to a client with library defaults.
            return new DefaultHttpClient();
        }
    }

}
