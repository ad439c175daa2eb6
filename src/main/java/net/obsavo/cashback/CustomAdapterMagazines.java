/*
 * Turns a list of shop entries into rows with a name, a cashback value, a logo, an info icon and
 * two buttons, and handles taps on those three controls itself. getView inflates or recycles a
 * row, fills it, and stores the row position as the tag on each clickable view. onClick reads that
 * tag back to find the entry and branches on the view id: terms dialog, promo-code screen, or
 * cashback activation. Cashback activation needs a stored user id and sends events through the
 * tracker passed in.
 */
package net.obsavo.cashback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class CustomAdapterMagazines extends ArrayAdapter<DataModelMagazines> implements View.OnClickListener{

    /**
     * Analytics tracker supplied by the caller; onClick sends events through it on info and
     * cashback taps, so it must be non-null by then.
     */
    public Tracker mTracker;

    //initialize Storage
    MyStorage Storage = new MyStorage();

    private ArrayList<DataModelMagazines> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView     text_name;
        TextView     text_cashback;
        TextView     text_name_url;
        TextView     text_logo;
        TextView     text_info;

        android.widget.Button button_promocodes;
        android.widget.Button button_cashback;
        ImageView       info;
        ImageView       logo;
    }

    /**
     * Uses list_layout_magazines as the row layout and initializes storage with the same context;
     * onClick builds dialogs and starts activities with that context, so an Activity context is
     * expected.
     */
    public CustomAdapterMagazines(ArrayList<DataModelMagazines> data, Context context, Tracker mTracker) {
        super(context, R.layout.list_layout_magazines, data);


        this.dataSet = data;
        this.mContext=context;

        Storage.init(context);
        this.mTracker = mTracker;
    }

    @Override
    public void onClick(View v) {
        // The tag is the row position, set again on every bind in getView, so it stays correct
        // after a row view is recycled for another entry.
        int position=(Integer) v.getTag();
        final DataModelMagazines dataModel=getItem(position);

        switch (v.getId()){

            case R.id.item_info:

                // The event category is a fixed label and the action is the shop name.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Условия кэшбэк")
                        .setAction(dataModel.getText_name())
                        .build());

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Условия");
                builder.setMessage(dataModel.getText_info())
                        .setPositiveButton("Закрыть окно", new DialogInterface.OnClickListener() {
                            // Empty body: pressing the button only dismisses the dialog.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                break;


            case R.id.button_promocodes:

                Log.d("LOG", "Промокоды");

                // Passes the entry's url name, offer id, name, shop id and mobile flag as string
                // extras to the Promocode screen.
                Intent i = new Intent(mContext, Promocode.class);
                    i.putExtra("name_url", dataModel.getText_name_url());
                    i.putExtra("id_offer", dataModel.getText_id_offer());
                    i.putExtra("name", dataModel.getText_name());
                    i.putExtra("id_magazine", dataModel.getText_id_magazine());
                    i.putExtra("is_mobile", dataModel.getText_is_mobile());
                    mContext.startActivity(i);
                break;

            case R.id.button_cashback:

                Log.d("LOG", "ACTIVATE CASHBACK ADAPTER");

                Storage.init(mContext);
                String id_user = Storage.getProperty("id_user");

                Log.d("LOG", "ID_USER " + id_user);
                // A missing, "0" or empty user id counts as logged out and leads to LoginActivity
                // instead of any shop link.
                if(id_user!=null && !id_user.equalsIgnoreCase("0") && !id_user.equalsIgnoreCase("")){

                    // Path segments are the url name, "shop-" plus the shop id, the user id and a
                    // trailing 1; for example, name "abc", shop id "5" and user "42" give
                    // /abc/shop-5/42/1/.
                    String url = "http://cashback-shop.example/"+dataModel.getText_name_url()+"/shop-"+dataModel.getText_id_magazine()+"/"+id_user+"/1/";

                    Log.d("LOG", "GO SHOP " + url);

                    // Shop id "11" is routed by whether a specific app package is installed; every
                    // other shop goes through the mobile-flag check below.
                    if(dataModel.getText_id_magazine().contentEquals("11")){
                        if(!appInstalledOrNot("com.alibaba.aliexpresshd") ){

                            Log.d("LOG", "not installed");

                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Активировать кэшбэк")
                                    .setAction("Не установлено официальное")
                                    .build());

                            // Without that app, a fixed-path link for this shop is opened with
                            // ACTION_VIEW.
                            url = "http://cashback-shop.example/AliExpress/shop-11/" + id_user + "/1/";
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            mContext.startActivity(browserIntent);
                        } else {

                            Log.d("LOG", "installed");

                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Активировать кэшбэк")
                                    .setAction("В официальном приложении")
                                    .build());

                            url = "http://cashback-shop.example/AliExpress/shop-11/" + id_user + "/1/";

                            try {

                                // The web link is URL-encoded as UTF-8 and passed as the url
                                // parameter of the app's custom scheme, so its colon and slashes
                                // (for example "/" as "%2F") stay within one query value.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("aliexpress://goto?url=" + URLEncoder.encode(url, "UTF8")));

                                // The flag is set before resolving, and the fallback reuses this
                                // same intent object, so the flag carries over to it.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    // Verify it resolves
                                    PackageManager packageManager = mContext.getPackageManager();

                                    // Start an activity if it's safe
                                    if (intent.resolveActivity(packageManager) != null) {
                                        mContext.startActivity(intent);
                                    } else {
                                        // If nothing handles the scheme, the same intent gets the
                                        // general web link rebuilt from the entry's url name and
                                        // shop id.
                                        url = "http://cashback-shop.example/" + dataModel.getText_name_url() + "/shop-" + dataModel.getText_id_magazine() + "/" + id_user + "/1/";
                                        intent.setData(Uri.parse(url));
                                        mContext.startActivity(intent);
                                    }

                            } catch (UnsupportedEncodingException e) {
                                // "UTF8" is a standard charset alias, so this handler only
                                // satisfies the checked exception; on failure nothing is opened.
                                e.printStackTrace();
                            }
                        }
                    } else {

                        // Only an is_mobile value of "1" (case-insensitive) opens the link on the
                        // device; any other value shows a dialog saying this shop pays cashback
                        // only for purchases made from a computer.
                        if(dataModel.getText_is_mobile().equalsIgnoreCase("1")) {

                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Активировать кэшбэк магазины")
                                    .setAction(dataModel.getText_name())
                                    .build());

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            mContext.startActivity(browserIntent);
                        }else{
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                            builder1.setTitle("Только с компьютера");
                            builder1.setMessage("Этот магазин платит кэшбэк только при покупке с компьютера. С мобильных устройств покупки не учитывает. Для получения кэшбэка с магазина "+dataModel.getText_name()+" вам нужно зайти с компьютера на страницу http://cashback-shop.example/"+dataModel.getText_name_url()+"/, активировать кэшбэк и сделать покупку (с компьютера).")
                                    .setPositiveButton("Спасибо", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            // Create the AlertDialog object and show it
                            AlertDialog alertDialog1 = builder1.create();
                            alertDialog1.show();
                        }
                    }
                }else{

                    // No shop data is passed along, so after logging in the user must tap the
                    // button again.
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    mContext.startActivity(intent);
                }

                break;
        }
    }

    /**
     * NameNotFoundException is the only "not installed" signal.
     */
    private boolean appInstalledOrNot(String packageName) {
        // The returned package info is discarded; only whether the lookup throws decides the
        // result.
        PackageManager pm = getContext().getPackageManager();
        boolean app_installed;
        try{
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }catch (PackageManager.NameNotFoundException e){
            app_installed = false;
        }
        return app_installed;
    }


    /**
     * Position of the last bound row, shared by all getView calls; starting at -1 makes the first
     * bound row animate up from the bottom.
     */
    private int lastPosition = -1;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DataModelMagazines dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;
        // A null convertView means there is no row to recycle: inflate, look up the child views
        // once and keep them in the holder stored as the view's tag; otherwise the holder comes
        // back from that tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_layout_magazines, parent, false);
            viewHolder.text_name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.text_cashback = (TextView) convertView.findViewById(R.id.cashback);
            viewHolder.button_cashback = (android.widget.Button) convertView.findViewById(R.id.button_cashback);
            viewHolder.button_promocodes = (android.widget.Button) convertView.findViewById(R.id.button_promocodes);
            viewHolder.info = (ImageView) convertView.findViewById(R.id.item_info);

            viewHolder.logo = (ImageView) convertView.findViewById(R.id.logo);

            // The font is loaded from assets only when a row is inflated; recycled rows keep it
            // without reloading.
            Typeface font = Typeface.createFromAsset(mContext.getAssets(),  "RussoOne.ttf");
            viewHolder.text_cashback.setTypeface(font);

            result=convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        // Direction compares against the previous bound position: after binding position 4,
        // binding 5 slides up from the bottom and binding 3 slides down from the top. Every bind
        // restarts the animation, including rebinds of visible rows.
        Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        result.startAnimation(animation);
        lastPosition = position;

        // Numbering is 1-based: position 0 with name "A" and promo title "B" shows "1. A — B".
        viewHolder.text_name.setText((position+1) + ". " + dataModel.getText_name() + " — " + dataModel.getText_title_promo() );
        viewHolder.text_cashback.setText(dataModel.getText_cashback());

        // The logo value is appended to the site's image path; the app logo is shown while loading
        // and when loading fails, and loading into a recycled ImageView replaces its earlier
        // request.
        Picasso.with(mContext)
                .load("http://cashback-shop.example/img/" + dataModel.getText_logo())
                .placeholder(R.drawable.logo_obsavo)
                .error(R.drawable.logo_obsavo)
                .into(viewHolder.logo);

        viewHolder.button_cashback.setText("Активировать кэшбэк →");

        // The adapter itself listens on all three controls; tags are reset on each bind so a
        // recycled view reports its new position.
        viewHolder.button_cashback.setOnClickListener(CustomAdapterMagazines.this);
        viewHolder.button_cashback.setTag(position);

        viewHolder.info.setOnClickListener(CustomAdapterMagazines.this);
        viewHolder.info.setTag(position);

        viewHolder.button_promocodes.setText("Промокоды ("+dataModel.getText_count_promo()+")");

        viewHolder.button_promocodes.setOnClickListener(CustomAdapterMagazines.this);
        viewHolder.button_promocodes.setTag(position);

        // Both visibility branches are set because a recycled row may still carry the previous
        // entry's state; only a count of exactly "0" hides the button.
        if(dataModel.getText_count_promo().equalsIgnoreCase("0")){
            viewHolder.button_promocodes.setVisibility(View.GONE);
        }else{
            viewHolder.button_promocodes.setVisibility(View.VISIBLE);
        }

        // Return the completed view to render on screen
        return convertView;
    }

}
