/*
 * Drives the cashback home screen. onCreateView binds the views, sends an analytics screen hit and
 * shows balances cached in MyStorage. Each onResume reloads the stored credentials and starts two
 * background threads. The info request fills the promo texts, the support card and the flags, then
 * posts checkUpdate, showAppInfo and updateSupport to the UI thread. The user request fills the
 * balance fields, caches them, sets isWorked and posts showUserInfo. The activation button later
 * reads isWorked and iOnlyBrowser, which those threads write, to pick the link and whether to open
 * it in the official app or the browser.
 */
package net.obsavo.cashback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;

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
 * Registering this fragment as the SwipeRefreshLayout listener in onCreateView makes a pull-down
 * gesture call onRefresh.
 */
public class PrimaryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Filled only from the single element of the info response's items array; showAppInfo renders
     * info_text, info_text_faq and info_text_promo_bottom as HTML and the others as plain text.
     */
    String info_cashback = "";
    String info_cashback_old = "";
    String info_text = "";
    String info_text_promo = "";
    String info_text_faq = "";
    String info_text_promo_bottom = "";
    /**
     * Key-value cache that must be initialised with a context before the first getProperty call in
     * onCreateView; values written by the request threads are what the next onCreateView shows
     * before the network answers.
     */
    MyStorage Storage = new MyStorage();
    private Tracker mTracker;
    /**
     * Epoch seconds of the last rate prompt, mirrored to the "rate_time" key.
     */
    public long iShows;
    CircularProgressButton circularButton1;
    /**
     * iVersion goes out as the v query parameter, while sVersion is compared with the server's
     * current version and stored as the "rate" marker; both hold 6 here.
     */
    int iVersion = 6;

    String  sVersion = "6";
    /**
     * Starts at "0", so checkUpdate shows nothing before the server answers, because 6 < 0 is
     * false.
     */
    String  sCurrentVersion = "0";

    /**
     * When the info response sets this to 1, the activation button opens the link in the browser
     * even if the official app is installed.
     */
    int iOnlyBrowser = 0;
    String  sOnlyBrowserTitle = "";
    String  sOnlyBrowserYes = "";
    String  sOnlyBrowserNo = "";
    String  sOnlyBrowserText = "";

    Button btnCashbackTutorial;

    /**
     * Stays false until a user request parses completely; while false, the activation button uses
     * the alternative affiliate link instead of the shop link.
     */
    Boolean isWorked = false;
    /**
     * Set from super_cashback; 1 makes showAppInfo show the double-cashback button, and any other
     * value hides it.
     */
    int info_super = 0;
    /**
     * Sent as the ali query parameter; onCreateView sets it to 0 when the official app package is
     * absent.
     */
    int have_ali = 1;
    String result1 = null;
    JSONObject jObj1 = null;

    String resultUser=null;
    JSONObject jObjUser=null;

    View view;
    LinearLayout layout_nav;
    View menu, header;
    TextView text_cashback, text_text,text_faq,text_text_promo,text_promo_bottom;
    NavigationView navigationView;

    TextView textBalance;
    TextView textWait;
    TextView textPaid;

    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Strings shown exactly as the server returns them; onRefresh sets three of them to "-" for a
     * logged-out user, and infoUser_count_buy must stay a decimal integer because showRateDialog
     * parses it.
     */
    String  infoUser_name_first = "",infoUser_name_last;
    String  infoUser_balance = "0",infoUser_balance_hold = "0",infoUser_balance_ref = "0",infoUser_count_buy = "0", infoUser_count_pay = "0", infoUser_count_pay_money = "0";


    LinearLayout support;
    TextView support_name,support_title,support_subtitle;
    ImageView support_photo,support_btn;

    /**
     * Filled by LoadPreferences, with id_user "0" when no one has logged in; idUser is its parsed
     * value and is refreshed on resume, on pull-to-refresh and on each activation click.
     */
    String           id_user;
    String           token;
    String           email;
    String           pass;
    int              idUser;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.content_main_old, null);

        // Must come before the getProperty calls below, which show the balances cached by the last
        // successful user request.
        Storage.init(getContext());

        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // The analytics screen name records whether the official app is installed; the same check
        // sets have_ali to 0 for the info request.
        String screenName = "Главная страница (установлено официальное)";
        if (!appInstalledOrNot("com.alibaba.aliexpresshd")) {
            screenName = "Главная страница (не установлено официальное)";
            have_ali = 0;
        }
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        text_text = (TextView) view.findViewById(R.id.text);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        text_cashback = (TextView) view.findViewById(R.id.text_cashback);
        text_faq = (TextView) view.findViewById(R.id.text_faq);

        text_text_promo = (TextView) view.findViewById(R.id.text_promo);
        text_promo_bottom = (TextView) view.findViewById(R.id.text_promo_bottom);

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "pnr.ttf");
        text_cashback.setTypeface(font);
        text_promo_bottom.setTypeface(font);

        textBalance = (TextView) view.findViewById(R.id.textBalance);
        textWait = (TextView) view.findViewById(R.id.textWait);
        textPaid = (TextView) view.findViewById(R.id.textPaid);
        textBalance.setText(Storage.getProperty("balance"));
        textWait.setText(Storage.getProperty("balance_hold"));
        textPaid.setText(Storage.getProperty("count_pay_money"));


        Button btnTutorial = (Button) view.findViewById(R.id.btnTutorial);
        btnTutorial.setTypeface(font);
        btnTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("LOG","TUTORIAL");
                mTracker.setScreenName("Инструкция промо");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                Intent iPromo = new Intent(getContext(), PromoActivity.class);
                startActivity(iPromo);

            } });

        btnCashbackTutorial = (Button) view.findViewById(R.id.btnCashbackTutorial);
        btnCashbackTutorial.setTypeface(font);
        btnCashbackTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("LOG","TUTORIAL");
                mTracker.setScreenName("Двойной кэшбэк");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                Intent iPromo = new Intent(getContext(), PromoCashbackActivity.class);
                startActivity(iPromo);

            } });


        // Kept hidden until updateSupport runs after a successful info request.
        support = (LinearLayout) view.findViewById(R.id.support);
        support.setVisibility(View.GONE);
        support_name = (TextView) support.findViewById(R.id.support_name);
        support_title = (TextView) support.findViewById(R.id.support_title);
        support_subtitle = (TextView) support.findViewById(R.id.support_subtitle);
        support_photo = (ImageView) support.findViewById(R.id.support_photo);
        support_btn = (ImageView) support.findViewById(R.id.support_btn);
        support_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("LOG", "click support");
                showHelp();
            } });

        // The button moves from idle to indeterminate on click, then to error or success, and
        // onResume puts it back to idle.
        circularButton1 = (CircularProgressButton) view.findViewById(R.id.login_register);
        circularButton1.setTypeface(font);
        circularButton1.setIndeterminateProgressMode(true);
        circularButton1.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
        circularButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                circularButton1.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);

                // Reloads the preferences so that a login completed since the last resume is seen
                // here.
                LoadPreferences();
                idUser = Integer.parseInt(id_user);
                // The stored id defaults to "0", so any value below 1 is treated as logged out.
                if (idUser < 1) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Активировать кэшбэк")
                            .setAction("Не зарегистрирован")
                            .build());

                    // Shows the error state after 300 ms and opens the login screen 500 ms later,
                    // about 800 ms after the click.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            circularButton1.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {

                                    Intent i = new Intent(getContext(), LoginActivity.class);
                                    startActivity(i);

                                } }, 500); }
                    }, 300);
                } else {

                    // Shows the success state after 700 ms and opens the link 1000 ms later, about
                    // 1.7 s after the click.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            circularButton1.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
                            Handler handler = new Handler();
                            Log.d("LOG", "GO SHOP http://cashmate.example/AliExpress/shop-11/"+id_user+"/");
                            handler.postDelayed(new Runnable() {
                                public void run() {

                                    String url = "http://cashmate.example/AliExpress/shop-11/"+ id_user +"/1/";

                                    // Before any user request has succeeded, the alternative link
                                    // tags the user through subid; for id_user "42" it ends in
                                    // subid=42&subid1=11.
                                    if (!isWorked) {
                                        url = "https://alitems.com/g/YOUR_AFFILIATE_ID/?subid="+ id_user +"&subid1=11";
                                    }

                                    // The official app path needs both the package to be installed
                                    // and the server not to force browser mode.
                                    if(appInstalledOrNot("com.alibaba.aliexpresshd") && iOnlyBrowser !=1){

                                        Log.d("LOG", "installed");

                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("Активировать кэшбэк")
                                                .setAction("В официальном приложении")
                                                .build());
                                        try {
                                            Log.d("LOG", "url = " + url);
                                            // Wraps the chosen URL, URL-encoded, in the app's
                                            // custom scheme; the checked
                                            // UnsupportedEncodingException is why the try/catch is
                                            // here.
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("aliexpress://goto?url=" + URLEncoder.encode(url, "UTF8")));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                            // If no activity resolves the custom scheme, the same
                                            // intent is reused with the plain URL, so a browser
                                            // handles it with the same new-task flag.
                                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                                getActivity().startActivity(intent);
                                            } else {
                                                intent.setData(Uri.parse(url));
                                                getActivity().startActivity(intent);
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    } else {

                                        Log.d("LOG", "not installed");
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("Активировать кэшбэк")
                                                .setAction("Не установлено официальное")
                                                .build());

                                        // Used when the app is absent or only_browser is 1; this
                                        // path does not set the new-task flag.
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        startActivity(browserIntent);
                                    }

                                } }, 1000); }
                    }, 700);

                }

            } });


        return view;
    }



    /**
     * Touches views, so it runs only on the UI thread; sendInfoRequest posts it there after
     * storing the support_* keys it reads.
     */
    public void updateSupport()
    {
        support.setVisibility(View.VISIBLE);
        support_name.setText(Storage.getProperty("support_name"));
        support_title.setText(Storage.getProperty("support_title"));
        // The subtitle is rendered as HTML, and LinkMovementMethod makes its links tappable.
        support_subtitle.setText(Html.fromHtml(Storage.getProperty("support_subtitle")));
        support_subtitle.setMovementMethod(LinkMovementMethod.getInstance());

        String photo_url = Storage.getProperty("support_photo");
        // An empty stored photo URL falls back to the default image, and Picasso shows the
        // placeholder drawable both while loading and on error.
        if (photo_url.length() == 0) photo_url = "https://cashmate.example/img/support.png";

        Picasso.with(getContext())
                .load(photo_url)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(support_photo);

    }


    /**
     * getPackageInfo throws NameNotFoundException when the package is missing, which maps to
     * false.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getContext().getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Each resume reloads the credentials and restarts both requests, and it resets the button so
     * that returning from the login screen or the browser does not leave it in the success or
     * error state.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("LOG", "onResume FRAGMENT");

        LoadPreferences();
        idUser = Integer.parseInt(id_user);
        Log.d("LOG", "email "+email);

        // The info request runs whether or not anyone is logged in; loadUser checks idUser > 0
        // inside its thread.
        loadInfo();
        loadUser();
        circularButton1.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);

    }


    /**
     * Writes to the activity's own preferences file through getPreferences, which is a different
     * file from the "cashback" file that LoadPreferences reads.
     */
    private void SavePreferences(String key, String value) {
        SharedPreferences sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
    /**
     * Missing keys give id_user and token "0", and email and pass empty strings.
     */
    private void LoadPreferences() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("cashback", Context.MODE_PRIVATE);
        id_user = sharedPreferences.getString("id_user", "0");
        token = sharedPreferences.getString("token", "0");
        email = sharedPreferences.getString("email", "");
        pass = sharedPreferences.getString("pass", "");
    }

    /**
     * Starts a new thread on each call with no cancellation; any exception is only logged, so the
     * screen keeps its previous text.
     */
    public void loadInfo(){
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                try {
                    sendInfoRequest();
                } catch (Exception e) { e.printStackTrace(); Log.d("ERRORS", " "+e); }
            } };
        thread.start();
    }
    public void loadUser(){
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                try {
                    if (idUser > 0) sendUserRequest();
                } catch (Exception e) { e.printStackTrace(); Log.d("ERRORS", " "+e); }
            } };
        thread.start();
    }



    /**
     * Blocking network call that must run off the UI thread. It reads the whole body line by line
     * with a newline appended to each line, then parses it as JSON. Fields change only when items
     * has exactly one element; with 0 or 2 elements nothing is updated and no UI work is posted.
     */
    public void sendInfoRequest() {

        Log.d("LOG", "sendRequestLoginRegister TIGER");


        HttpClient httpclient = getNewHttpClient();
        // The query carries the version, the credentials and whether the official app is
        // installed.
        String sURL = "https://cashmate.example/aliexpress.php?&device=Android&v="+iVersion+"&id_user="+id_user+"&token="+token+"&ali="+have_ali;


        // The token is left out of the log
        Log.d("LOG", "https://cashmate.example/aliexpress.php?&device=Android&v="+iVersion+"&id_user="+id_user+"&ali="+have_ali );
        HttpPost httppost = new HttpPost(sURL);
        try {
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            result1 = sb.toString();

            Log.d("LOG", "ALICASHBACK"+result1);

            try {

                jObj1 = new JSONObject(result1);

                try {


                    // A missing key in the item throws JSONException partway through, so the
                    // fields assigned before it keep their new values while the UI post below is
                    // skipped.
                    JSONArray items = jObj1.getJSONArray("items");
                    if (items.length() == 1) {
                        JSONObject c = items.getJSONObject(0);
                        info_cashback = c.getString("cashback");
                        info_cashback_old = c.getString("cashback_old");
                        info_text = c.getString("text_html");
                        info_text_promo = c.getString("text_promo");
                        info_text_promo_bottom = c.getString("text_promo_bottom");
                        info_text_faq = c.getString("text_faq");

                        Log.d("LOG", "cashback " + info_cashback);

                        Storage.addProperty("text_promo",info_text_promo);

                        Storage.addProperty("text_promo_reg",c.getString("text_promo_reg"));
                        Storage.addProperty("buys_tip",c.getString("buys_tip"));

                        Storage.addProperty("support_name",c.getString("support_name"));
                        Storage.addProperty("support_title",c.getString("support_title"));
                        Storage.addProperty("support_subtitle",c.getString("support_subtitle"));
                        Storage.addProperty("support_photo",c.getString("support_photo"));
                        Storage.addProperty("text_promo_info",c.getString("text_promo_info"));


                        // getInt needs a value that JSON can read as a number; otherwise the
                        // exception skips the rest of this block.
                        iOnlyBrowser = c.getInt("only_browser");
                        sOnlyBrowserTitle = c.getString("only_browser_title");
                        sOnlyBrowserText = c.getString("only_browser_text");
                        sOnlyBrowserYes = c.getString("only_browser_yes");
                        sOnlyBrowserNo = c.getString("only_browser_no");
                        sCurrentVersion = c.getString("current_version_android");
                        info_super = c.getInt("super_cashback");

                        Log.d("LOG", "super_cashback " + info_super);


                        // View updates must run on the main thread; checkUpdate runs first and may
                        // show the update dialog, then the texts and the support card are filled.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                checkUpdate();
                                showAppInfo();
                                updateSupport();
                            }
                        });

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("LOG1", "Error converting result " + e.toString());
                }

            }
            catch (JSONException e) {
                Log.d("LOG1", "ALICASHBACK Error parsing data " + e.toString());
                Log.d("LOG1", "ALICASHBACK Error converting result " + e.toString());

            }



        } catch (Exception e) {
            Log.d("LOG", "ALICASHBACK"+e.toString());

        }
    }



    /**
     * Builds a client whose connection manager is thread-safe, because each load call creates a
     * client on its own thread; any exception while building it falls back to a default client.
     */
    public HttpClient getNewHttpClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            // Maps http to port 80 with plain sockets and https to port 443 with the library's
            // default SSL socket factory.
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            HttpParams params = new BasicHttpParams();
            // Allows up to 30 pooled connections in total and 30 per route.
            params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
            params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
            // With Expect-continue off, the POST is sent without waiting for an interim 100
            // response.
            params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,schemeRegistry);
            return new DefaultHttpClient(ccm, params); } catch (Exception e) {
            return new DefaultHttpClient(); }
    }



    /**
     * Runs on the UI thread after a successful info parse; the HTML fields get LinkMovementMethod
     * so their links respond to taps.
     */
    public void showAppInfo()
    {

        text_text.setText(Html.fromHtml(info_text));

        text_cashback.setText(info_cashback);
        text_text_promo.setText(info_text_promo);
        text_faq.setText(Html.fromHtml(info_text_faq));
        text_promo_bottom.setText(Html.fromHtml(info_text_promo_bottom));

        text_text.setMovementMethod(LinkMovementMethod.getInstance());
        text_promo_bottom.setMovementMethod(LinkMovementMethod.getInstance());
        text_faq.setMovementMethod(LinkMovementMethod.getInstance());
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "pnr.ttf");

        text_faq.setTypeface(font);
        text_text.setTypeface(font);
        text_text_promo.setTypeface(font);


        // Only the exact value 1 shows the double-cashback button, and GONE also removes its space
        // from the layout.
        if(info_super==1) {
            btnCashbackTutorial.setVisibility(View.VISIBLE);
        } else {
            btnCashbackTutorial.setVisibility(View.GONE);
        }

    }



    /**
     * Pull-to-refresh reloads only the user's balances, not the promo texts.
     */
    @Override
    public void onRefresh() {
        // Refresh items

        LoadPreferences();



        idUser = Integer.parseInt(id_user);
        // For a logged-out user no request is made; the balances show "-" and showUserInfo stops
        // the spinner right away.
        if (idUser !=0) {
            Log.d("LOG", "Load user " + idUser);
            loadUser();
        } else {
            Log.d("LOG", "User not logged " + idUser);
            infoUser_balance = "-";
            infoUser_balance_hold = "-";
            infoUser_count_pay_money = "-";
            showUserInfo();
        }

    }



    /**
     * Parses the info object, caches three balances in Storage and only then sets isWorked. Every
     * failure path calls userRequestFailed, so the spinner stops while the balances and isWorked
     * keep their previous values.
     */
    public void sendUserRequest() {

        Log.d("LOG", "sendRequestLoginRegister TIGER");


        HttpClient httpclient = getNewHttpClient();
        // The bare info parameter has no value; the server reads the user and the token from the
        // same query.
        HttpPost httppost = new HttpPost("https://cashmate.example/api.php?id_user="+id_user+"&token="+token+"&info"+"&device=Android");

        try {
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            resultUser = sb.toString();

            Log.d("LOG", "ALICASHBACK"+resultUser);

            try {

                jObjUser = new JSONObject(resultUser);

                try {


                    JSONObject c = jObjUser.getJSONObject("info");
                    infoUser_name_first = c.getString("name_first");
                    infoUser_name_last = c.getString("name_last");
                    infoUser_balance = c.getString("balance");
                    infoUser_balance_hold = c.getString("balance_hold");
                    infoUser_balance_ref = c.getString("balance_ref");
                    infoUser_count_buy = c.getString("count_buy");
                    infoUser_count_pay = c.getString("count_pay");
                    infoUser_count_pay_money = c.getString("count_pay_money");


                    // These cached values are what onCreateView shows on the next launch before
                    // the network answers.
                    Storage.addProperty("balance",infoUser_balance);
                    Storage.addProperty("balance_hold",infoUser_balance_hold);
                    Storage.addProperty("count_pay_money",infoUser_count_pay_money);
                    Storage.addPropertyInt("active_payments",c.getInt("active_payments"));
                    Storage.addProperty("s_active_payments",c.getString("s_active_payments"));

                    // Reached only after every getString and getInt above succeeds, so a partial
                    // response never switches the activation button to the shop link.
                    isWorked = true;
                    Log.d("LOG", "infoUser_name_first " + infoUser_name_first);
                    Log.d("LOG", "s_active_payments " + c.getString("s_active_payments"));




                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            showUserInfo();
                        }
                    });

                } catch (JSONException e) {
                    userRequestFailed();
                    e.printStackTrace();
                    Log.d("LOG1", "Error converting result " + e.toString());
                }

            }
            catch (JSONException e) {
                userRequestFailed();
                Log.d("LOG1", "ALICASHBACK Error parsing data " + e.toString());
                Log.d("LOG1", "ALICASHBACK Error converting result " + e.toString());

            }

        } catch (Exception e) {
            userRequestFailed();
            Log.d("LOG", "ALICASHBACK"+e.toString());

        }
    }

    /** Stops the refresh spinner on the UI thread when the user's info could not be loaded. */
    void userRequestFailed() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }



    /**
     * Runs on the UI thread, either posted from sendUserRequest or called directly from onRefresh;
     * it stops the spinner and then may show the rate prompt.
     */
    public void showUserInfo(){

        textBalance.setText(infoUser_balance);
        textWait.setText(infoUser_balance_hold);
        textPaid.setText(infoUser_count_pay_money);
        swipeRefreshLayout.setRefreshing(false);

        showRateDialog();
    }



    /**
     * The prompt needs at least one purchase and an empty "rate" key, and the last prompt must be
     * more than 259200 s ago. For a last prompt at 1000000 s and a current time of 1259201 s, the
     * difference is 259201, so the dialog shows. Accepting stores sVersion as "rate", so the
     * dialog never appears again after that.
     */
    public void showRateDialog(){

        // infoUser_count_buy defaults to "0" and stays "0" when the user is logged out, so no
        // prompt appears then.
        int balance = Integer.parseInt(infoUser_count_buy);
        Log.d("LOG", "BALANCE " + balance);
        if (balance >= 1) {
            String rate = Storage.getProperty("rate");
            Log.d("LOG", "SHOW rate " + rate);
            if (rate.length() == 0) {
                Log.d("LOG", "SHOW rate next ");

                if(!rate.contentEquals(sVersion)){

                    iShows = Storage.getPropertyLong("rate_time");
                    Log.d("LOG", "iShows ");
                    Log.d("LOG", "iShows " + (System.currentTimeMillis() / 1000 -iShows));
                    // Ask at most once every three days (259200 seconds)
                    if ((System.currentTimeMillis() / 1000 -iShows) > 259200) {
                        // The timestamp is saved before the dialog opens, so declining also waits
                        // the full interval before the next prompt.
                        iShows = System.currentTimeMillis() / 1000;
                        Storage.addPropertyLong("rate_time",iShows);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Привет :)");
                        builder.setMessage("Спасибо за выбор Кэшбэк Алиэкспресс. Мы стараемся улучшать приложение с каждым обновлением. Если Вам не сложно, напишите, пожалуйста, отзыв о приложении в Google Play.\n"+
                                "Это вдохновит нас на улучшение работы кэшбэк приложения CashMate.")
                        .setPositiveButton("Да, не вопрос!", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Написать отзыв")
                                        .setAction("Да")
                                        .build());
                                // Once the key is non-empty, the empty-rate check above blocks
                                // every future prompt.
                                Storage.addProperty("rate",sVersion);

                                myOpenUrl("https://play.google.com/store/apps/details?id=net.obsavo.cashback");

                            }
                        })
                        .setNegativeButton("Пока не хочу", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
            }

        }


    }



    /**
     * Opens the URL through an ACTION_VIEW intent, which is normally handled by a browser or the
     * store app.
     */
    public void myOpenUrl(String url){

        // Open the website
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);

    }



    /**
     * Runs on the UI thread after the info response, and both strings must be decimal integers.
     * With the server reporting "7", 6 < 7 shows the dialog; with "6" nothing happens.
     */
    public void checkUpdate(){

        Log.d("LOG", "CURRENT_VERSION " + sCurrentVersion);
        int iCurrentVersion = Integer.parseInt(sCurrentVersion);
        int iVersionApp = Integer.parseInt(sVersion);

        if(iVersionApp < iCurrentVersion) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Обновление!");
            builder.setMessage("Мы сделали обновление приложения. Рекомендуем использовать только самую новую версию приложения. Пожалуйста, обновите!")
                    .setPositiveButton("Да, качаю!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Скачать обновлеине")
                                    .setAction("Да")
                                    .build());

                            myOpenUrl("https://play.google.com/store/apps/details?id=net.obsavo.cashback");

                        }
                    })
                    .setNegativeButton("Пока не хочу", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }

    }



    /**
     * Opened from the support card's button. The idUser value from the last resume, refresh or
     * click decides the target: 0 opens the public contact page, and any other value opens an auth
     * link that carries id_user and token and redirects to the messages page.
     */
    public void showHelp(){


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Здравствуйте, Вам помочь?");
        builder.setMessage("Если у Вас есть вопрос по кэшбэку, Вы можете на главной странице нашего приложения найти ответы на все вопросы. " +
                "Но если у Вас есть особенный вопрос, на который нет ответа внутри этого приложения, Вы можете написать мне. "+
                "Вам нужна моя помощь?")
                .setPositiveButton("Да, нужна консультация", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (idUser ==0) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cashmate.example/#contact"));
                            startActivity(browserIntent);
                        } else {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cashmate.example/api.php?auth&id_user="+id_user+"&token="+token+"&url=http://cashmate.example/account/messages/"));
                            startActivity(browserIntent);
                        }
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

}
