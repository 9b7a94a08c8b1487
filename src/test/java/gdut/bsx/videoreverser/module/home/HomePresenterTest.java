/*
 * Checks that HomePresenter splits a saved home-screen bitmap in two, in the background, and that
 * destroying the presenter drops a save still pending. Each test builds a presenter with an empty
 * view callback. It then reads the results from the shared BitmapCache and from the "VEditor"
 * preferences, where the split height is stored.
 */
package gdut.bsx.videoreverser.module.home;

import static gdut.bsx.videoreverser.utils.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;

import gdut.bsx.videoreverser.utils.BitmapCache;
import gdut.bsx.videoreverser.utils.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomePresenterTest {

    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // Empties the process-wide cache so that halves left by another test cannot satisfy or
        // spoil the lookups below.
        TestSupport.clearBitmapCache();
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("VEditor", Context.MODE_PRIVATE);
    }

    @Test
    public void saveHomeScreenCachesTwoHalvesSplitAtTheLine() {
        HomeContract.Presenter presenter = new HomePresenter(p -> { });
        Bitmap screen = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);

        presenter.saveHomeScreen(screen, 60);
        // The save finishes off the test thread, so the test polls until the split height has been
        // written before it reads the cache.
        waitUntil(() -> preferences.contains("splitHeight"));

        Bitmap top = BitmapCache.getInstance().getBitmap("HOME_SCREEN_TOP_BITMAP_KEY");
        Bitmap bottom = BitmapCache.getInstance().getBitmap("HOME_SCREEN_BOTTOM_BITMAP_KEY");
        // A 100x200 screen split at 60 gives a 60-pixel top half and a 200 - 60 = 140-pixel bottom
        // half, and both keep the full 100-pixel width.
        assertEquals(60, top.getHeight());
        assertEquals(140, bottom.getHeight());
        assertEquals(100, bottom.getWidth());
        assertEquals(60, preferences.getInt("splitHeight", 0));
        // The presenter recycles the source once both halves exist, so a caller must not draw the
        // passed bitmap again.
        assertTrue(screen.isRecycled());
    }

    @Test
    public void pendingSaveIsDisposedWithThePresenter() throws Exception {
        HomeContract.Presenter presenter = new HomePresenter(p -> { });

        presenter.saveHomeScreen(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888), 60);
        // The presenter is destroyed before the background save can finish. The sleep gives that
        // work time to run, and idling the main looper runs anything it posted, so a save that
        // still landed would show up here.
        presenter.onDestroy();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(preferences.contains("splitHeight"));
        assertEquals(null, BitmapCache.getInstance().getBitmap("HOME_SCREEN_TOP_BITMAP_KEY"));
    }
}
