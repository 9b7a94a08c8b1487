/*
 * Tests the settings screen against the "settings" preferences file. It checks that each switch
 * shows the stored value and that tapping either its row or the switch itself stores the new
 * value, which a newly opened screen then shows. It also checks that the Alipay card either starts
 * the Alipay launcher activity or shows a toast when the package manager has none.
 */
package gdut.bsx.videoreverser.module.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Switch;

import gdut.bsx.videoreverser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The same file the reverse screen reads for the high-quality export flag.
     */
    private final SharedPreferences settings =
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void click(SettingsActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesShowStoredValuesAndRowsOrSwitchesStoreChanges() {
        SettingsActivity activity = open();
        Switch highQuality = activity.findViewById(R.id.switch_export_high_quality);
        Switch systemCamera = activity.findViewById(R.id.switch_use_system_camera);
        // With nothing stored, high quality starts off and the system camera starts on.
        assertFalse(highQuality.isChecked());
        assertTrue(systemCamera.isChecked());

        // Tapping a row toggles its switch and stores the new value.
        click(activity, R.id.ll_export_high_quality_switch);
        click(activity, R.id.ll_use_system_camera);
        assertTrue(settings.getBoolean("switchExportHighQuality", false));
        assertFalse(settings.getBoolean("switchUseSystemCamera", true));

        // Tapping the switch itself also stores, which turns high quality back off.
        highQuality.performClick();
        assertFalse(settings.getBoolean("switchExportHighQuality", true));
        // A newly built screen reads the stored value, so the camera switch now shows off.
        assertFalse(((Switch) open().findViewById(R.id.switch_use_system_camera)).isChecked());

        // The home menu item closes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alipayCardOpensAlipayOrSaysItIsNotInstalled() {
        SettingsActivity activity = open();

        click(activity, R.id.card_view_alipay);
        // With no Alipay launcher activity registered, the tap shows a toast and starts nothing.
        assertEquals(activity.getString(R.string.alipay_not_installed), ShadowToast.getTextOfLatestToast());

        ComponentName alipay = new ComponentName("com.eg.android.AlipayGphone", "com.eg.android.AlipayGphone.AlipayLogin");
        IntentFilter launcher = new IntentFilter("android.intent.action.MAIN");
        launcher.addCategory("android.intent.category.LAUNCHER");
        // Registers a launcher activity for the package, so the same tap now finds it and starts
        // that component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(alipay);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(alipay, launcher);
        click(activity, R.id.card_view_alipay);
        assertEquals(alipay, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
