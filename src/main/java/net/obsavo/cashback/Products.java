/*
 * Shows a paged, searchable and sortable product list with a category picker, loading each page as
 * JSON from a remote endpoint on a background thread. Pull-to-refresh, search text, the sort radio
 * group, the category dialog and the adapter callback each reset the page counter and the list,
 * then call loadProducts, while scrolling to the bottom asks for the next page. loadProducts
 * starts a worker recorded in loader; sendProductsRequest builds the URL from shared fields,
 * parses the items and, on the first page, the categories, then posts to the UI thread, where only
 * the newest worker's page is appended and iPage advances. isLoading gates scroll-triggered loads,
 * and loadFailed or an accepted page clears it.
 */
package net.obsavo.cashback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

/**
 * Serves as its own pull-to-refresh and search listener; the search, sort and category controls
 * live in a list header inflated in onCreateView.
 */
public class Products extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {

    Button button_name_category;

    public SearchView searchView;

    private SwipeRefreshLayout swipeRefreshLayout;


    /**
     * Scratch values for the item being parsed, overwritten per item by the worker thread; after a
     * page they hold the last item's values.
     */
    String info_id_product = "";
    String info_id_category = "";
    String info_name = "";
    String info_price = "";
    String info_currency = "";
    String info_photo = "";
    String info_photos = "";
    String info_count_clicks = "";
    String info_count_buys = "";
    String info_name_category = "";
    String info_cashback = "";


    TextView text_cashback;
    TextView text_text;
    TextView text_text_promo;

    LinearLayout layout_nav;

    String id_user;
    String token;
    String email;
    String pass;
    LinearLayout layoutSearch;
    private Tracker mTracker;
    /**
     * Backs the adapter: cleared on the UI thread by each reset, appended only by the posted
     * runnable of the current loader.
     */
    ArrayList<DataModelProducts> dataModels;
    private CustomAdapterProducts adapter;
    ListView listView;

    CircularProgressButton circularButton1;


    View menu;
    View header;
    NavigationView navigationView;


    MyStorage Storage = new MyStorage();
    /**
     * Set only in onRefresh, by parsing id_user.
     */
    int idUser = 0;
    /**
     * Zero-based page number sent with the next request; every reset sets it to 0 and each
     * accepted response adds one.
     */
    int iPage = 0;
    /**
     * Blocks the scroll listener from starting another load; cleared by resets, by an accepted
     * page and by loadFailed of the current loader.
     */
    Boolean isLoading = false;
    /**
     * The request thread whose page the list takes. A refresh, search, sort or category change
     * starts another, and the older one's page is dropped.
     */
    Thread loader;
    /**
     * Counts the items in the latest response; reset at the start of each request.
     */
    int iAll = 0;
    String searchQuery = "";

    /**
     * Category name to server id; a repeated name keeps the last id. listItems holds the dialog
     * entries, with the "all" entry at index 0.
     */
    HashMap<String, String> mapCategories = new HashMap<String, String>();
    List<String> listItems = new ArrayList<>();

    /**
     * Holds a listItems position as a string, so "0" means the "all" entry; it is sent as
     * id_category.
     */
    String id_category_current = "0";
    String order_by = "random";
    Boolean stopLoad = false;

