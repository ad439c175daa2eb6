/*
 * Shows the signed-in user's payments in a swipe-to-refresh list, fetched page by page from a
 * remote JSON API on a background thread. onResume and onRefresh both reread the saved
 * credentials, clear the list, reset the page counter and call loadPayments, which starts a thread
 * running sendPaymentsRequest. That method posts the request, parses the "items" array into
 * DataModelPayments rows and hands the page to the UI thread, where it is added only if its thread
 * is still the current loader. Failures go through loadFailed, which stops the spinner and clears
 * isLoading the same way. A header row offers a payments button that opens the purse page in the
 * browser for a signed-in user, or the login screen otherwise.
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

public class PaymentsFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {

	NavigationView navigationView;

	/**
	 * Filled by LoadPreferences; id_user is "0" when nothing is stored, which the code treats as
	 * signed out.
	 */
	String id_user;
	String token;
	String email;
	String pass;

	private Tracker mTracker;

	CircularProgressButton circularButton1;

	ListView listView;

	private CustomAdapterPayments adapter;
	ArrayList<DataModelPayments> dataModels;

	View header, menu;

	private SwipeRefreshLayout swipeRefreshLayout;

	TextView txtPayments, text_cashback,text_text,text_text_promo;

	LinearLayout layoutMoney, layout_nav;

	/**
	 * Start empty so showAppInfo sets blank text until they are assigned.
	 */
	String info_cashback = "", info_cashback_old = "",info_text="",info_text_promo="";

	MyStorage Storage = new MyStorage();
	
	/**
	 * idUser is id_user parsed, 0 meaning signed out; iPage is the next page to request, reset to
	 * 0 on resume and refresh and advanced after each parsed page.
	 */
	int idUser = 0, iPage = 0;
	/**
	 * True from loadPayments until the current request's page or failure is handled on the UI
	 * thread, so overlapping loads are skipped.
	 */
	Boolean isLoading = false;
	/**
	 * The request thread whose page the list takes. A refresh or resume starts another, and the
	 * older one's page is dropped.
	 */
	Thread loader;
	/**
	 * Counts the items of the page being parsed, reset at the start of each request.
	 */
	int iAll = 0;

	@SuppressWarnings("deprecation")
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Інфлейтим наш фрагмент
		View view = inflater.inflate(R.layout.content_payments, null);

		// Must run before the parseInt below; Integer.parseInt throws if the stored id is not a
		// number.
		LoadPreferences();

		AnalyticsApplication application = (AnalyticsApplication) getActivity()
				.getApplication();

		mTracker = application.getDefaultTracker();

		swipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(this);

		listView = (ListView) view.findViewById(R.id.listView);

		View v = inflater.inflate(R.layout.header_payments, null);
		// регистрируем
		listView.addHeaderView(v, null, true);

		txtPayments = (TextView) v.findViewById(R.id.txtPayments);
		txtPayments.setText(Html.fromHtml(MyStorage
				.getProperty("s_active_payments")));
		txtPayments.setMovementMethod(LinkMovementMethod.getInstance());
		Typeface font2 = Typeface
				.createFromAsset(getActivity().getAssets(), "pnr.ttf");
		txtPayments.setTypeface(font2);

		idUser = Integer.parseInt(id_user);

		// The payments header is shown only to a signed-in user.
		if (idUser == 0) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);
		}

		Button buttonMoney = (Button) v.findViewById(R.id.btnPayments);
		buttonMoney.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("LOG", "OPEN MONEY");
				// Credentials are reread at click time so a login made after the view was created
				// is used.
				LoadPreferences();

				idUser = Integer.parseInt(id_user);

				if (idUser != 0) {
					myOpenUrl("https://rewards.example/api.php?auth&id_user="
							+ id_user
							+ "&token="
							+ token
							+ "&url=https://rewards.example/account/purse/");
				} else {
					Intent i = new Intent(getContext(), LoginActivity.class);
					// запускаем

					startActivity(i);
				}

			}
		});

		// The adapter keeps this list, so later clear and addAll calls followed by
		// notifyDataSetChanged change what the list shows.
		dataModels = new ArrayList<>();

		adapter = new CustomAdapterPayments(dataModels, getContext());

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// position 0 is the list header
				if (position < 1) {
					return;
				}
				// For example, tapping position 3 shows the row at dataModels index 2.
				DataModelPayments dataModel = dataModels.get(position - 1);

				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Выплата просмотр")
						.setAction("Подробная информация").build());

				Snackbar.make(
						view,
						dataModel.getMethod() + " " + dataModel.getR_purse()
								+ ". Сумма: " + dataModel.getMoney() + " "
								+ dataModel.getCurrency(), Snackbar.LENGTH_LONG)
						.setAction("No action", null).show();
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(final AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, first visible 5 plus 4 visible gives 9, which equals totalItemCount
				// 9 when the last row is on screen.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				// проверяем
				if ((lastInScreen == totalItemCount)
						&& (isLoading == false)
						&& (idUser != 0)) {
					if (totalItemCount > 3) {
					}
				}
			}
		});

		return view;
	}

	/**
	 * Hands the URL to any app that handles ACTION_VIEW; startActivity throws if no app can open
	 * it.
	 */
	public void myOpenUrl(String sUrl) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(sUrl));
		startActivity(browserIntent);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onRefresh() {
		LoadPreferences();
		this.idUser = Integer.parseInt(id_user);

		// isLoading is cleared before loadPayments so its guard does not skip this load while an
		// older request is still running; that older page is then dropped because loader points at
		// the new thread.
		this.iPage = 0;
		dataModels.clear();
		this.isLoading = false;

		adapter.notifyDataSetChanged();

		Log.d("LOG", "REFRESH BUYS");

		// Signed out, no request is made and only the pull-to-refresh spinner is stopped.
		if (this.idUser != 0) {
			loadPayments();
		} else {
			swipeRefreshLayout.setRefreshing(false);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		LoadPreferences();

		// Same reset as onRefresh; onResume also follows onCreateView when the fragment first
		// shows, so this makes the first load.
		this.isLoading = false;
		this.iPage = 0;
		dataModels.clear();
		adapter.notifyDataSetChanged();
		Log.d("LOG", "onResume BUYS");

		this.idUser = Integer.parseInt(id_user);

		if (this.idUser != 0) {
			loadPayments();
		} else {
			swipeRefreshLayout.setRefreshing(false);
		}

	}

	private void SavePreferences(String key, String value) {
		// Get SharedPreferences object
		SharedPreferences sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
		// Get SharedPreferences.Editor to modify values in SharedPreferences
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Put value to SharedPreferences
		editor.putString(key, value);
		// Save modifications
		editor.commit();
	}

	/**
	 * Reads the "cashback" preferences file; missing id_user and token default to "0", email and
	 * pass to empty.
	 */
	private void LoadPreferences() {
		// Get SharedPreferences object
		SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences("cashback", Context.MODE_PRIVATE);

		id_user = sharedPreferences.getString("id_user", "0");
		token = sharedPreferences.getString("token", "0");
		email = sharedPreferences.getString("email", "");
		pass = sharedPreferences.getString("pass", "");

	}

	public void loadPayments() {
		// Checked and set here on the UI thread, so a second call while a request is in flight
		// does nothing.
		if (isLoading) {
			return;
		}
		isLoading = true;
		// The worker catches every exception itself, so a failure that escapes sendPaymentsRequest
		// is only logged.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					sendPaymentsRequest();
				} catch (Exception e) {

					e.printStackTrace();
					Log.d("ERRORS", " " + e);
				}
			}
		};
		// Set before start so the worker's captured thread matches loader when its results arrive.
		loader = thread;
		thread.start();
	}

	String result1 = null;
	JSONObject jObj1 = null;

	public void sendPaymentsRequest() {
		// Captured so the UI-thread callbacks can tell whether a newer load has replaced this one.
		final Thread self = Thread.currentThread();
		// Counts only this page's items.
		iAll = 0;

		Log.d("LOG", "sendPaymentsRequest TIGER");

		HttpClient httpclient = getNewHttpClient();

		// The page and credentials are read from fields when the thread runs; only the UI thread
		// changes iPage.
		String sUrl = "https://rewards.example/api.php?id_user=" + this.id_user
				+ "&token=" + this.token + "&payments&page=" + this.iPage
				+ "&device=Android";

		HttpPost httppost = new HttpPost(sUrl);

		Log.d("LOG1", "Payment page " + this.iPage);

		try {
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();

			// Reads the whole body line by line with UTF-8 decoding, ending each line with a
			// newline, before parsing.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,
					"UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			result1 = sb.toString();

			try {
				// A body that is not a JSON object stops here through loadFailed, leaving iPage
				// unchanged so the same page is asked for again.
				jObj1 = new JSONObject(result1);

			} catch (JSONException e) {
				loadFailed(self);
				Log.d("LOG1", "ALICASHBACK Error parsing data " + e.toString());
				Log.d("LOG1", "ALICASHBACK Error converting result "
						+ e.toString());
				return;
			}
			try {

				// Throws JSONException when "items" is missing or not an array, handled by the
				// outer JSON catch below.
				JSONArray items = jObj1.getJSONArray("items");
				final ArrayList<DataModelPayments> page = new ArrayList<>();

				for (int i = 0; i < items.length(); i++) {
					iAll++;
					JSONObject c = items.getJSONObject(i);

					page.add(new DataModelPayments(c));
				}
				// The rows, the adapter notification and the refresh spinner change reach the list on
				// the UI thread, since this method runs on a worker thread. A page from an older
				// request is dropped. The page advances only after a successful parse, so the next
				// call asks for the following page.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (self != loader) {
							return;
						}
						dataModels.addAll(page);
						// An empty page still stops the spinner and advances iPage, but skips the
						// adapter notification.
						if (page.size() != 0) {
							try {
								adapter.notifyDataSetChanged();
							} catch (Exception e) {

							}
						}

						swipeRefreshLayout.setRefreshing(false);
						// For example, after page 0 is shown iPage becomes 1, and a later call
						// requests page=1.
						iPage++;
						isLoading = false;
					}
				});
			} catch (JSONException e) {
				loadFailed(self);
				e.printStackTrace();
				Log.d("LOG",
						"Error converting result " + e.toString());
			}

		} catch (Exception e) {
			// Network and stream errors land here: the spinner stops and the next load may start.
			loadFailed(self);
			Log.d("LOG", "ALICASHBACK" + e.toString());
		}

	}

	/** Stops the spinner and lets the next load start, on the UI thread, unless a newer load runs. */
	void loadFailed(final Thread self) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// A failure from a thread that loader no longer points at changes nothing, so it
				// cannot stop a newer load's spinner or reopen its guard.
				if (self == loader) {
					swipeRefreshLayout.setRefreshing(false);
					isLoading = false;
				}
			}
		});
	}

	/**
	 * Builds a client with a thread-safe connection manager allowing 30 connections in total and
	 * per route, http on port 80 and https on 443, HTTP/1.1 and no Expect: 100-continue; any
	 * exception while building returns a plain DefaultHttpClient instead.
	 */
	public HttpClient getNewHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// Loading with null stream and password initializes the key store empty.
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https",
					SSLSocketFactory.getSocketFactory(), 443));

			HttpParams params = new BasicHttpParams();

			params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
			params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
					new ConnPerRouteBean(30));
			params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			return new DefaultHttpClient(ccm, params);

		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	/**
	 * Copies the three info strings into their text views, so those fields must be set before it
	 * is called.
	 */
	public void showAppInfo() {
		text_text.setText(info_text);
		text_cashback.setText(info_cashback);
		text_text_promo.setText(info_text_promo);
	}

}
