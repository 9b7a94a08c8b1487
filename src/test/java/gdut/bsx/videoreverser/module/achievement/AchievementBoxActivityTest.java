package gdut.bsx.videoreverser.module.achievement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gdut.bsx.videoreverser.R;
import gdut.bsx.videoreverser.utils.BitmapCache;
import gdut.bsx.videoreverser.utils.FileUtils;
import gdut.bsx.videoreverser.utils.TestSupport;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AchievementBoxActivityTest {

    @Before
    public void setUp() {
        TestSupport.clearBitmapCache();
        for (File file : new File(FileUtils.getOutputDir()).listFiles()) {
            file.delete();
        }
    }

    private static AchievementBoxActivity open() {
        return Robolectric.buildActivity(AchievementBoxActivity.class).setup().get();
    }

    @Test
    public void listsFinishedFilesAndATapShowsOneInTheViewerThatBackCloses() throws Exception {
        File video = new File(FileUtils.getOutputDir(), "VEditor_1_reverse.mp4");
        assertTrue(video.createNewFile());
        AchievementBoxActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.rc_achievement_box);
        ViewPager viewer = activity.findViewById(R.id.vp_photo_viewer);

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_no_content).getVisibility());
        View item = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(video.getName(), ((TextView) item.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_animation_layout).getVisibility());

        item.performClick();
        assertEquals(View.VISIBLE, viewer.getVisibility());
        assertEquals(0, viewer.getCurrentItem());

        activity.onBackPressed();
        assertEquals(View.GONE, viewer.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noFilesShowTheNoContentView() {
        assertEquals(View.VISIBLE, open().findViewById(R.id.ll_no_content).getVisibility());
    }

    @Test
    public void cachedHomeHalvesPartAsTheBoxOpens() {
        BitmapCache.getInstance().saveBitmap("HOME_SCREEN_TOP_BITMAP_KEY", Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888));
        BitmapCache.getInstance().saveBitmap("HOME_SCREEN_BOTTOM_BITMAP_KEY", Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888));
        RuntimeEnvironment.getApplication().getSharedPreferences("VEditor", Context.MODE_PRIVATE)
                .edit().putInt("splitHeight", 60).commit();

        ActivityController<AchievementBoxActivity> controller = Robolectric.buildActivity(AchievementBoxActivity.class).create();
        ViewGroup halves = controller.get().findViewById(R.id.ll_animation_layout);
        assertEquals(View.VISIBLE, halves.getVisibility());
        assertEquals(2, halves.getChildCount());
        assertEquals(60, halves.getChildAt(0).getLayoutParams().height);

        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, halves.getVisibility());
        assertEquals(0, halves.getChildCount());
    }
}
