/*
 * Binds promo-code records to rows of list_layout_promocodes and turns clicks into a terms dialog
 * or a promo link opened in a browser. getView builds or reuses a row through a ViewHolder tag,
 * fills texts and a logo fetched by the shop's URL name, and tags the button and info icon with
 * the row position. onClick reads the position back. For the promo button it picks a dialog by
 * login state and the item's is_mobile flag. Every path that activates a code ends in goPromocode,
 * which puts the user and shop ids into the item's link template and opens it.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * As in the product adapter, one listener serves all rows, and controls are told apart by view id.
 */
public class CustomAdapterPromocodes extends ArrayAdapter<DataModelPromocodes> implements View.OnClickListener{

    /**
     * id_user is read from storage at click time, once in onClick and again in goPromocode.
     */
    MyStorage Storage = new MyStorage();
    private ArrayList<DataModelPromocodes> dataSet;
    Context mContext;
    /**
     * Gets one event per info click and one per activation inside goPromocode.
     */
    public Tracker mTracker;

    // View lookup cache
    private static class ViewHolder {
        ImageView logo;
        TextView text_name;
        TextView text_discount;
        TextView text_short_name;
        TextView text_date_end;
        TextView text_date_start;
        Button button_promocode;
        ImageView info;
    }

    /**
     * Last bound position, used to pick the slide-in direction; -1 makes position 0 count as
     * moving down.
     */
    private int lastPosition = -1;

    /**
     * Unlike the product adapter, takes no refresh callback. Storage is initialised here so it is
     * ready before the first click.
     */
    public CustomAdapterPromocodes(ArrayList<DataModelPromocodes> data, Context context, Tracker tracker) {
        super(context, R.layout.list_layout_promocodes, data);
        this.dataSet = data;
        this.mContext=context;

        Storage.init(mContext);

        mTracker = tracker;
    }

