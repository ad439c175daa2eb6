/*
 * Walks both tutorials page by page, pressing each page's next button and checking its title,
 * until the last press finishes the activity.
 */
package net.obsavo.cashback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromoActivityTest {

    /** Presses each page's button and checks the page's title; the last press closes the tutorial. */
    private void walk(PromoActivity activity, String... titles) throws Exception {
        for (int i = 0; i < titles.length; i++) {
            // Idling the main looper for a second lets the pager settle on the page the previous
            // press moved it to before that page is looked up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(i, activity.viewPager.getCurrentItem());
            View page = currentPage(activity);
            assertEquals(titles[i], ((TextView) page.findViewById(R.id.text_title)).getText().toString());
            assertFalse(activity.isFinishing());
            page.findViewById(R.id.button_next).performClick();
        }
        assertTrue(activity.isFinishing());
    }

    /** The page laid out where the pager's current item stands. */
    private View currentPage(PromoActivity activity) {
        // The pager lays page n at n times its width, so with a width of 480, item 2 sits at left
        // 960; the child index can't be used because the pager holds only some pages as children,
        // and their child order need not follow item order.
        int left = activity.viewPager.getCurrentItem() * activity.viewPager.getWidth();
        for (int i = 0; i < activity.viewPager.getChildCount(); i++) {
            if (activity.viewPager.getChildAt(i).getLeft() == left) return activity.viewPager.getChildAt(i);
        }
        throw new AssertionError("page " + activity.viewPager.getCurrentItem() + " is not laid out");
    }

    @Test
    public void theTutorialWalksItsFourScreensAndCloses() throws Exception {
        walk(Robolectric.buildActivity(PromoActivity.class).setup().get(),
                "Что такое кэшбэк", "Войдите в аккаунт", "Активируйте кэшбэк", "Получите деньги");
    }

    @Test
    public void theDoubleCashbackTutorialWalksItsFourScreensAndCloses() throws Exception {
        walk(Robolectric.buildActivity(PromoCashbackActivity.class).setup().get(),
                "Двойной кэшбэк", "Как его получить", "Когда он начисляется", "Не пропустите");
    }
}
