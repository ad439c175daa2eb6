/*
 * Defines four cashback onboarding screens with the same fields and getters as ResourcesModel.
 * They have their own titles, images and promo texts, but reuse txt_screen_b1 to txt_screen_b4 for
 * the buttons and view_screen_1 for every layout. Only the first screen shares an image, screen1,
 * with ResourcesModel.
 */
package net.obsavo.cashback;

public enum ResourcesModelCashback implements PromoActivity.Screen {
    FIRST_SCREEN(R.string.txt_screen_cashback_1, R.string.txt_screen_b1, R.drawable.screen1, R.string.txt_promo_cashback_1, R.string.txt_promo_sub_cashback_1, R.layout.view_screen_1),
    SECOND_SCREEN(R.string.txt_screen_cashback_2, R.string.txt_screen_b2, R.drawable.promo_cashback_1, R.string.txt_promo_cashback_2, R.string.txt_promo_sub_cashback_2, R.layout.view_screen_1),
    THIRD_SCREEN(R.string.txt_screen_cashback_3, R.string.txt_screen_b3, R.drawable.promo_cashback_2, R.string.txt_promo_cashback_3, R.string.txt_promo_sub_cashback_3, R.layout.view_screen_1),
    FOUR_SCREEN(R.string.txt_screen_cashback_4, R.string.txt_screen_b4, R.drawable.promo_cashback_3, R.string.txt_promo_cashback_4, R.string.txt_promo_sub_cashback_4, R.layout.view_screen_1);
    private int mTitleResourceId;
    private int mLayoutResourceId;
    private int mTitleButtonResourceId;
    private int mPromoImageResourceId;
    private int mTextPromoResourceId;
    private int mTextPromoSubResourceId;

    /**
     * As in ResourcesModel, the layout id is passed last but stored second, and the button title
     * id is passed second. Arguments must follow this parameter order.
     */
    ResourcesModelCashback(int titleResId, int titleButtonResId, int promoImageResourceId, int textPromoResourceId, int textPromoSubResourceId, int layoutResId) {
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
     * Changes the button title of this constant for every caller in the process, because each
     * constant is a single shared instance.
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
