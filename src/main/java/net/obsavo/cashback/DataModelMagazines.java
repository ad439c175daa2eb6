/*
 * Holds one shop record as ten string fields set by the constructor and read through matching
 * getters, with no logic or validation.
 */
package net.obsavo.cashback;

/**
 * Flags and counts such as is_mobile and count_promo are strings too. They must be checked by
 * string comparison, as the promo adapter does when it compares its is_mobile flag to "0".
 */
public class DataModelMagazines {

    String text_id_magazine;
    String text_name;
    String text_cashback;
    String text_info;
    String text_logo;
    String text_name_url;
    String text_title_promo;
    String text_is_mobile;
    String text_count_promo;
    String text_id_offer;

    /**
     * Ten positional String parameters share one type, so two swapped arguments at a call site
     * still compile. Callers must match this exact order, and null values are stored unchanged.
     */
    public DataModelMagazines(String text_id_magazine, String text_name, String text_cashback, String text_info, String text_logo, String text_name_url, String text_title_promo, String text_is_mobile, String text_count_promo, String text_id_offer) {
        this.text_id_magazine = text_id_magazine;
        this.text_name = text_name;
        this.text_cashback = text_cashback;
        this.text_info = text_info;
        this.text_logo = text_logo;
        this.text_name_url = text_name_url;
        this.text_title_promo = text_title_promo;
        this.text_is_mobile = text_is_mobile;
        this.text_count_promo = text_count_promo;
        this.text_id_offer = text_id_offer;
    }

    public String getText_id_magazine() {
        return text_id_magazine;
    }

    public String getText_name() {
        return text_name;
    }

    public String getText_cashback() {
        return text_cashback;
    }

    public String getText_info() {
        return text_info;
    }

    public String getText_logo() {
        return text_logo;
    }

    public String getText_name_url() {
        return text_name_url;
    }

    public String getText_title_promo() {
        return text_title_promo;
    }

    public String getText_is_mobile() {
        return text_is_mobile;
    }

    public String getText_count_promo() {
        return text_count_promo;
    }

    public String getText_id_offer() {
        return text_id_offer;
    }
}
