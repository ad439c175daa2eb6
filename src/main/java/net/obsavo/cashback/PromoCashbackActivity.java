package net.obsavo.cashback;

/**
 * The double cashback tutorial: PromoActivity with the screens of ResourcesModelCashback.
 */
public class PromoCashbackActivity extends PromoActivity {

    @Override
    protected Screen[] getScreens() {
        return ResourcesModelCashback.values();
    }
}
