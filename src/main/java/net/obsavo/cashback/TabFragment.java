/*
 * Hosts the app's six main tabs. onCreateView inflates the tab layout, gives the ViewPager an
 * adapter backed by this fragment's child fragment manager, and links the TabLayout to the pager
 * in a posted runnable. The adapter maps positions 0 to 5 to a new fragment of the matching class
 * and a Russian tab title.
 */
package net.obsavo.cashback;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TabFragment extends Fragment {
    /**
     * These static fields hold the views of the most recently created TabFragment, and each
     * onCreateView overwrites them.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * The page count returned by getCount. getItem and getPageTitle have cases only for 0 to 5, so
     * any position outside that range gets a null fragment and a null title.
     */
    public static int int_items = 6 ;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout's root layout_ attributes are not applied
        // from a parent.
        View view =  inflater.inflate(R.layout.tab_layout,null);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager)view.findViewById(R.id.viewpager);
        // The child fragment manager is used because the pages are nested inside this fragment.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));

        // Linking is deferred to a later message on the view's queue, so it runs after
        // onCreateView has returned the view.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });

        return view;

    }

    class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
     }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when it has no stored fragment for that
            // position, and each call here returns a fresh instance.
            Fragment fragment = null;
            switch (position){
                case 0:
                    fragment = new PrimaryFragment();
                    break;
                case 1:
                    fragment = new Buys();
                    break;
                case 2:
                    fragment = new PaymentsFragment();
                    break;
                case 3:
                    fragment = new Magazines();
                    break;
                case 4:
                    fragment = new Products();
                    break;
                case 5:
                    fragment = new HelpFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return int_items;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position){
                case 0:
                    title = "Кэшбэк";
                    break;
                case 1:
                    title = "Мои бонусы";
                    break;
                case 2:
                    title = "Мои выплаты";
                    break;
                case 3:
                    title = "Все магазины";
                    break;
                case 4:
                    title = "Популярные товары";
                    break;
                case 5:
                    title = "Помощь";
                    break;

            }
            return title;
        }
    }
}
