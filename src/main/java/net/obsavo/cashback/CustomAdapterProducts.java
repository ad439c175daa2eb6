/*
 * Binds product records to rows of list_layout_products and handles the three clickable controls
 * in each row. getView builds a row once and caches its child views in a ViewHolder stored as the
 * row's tag. It then fills the texts and photo, and tags each control with the row position, with
 * this adapter as the listener. onClick reads that tag back to get the item. It then shows a terms
 * dialog, opens a tracked product link for a logged-in user (or the login screen otherwise), or
 * passes the item's category id to the caller's RefreshInterface.
 */
package net.obsavo.cashback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * One listener instance serves every row; controls are told apart by view id, and rows by the
 * position tag.
 */
public class CustomAdapterProducts extends ArrayAdapter<DataModelProducts> implements View.OnClickListener{

    /**
     * Initialised in the constructor; id_user is read from it on each purchase click rather than
     * kept in a field.
     */
    MyStorage Storage = new MyStorage();
    private ArrayList<DataModelProducts> dataSet;
    Context mContext;
    /**
     * The category button hands the row's category id to this callback, and the adapter does
     * nothing else for that click.
     */
    Products.RefreshInterface refreshInt;
    /**
     * Receives one event per info or purchase click; category clicks send none.
     */
    public Tracker mTracker;

    // View lookup cache
    private static class ViewHolder {
        ImageView logo;
        TextView text_name;
        TextView text_cashback;
        TextView text_count_clicks;
        TextView text_count_buys;
        TextView text_cashback_info;
        /**
         * The two buttons and the info icon are the only views that get a click listener and a
         * position tag.
         */
        Button button_cashback;
        Button button_name_category;
        ImageView info;
    }

    /**
     * Position of the row bound last. Starting at -1 makes the first bind, position 0, count as
     * moving down the list.
     */
    private int lastPosition = -1;

    /**
     * The list goes to ArrayAdapter, so getItem reads from it. Storage.init runs here so it comes
     * before any getProperty call in onClick.
     */
    public CustomAdapterProducts(ArrayList<DataModelProducts> data, Context context, Tracker tracker, Products.RefreshInterface refreshInterface) {
        super(context, R.layout.list_layout_products, data);
        this.dataSet = data;
        this.mContext=context;

        Storage.init(mContext);

        mTracker = tracker;
        refreshInt = refreshInterface;
    }