    /**
     * Last raw response and its parsed form; kept as fields, so every request overwrites them.
     */
    String result1 = null;
    JSONObject jObj1 = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.content_products, null);

        // A recreated view starts again from the first page.
        iPage = 0;

        LoadPreferences();

        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner runs from the start until the first response or failure stops it.
        swipeRefreshLayout.setRefreshing(true);

        listView = (ListView) view.findViewById(R.id.listView);


        View v = inflater.inflate(R.layout.header_search_poducts, null);
        // The header is added before setAdapter, which shifts every row position by the header
        // count.
        listView.addHeaderView(v);

        dataModels = new ArrayList<>();
        // The adapter's callback goes through selectCategory, so the id it passes must be a
        // numeric listItems index.
        adapter = new CustomAdapterProducts(dataModels, getContext(), mTracker, new RefreshInterface() {
          @Override
          public void refresh(String id_category) {
              Log.d("LOG", "REFRESH " + id_category);
              selectCategory(id_category);
          }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // list positions include the search header
              int index = position - listView.getHeaderViewsCount();
              if (index < 0 || index >= dataModels.size()) {
                  return;
              }
              DataModelProducts dataModel = dataModels.get(index);

          }
        });

        RadioGroup radio = (RadioGroup) v.findViewById(R.id.radioGroupSetectTest);
        int selectedTest = radio.getCheckedRadioButtonId();
        Log.d("onCreate", "selectedTest=" + selectedTest);
        radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View radioButton = radio.findViewById(checkedId);
                int idx = radio.indexOfChild(radioButton);
                Log.d("LOG", "SELECTED IS: " + idx);

                // Child index 0–3 picks the sort key; any other index keeps order_by unchanged but
                // still reloads.
                switch (idx) {
                    case 0:
                        order_by = "random";
                        break;
                    case 1:
                        order_by = "popular";
                        break;
                    case 2:
                        order_by = "low";
                        break;
                    case 3:
                        order_by = "high";
                        break;

                }
                // Reloads from page 0, keeping the current category and search text.
                selectCategory(id_category_current);
            }
        });



        searchView = (SearchView) v.findViewById(R.id.searchView1);
        button_name_category = (Button) v.findViewById(R.id.button_name_category);

        button_name_category.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Snapshot of listItems, which stays empty until the first page-0 response
                // arrives, so the dialog shows no entries before then.
                final CharSequence[] cs = listItems.toArray(new CharSequence[listItems.size()]);

                AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                builder1.setTitle("Выберите категорию");
                builder1.setItems(cs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("LOG", "Clicked category " + listItems.get(which));

                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Категория")
                                .setAction(listItems.get(which))
                                .build());

                        button_name_category.setText("    " + listItems.get(which) + "    ");
                        // The dialog position is passed as the category id; position 0 is the
                        // "all" entry added first in sendProductsRequest.
                        selectCategory(which + "");

                    }
                });
                builder1.show();
            }
        });




        searchView.setQueryHint("Живой поиск товаров");
        searchView.setOnQueryTextListener(this);

        layoutSearch = (LinearLayout) v.findViewById(R.id.layoutSearch);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                layoutSearch.requestFocus();

                // Example: header only, first=0, visible=1, total=1, so 1==1 asks for a page; with
                // ten rows plus the header, total=11, and first=5 with visible=6 reaches it.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if(lastInScreen == totalItemCount){
                    if (!isLoading) {
                        isLoading = true;
                        loadProducts();

                    }
                }
            }
        });

        return view;

    }

    /**
     * Resets to page 0 in the given category and loads it; search text and sort order stay.
     * id_category must parse as an int below listItems.size(), or parseInt or get throws.
     */
    public void selectCategory(String id_category) {
        id_category_current = id_category;
        iPage = 0;
        button_name_category.setText("    " + listItems.get(Integer.parseInt(id_category)) + "    ");
        dataModels.clear();
        // Cleared so the scroll listener is no longer blocked by the request this call supersedes.
        isLoading = false;
        adapter.notifyDataSetChanged();
        loadProducts();
    }

    @Override
    public void onRefresh() {
        // Rereads stored values so changes from other screens apply; the default "0" parses to 0,
        // while a non-numeric id throws NumberFormatException.
        LoadPreferences();
        idUser = Integer.parseInt(id_user);

        iPage = 0;
        dataModels.clear();
        isLoading = false;
        adapter.notifyDataSetChanged();

        Log.d("LOG", "REFRESH BUYS");

        loadProducts();
    }

    public void showAppInfo() {
    }


    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public void onResume() {
        super.onResume();

    }



    /**
     * Every text change reloads from page 0 through onQueryTextSubmit.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        //newText - то, что написано в строке поиска
        onQueryTextSubmit(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d("LOG", "TEXT" + query);
        iPage = 0;
        searchQuery = query;
        // The list is cleared and reloaded even while a request runs; that request's page is
        // dropped.
        swipeRefreshLayout.setRefreshing(true);
        iPage = 0;
        dataModels.clear();
        isLoading = false;
        adapter.notifyDataSetChanged();
        // Makes the search view non-focusable after each query.
        searchView.setFocusable(false);
        loadProducts();
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }


    /**
     * Writes to the activity's own preference file, a different file from the "cashback" one
     * LoadPreferences reads; commit writes synchronously and its result is ignored.
     */
    private void SavePreferences(String key, String value) {
        SharedPreferences sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Reads the stored session; id_user and token default to "0", email and pass to "".
     */
    private void LoadPreferences() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("cashback", Context.MODE_PRIVATE);
        id_user = sharedPreferences.getString("id_user", "0");
        token = sharedPreferences.getString("token", "0");
        email = sharedPreferences.getString("email", "");
        pass = sharedPreferences.getString("pass", "");
    }

    /**
     * Each call starts a new worker and shows the spinner, whether or not an older worker is still
     * running.
     */
    public void loadProducts() {
        swipeRefreshLayout.setRefreshing(true);
        Log.d("LOG", "Start load products");

        Thread thread = new Thread() {
            public void run() {
                try {
                    sendProductsRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("ERRORS", " " + e);
                }
            }
        };

        // loader is replaced on the UI thread, and the checks against it also run on the UI
        // thread, so an older worker's posted result always sees the newer thread.
        loader = thread;
        thread.start();

    }

    /**
     * Runs on the worker thread and reads category, page, search and sort fields as they stand
     * when it runs, not when loadProducts was called.
     */
    public void sendProductsRequest() {
        isLoading = true;
        iAll = 0;
        final Thread self = Thread.currentThread();

        Log.d("LOG", "send products request TIGER");

        HttpClient httpclient = getNewHttpClient();

        // Build.MODEL stays only if encoding throws; Java always supports UTF-8, so the encoded
        // query replaces it.
        String search = Build.MODEL;
        try {
            // Example: "red shoes" becomes "red+shoes", and an empty query stays empty.
            search = URLEncoder.encode(searchQuery, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }


        // All parameters travel in the query string and the POST has no body; a first load sends
        // id_category=0, page=0, an empty search and order_by=random.
        HttpPost httppost = new HttpPost("https://shop.example/products.php?products&id_category=" + id_category_current + "&page=" + iPage + "&search=" + search + "&order_by=" + order_by);

        Log.d("LOG", "https://shop.example/products.php?products&id_category=" + id_category_current + "&page=" + iPage + "&search=" + search + "&order_by=" + order_by);

        try {
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();

            // Each line is re-joined with a trailing newline, so the text ends with "\n".
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            result1 = sb.toString();
        } catch (Exception e) {
            // iPage is not advanced on failure, so the next load asks for the same page again.
            loadFailed(self);
            Log.d("LOG", "ALICASHBACK" + e.toString());
            return;
        }

        try {

            jObj1 = new JSONObject(result1);
        } catch (JSONException e) {
            loadFailed(self);
            Log.d("LOG", "ALICASHBACK Error parsing data " + e.toString());
            Log.d("LOG", "ALICASHBACK Error converting result " + e.toString());
            return;
        }

        try {

            int i = 0;

            JSONArray items = jObj1.getJSONArray("items");
            // The rows reach the adapter's list on the UI thread, together with the notify.
            final ArrayList<DataModelProducts> page = new ArrayList<>();

            for (i = 0; i < items.length(); i++) {
                iAll++;

                JSONObject c = items.getJSONObject(i);

                // Every item needs all eleven keys. A missing key throws and skips the rest of
                // this page, the category rebuild and the page increment. The items read before it
                // are dropped with the page.
                info_id_product = c.getString("id_product");
                info_id_category = c.getString("id_category");
                info_name = c.getString("name");
                info_price = c.getString("price");
                info_currency = c.getString("currency");
                info_photo = c.getString("photo");
                info_photos = c.getString("photos");
                info_count_clicks = c.getString("count_clicks");
                info_count_buys = c.getString("count_buys");
                info_name_category = c.getString("name_category");
                info_cashback = c.getString("cashback");

                page.add(new DataModelProducts(info_id_product, info_id_category, info_name, info_price, info_currency, info_photo, info_photos, info_count_clicks, info_count_buys, info_name_category, info_cashback));
            }


                // Only a first-page response rebuilds the categories; this runs on the worker
                // before the loader check, so a superseded page-0 response still rebuilds them.
                if (iPage == 0) {
                    mapCategories.clear();
                    listItems.clear();

                    JSONArray categories = jObj1.getJSONArray("categories");


                    // The count covers only the server categories: five categories give "(5)" here
                    // and six entries in listItems.
                    listItems.add("Все категории (" + categories.length() + ")");

                    for (i = 0; i < categories.length(); i++) {

                        JSONObject c1 = categories.getJSONObject(i);

                        String id_category = c1.getString("id_category");
                        String name = c1.getString("name");


                        mapCategories.put(name, id_category);
                        listItems.add(name);
                        Log.d("LOG", "Category name " + name);

                    }
                }



            // If the fragment is detached, getActivity() returns null and this throws
            // NullPointerException, which the thread in loadProducts catches and logs.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A worker superseded by a newer load leaves the list, page and flags alone.
                    if (self != loader) {
                        return;
                    }
                    dataModels.addAll(page);

                    // Only a page with items notifies the adapter; an empty page leaves the list
                    // as it is. The spinner stops either way.
                    if (page.size() != 0) {

                        try {
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {

                        }
                    }
                    swipeRefreshLayout.setRefreshing(false);

                    // An empty page still advances iPage and clears isLoading, so the next scroll
                    // to the bottom asks for the page after it.
                    iPage++;
                    isLoading = false;
                }
            });

        } catch (JSONException e) {
            loadFailed(self);
            e.printStackTrace();
            Log.d("LOG", "Error converting result " + e.toString());
        }
    }

    /** Stops the spinner and lets the next load start, on the UI thread, unless a newer load runs. */
    void loadFailed(final Thread self) {
        // Runs on the UI thread, as loader is only compared there.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (self == loader) {
                    swipeRefreshLayout.setRefreshing(false);
                    isLoading = false;
                }
            }
        });
    }

    /**
     * Builds a fresh client for every request; any exception during setup falls back to a default
     * client.
     */
    public HttpClient getNewHttpClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            HttpParams params = new BasicHttpParams();

            // Allows up to thirty connections in total and per route.
            params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
            params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
                    new ConnPerRouteBean(30));
            // Sends the POST without waiting for a 100-continue reply.
            params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            ClientConnectionManager cm =
                    new ThreadSafeClientConnManager(params, schemeRegistry);

            return new DefaultHttpClient(cm, params);
        } catch (Exception e) {
            // The fallback uses the library's default connection settings.
            return new DefaultHttpClient();
        }
    }

    /**
     * Given to the adapter so a row can switch category; the id must be a listItems index in
     * string form, as selectCategory parses it.
     */
    public interface RefreshInterface {
        public void refresh(String id_category);
    }

}
