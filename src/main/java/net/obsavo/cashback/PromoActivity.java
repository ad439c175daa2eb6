/*
 * Shows a swipeable tutorial with one page per Screen from getScreens. Each page is inflated from
 * that screen's own layout and filled with its title, image, two texts and button label.
 * Subclasses change the tutorial only by overriding getScreens. A page's button moves the pager
 * one page forward, and on the final page finishes the activity.
 */
package net.obsavo.cashback;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The tutorial: pages through the screens of ResourcesModel. Each page's button moves to the next
 * screen, and on the last one closes the tutorial.
 */
public class PromoActivity extends AppCompatActivity {

    /**
     * One tutorial screen, as ResourcesModel and ResourcesModelCashback give it.
     */
    public interface Screen {
        int getTitleResourceId();
        int getLayoutResourceId();
        int getmTitleButtonResourceId();
        int getmPromoImageResourceId();
        int getmTextPromoResourceId();
        int getmTextPromoSubResourceId();
    }

    ViewPager viewPager;

    /**
     * Called once, in onCreate. An empty array gives a pager with no pages and no button to leave
     * it.
     */
    protected Screen[] getScreens() {
        return ResourcesModel.values();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);
        // Final so that the adapter and every button listener see this same array.
        final Screen[] screens = getScreens();
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return screens.length;
            }

            // The page View itself is the key returned by instantiateItem, so identity comparison
            // is enough.
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // Every screen's layout must contain text_title, image_promo, text_promo,
            // text_promo_sub and button_next, or a findViewById result is null and the cast or
            // setter throws.
            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                Screen screen = screens[position];
                // Inflated with attachToRoot false, so the explicit addView below is the only
                // attachment.
                View page = LayoutInflater.from(PromoActivity.this).inflate(screen.getLayoutResourceId(), container, false);
                ((TextView) page.findViewById(R.id.text_title)).setText(screen.getTitleResourceId());
                ((ImageView) page.findViewById(R.id.image_promo)).setImageResource(screen.getmPromoImageResourceId());
                ((TextView) page.findViewById(R.id.text_promo)).setText(screen.getmTextPromoResourceId());
                ((TextView) page.findViewById(R.id.text_promo_sub)).setText(screen.getmTextPromoSubResourceId());
                Button button = (Button) page.findViewById(R.id.button_next);
                button.setText(screen.getmTitleButtonResourceId());
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With 3 screens, the button on position 1 moves to 2. On position 2, 3 is
                        // not less than 3, so the activity finishes.
                        if (position + 1 < screens.length) {
                            viewPager.setCurrentItem(position + 1);
                        } else {
                            finish();
                        }
                    }
                });
                // The pager expects instantiateItem to add the page to the container itself.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the same View that instantiateItem returned as the page key.
                container.removeView((View) object);
            }
        });
    }
}