    @Override
    public void onClick(View v) {

        // getView sets this Integer tag again on every bind, so a recycled row reports the
        // position it shows now, not the one it was first built for.
        int position=(Integer) v.getTag();
        DataModelProducts dataModel=getItem(position);

        switch (v.getId())
        {
            case R.id.item_info:

                mTracker.send(new HitBuilders.EventBuilder().setCategory("Условия кэшбэк").setAction(dataModel.getInfo_name()).build());

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Условия");
                // The message ends with the cashback and currency joined by a space; for example,
                // cashback 12.5 with currency USD gives "12.5 USD".
                builder.setMessage(dataModel.getInfo_name()+"\n\nАлиэкспресс платит нам процент за каждую покупку, а мы отдаем большую часть вам!\n\nВаш кэшбэк составит: "+dataModel.getInfo_cashback()+" "+dataModel.getInfo_currency())
                        .setPositiveButton("Закрыть окно", new DialogInterface.OnClickListener() {
                            // Empty on purpose: an AlertDialog button closes the dialog by itself,
                            // so nothing more is needed.
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                break;

            case R.id.button_cashback:

                Log.d("LOG", "ACTIVATE CASHBACK ADAPTER");
                String id_user = Storage.getProperty("id_user");
                Log.d("LOG", "ID_USER "+id_user);
                // Only a non-null id other than "0" and the empty string counts as logged in; each
                // of those three values opens LoginActivity instead.
                if(id_user != null && !id_user.equalsIgnoreCase("0") && !id_user.equalsIgnoreCase("")) {

                    // Built from the raw user and product ids. It is both the payload of the
                    // app-scheme link and the plain fallback target.
                    String url = "http://cashback-service.example/products.php?click&id_user=" + id_user + "&id_product=" + dataModel.getInfo_id_product();

                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Купить").setAction(dataModel.getInfo_price()+" "+dataModel.getInfo_currency()+" "+dataModel.getInfo_name()).build());

                    try {
                        // Open in the AliExpress app if it is installed, otherwise in the browser
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("aliexpress://goto?url=" + URLEncoder.encode(url, "UTF8")));
                        // Needed because starting an activity from a context that is not an
                        // Activity requires a new task.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A null result means no installed app handles the custom scheme. The same
                        // intent, with the same flag, is then pointed at the plain URL so a
                        // browser can open it.
                        if (i.resolveActivity(mContext.getPackageManager()) != null) {
                            mContext.startActivity(i);
                        } else {
                            i.setData(Uri.parse(url));
                            mContext.startActivity(i);
                        }

                    } catch (UnsupportedEncodingException e) {
                        // The checked exception from encode falls back to opening the plain URL
                        // directly.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mContext.startActivity(browserIntent);
                        e.printStackTrace();
                    }
                }
                else
                {
                    // getContext() returns the context given to super, the same one held in
                    // mContext.
                    Intent i = new Intent(getContext(), LoginActivity.class);
                    mContext.startActivity(i);
                }

                break;

            case R.id.name_category:

                Log.d("LOG", "Show category id"+dataModel.getInfo_id_category());

                refreshInt.refresh(dataModel.getInfo_id_category());

                break;

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DataModelProducts dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // Inflation, view lookups and typeface loading happen only for a new row. A recycled row
        // keeps all three through its tag and its views.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_layout_products, parent, false);
            viewHolder.text_name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.text_cashback = (TextView) convertView.findViewById(R.id.cashback);
            viewHolder.text_count_clicks = (TextView) convertView.findViewById(R.id.count_clicks);
            viewHolder.text_count_buys = (TextView) convertView.findViewById(R.id.count_buys);
            viewHolder.text_cashback_info = (TextView) convertView.findViewById(R.id.cashback_info);

            viewHolder.button_name_category = (Button) convertView.findViewById(R.id.name_category);
            viewHolder.button_cashback = (Button) convertView.findViewById(R.id.button_cashback);
            viewHolder.info = (ImageView) convertView.findViewById(R.id.item_info);
            viewHolder.logo = (ImageView) convertView.findViewById(R.id.logo);

            // Typefaces are applied only when the row is built, since a reused TextView keeps the
            // one it was given.
            Typeface font = Typeface.createFromAsset(mContext.getAssets(), "RussoOne.ttf");
            viewHolder.text_cashback.setTypeface(font);

            Typeface font2 = Typeface.createFromAsset(mContext.getAssets(), "pnr.ttf");
            viewHolder.text_name.setTypeface(font2);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A larger position than the last bind means moving down the list. For example, binding 5
        // after 4 plays up_from_bottom, while binding 2 after 8, or the same position again, plays
        // down_from_top.
        convertView.startAnimation(AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top));
        lastPosition = position;

        // Rows are numbered from one, so position 0 is shown as "1. name".
        int num = position+1;

        viewHolder.text_name.setText(num+". "+dataModel.getInfo_name());
        viewHolder.text_count_clicks.setText(dataModel.getInfo_count_clicks());
        viewHolder.text_count_buys.setText(dataModel.getInfo_count_buys());
        viewHolder.button_name_category.setText("  " + dataModel.getInfo_name_category() + " →  ");
        // text_cashback shows the price, not the cashback. The cashback amount goes to
        // text_cashback_info with a suffix word.
        viewHolder.text_cashback.setText(dataModel.getInfo_price()+" "+dataModel.getInfo_currency());
        viewHolder.text_cashback_info.setText(dataModel.getInfo_cashback()+" "+dataModel.getInfo_currency()+" кэшбэк");

        // The placeholder shows while the photo loads and the fallback drawable shows if it fails.
        // Loading into a recycled ImageView replaces any earlier request for that view.
        Picasso.with(mContext)
                .load(dataModel.getInfo_photo())
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.logo_obsavo)
                .into(viewHolder.logo);

        viewHolder.button_cashback.setText("Купить с кэшбэком "+dataModel.getInfo_cashback()+" "+dataModel.getInfo_currency()+" →");

        // Listeners and tags are set on every bind, not only at inflation, so each control always
        // carries the position it currently shows.
        viewHolder.button_cashback.setOnClickListener(this);
        viewHolder.button_cashback.setTag(position);
        viewHolder.info.setOnClickListener(this);
        viewHolder.info.setTag(position);
        viewHolder.button_name_category.setOnClickListener(this);
        viewHolder.button_name_category.setTag(position);

        // Return the completed view to render on screen


        return convertView;
    }
}
