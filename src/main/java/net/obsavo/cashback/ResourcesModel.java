/*
 * Defines four onboarding screens for PromoActivity.Screen. Each constant bundles resource ids for
 * a title, a button title, an image, a promo text, a promo subtext and a layout, and the getters
 * return them. All four use the view_screen_1 layout and differ only in their texts and image.
 */
package net.obsavo.cashback;

public enum ResourcesModel implements PromoActivity.Screen {

    FIRST_SCREEN(R.string.txt_screen_1, R.string.txt_screen_b1, R.drawable.screen1, R.string.txt_promo1, R.string.txt_promo_sub1, R.layout.view_screen_1),
    SECOND_SCREEN(R.string.txt_screen_2, R.string.txt_screen_b2, R.drawable.screen2, R.string.txt_promo2, R.string.txt_promo_sub2, R.layout.view_screen_1),
    THIRD_SCREEN(R.string.txt_screen_3, R.string.txt_screen_b3, R.drawable.screen3, R.string.txt_promo3, R.string.txt_promo_sub3, R.layout.view_screen_1),
    FOUR_SCREEN(R.string.txt_screen_4, R.string.txt_screen_b4, R.drawable.screen4, R.string.txt_promo4, R.string.txt_promo_sub4, R.layout.view_screen_1);

    private int mTitleResourceId;
    private int mLayoutResourceId;
    private int mTitleButtonResourceId;
    private int mPromoImageResourceId;
    private int mTextPromoResourceId;
    private int mTextPromoSubResourceId;

    /**
     * Argument order differs from field order: layoutResId is the last argument but is stored
     * second. A new constant must follow this parameter list, not the field list.
     */
    ResourcesModel(int titleResId, int titleButtonResId, int promoImageResourceId, int textPromoResourceId, int textPromoSubResourceId, int layoutResId) {
        mTitleResourceId = titleResId;
        mLayoutResourceId = layoutResId;
        mTitleButtonResourceId = titleButtonResId;
        mPromoImageResourceId = promoImageResourceId;
        mTextPromoResourceId = textPromoResourceId;
        mTextPromoSubResourceId = textPromoSubResourceId;
    }

    public int getTitleResourceId() {
        return mTitleResourceId;
    }

    public int getLayoutResourceId() {
        return mLayoutResourceId;
    }

    public int getmTitleButtonResourceId() {
        return mTitleButtonResourceId;
    }

    /**
     * The only setter. Each enum constant is a single shared instance, so a change here is seen by
     * every user of that constant for the rest of the process.
     */
    public void setmTitleButtonResourceId(int mTitleButtonResourceId) {
        this.mTitleButtonResourceId = mTitleButtonResourceId;
    }

    public int getmPromoImageResourceId() {
        return mPromoImageResourceId;
    }

    public int getmTextPromoResourceId() {
        return mTextPromoResourceId;
    }

    public int getmTextPromoSubResourceId() {
        return mTextPromoSubResourceId;
    }
}
