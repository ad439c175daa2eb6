/*
 * Holds one payment record built from a JSON object. The constructor copies ten string values by
 * key into fields, and each getter returns one field unchanged. Nothing is parsed or validated, so
 * amounts and dates stay as the server sent them.
 */
package net.obsavo.cashback;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DataModelPayments implements Serializable
{
    String id_user;
    String id_payment;
    String money;
    String money_type;
    String r_purse;
    String date_pay;
    String notify;
    String status;
    String method;
    String currency;
    String icon;

    /**
     * Keys are read in the order shown, and the first missing key throws a JSONException that is
     * swallowed, so every later field stays null. For example, without "notify", id_user through
     * date_pay are set while notify, method, status, currency and icon stay null.
     */
    public DataModelPayments(JSONObject c)
    {
        try
        {
            this.id_user = c.getString("id_user");
            this.id_payment = c.getString("id_payment");
            this.money = c.getString("money");
            this.r_purse = c.getString("r_purse");
            this.date_pay = c.getString("date_pay");
            this.notify = c.getString("notify");
            this.method = c.getString("method");
            this.status = c.getString("status");
            this.currency = c.getString("currency");
            this.icon = c.getString("icon");
        } catch (JSONException ignored) {

        }
    }

    public String getId_payment() {
        return id_payment;
    }

    public String getId_user() {
        return id_user;
    }

    public String getMoney() {
        return money;
    }

    public String getMoney_type() {
        return money_type;
    }

    public String getR_purse() {
        return r_purse;
    }

    public String getDate_pay() {return date_pay;}

    public String getNotify() {
        return notify;
    }

    public String getCurrency() {return currency;}

    public String getMethod() {return method;}

    public String getStatus() {
        return status;
    }

    public String getIcon() {
        return icon;
    }
}
