/*
 * Binds each DataModel to a row of list_layout and reuses rows through a ViewHolder kept in the
 * view's tag. The list passed to the constructor is the one ArrayAdapter serves, so the owner's
 * additions appear once it calls notifyDataSetChanged. Each status icon carries its row position
 * as its tag. onClick uses that tag to find the item, show its status and, for pending items, open
 * an explanatory dialog.
 */
package net.obsavo.cashback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<DataModel> implements View.OnClickListener{

    /**
     * This is the same list object the adapter serves, while getView reads items through getItem.
     */
    private ArrayList<DataModel> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView text_offer_name;
        TextView text_open_commission;
        TextView text_order_id;
        TextView text_order_amount;
        TextView text_date_add;
        TextView text_date_update;
        TextView text_status_approve;
        ImageView info;
    }

    public CustomAdapter(ArrayList<DataModel> data, Context context) {
        // ArrayAdapter keeps this list itself, so the caller's changes to it show after
        // notifyDataSetChanged.
        super(context, R.layout.list_layout, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {

        // The tag is the adapter position set in getView. It counts from the adapter's first item,
        // so no header offset applies here.
        int position=(Integer) v.getTag();
        DataModel dataModel=getItem(position);
        Log.d("LOG", "Click item");
        switch (v.getId())
        {
            case R.id.item_info:
                // Status 1 and 2 switch to texts dated by the last update, and any other value
                // keeps the text dated by when the purchase was added.
                int status_approve = Integer.parseInt(dataModel.getStatus_approve());
                String status = "\"Ожидает\" c "+dataModel.getDate_add();
                if (status_approve==1)
                {
                    status = "\"Начислен\" "+dataModel.getDate_update();
                }
                else
                if (status_approve==2)
                {
                    status = "\"Отменен\" "+dataModel.getDate_update();
                }
                Snackbar.make(v, "Статус: " +status, Snackbar.LENGTH_LONG)
                        .setAction("No action", null).show();

                // A pending purchase (status 0) also gets a dialog after the Snackbar, and its
                // button only dismisses it.
                if (status_approve == 0) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("В ожидании")
                            .setMessage("Деньги будут доступны для снятия после подтверждения от магазина о завершении сделки (получение товара). Это занимает от 1 до 60 дней с момента получения товара.")
                            .setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                }

                break;
        }
    }

    /**
     * Holds the last position bound, which decides the animation direction. It starts at -1, so
     * the first row gets up_from_bottom.
     */
    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DataModel dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_layout, parent, false);
            viewHolder.text_offer_name = (TextView) convertView.findViewById(R.id.offer_name);
            viewHolder.text_open_commission = (TextView) convertView.findViewById(R.id.open_commission);
            viewHolder.text_order_id = (TextView) convertView.findViewById(R.id.order_id);
            viewHolder.text_order_amount = (TextView) convertView.findViewById(R.id.order_amount);
            viewHolder.text_date_add = (TextView) convertView.findViewById(R.id.date_add);
            viewHolder.text_date_update = (TextView) convertView.findViewById(R.id.date_update);
            viewHolder.info = (ImageView) convertView.findViewById(R.id.item_info);

            // The font is loaded only when a row is inflated, not on every rebind.
            Typeface font = Typeface.createFromAsset(mContext.getAssets(), "pnr.ttf");
            viewHolder.text_order_amount.setTypeface(font);
            viewHolder.text_open_commission.setTypeface(font);

            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        // For example, after position 4, binding 5 uses up_from_bottom and binding 3 uses
        // down_from_top.
        Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        result.startAnimation(animation);
        lastPosition = position;

        // Numbering starts at 1, so position 0 shows "1. " before the offer name.
        int position_item=position+1;
        viewHolder.text_offer_name.setText(position_item+". "+dataModel.getOffer_name());
        viewHolder.text_open_commission.setText(dataModel.getOpen_commission());
        viewHolder.text_order_id.setText("#"+dataModel.getOrder_id());
        viewHolder.text_order_amount.setText(dataModel.getOrder_amount());
        viewHolder.text_date_add.setText(dataModel.getDate_add());
        viewHolder.text_date_update.setText(dataModel.getDate_update());

        // A pending row (status 0) also blanks its update date. For any value other than 0, 1 or
        // 2, a recycled row keeps the icon from its last use.
        int status_approve = Integer.parseInt(dataModel.getStatus_approve());
        if (status_approve==0)
        {
            viewHolder.info.setImageResource(R.drawable.status_new);
            viewHolder.text_date_update.setText("");
        }
        else
        if (status_approve==1)
        {
            viewHolder.info.setImageResource(R.drawable.status_yes);
        }
        else
        if (status_approve==2)
        {
            viewHolder.info.setImageResource(R.drawable.status_no);
        }


        viewHolder.info.setOnClickListener(this);
        // The tag is rewritten on every bind, so a recycled icon reports its current position to
        // onClick.
        viewHolder.info.setTag(position);
        // Return the completed view to render on screen
        return convertView;
    }
}
