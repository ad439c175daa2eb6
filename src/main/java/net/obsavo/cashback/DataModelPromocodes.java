/*
 * Stores one promo code offer as eleven strings passed in a fixed order and exposes each through a
 * getter. Nothing is parsed or checked: dates, the discount and the mobile flag stay raw text, and
 * the store is referenced only by text_id_magazine.
 */
package net.obsavo.cashback;

public class DataModelPromocodes {
    String text_name;
    String text_short_name;
    String text_description;
    String text_discount;
    String text_promocode;
    /**
     * Start and end dates are kept as given, so comparing or ordering them needs parsing outside
     * this class.
     */
    String text_date_start;
    String text_date_end;
    String text_promolink;
    String text_name_url;
    /**
     * The mobile flag is text too, so testing it means comparing strings rather than reading a
     * boolean.
     */
    String text_is_mobile;
    String text_id_magazine;

    /**
     * All eleven parameters are Strings, so the compiler cannot catch arguments passed in the
     * wrong order.
     */
    public DataModelPromocodes(String text_name, String text_short_name, String text_description, String text_discount, String text_promocode, String text_date_start, String text_date_end, String text_promolink, String text_name_url, String text_is_mobile, String text_id_magazine) {
        this.text_name = text_name;
        this.text_short_name = text_short_name;
        this.text_description = text_description;
        this.text_discount = text_discount;
        this.text_promocode = text_promocode;
        this.text_date_start = text_date_start;
        this.text_date_end = text_date_end;
        this.text_promolink = text_promolink;
        this.text_name_url = text_name_url;
        this.text_is_mobile = text_is_mobile;
        this.text_id_magazine = text_id_magazine;
    }

    public String getText_name() {
        return text_name;
    }

    public String getText_short_name() {
        return text_short_name;
    }

    public String getText_description() {
        return text_description;
    }

    public String getText_discount() {
        return text_discount;
    }

    public String getText_promocode() {
        return text_promocode;
    }

    public String getText_date_start() {
        return text_date_start;
    }

    public String getText_date_end() {
        return text_date_end;
    }

    public String getText_promolink() {
        return text_promolink;
    }

    public String getText_name_url() {
        return text_name_url;
    }

    public String getText_is_mobile() {
        return text_is_mobile;
    }

    public String getText_id_magazine() {
        return text_id_magazine;
    }
}
