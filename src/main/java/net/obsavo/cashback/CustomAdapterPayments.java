/*
 * Shows payment records in rows of list_layout_payments. getView recycles rows through a view
 * holder kept as the row's tag and animates each bound row by scroll direction, like the shop
 * list. It then fills a numbered purse line, the amount followed by its currency, and the payment
 * date and status on two lines. It also loads an icon from the record's icon address, with a
 * placeholder shown during loading and on error.
 */
package net.obsavo.cashback;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CustomAdapterPayments extends ArrayAdapter<DataModelPayments> implements View.OnClickListener{

    private ArrayList<DataModelPayments> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView meta_name;
        TextView status;
        TextView payment;
        LinearLayout layerItem;
        ImageView meta_icon;
    }

    public CustomAdapterPayments(ArrayList<DataModelPayments> data, Context context) {
        super(context, R.layout.list_layout_payments, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {
        int position=(Integer) v.getTag();
        DataModelPayments dataModel=getItem(position);

        Log.d("LOG1","Click item");

        switch (v.getId())
        {
            case R.id.item_info:
                break;
        }
    }

    private boolean appInstalledOrNot(String packageName) {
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
     * Last bound position, starting at -1; positions above it slide up from the bottom, all others
     * slide down from the top.
     */
    private int lastPosition = -1;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DataModelPayments dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;
        // Child views are looked up only when a row is inflated; the holder is then kept as the
        // row's tag and reused when the row is recycled.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_layout_payments, parent, false);
            viewHolder.meta_name = (TextView) convertView.findViewById(R.id.meta_name);
            viewHolder.status = (TextView) convertView.findViewById(R.id.status);
            viewHolder.payment = (TextView) convertView.findViewById(R.id.payment);
            viewHolder.meta_icon = (ImageView) convertView.findViewById(R.id.meta_icon);

            result=convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        result.startAnimation(animation);
        lastPosition = position;

        // For example, position 2 with purse "X" shows "3. X", and an amount of "100" with
        // currency "RUB" shows "100 RUB".
        viewHolder.meta_name.setText((position+1) + ". " + dataModel.getR_purse());
        viewHolder.payment.setText(dataModel.getMoney() + " " + dataModel.getCurrency());
        viewHolder.status.setText(dataModel.getDate_pay() + "\n" + dataModel.getStatus() );


        // The icon value is used as the full load address, with no prefix added; a recycled row's
        // earlier request is replaced by this one.
        Picasso.with(mContext)
                .load(dataModel.getIcon())
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(viewHolder.meta_icon);


        // Return the completed view to render on screen
        return convertView;
    }

}