    @Override
    public void onClick(View v) {

        // Final so the dialog listeners below can capture it. goPromocode looks the item up again
        // by this position when a dialog button is pressed, rather than reusing the item fetched
        // here.
        final int position=(Integer) v.getTag();
        final DataModelPromocodes dataModel=getItem(position);

        switch (v.getId())
        {
            case R.id.item_info:

                Log.d("LOG", "click info");

                // The event action is the item's display name; activation events in goPromocode
                // use name_url instead.
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Условия промокода").setAction(dataModel.getText_name()).build());

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Условия");
                // Unlike the product dialog, the message is the item's own description with
                // nothing added.
                builder.setMessage(dataModel.getText_description())
                        .setPositiveButton("Закрыть окно", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                break;

            case  R.id.button_promocode:

                Log.d("LOG", "ACTIVATE PROMO ADAPTER");
                String id_user = Storage.getProperty("id_user");
                Log.d("LOG", "ID_USER "+id_user);
                // A null, "0" or empty id_user counts as not logged in, as in the other adapters.
                if(id_user != null && !id_user.equalsIgnoreCase("0") && !id_user.equalsIgnoreCase("")) {

                    // The flag is a string; only the exact value "0" leads to the choice dialog
                    // below.
                    Log.d("LOG", "IS MOBILE " + dataModel.getText_is_mobile());

                    // When the flag is "0", activation waits for the user to pick a button. Any
                    // other value, for example "1", activates at once.
                    if(dataModel.getText_is_mobile().equalsIgnoreCase("0"))
                    {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                        builder1.setTitle("Хотите кэшбэк?");
                        // The message puts the item's name_url into the site address it shows the
                        // user.
                        builder1.setMessage("Этот магазин платит кэшбэк только за покупки с компьютера. " +
                                "Если вы хотите и кэшбэк и промокод, то воспользуйтесь нашим сайтом http://cashback-service.example/"+dataModel.getText_name_url()+"/ " +
                                "с компьютера и активируйте промокод там. " +
                                "Если же вам нужен только промокод, то нажмите \"Активировать\".")
                                .setPositiveButton("Спасибо", new DialogInterface.OnClickListener() {
                                    // Closes the dialog without activating; only the other button
                                    // calls goPromocode.
                                    public void onClick(DialogInterface dialog, int id) {

                                        return;
                                    }
                                })
                                .setNegativeButton("Активировать", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Runs later, when the user taps this button, using the
                                        // position captured above.
                                        goPromocode(position);
                                        return;
                                    }
                                });
                        AlertDialog alertDialog1 = builder1.create();
                        alertDialog1.show();

                    }
                    else
                    {
                        // Logged-in user with a flag other than "0": opens the link with no
                        // dialog.
                        goPromocode(position);
                    }
                }
                else
                {
                    // Logged-out path: the user can create an account or still activate the code
                    // without one.
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                    builder1.setTitle("Хотите кэшбэк?");
                    builder1.setMessage("С этой покупки можно получить кэшбэк. Для этого нужно создать аккаунт в нашем приложении. Хотите сделать это сейчас?")
                            .setPositiveButton("Создать аккаунт", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Opens the login screen only; the promo is not activated on
                                    // this branch.
                                    Intent i = new Intent(getContext(), LoginActivity.class);
                                    mContext.startActivity(i);
                                }
                            })
                            .setNegativeButton("Нет, не надо", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining still activates. goPromocode then reads the same
                                    // logged-out id and turns it into "0".
                                    goPromocode(position);
                                    return;
                                }
                            });
                    AlertDialog alertDialog1 = builder1.create();
                    alertDialog1.show();
                }

                break;


        }
    }

    /**
     * Opens the promo link for the item at position. It is reached directly from onClick or from a
     * dialog button, so it reads the user id itself instead of taking it as a parameter.
     */
    public void goPromocode(int position)
    {
        String id_user = Storage.getProperty("id_user");
        // Users without an account are sent with the "not logged in" id
        if (id_user == null || id_user.equals("")) {
            // Null and the empty string become "0", and a stored "0" passes through unchanged. So
            // every logged-out case puts 0 into the link.
            id_user = "0";
        }

        final DataModelPromocodes dataModel=getItem(position);

        // The event action is the item's name_url, not its display name.
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Активировать промокод").setAction(dataModel.getText_name_url()).build());

        // Fill the user and shop placeholders of the promo link
        String id_magazine = dataModel.getText_id_magazine();
        // replace fills every copy of each placeholder with no URL encoding. For example,
        // "?u=_id_user_&m=_id_magazine_" with user 42 and shop 7 becomes "?u=42&m=7".
        String promolink_url = dataModel.getText_promolink();
        promolink_url = promolink_url.replace("_id_user_", id_user);
        promolink_url = promolink_url.replace("_id_magazine_", id_magazine);

        Log.d("LOG", "PROMOCODE IS "+promolink_url);

        // The finished string is handed unchanged to whichever app handles ACTION_VIEW for it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(promolink_url));
        mContext.startActivity(browserIntent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DataModelPromocodes dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // Gets convertView in both branches; it only names the view to animate.
        final View result;

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_layout_promocodes, parent, false);
            viewHolder.text_name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.text_discount = (TextView) convertView.findViewById(R.id.discount);
            viewHolder.text_short_name = (TextView) convertView.findViewById(R.id.short_name);
            viewHolder.text_date_end = (TextView) convertView.findViewById(R.id.text_date_end);
            viewHolder.text_date_start = (TextView) convertView.findViewById(R.id.text_date_start);
            viewHolder.button_promocode = (Button) convertView.findViewById(R.id.button_promocode);
            viewHolder.info = (ImageView) convertView.findViewById(R.id.item_info);
            viewHolder.logo = (ImageView) convertView.findViewById(R.id.logo);

            // Only the discount text gets the asset font, and only when the row is first built.
            Typeface font = Typeface.createFromAsset(mContext.getAssets(), "RussoOne.ttf");
            viewHolder.text_discount.setTypeface(font);

            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        // Same rule as the product list. For example, binding 5 after 4 slides up from the bottom,
        // while binding 2 after 8 slides down from the top.
        Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        result.startAnimation(animation);
        lastPosition = position;

        int num = position+1;

        // Numbered from one with a leading "#", so position 2 shows as "#3. name".
        viewHolder.text_name.setText("#"+num+". "+dataModel.getText_name());
        viewHolder.text_date_start.setText("Активен с "+dataModel.getText_date_start());
        viewHolder.text_date_end.setText("до "+dataModel.getText_date_end());
        // text_discount shows the promo code string itself, not a percentage or amount.
        viewHolder.text_discount.setText(dataModel.getText_promocode());
        viewHolder.text_short_name.setText(dataModel.getText_short_name());

        // The logo address is built from name_url plus "_logo.png"; the same drawable serves as
        // both placeholder and error image.
        Log.d("LOG", "http://cashback-service.example/img/"+dataModel.getText_name_url()+"_logo.png");
        Picasso.with(mContext)
                .load("http://cashback-service.example/img/"+dataModel.getText_name_url()+"_logo.png")
                .placeholder(R.drawable.logo_obsavo)
                .error(R.drawable.logo_obsavo)
                .into(viewHolder.logo);

        // The button label is fixed, unlike the product rows, which show the amount on the button.
        viewHolder.button_promocode.setText("Активировать промокод →");
        // Set on every bind so recycled rows report their current position.
        viewHolder.button_promocode.setOnClickListener(this);
        viewHolder.button_promocode.setTag(position);
        viewHolder.info.setOnClickListener(this);
        viewHolder.info.setTag(position);

        // Return the completed view to render on screen


        return convertView;
    }
}
