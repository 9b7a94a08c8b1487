/*
 * Drives the share screen under Robolectric. Each test writes a small file into the output folder,
 * launches the screen with "filePath" and "type" extras, and then checks what it shows and which
 * activities it starts. A video gets its cover from a frame registered with the shadow metadata
 * retriever, an audio file gets a fixed icon, and a missing path gets a toast. Sharing is checked
 * down to the content Uri built for the file and its read grant.
 */
package gdut.bsx.videoreverser.module.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import gdut.bsx.videoreverser.R;
import gdut.bsx.videoreverser.module.achievement.AchievementBoxActivity;
import gdut.bsx.videoreverser.module.home.HomeActivity;
import gdut.bsx.videoreverser.utils.FileUtils;
import gdut.bsx.videoreverser.utils.TestSupport;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareAchievementActivityTest {

    /**
     * Clears the file provider's cached roots before each test, since each test has folders of its
     * own and a stale root would give the wrong Uri.
     */
    @Before
    public void setUp() {
        TestSupport.forgetFileProviderRoots();
    }

    /**
     * Writes three bytes under that name in the output folder; the file only has to exist, while
     * the missing-file case depends on no file being written.
     */
    private static File outputFile(String name) throws Exception {
        File file = new File(FileUtils.getOutputDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    private static ShareAchievementActivity open(String path, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareAchievementActivity.class)
                .putExtra("filePath", path).putExtra("type", type);
        // setup() takes the activity through create, start and resume, so the cover and name are
        // already set when get() returns.
        return Robolectric.buildActivity(ShareAchievementActivity.class, intent).setup().get();
    }

    private static void click(ShareAchievementActivity activity, int id) {
        activity.findViewById(id).performClick();
        // A click may post work to the main looper; idling the looper runs that work before the
        // test inspects started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsCoverAndNameThenSharesAContentUriAndOpensTheBox() throws Exception {
        File video = outputFile("VEditor_1_reverse.mp4");
        // Registers a 16x9 bitmap at time 0 for this exact path, so the screen's frame lookup for
        // the cover returns a picture.
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 0, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        ShareAchievementActivity activity = open(video.getAbsolutePath(), "video");

        assertNotNull(((ImageView) activity.findViewById(R.id.iv_output_file)).getDrawable());
        assertEquals(video.getName(), ((TextView) activity.findViewById(R.id.tv_output_filename)).getText().toString());

        click(activity, R.id.bt_share);
        // The share button starts a chooser, and the send intent it wraps sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("*/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The expected Uri joins the provider authority, the "files" root name and the file's path
        // below that root, here Output/VEditor_1_reverse.mp4.
        assertEquals("content://gdut.bsx.videoreverser.fileprovider/files/Output/" + video.getName(), stream.toString());
        // Without the read grant, the app picked in the chooser could not open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        click(activity, R.id.bt_open_show);
        assertEquals(AchievementBoxActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void audioShowsItsIconAndAMissingFileTheFileError() throws Exception {
        ShareAchievementActivity audio = open(outputFile("sound.m4a").getAbsolutePath(), "audio");
        ImageView cover = audio.findViewById(R.id.iv_output_file);
        assertEquals(R.mipmap.audio, shadowOf(cover.getDrawable()).getCreatedFromResId());

        // No file is written for this path, so the screen reports file_exception as a toast; the
        // expected text is read through the first activity, which uses the same resources.
        open(FileUtils.getOutputDir() + "/missing.mp4", "video");
        assertEquals(audio.getString(R.string.file_exception), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOpensHome() throws Exception {
        ShareAchievementActivity activity = open(outputFile("a.mp4").getAbsolutePath(), "video");

        activity.onBackPressed();

        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
