/*
 * Shows a paged, searchable, category-filtered list of stores loaded as JSON over HTTP.
 * Pull-to-refresh, the search field, the category dialog and reaching the list's end all reset or
 * advance the paging state and call loadMagazines, which runs sendMagazinesRequest on a new
 * thread. That thread builds the page, and on page 1 the category names as well. It then posts a
 * runnable that appends the rows and advances iPage, but only if its thread is still the one held
 * in loader. iPage, isLoading, loader, dataModels and listItems are shared between the UI thread
 * and these request threads.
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
 * Registers itself as both the refresh listener and the search-text listener, so swiping down and
 * typing both restart the list from page 1.
 */
public class Magazines extends Fragment implements  SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Each onCreateView replaces it.
     */
    private CustomAdapterMagazines adapter;

    Button button_name_category;
    CircularProgressButton circularButton1;
    LinearLayout layout_nav;

    NavigationView navigationView;
    View header;
    View menu;

    String info_cashback = "";
    String info_cashback_old = "";
    String info_text = "";
    String info_text_promo = "";

    ListView listView;

    TextView text_text;
    TextView text_cashback;
    TextView text_text_promo;

    MyStorage Storage = new MyStorage();
    /**
     * Set only by onRefresh, from the stored id_user string; requests put id_user into the URL
     * directly.
     */
    int idUser = 0;

    /**
     * Page number sent with the next request. Each reload resets it to 1, and it advances only
     * after a page from the current loader has been appended.
     */
    int iPage = 1;
    /**
     * Stops the scroll listener from starting another load. It is set before each start and
     * cleared by the success runnable or by loadFailed.
     */
    Boolean isLoading = false;
    /**
     * The request thread whose page the list takes. A refresh, search or category change starts
     * another, and the older one's page is dropped.
     */
    Thread loader;
    /**
     * Counts the items in the current page.
     */
    int iAll = 0;

    /**
     * Cleared and appended only on the UI thread, each time followed by notifyDataSetChanged.
     */
    ArrayList<DataModelMagazines> dataModels;

    LinearLayout layoutSearch;
    public SearchView searchView;
    String searchQuery = "";
    /**
     * Maps a category name to its server id and is rebuilt from page-1 responses. With duplicate
     * names the last id wins, while listItems keeps both entries.
     */
    HashMap<String, String> mapCategories  = new HashMap<String, String>();

    /**
     * Sent as id_category; "0" matches the first dialog row, the all-categories entry.
     */
    String id_category_current = "0";


    /**
     * Dialog rows: row 0 is the all-categories label with the count, then one name per category,
     * so 5 categories give 6 rows.
     */
    List<String> listItems = new ArrayList<String>();

    String result1 = null;
    JSONObject jObj1 = null;

    String id_user;
    String token;
    String email;
    String pass;

    private Tracker mTracker;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_magazines, null);
        // Resets paging because the fragment object can outlive its view and be shown again.
        iPage = 1;

        // Reads id_user and token before any request builds its URL.
        LoadPreferences();

        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // The spinner is switched on below and stays on until a page from the current loader
        // arrives or loadFailed stops it. This method starts no load itself; the scroll listener's
        // end-of-list check starts the first one.
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

        // Set up listener for pull to refresh gesture

        swipeRefreshLayout.setOnRefreshListener(this);

        // Refresh items
        swipeRefreshLayout.setRefreshing(true);


        listView = (ListView) view.findViewById(R.id.listView);


        final View v = inflater.inflate(R.layout.header_search, null);
        // The header takes position 0. That is why click positions are shifted by
        // getHeaderViewsCount, and why a list holding only the header already counts as being at
        // its end.
        listView.addHeaderView(v);
        dataModels = new ArrayList<>();
        adapter = new CustomAdapterMagazines(dataModels, getContext(), mTracker);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // positions include the search header
                int index = position - listView.getHeaderViewsCount();
                // With one header, position 0 gives index -1 and returns early; position 3 maps to
                // dataModels entry 2.
                if (index < 0 || index >= dataModels.size()) {
                    return;
                }
                DataModelMagazines dataModel = dataModels.get(index);
            }
        });

        searchView = (SearchView) v.findViewById(R.id.searchView1);
        searchView.setQueryHint("Поиск магазина");

        // Each text change submits the query, so every keystroke clears the list and starts a new
        // request.
        searchView.setOnQueryTextListener(this);

        layoutSearch = (LinearLayout) v.findViewById(R.id.layoutSearch);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {


            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                layoutSearch.requestFocus();
                // Example: first visible 8 plus 5 visible gives 13, and with 13 rows including the
                // header the end is in view, so the next page loads. With only the header, 0 + 1
                // equals 1, which starts the first load.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                //is loadingMore already present further down the list or not

                if(( lastInScreen == totalItemCount) && !(isLoading)){

                    // Set on the UI thread before the thread exists, so further scroll callbacks
                    // cannot start a second request for the same page.
                    isLoading = true;
                    loadMagazines();

                }
            }
        });


        button_name_category = (Button) v.findViewById(R.id.button_name_category);
        button_name_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //показываем диалоговое окно

                final CharSequence[] appListnames = listItems.toArray(new CharSequence[listItems.size()]);


                // The rows come from listItems as it stands at the click. Before the first page
                // arrives that list is empty and the dialog offers no choices.
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                builder1.setTitle("Выберите категорию");

                builder1.setItems(appListnames,new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog,int which) {

                        // The chosen row index, not an id from mapCategories, becomes
                        // id_category_current through selectCategory.
                        Log.d("LOG", "Clicked category " + listItems.get(which));

                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Категория магазинов")
                                .setAction(listItems.get(which)).build());

                        button_name_category.setText("    "+listItems.get(which)+"    ");

                        selectCategory("" + which);
                    }
                });

                builder1.show();



            }
        });


        return view;

    }



    @Override
    public void onRefresh() {

        LoadPreferences();
        // parseInt throws NumberFormatException if the stored id_user is not a number; the "0"
        // default parses to 0.
        idUser = Integer.parseInt(id_user);

        iPage = 1;
        // Clearing and notifying first removes the old rows at once. isLoading is cleared because
        // the replaced request no longer clears it. The new thread becomes loader, so the older
        // request's page is dropped.
        dataModels.clear();
        isLoading = false;
        adapter.notifyDataSetChanged();
        Log.d("LOG","REFRESH BUYS");
        loadMagazines();


    }

    public void selectCategory(String id) {
        id_category_current = id;
        iPage = 1;
        // id must be a valid listItems position, since it is parsed back to an int and used to
        // index that list.
        button_name_category.setText("    "+listItems.get(Integer.parseInt(id))+"    ");
        dataModels.clear();
        isLoading = false;
        adapter.notifyDataSetChanged();
        loadMagazines();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        onQueryTextSubmit(newText);
        // Returning false lets the SearchView run its own default handling as well.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d("LOG", "TEXT" + query);
        iPage = 1;
        // The list is cleared and reloaded even while a load runs; that load's page is dropped.
        searchQuery = query;
        swipeRefreshLayout.setRefreshing(true);
        iPage = 1;
        dataModels.clear();
        isLoading = false;
        adapter.notifyDataSetChanged();
        searchView.setFocusable(false);
        loadMagazines();
        return false;
    }

    private void SavePreferences(String key, String value){
        // Writes to the activity's own preferences, not to the "cashback" file that
        // LoadPreferences reads. commit writes synchronously and returns a success flag, which is
        // not checked here.
        SharedPreferences sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private void LoadPreferences(){

        // Missing keys fall back to "0" for id_user and token, and to empty strings for email and
        // pass.
        SharedPreferences sharedPreferences =getActivity().getSharedPreferences("cashback", Context.MODE_PRIVATE);
        id_user = sharedPreferences.getString("id_user", "0");
        token = sharedPreferences.getString("token", "0");
        email = sharedPreferences.getString("email", "");
        pass = sharedPreferences.getString("pass", "");

    }

    /**
     * No isLoading check happens here, so each call starts a request; the callers gate or reset
     * the state first.
     */
    public void loadMagazines() {


        Log.d("LOG", "Start load magazines");



        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    sendMagazinesRequest();

                } catch (Exception e) { // тут перехватываем исключение
                    e.printStackTrace();
                    Log.d("ERRORS", " " + e);
                }
            }
        };
        // loader is replaced on the calling thread before start. This request's callbacks
        // therefore see themselves as current, and every older request's callbacks see that they
        // are not.
        loader = thread;
        thread.start();

    }

    public void sendMagazinesRequest() {
        isLoading = true;
        // Counts the items parsed for this request only. An item is counted before it is read, so
        // an item that fails is still counted.
        iAll = 0;
        // Captured so the UI-thread callbacks can compare this request with loader.
        final Thread self = Thread.currentThread();


        Log.d("LOG", "send magazines request TIGER");

        InputStream is = null;
        StringBuilder sb = null;

        HttpClient httpclient = getNewHttpClient();

        //поиск
        String search = android.os.Build.MODEL;
        try {
            // URL-encodes the query, so "ali express" is sent as "ali+express"; the device model
            // is used only if the encoding throws.
            search = java.net.URLEncoder.encode(searchQuery,"UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // The URL is built when the request runs, from the iPage, category, query and token
        // current at that moment.
        HttpPost httppost = new HttpPost("https://cashback.example/json.php?magazines&device=Android&id_category="+id_category_current+"&page=" + iPage + "&id_user=" + id_user + "&search=" + search + "&token=" + token);
        Log.d("LOG", "URL = "+"https://cashback.example/json.php?magazines&device=Android&id_category="+id_category_current+"&page=" + iPage + "&id_user=" + id_user + "&search=" + search);
        try {
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();

            //convert response to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            sb = new StringBuilder();
            String line = null;
            // Lines are joined with "\n", so line breaks are normalised before parsing.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            result1 = sb.toString();

            //try parse the string to a JSON object
            try {
                // Unparseable JSON ends the request through loadFailed without appending anything.
                jObj1 = new JSONObject(result1);
            } catch (JSONException e) {
                loadFailed(self);
                Log.d("LOG1", "ALICASHBACK Error parsing data " + e.toString());
                Log.d("LOG1", "ALICASHBACK Error converting result " + e.toString());
                return;
            }

            //try get main information from our JSON object
            try {
                // A missing "items" key, or any item lacking one of the keys read below, throws,
                // and the whole page is discarded through loadFailed; no partial page is appended.
                JSONArray items = jObj1.getJSONArray("items");
                // The rows reach the adapter's list on the UI thread, together with the notify.
                final ArrayList<DataModelMagazines> page = new ArrayList<>();

                // looping through all items
                for (int i = 0; i < items.length(); i++) {
                    iAll++;
                    JSONObject c = items.getJSONObject(i);

                    // Storing each json item in variable
                    String id_magazine = c.getString("id_magazine");
                    String name = c.getString("name");
                    String cashback = c.getString("cashback");
                    String info = c.getString("info");
                    String logo = c.getString("logo");
                    String name_url = c.getString("name_url");
                    String title_promo = c.getString("title_promo");
                    String is_mobile = c.getString("is_mobile");
                    String count_promo = c.getString("count_promo");
                    String id_offer = c.getString("id_offer");

                    page.add(new DataModelMagazines(id_magazine, name, cashback, info, logo, name_url, title_promo, is_mobile, count_promo, id_offer));

                }

                // Categories are rebuilt only from first-page responses. If "categories" is
                // missing, the page of items already parsed is discarded too.
                if (iPage == 1) {
                    mapCategories.clear();
                    listItems.clear();
                    JSONArray categories = jObj1.getJSONArray("categories");
                    // The label carries the count; for example, 5 categories give "Все категории
                    // (5)".
                    listItems.add("Все категории ("+categories.length()+")");
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject c = categories.getJSONObject(i);
                        String id_category = c.getString("id_category");
                        String name = c.getString("name");

                        mapCategories.put(name, id_category);
                        listItems.add(name);

                        Log.d("LOG", "Category name "+name);
                    }



                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A newer refresh, search or category change has replaced loader, so this
                        // page is dropped and the spinner and isLoading are left to the newer
                        // request.
                        if (self != loader) {
                            return;
                        }
                        dataModels.addAll(page);

                        // An empty page skips the notify, yet iPage still advances, so the next
                        // end-of-list check asks for the following page.
                        if (page.size() != 0) {
                            try {
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                            }
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        // Advancing only after appending keeps iPage equal to the next page not
                        // yet shown.
                        iPage++;

                        isLoading = false;
                    }
                });

            } catch (JSONException e) {
                loadFailed(self);
                e.printStackTrace();
                Log.d("LOG", "Error converting result " + e.toString());
            }
        } catch (Exception e) {
            loadFailed(self);
            Log.d("LOG", "ALICASHBACK" + e.toString());
        }
    }

    /** Stops the spinner and lets the next load start, on the UI thread, unless a newer load runs. */
    void loadFailed(final Thread self) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // iPage is left untouched, so the next end-of-list scroll asks for the same page
                // again.
                if (self == loader) {
                    swipeRefreshLayout.setRefreshing(false);
                    isLoading = false;
                }
            }
        });
    }


    /**
     * Builds a fresh client for each request, with a thread-safe pool of 30 connections in total
     * and per route, HTTP/1.1 and no Expect: 100-continue. If that setup throws, a default client
     * is returned instead.
     */
    public HttpClient getNewHttpClient() {
        DefaultHttpClient ret;
        try {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            HttpParams params = new BasicHttpParams();
            params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
            params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
            params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

            ret = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            ret = new DefaultHttpClient();
        }
        return ret;
    }

    public void showAppInfo() {
        // Sets view text, so it must be called on the UI thread.
        text_text.setText(info_text);
        text_cashback.setText(info_cashback);
        text_text_promo.setText(info_text_promo);
    }
}
