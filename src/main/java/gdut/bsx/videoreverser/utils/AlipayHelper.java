package gdut.bsx.videoreverser.utils;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import gdut.bsx.videoreverser.R;

/**
 * Opens the Alipay app, or tells the user that it is not installed.
 */
public class AlipayHelper {

    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";

    public static void startAlipay(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(ALIPAY_PACKAGE);
        if (intent == null) {
            Toast.makeText(activity, R.string.alipay_not_installed, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.startActivity(intent);
    }
}
