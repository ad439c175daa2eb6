/*
 * Runs the main screen of a cashback app. It shows a navigation drawer whose header and menu
 * reflect the signed-in user, a help button, and dialogs that explain each balance figure and open
 * account pages in the browser. Credentials (id_user, token, email, pass) are read from the
 * "cashback" preferences into fields. onResume reloads them, parses the id, starts a background
 * POST for the user's info and redraws the header. The worker parses the JSON into the infoUser
 * fields, mirrors some of them into Storage, then posts showUserInfo back to the UI thread, which
 * reads the balances from Storage.
 */
package net.obsavo.cashback;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    CircularProgressButton circularButton1;
    LinearLayout layout_nav;
    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    private Tracker mTracker;
    /**
     * Filled from the single item of the info response; they start as empty strings so showAppInfo
     * has text to set before any response arrives.
     */
    String info_cashback = "", info_cashback_old = "", info_text = "", info_text_promo = "";
    TextView text_cashback, text_text, text_text_promo;
    NavigationView navigationView;
    View header, menu;
    MyStorage Storage = new MyStorage();
    /**
     * result1 holds the raw body of the last info response and is written only by sendInfoRequest
     * on its worker thread.
     */
    String email, sVersion = "4", result1 = null;
    JSONObject jObj1 = null;
    /**
     * Credentials loaded by LoadPreferences; id_user stays a string and must parse as an int
     * wherever idUser is derived from it.
     */
    String token, id_user, pass, resultUser = null;
    JSONObject jObjUser = null;
    /**
     * The first name drives the greeting in showUserInfo; while it is empty no greeting is shown.
     */
    String infoUser_name_first = "", infoUser_name_last;
    /**
     * Placeholders shown in the drawer menu titles until sendUserRequest replaces them, e.g. "...
     * → Покупки" before the first response.
     */
    String infoUser_balance = "...", infoUser_balance_hold = "...", infoUser_balance_ref = "...";
    String infoUser_count_buy = "...", infoUser_count_pay = "...", infoUser_count_pay_money = "...";
    public long iShows;
    /**
     * Numeric form of id_user: showHelp treats exactly 0 as signed out, while loadUser and
     * showUserInfo treat only positive ids as signed in.
     */
    int idUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The cast requires the application object to be an AnalyticsApplication, otherwise it
        // throws ClassCastException; advertising id collection is enabled on the tracker used for
        // the rating events below.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);

        // Storage must be initialised here, before showPromoStart at the end reads and writes it
        // and before the onResume request path stores balances in it.
        Storage.init(this);
        Log.d("LOG", "STORAGE loaded");
        LoadPreferences();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelp();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        // The tab fragment fills the main frame on each creation, including recreation after a
        // configuration change.
        mFragmentTransaction.replace(R.id.mainFrame, new TabFragment()).commit();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The header is kept in a field because showUserInfo looks up its views on every refresh;
        // onResume runs after onCreate, so it is set before that first use.
        header = navigationView.getHeaderView(0);
        // Both header buttons open the login screen; the new signed-in state is picked up when
        // this activity resumes, because onResume reloads the preferences.
        Button button_signIn = (Button) header.findViewById(R.id.sign_in_button);
        button_signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("LOG", "LOGIN_REGISTER");
                Intent i = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(i);
            }
        });
        Button button_signUp = (Button) header.findViewById(R.id.sign_up_button);
        button_signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("LOG", "LOGIN_REGISTER");
                Intent i = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(i);
            }
        });

        // Регистрация пуш уведомлений
        Log.d("LOG", "Start service PUSH");
        // Push registration is started as a service on every creation of this activity.
        Intent i = new Intent(this, RegistrationService.class);
        startService(i);

        // Показ рекламы
        showPromoStart();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does the activity handle
        // back normally.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("LOG", "onResume");
        // Reloading on each return lets a login made in the login screen take effect here.
        // parseInt throws NumberFormatException if the stored id is not numeric; a missing id
        // defaults to "0".
        LoadPreferences();
        idUser = Integer.parseInt(id_user);
        Log.d("LOG", "email " + email);
        // loadUser returns at once and works on a background thread, so this showUserInfo draws
        // cached or placeholder values; the worker calls showUserInfo again once the response is
        // parsed.
        loadUser();
        showUserInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item opens the help dialog rather than a settings screen, and the update
        // item opens the app's store page in the browser.
        if (id == R.id.action_settings) {
            showHelp();
            return true;
        }
        else if (id == R.id.action_check_update) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.obsavo.cashback"));
            startActivity(browserIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showHelp(){

        // The consultant button branches on idUser. An idUser of 0 opens the public contact page;
        // any other value opens an address carrying id_user and token, so the site can sign the
        // user in and land on the messages page.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Вам помочь?");
        String s = "Если у Вас есть вопрос по кэшбэку, Вы можете на главной странице нашего приложения найти ответы на все вопросы. Но если у Вас есть особенный вопрос, на который нет ответа внутри этого приложения, Вы можете написать нам. Вам нужна помощь консультанта?";
        builder.setMessage(s)
                .setPositiveButton("Да, нужна консультация", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(idUser == 0){
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rewards-portal.example/#contact"));
                            startActivity(browserIntent);
                        }
                        else{
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rewards-portal.example/api.php?auth&id_user="+id_user+"&token="+token+"&url=http://rewards-portal.example/account/messages/"));
                            startActivity(browserIntent);
                        }
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    // An empty handler is enough here, because a dialog button dismisses the
                    // dialog by itself.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Resource ids are distinct, so at most one of these independent checks matches; every
        // path falls through to closing the drawer below.
        if (id == R.id.nav_balance) {
            showBalance();
        }
        if (id == R.id.nav_balance_hold) {
            showBalanceHold();
        }
        if (id == R.id.nav_balance_ref) {
            showBalanceRef();
        }
        if (id == R.id.nav_count_buy) {
            showCountBuy();
        }
        if (id == R.id.nav_count_pay) {
            showCountPay();
        }
        if (id == R.id.nav_exit) {
            logout();
        }
        if (id == R.id.nav_opinions) {
            myOpenUrl("https://rewards-portal.example/opinions/");
        }
        if (id == R.id.nav_10) {
            myOpenUrl("https://rewards-portal.example/tips/");
        }
        if (id == R.id.nav_faq) {
            myOpenUrl("https://rewards-portal.example/#faq");
        }
        if (id == R.id.nav_news) {
            myOpenUrl("https://rewards-portal.example/news/");
        }
        if (id == R.id.nav_help) {
            myOpenUrl("https://rewards-portal.example/#contact");
        }
        if (id == R.id.nav_public_vk) {
            myOpenUrl("http://vk.com/rewards_portal");
        }
        if (id == R.id.nav_site) {
            myOpenUrl("https://rewards-portal.example/");
        }
        // Each star item first sends a rating event with the star count as its action, then opens
        // a page. One to three stars lead to a discussion page; four and five lead to the store
        // page.
        if(id==R.id.star1) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Отзыв")
                    .setAction("1 звезда").build());
            myOpenUrl("https://vk.com/topic-10000000_20000000");
        }
        if(id==R.id.star2) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Отзыв")
                    .setAction("2 звезды").build());
            myOpenUrl("https://vk.com/topic-10000000_20000000");
        }
        if(id==R.id.star3) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Отзыв")
                    .setAction("3 звезда").build());
            myOpenUrl("https://vk.com/topic-10000000_20000000");
        }
        if(id==R.id.star4) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Отзыв")
                    .setAction("4 звезды").build());
            myOpenUrl("https://play.google.com/store/apps/details?id=net.obsavo.cashback");
        }
        if(id==R.id.star5) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Отзыв")
                    .setAction("5 звезд").build());
            myOpenUrl("https://play.google.com/store/apps/details?id=net.obsavo.cashback");
        }

        // The drawer is closed whichever item was tapped, and returning true marks the tapped item
        // as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The title shows infoUser_balance as showUserInfo last copied it from Storage, or the "..."
     * placeholder. Accepting opens the payout details page through the sign-in address built from
     * id_user and token, as in the other dialogs.
     */
    public void showBalance(){

        Log.d("LOG", "SHOW BALANCE");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Баланс: " + infoUser_balance);
        String s = "Это деньги, которые доступны для автоматического вывода по средам. Минимальная выплата на телефон или WebMoney составляет 15 руб. На карту VISA/MasterCard минимальная сумма 500 руб.\nХотите просмотреть или изменить реквизиты для выплат?";
        builder.setMessage(s)
                .setPositiveButton("Хочу", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        myOpenUrl("https://rewards-portal.example/api.php?auth&id_user="+id_user+"&token="+token+"&url=https://rewards-portal.example/account/purse/");
                    }
                })
                .setNegativeButton("Пока не хочу", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Same pattern as showBalance, with the held amount in the title and the same payout details
     * page on accept.
     */
    public void showBalanceHold(){

        Log.d("LOG", "SHOW BALANCE HOLD");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ожидает: " + infoUser_balance_hold);
        String s = "Это деньги, которые будут доступны после подтверждения получения товара от магазина Алиэкспресс. Минимальная выплата на телефон или WebMoney составляет 15 руб. На карту VISA/MasterCard минимальная сумма 500 руб.\nХотите просмотреть или изменить реквизиты для выплат?";
        builder.setMessage(s)
                .setPositiveButton("Хочу", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        myOpenUrl("https://rewards-portal.example/api.php?auth&id_user="+id_user+"&token="+token+"&url=https://rewards-portal.example/account/purse/");
                    }
                })
                .setNegativeButton("Пока не хочу", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The referral figure in the title is set only by sendUserRequest and is not read back from
     * Storage; accepting opens the partners page through the sign-in address.
     */
    public void showBalanceRef(){

        Log.d("LOG", "SHOW BALANCE REF");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Заработано на друзьях: " + infoUser_balance_ref);
        String s = "Зарабатывайте на каждой покупке ваших друзей. Мы даем щедрый процент от каждой покупки того, кто пришел в наш сервис по вашей ссылке.\nХотите получить специальную ссылку для приглашения пользователей?";
        builder.setMessage(s)
                .setPositiveButton("Хочу", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        myOpenUrl("https://rewards-portal.example/api.php?auth&id_user="+id_user+"&token="+token+"&url=https://rewards-portal.example/account/partners/");
                    }
                })
                .setNegativeButton("Пока не хочу", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Purely informational: there is only a dismiss button, and the title shows the purchase count
     * or its placeholder.
     */
    public void showCountBuy(){

        Log.d("LOG", "SHOW COUNT BUY");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ваши покупки: " + infoUser_count_buy);
        String s = "Вы можете посмотреть всю информацию о покупках в разделе [Мои бонусы].";
        builder.setMessage(s)
                .setNegativeButton("Понял", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The title uses the payout count; accepting opens the payout details page through the sign-in
     * address.
     */
    public void showCountPay(){

        Log.d("LOG", "SHOW COUNT BUY");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ваши выплаты: " + infoUser_count_pay);
        String s = "Минимальная выплата на телефон или WebMoney составляет 15 руб. На карту VISA/MasterCard минимальная сумма 500 руб.\nХотите просмотреть или изменить реквизиты для выплат?";
        builder.setMessage(s)
                .setPositiveButton("Хочу", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        myOpenUrl("https://rewards-portal.example/api.php?auth&id_user="+id_user+"&token="+token+"&url=https://rewards-portal.example/account/purse/");
                    }
                })
                .setNegativeButton("Пока не хочу", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Hands any address to whichever app handles ACTION_VIEW for it; startActivity throws
     * ActivityNotFoundException if nothing can.
     */
    public void myOpenUrl(String myurl){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(myurl));
        startActivity(browserIntent);
    }

    /**
     * Writes one string into this activity's own preferences file from getPreferences, which is
     * not the "cashback" file LoadPreferences reads. commit writes synchronously before returning.
     */
    private void SavePreferences(String key, String value){
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Clears the credentials in Storage and zeroes idUser, then reloads the fields from the
     * "cashback" preferences and redraws the header. Because showUserInfo re-parses id_user, the
     * signed-out layout appears only if that reload yields an id of 0 or less.
     */
    public void logout(){
        Storage.addProperty("id_user", "0");
        Storage.addProperty("token", "");
        Storage.addProperty("email", "");
        Storage.addProperty("pass", "");
        idUser = 0;
        LoadPreferences();
        showUserInfo();
    }

    private void LoadPreferences(){
        // Missing keys fall back to defaults: id "0" (signed out), token "0", and empty email and
        // password.
        SharedPreferences sharedPreferences = getSharedPreferences("cashback", MODE_PRIVATE);
        id_user = sharedPreferences.getString("id_user", "0");
        token = sharedPreferences.getString("token", "0");
        email = sharedPreferences.getString("email", "");
        pass = sharedPreferences.getString("pass", "");
    }

    /**
     * Runs sendInfoRequest off the UI thread, since Android rejects network calls on the main
     * thread; any exception is logged and the thread ends.
     */
    public void loadInfo(){
        Thread thread = new Thread() {
            public void run() {
                try {
                    sendInfoRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("ERRORS", " " + e);
                }
            }
        };
        thread.start();
    }

    public void loadUser(){
        Thread thread = new Thread() {
            public void run() {
                try {
                    // Runs on the worker thread and reads idUser as onResume set it; a signed-out
                    // id of 0 or less sends nothing.
                    if (idUser > 0) {
                        sendUserRequest();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("ERRORS", " " + e);
                }
            }
        };
        thread.start();
    }

    /**
     * Works in three stages, each returning early on failure: the POST and body read, the JSON
     * parse, then field extraction. An empty or non-JSON body fails the parse and leaves the
     * earlier values untouched.
     */
    public void sendInfoRequest() {
        Log.d("LOG", "sendRequestLoginRegister TIGER");

        HttpClient httpclient = getNewHttpClient();
        HttpPost httppost = new HttpPost("https://rewards-portal.example/aliexpress.php?&device=Android");
        try {
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();

            // json is UTF-8 by default
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            result1 = sb.toString();
            Log.d("LOG", "ALICASHBACK" + result1);
        } catch (Exception e) {
            Log.d("LOG", "ALICASHBACK" + e.toString());
            return;
        }
        try {
            jObj1 = new JSONObject(result1);
        }
        catch (JSONException e) {
            Log.d("LOG1", "ALICASHBACK " + "Error parsing data " + e.toString());
            Log.d("LOG1", "ALICASHBACK " + "Error converting result " + e.toString());
            return;
        }
        try {
            JSONArray items = jObj1.getJSONArray("items");
            // Only an items array with exactly one element is used; zero or several elements
            // change nothing. The fields are assigned in order, so a missing key throws
            // JSONException after the earlier fields are already set.
            if(items.length()==1) {
                JSONObject c = items.getJSONObject(0);

                info_cashback = c.getString("cashback");
                info_cashback_old = c.getString("cashback_old");
                info_text = c.getString("text");
                info_text_promo = c.getString("text_promo");
                String info_text_promo_reg = c.getString("text_promo_reg");
                Log.d("LOG", "cashback " + info_cashback);

                // Storage is written on this worker thread, before showAppInfo is posted to the UI
                // thread.
                Storage.addProperty("text_promo", info_text_promo);
                Storage.addProperty("text_promo_reg", info_text_promo_reg);

                // Views may be touched only on the UI thread, so the redraw is posted there rather
                // than run on the worker.
                runOnUiThread(new Runnable() {
                    public void run() {
                        showAppInfo();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("LOG1", "Error converting result " + e.toString());
        }
    }

    /**
     * Builds a client with a thread-safe connection manager that allows 30 connections in total
     * and 30 per route, speaking HTTP/1.1. Any exception while building falls back to a
     * DefaultHttpClient with library defaults.
     */
    public HttpClient getNewHttpClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and password creates an empty key store of the platform's
            // default type.
            trustStore.load(null, null);

            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            HttpParams params = new BasicHttpParams();
            params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
            params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
            // With expect-continue disabled, a POST sends its body at once instead of first
            // waiting for a 100 Continue reply.
            params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            return new DefaultHttpClient(cm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * The query carries id_user and token plus the info flag. Parsing follows the same three
     * early-return stages as sendInfoRequest, but reads the "info" object.
     */
    public void sendUserRequest() {
        Log.d("LOG", "sendRequestLoginRegister TIGER");
        HttpClient httpclient = getNewHttpClient();
        HttpPost httppost = new HttpPost("https://rewards-portal.example/api.php?id_user=" + id_user + "&token=" + token + "&info&device=Android");
        try {
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();

            // json is UTF-8 by default
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            resultUser = sb.toString();
            Log.d("LOG", "ALICASHBACK" + resultUser);
        } catch (Exception e) {
            Log.d("LOG", "ALICASHBACK" + e.toString());
            return;
        }
        try {
            jObjUser = new JSONObject(resultUser);
        }
        catch (JSONException e) {
            Log.d("LOG1", "ALICASHBACK " + "Error parsing data " + e.toString());
            Log.d("LOG1", "ALICASHBACK " + "Error converting result " + e.toString());
            return;
        }
        try {
            JSONObject c = jObjUser.getJSONObject("info");

            infoUser_name_first = c.getString("name_first");
            infoUser_name_last = c.getString("name_last");
            infoUser_balance = c.getString("balance");
            infoUser_balance_hold = c.getString("balance_hold");
            infoUser_balance_ref = c.getString("balance_ref");
            infoUser_count_buy = c.getString("count_buy");
            infoUser_count_pay = c.getString("count_pay");
            // A missing key throws at its line, so the earlier infoUser fields are updated while
            // the later ones keep their previous values.
            infoUser_count_pay_money = c.getString("count_pay_money");

            // Storage is written before showUserInfo is posted, because showUserInfo reads balance
            // and balance_hold back from Storage and overwrites the fields set just above.
            Storage.addProperty("balance", infoUser_balance);
            Storage.addProperty("balance_hold", infoUser_balance_hold);
            Storage.addProperty("count_pay_money", infoUser_count_pay_money);
            Log.d("LOG", "infoUser_name_first " + infoUser_name_first);
            runOnUiThread(new Runnable() {
                public void run() {
                    showUserInfo();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("LOG1", "Error converting result " + e.toString() );
        }
    }

    /**
     * Switches the drawer header between two layouts based on the parsed id; it must run on the UI
     * thread. A positive id shows the user menu group, the id, email, photo and optional greeting,
     * and puts each figure before its label in the menu titles. Otherwise the user group and
     * details are hidden and the sign-in buttons are shown.
     */
    public void showUserInfo(){

        TextView text_name = (TextView) header.findViewById(R.id.name);
        TextView text_email = (TextView) header.findViewById(R.id.email);
        TextView text_welcome = (TextView) header.findViewById(R.id.text_welcome);
        ImageView photo = (ImageView) header.findViewById(R.id.photo);
        LinearLayout linearLayoutButtons = (LinearLayout) header.findViewById(R.id.layout_buttons);
        LinearLayout linearLayoutUser = (LinearLayout) header.findViewById(R.id.layout_user);
        layout_nav = (LinearLayout) header.findViewById(R.id.layout_nav);

        // Clearing the greeting first ensures that a signed-out view, or an empty first name,
        // leaves no stale greeting behind.
        text_welcome.setText("");
        Menu menu = navigationView.getMenu();
        MenuItem nav_balance = menu.findItem(R.id.nav_balance);
        MenuItem nav_balance_hold = menu.findItem(R.id.nav_balance_hold);
        MenuItem nav_balance_ref = menu.findItem(R.id.nav_balance_ref);
        MenuItem nav_count_buy = menu.findItem(R.id.nav_count_buy);
        MenuItem nav_count_pay = menu.findItem(R.id.nav_count_pay);

        idUser = Integer.parseInt(id_user);
        Log.d("LOG", "ID USER" + id_user);
        if (idUser > 0) {
            menu.setGroupVisible(R.id.user, true);
            text_name.setVisibility(View.VISIBLE);
            text_email.setVisibility(View.VISIBLE);
            photo.setVisibility(View.VISIBLE);
            linearLayoutButtons.setVisibility(View.GONE);
            linearLayoutUser.setVisibility(View.VISIBLE);

            String fl = "Мой ID: " + id_user;
            text_name.setText(fl);

            if (infoUser_name_first.length() != 0)
                text_welcome.setText("Привет, " + infoUser_name_first);

            text_email.setText(email);

            // The two balances come from Storage rather than the fields, so values saved by an
            // earlier response show before a new one arrives; a stored balance of "120" gives the
            // title "120 → Баланс".
            infoUser_balance = Storage.getProperty("balance");
            infoUser_balance_hold = Storage.getProperty("balance_hold");

            nav_balance.setTitle(infoUser_balance + " → Баланс");
            nav_balance_hold.setTitle(infoUser_balance_hold + " → Ожидает");
            nav_balance_ref.setTitle(infoUser_balance_ref + " → На друзьях");
            nav_count_buy.setTitle(infoUser_count_buy + " → Покупки");
            nav_count_pay.setTitle(infoUser_count_pay + " → Выплаты");
        } else {
            menu.setGroupVisible(R.id.user, false);
            text_name.setVisibility(View.INVISIBLE);
            text_email.setVisibility(View.INVISIBLE);
            linearLayoutButtons.setVisibility(View.VISIBLE);
            linearLayoutUser.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the three info texts into their views; it is posted to the UI thread after
     * sendInfoRequest fills them.
     */
    public void showAppInfo(){
        text_text.setText(info_text);
        text_cashback.setText(info_cashback);
        text_text_promo.setText(info_text_promo);
    }

    /**
     * Opens the promo screen only when the stored promo_time is below 1. In that case it records
     * the current time in whole seconds, so later starts find a positive value and skip the
     * screen.
     */
    public void showPromoStart(){

        Log.d("LOG", "SHOW PROMO START");
        long iShowsPromo = Storage.getPropertyLong("promo_time");
        Log.d("LOG", "iShowsPromo " + iShowsPromo);
        // The promo screen is shown only on the first start
        if (iShowsPromo < 1L) {
            // Integer division truncates milliseconds to seconds, e.g. 5750 ms becomes 5.
            iShowsPromo = System.currentTimeMillis()/1000L;
            Storage.addPropertyLong("promo_time", iShowsPromo);
            Storage.getPropertyLong("promo_time");

            Intent iPromo = new Intent(MainActivity.this, PromoActivity.class);
            startActivity(iPromo);
        }
    }
}
