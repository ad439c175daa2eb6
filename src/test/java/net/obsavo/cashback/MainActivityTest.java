package net.obsavo.cashback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithSixTabsAndTheTutorial() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await(() -> TabFragment.tabLayout.getTabCount() == 6);
        assertEquals("Кэшбэк", TabFragment.tabLayout.getTabAt(0).getText().toString());
        assertEquals("Помощь", TabFragment.tabLayout.getTabAt(5).getText().toString());
        assertEquals(PromoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
