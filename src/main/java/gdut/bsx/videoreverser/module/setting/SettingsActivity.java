/*
 * Runs the settings screen, which keeps two boolean flags in the private "settings"
 * SharedPreferences, shows them on two switches and writes each change back. Tapping a switch's
 * row flips the switch. That fires the same change listener as tapping the switch, so both paths
 * store the value the same way. The high-quality export default is false and the system-camera
 * default is true, both when reading and when comparing before a write. The payment card only
 * hands off to AlipayHelper.
 */
package gdut.bsx.videoreverser.module.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import gdut.bsx.videoreverser.R;
import gdut.bsx.videoreverser.base.BaseActivity;
import gdut.bsx.videoreverser.utils.AlipayHelper;
import gdut.bsx.videoreverser.utils.Logger;

public class SettingsActivity extends BaseActivity{

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.switch_export_high_quality)
    Switch switchExportHighQuality;
    @BindView(R.id.switch_use_system_camera)
    Switch switchUseSystemCamera;
    @BindView(R.id.ll_export_high_quality_switch)
    RelativeLayout llExportHighQualitySwitch;
    @BindView(R.id.card_view_alipay)
    CardView cardViewAlipay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    protected void initViews() {
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void preInit() {

    }

    @Override
    protected void initData() {
        // getSharedPreferences does not return null, so the null checks below only guard; with no
        // file yet, the stored defaults apply.
        SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            switchExportHighQuality.setChecked(sharedPreferences.getBoolean("switchExportHighQuality", false));
        }
        if (sharedPreferences != null) {
            switchUseSystemCamera.setChecked(sharedPreferences.getBoolean("switchUseSystemCamera", true));
        }
        // Listeners are attached after the initial setChecked calls, so loading the stored values
        // does not write them straight back.
        switchExportHighQuality.setOnCheckedChangeListener((button, isChecked) -> {
            saveExportHighQuality(sharedPreferences, button, isChecked);
        });

        switchUseSystemCamera.setOnCheckedChangeListener((button, isChecked) -> {
            saveUseSystemCamera(sharedPreferences, button, isChecked);
        });
    }

    /**
     * The button argument is unused. The stored value is read with the same default as initData,
     * so writing the default back is skipped when it has never been stored.
     */
    private static void saveExportHighQuality(SharedPreferences sharedPreferences, CompoundButton button, boolean isChecked) {
        Logger.d("switchExportHighQuality " + isChecked);
        // A write happens only when the new state differs from what is stored; apply() saves
        // asynchronously.
        if (sharedPreferences != null && sharedPreferences.getBoolean("switchExportHighQuality", false)!=isChecked) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("switchExportHighQuality",isChecked);
            editor.apply();
        }
    }

    private static void saveUseSystemCamera(SharedPreferences sharedPreferences, CompoundButton button, boolean isChecked) {
        Logger.d("switchUseSystemCamera " + isChecked);
        // Same compare-then-write rule as the export flag, but an absent key counts as true.
        // Turning the switch on when nothing is stored therefore writes nothing.
        if (sharedPreferences != null && sharedPreferences.getBoolean("switchUseSystemCamera", true)!=isChecked) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("switchUseSystemCamera",isChecked);
            editor.apply();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar up arrow enabled in initViews; it closes this screen.
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the export switch goes into the bundle; the system-camera switch keeps whatever
        // initData loaded from preferences.
        outState.putBoolean("switchExportHighQuality", switchExportHighQuality.isChecked());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so it overrides the loaded value. If the restored state differs,
        // setChecked fires the listener and that value is persisted too.
        switchExportHighQuality.setChecked(savedInstanceState.getBoolean("switchExportHighQuality",false));
    }

    @OnClick({R.id.ll_export_high_quality_switch, R.id.card_view_alipay, R.id.ll_use_system_camera})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ll_export_high_quality_switch:
                boolean isChecked = switchExportHighQuality.isChecked();
                // setChecked triggers the checked-change listener, so a row tap is persisted
                // exactly like a direct switch tap.
                switchExportHighQuality.setChecked(!isChecked);
                break;
            case R.id.card_view_alipay:
                AlipayHelper.startAlipay(this);
                break;
            case R.id.ll_use_system_camera:
                boolean systemCameraChecked = switchUseSystemCamera.isChecked();
                switchUseSystemCamera.setChecked(!systemCameraChecked);
                break;
        }
    }
}
