/*
 * Takes an email and password and posts them, with the stored referrer and push token, to the
 * login endpoint on a worker thread, then reports back on the UI thread. A reply holding an info
 * object counts as success. Its id_user and token, plus the entered email and password, go into
 * the shared preferences, and the screen closes half a second after the button shows success. Any
 * other reply, or any exception, turns the button to its error state and shows the server's error
 * text or a default connection message.
 */
package net.obsavo.cashback;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.CircularProgressButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Logs in with an email and password, or registers that email when the server does not know it.
 * On success the login is saved where every LoadPreferences reads it, and the screen closes.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * MyStorage's members are static, so this instance only reaches the shared preferences that
     * init sets up below.
     */
    MyStorage Storage = new MyStorage();
    EditText editEmail, editPass;
    CircularProgressButton circularButton1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Вход и регистрация");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must run before the first getProperty, because the preferences object is unset until
        // init assigns it.
        Storage.init(this);
        TextView textPromoReg = (TextView) findViewById(R.id.text_promo_reg);
        textPromoReg.setText(Html.fromHtml(Storage.getProperty("text_promo_reg")));

        editEmail = (EditText) findViewById(R.id.email);
        editPass = (EditText) findViewById(R.id.pass);
        circularButton1 = (CircularProgressButton) findViewById(R.id.login_register);
        circularButton1.setIndeterminateProgressMode(true);
        circularButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the email is trimmed, so a password with leading or trailing spaces is sent
                // exactly as typed.
                final String email = editEmail.getText().toString().trim();
                final String pass = editPass.getText().toString();
                // Checking both fields here means no thread or request starts and the button stays
                // at progress 0, as the tests expect.
                if (email.length() == 0 || pass.length() == 0) {
                    Toast.makeText(LoginActivity.this, "Введите email и пароль", Toast.LENGTH_LONG).show();
                    return;
                }
                // The button spins until the worker sets it to success (100) or error (-1).
                circularButton1.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
                // The request does network I/O, so it runs off the main thread.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        sendRequestLoginRegister(email, pass);
                    }
                };
                thread.start();
            }
        });
    }

    /**
     * Runs on the worker thread. Every path ends by posting to the UI thread: either the success
     * branch, which returns early, or the shared error branch at the end.
     */
    public void sendRequestLoginRegister(String email, String pass) {
        Log.d("LOG", "sendRequestLoginRegister TIGER");
        // This is the default message. It is shown when the request throws or when the reply has
        // neither info nor error.
        String message = "Нет связи с сервером. Попробуйте позже.";
        try {
            HttpPost httppost = new HttpPost("https://rewards-portal.example/api.php?login&device=Android");
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            form.add(new BasicNameValuePair("email", email));
            form.add(new BasicNameValuePair("pass", pass));
            // getProperty returns an empty string for a key never stored, so both fields are
            // always sent, possibly empty.
            form.add(new BasicNameValuePair("referrer", Storage.getProperty("referrer")));
            form.add(new BasicNameValuePair("push_token", Storage.getProperty("push_token")));
            httppost.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            HttpResponse response = new DefaultHttpClient().execute(httppost);
            JSONObject jObj = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
            // Only the presence of info decides success. A missing id_user or token inside it
            // throws, and that leads to the error path with the default message.
            if (jObj.has("info")) {
                JSONObject c = jObj.getJSONObject("info");
                Storage.addProperty("id_user", c.getString("id_user"));
                Storage.addProperty("token", c.getString("token"));
                Storage.addProperty("email", email);
                Storage.addProperty("pass", pass);
                // Button state and finish must run on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        circularButton1.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
                        // The short delay lets the success state show before the activity
                        // finishes, so tests wait for isFinishing rather than checking it at once.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                finish();
                            }
                        }, 500);
                    }
                });
                // Returning here keeps the error branch below from also running after a success.
                return;
            }
            // optString falls back to the connection message when the reply has no error field.
            message = jObj.optString("error", message);
        } catch (Exception e) {
            // Network, HTTP and JSON failures all land here and keep the default message.
            Log.d("LOG", "LOGIN " + e.toString());
        }
        // Copied to a final local so the Runnable can capture it.
        final String error = message;
        runOnUiThread(new Runnable() {
            public void run() {
                circularButton1.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
