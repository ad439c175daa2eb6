/*
 * Shows the signed-in user's purchases as a paged list with pull-to-refresh. Each load runs on a
 * worker thread that POSTs the stored user id, token and current page to the server's API and
 * parses the JSON "info" array into DataModel rows. The worker then hands the rows to the UI
 * thread, which appends them, advances the page and clears the loading flag. Resume and refresh
 * reset the page and the list and start a new load, and scrolling to the end loads the next page.
 * The loader field marks the newest request, so a stale thread's result or failure is ignored.
 */
package net.obsavo.cashback;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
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

public class Buys extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    LinearLayout layoutMoney;
    TextView text_cashback;
    TextView text_text;
    TextView text_text_promo;

    TextView txtBuysTips;
    CircularProgressButton circularButton1;
    LinearLayout layout_nav;
    View menu;
    View header;
    NavigationView navigationView;
    /**
     * LoadPreferences fills these from the "cashback" preferences. id_user and token go into the
     * request URLs, and id_user is "0" when nobody is signed in.
     */
    String id_user, token, email, pass;
    private Tracker mTracker;


    private SwipeRefreshLayout swipeRefreshLayout;
    String info_cashback = "", info_cashback_old = "", info_text = "", info_text_promo = "";

    MyStorage Storage = new MyStorage();
    /**
     * idUser is id_user parsed to an int, where 0 means signed out. iPage is the zero-based page
     * sent with the next request, and it rises by one after each page the UI thread accepts.
     */
    int idUser = 0, iPage = 0;
    /**
     * True from the moment loadBuys starts a request until the UI thread takes or drops its
     * result, or until refresh or resume resets it. While it is true, scrolling starts no further
     * loads.
     */
    Boolean isLoading = false;
    /**
     * The request thread whose page the list takes. A refresh or resume starts another, and the
     * older one's page is dropped.
     */
    Thread loader;
    /**
     * Counts the rows parsed from the latest response and is reset at the start of each request.
     */
    int iAll = 0;
    ListView listView;
    /**
     * The raw body and the parsed object of the latest response, written by the worker thread.
     */
    String result1 = null;
    JSONObject jObj1 = null;

    /**
     * This is the backing list shared with the adapter, and it is changed only on the UI thread.
     * List position p maps to index p - 1 because of the header view.
     */
    ArrayList<DataModel> dataModels;
    private CustomAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_buys, null);
        LoadPreferences();
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // Lookup the swipe container view
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        listView = (ListView) view.findViewById(R.id.listView);
        View v = inflater.inflate(R.layout.header_money, null);
        // The header is added before setAdapter, so it takes list position 0 and shifts every data
        // row down by one.
        listView.addHeaderView(v, null, true);
        txtBuysTips = (TextView) v.findViewById(R.id.txtBuysTips);
        // The tip text is HTML, and the movement method set on the next line makes its links
        // clickable.
        txtBuysTips.setText(Html.fromHtml(Storage.getProperty("buys_tip")));
        txtBuysTips.setMovementMethod(LinkMovementMethod.getInstance());
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "pnr.ttf");
        txtBuysTips.setTypeface(font);

        Button buttonMoney = (Button) v.findViewById(R.id.btnPayments);
        buttonMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("LOG", "OPEN MONEY");
                // Preferences are read again at click time, so a sign-in made after the view was
                // built is seen. parseInt throws if the stored id is not numeric.
                LoadPreferences();
                Log.d("LOG", "onResume BUYS");
                idUser = Integer.parseInt(id_user);
                if (idUser != 0) {

                    // Opens the purse page in a browser through the API's auth entry, passing the
                    // id, the token and the target page as query parameters.
                    myOpenUrl("https://shop-rewards.example/api.php?auth&id_user=" + id_user + "&token=" + token + "&url=https://shop-rewards.example/account/purse/");

                } else {
                    // When signed out (id 0), the sign-in screen opens instead.
                    Intent i = new Intent(getContext(), LoginActivity.class);
                    startActivity(i);
                }
            }
        });

        dataModels = new ArrayList<>();
        adapter = new CustomAdapter(dataModels, getContext());
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the list header; position - 1 skips it
                if (position < 1) {
                    return;
                }
                DataModel dataModel = dataModels.get(position - 1);

                // Sends one analytics event for each row opened.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Покупка просмотр")
                        .setAction("Подробная информация")
                        .build());
                // Status 1 and 2 choose texts dated by the last update, and any other value keeps
                // the text dated by when the purchase was added.
                int status_approve = Integer.parseInt(dataModel.getStatus_approve());
                String status = "Ожидает c " + dataModel.getDate_add();
                if (status_approve == 1) {
                    status = "Начислен " + dataModel.getDate_update();
                } else if (status_approve == 2) {
                    status = "Отменен " + dataModel.getDate_update();
                }
                Snackbar.make(view, dataModel.getOffer_name()
                        + " #" + dataModel.getOrder_id()
                        + "\n" + "Кэшбэк: " + dataModel.getOpen_commission(), Snackbar.LENGTH_LONG)
                        .setAction("No action", null).show();

            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //get last record visible on screen on the user
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // For example, with first visible 10 and 5 visible in a list of 15 items,
                // lastInScreen is 15, which equals totalItemCount, so the end has been reached.
                // Nothing loads while a load is running or when signed out.
                if ((lastInScreen == totalItemCount) && (!isLoading) && (idUser != 0)) {
                    // totalItemCount includes the header, so with 3 or fewer items (the header
                    // plus up to 2 rows) scrolling never asks for more pages.
                    if (totalItemCount > 3) {
                        loadBuys();
                    }
                }
            }
        });


        return view;
    }

    public void myOpenUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    @Override
    public void onRefresh() {
        LoadPreferences();
        idUser = Integer.parseInt(id_user);
        txtBuysTips.setText(Html.fromHtml(Storage.getProperty("buys_tip")));

        // The page resets to 0 and the list is emptied first, so the first page replaces what was
        // shown instead of extending it.
        iPage = 0;
        dataModels.clear();
        // The flag is cleared so that loadBuys does not refuse. A request still in flight is then
        // replaced as loader, and its result is dropped.
        isLoading = false;
        adapter.notifyDataSetChanged();

        Log.d("LOG", "REFRESH BUYS");
        if (idUser != 0) {
            loadBuys();

        } else {
            // When signed out there is nothing to load, so the spinner started by the swipe is
            // stopped here.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();


        LoadPreferences();


        // This is the same reset as onRefresh, so each return to this screen reloads from page 0.
        isLoading = false;
        iPage = 0;
        dataModels.clear();
        adapter.notifyDataSetChanged();
        Log.d("LOG", "onResume BUYS");
        idUser = Integer.parseInt(id_user);
        if (idUser != 0) {
            loadBuys();

        } else {
            swipeRefreshLayout.setRefreshing(false);
        }

    }


    private void SavePreferences(String key, String value) {
        // Writes to the activity's own preferences file, not to the "cashback" file that
        // LoadPreferences reads. commit writes synchronously.
        SharedPreferences sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private void LoadPreferences() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("cashback", Context.MODE_PRIVATE);
        // When keys are missing, id and token default to "0", which callers treat as signed out
        // once id_user is parsed.
        id_user = sharedPreferences.getString("id_user", "0");
        token = sharedPreferences.getString("token", "0");

        email = sharedPreferences.getString("email", "");
        pass = sharedPreferences.getString("pass", "");
    }


    public void loadBuys() {
        // Checked and set here on the UI thread, so repeated scroll calls start only one request.
        if (isLoading) {
            return;
        }
        isLoading = true;
        // Any exception from the request is only logged here, because sendBuysRequest already
        // reports its failures through loadFailed.
        Thread thread = new Thread() {

            @Override
            public void run() {
                try {
                    sendBuysRequest();
                } catch (final Exception e) {
                    e.printStackTrace();
                    Log.d("ERRORS", " " + e);
                }
            }
        };
        // loader is set on the UI thread before start, so when the worker checks against loader it
        // already sees itself as the newest.
        loader = thread;
        thread.start();
    }

    /**
     * Runs on the worker thread. It reads iPage as it stands when the thread runs, and a failure
     * at any step ends in loadFailed.
     */
    public void sendBuysRequest() {
        iAll = 0;
        // Captured so that the UI-thread callbacks can tell whether this request is still the
        // newest one.
        final Thread self = Thread.currentThread();
        Log.d("LOG", "sendBuysRequest TIGER");
        HttpClient httpclient = getNewHttpClient();
        // The page number is read now. It is raised only after the UI thread accepts this page, so
        // a failed page is requested again on the next load.
        HttpPost httppost = new HttpPost("https://shop-rewards.example/api.php?id_user=" + id_user + "&token=" + token + "&buys&page=" + iPage + "&device=Android");
        try {
            HttpResponse response = httpclient.execute(httppost);
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            // Each line is kept with a newline appended, so the body is rebuilt line by line
            // before parsing.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
            result1 = stringBuilder.toString();
            Log.d("LOG", "BUYS https://shop-rewards.example/api.php?id_user=" + id_user + "&buys&page=" + iPage + "&device=Android " + result1);

            try {
                // A body that is not a JSON object, or one without an "info" array, reaches
                // loadFailed through the catches below.
                jObj1 = new JSONObject(result1);
                try {
                    JSONArray items = jObj1.getJSONArray("info");
                    // The rows reach the adapter's list on the UI thread, together with the notify.
                    final ArrayList<DataModel> page = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        iAll++;
                        JSONObject c = items.getJSONObject(i);
                        String id_buy = c.getString("id_buy");

                        String offer_name = c.getString("offer_name");
                        // The commission gets a leading plus sign, so "12.50" becomes "+12.50".
                        // Any missing key makes getString throw, and the whole page is dropped.
                        String open_commission = "+" + c.getString("open_commission");
                        String order_id = c.getString("order_id");
                        String order_amount = c.getString("order_amount");
                        String date_add = c.getString("date_add");
                        String date_update = c.getString("date_update");
                        String status_approve = c.getString("status_approve");

                        page.add(new DataModel(offer_name, open_commission, order_id, order_amount, date_add, date_update, status_approve));
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // A refresh or resume since this request began replaced loader, so
                            // this page is stale. It is dropped without touching the flag or the
                            // page number.
                            if (self != loader) {
                                return;
                            }
                            dataModels.addAll(page);
                            // An empty page still stops the spinner and advances iPage.
                            if (page.size() != 0) {
                                try {
                                    adapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                }
                            }
                            swipeRefreshLayout.setRefreshing(false);
                            // For example, after page 0 is shown, iPage becomes 1, and the next
                            // scroll to the end requests page 1.
                            iPage++;
                            isLoading = false;
                        }
                    });

                } catch (JSONException e) {
                    loadFailed(self);
                    e.printStackTrace();
                    Log.d("LOG", "Error converting result " + e.toString());
                }
            } catch (JSONException e) {
                loadFailed(self);
                Log.d("LOG1", "ALICASHBACK Error parsing data " + e.toString());
                Log.d("LOG1", "ALICASHBACK Error converting result " + e.toString());
            }

        } catch (final Exception e) {
            // Network and read errors get the same cleanup as a parse failure.
            loadFailed(self);
            Log.d("LOG", "ALICASHBACK" + e.toString());

        }


    }

    /** Stops the spinner and lets the next load start, on the UI thread, unless a newer load runs. */
    void loadFailed(final Thread self) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The comparison with loader stops a stale failure from clearing the flag of a
                // newer load that is still running.
                if (self == loader) {
                    swipeRefreshLayout.setRefreshing(false);
                    isLoading = false;
                }
            }
        });
    }

    /**
     * Builds a client with a thread-safe pool of up to 30 connections, HTTP/1.1 and no Expect:
     * 100-continue. If any step throws, a plain DefaultHttpClient is returned instead.
     */
    public HttpClient getNewHttpClient() {
        HttpClient httpClient;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null stream and password creates an empty key store.
            trustStore.load(null, null);
            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            HttpParams params = new BasicHttpParams();
            params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
            params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
            params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            httpClient = new DefaultHttpClient(cm, params);

        } catch (Exception e) {
            httpClient = new DefaultHttpClient();
        }
        return httpClient;
    }


    /**
     * Copies the three info strings into their text views, so those views must be assigned before
     * this is called.
     */
    public void showAppInfo() {
        text_text.setText(info_text);
        text_cashback.setText(info_cashback);
        text_text_promo.setText(info_text_promo);
    }
}
