/*
 * Carries one product's eleven display strings, set once through the constructor and read back
 * through matching getters. Prices, counts and cashback stay text, so any arithmetic or formatting
 * belongs to the caller.
 */
package net.obsavo.cashback;

public class DataModelProducts {
    /**
     * The constructor always overwrites these empty-string initializers, so a null argument leaves
     * that field null rather than "".
     */
    String info_id_product = "";
    String info_id_category = "";
    String info_name = "";
    String info_price = "";
    String info_currency = "";
    String info_photo = "";
    /**
     * Kept as a single string beside info_photo; no splitting into separate photos happens here.
     */
    String info_photos = "";
    String info_count_clicks = "";
    String info_count_buys = "";
    String info_name_category = "";
    String info_cashback = "";



    /**
     * Arguments are positional and all String, so swapping two of them compiles silently; callers
     * must follow this exact order, from product id through cashback.
     */
    public DataModelProducts(String info_id_product, String info_id_category, String info_name, String info_price, String info_currency, String info_photo, String info_photos, String info_count_clicks, String info_count_buys, String info_name_category, String info_cashback)
    {
        this.info_id_product = info_id_product;
        this.info_id_category = info_id_category;
        this.info_name = info_name;
        this.info_price = info_price;
        this.info_currency = info_currency;
        this.info_photo = info_photo;
        this.info_photos = info_photos;
        this.info_count_clicks = info_count_clicks;
        this.info_count_buys = info_count_buys;
        this.info_name_category = info_name_category;
        this.info_cashback = info_cashback;
    }

    public String getInfo_id_product() {
        return info_id_product;
    }

    public String getInfo_id_category() {
        return info_id_category;
    }

    public String getInfo_name() {
        return info_name;
    }

    public String getInfo_price() {
        return info_price;
    }

    public String getInfo_currency() {
        return info_currency;
    }

    public String getInfo_photo() {
        return info_photo;
    }

    public String getInfo_photos() {
        return info_photos;
    }

    public String getInfo_count_clicks() {
        return info_count_clicks;
    }

    public String getInfo_count_buys() {
        return info_count_buys;
    }

    public String getInfo_name_category() {
        return info_name_category;
    }

    public String getInfo_cashback() {
        return info_cashback;
    }
}
