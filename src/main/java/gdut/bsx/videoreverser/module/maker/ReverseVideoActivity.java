package gdut.bsx.videoreverser.module.maker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import gdut.bsx.videoreverser.ImageLoader;
import gdut.bsx.videoreverser.R;
import gdut.bsx.videoreverser.base.BaseActivity;
import gdut.bsx.videoreverser.bean.OutputFileInfo;
import gdut.bsx.videoreverser.module.home.HomeActivity;
import gdut.bsx.videoreverser.utils.FFmpegRunner;
import gdut.bsx.videoreverser.utils.FileUtils;
import gdut.bsx.videoreverser.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the clip and reverses it, picture and sound, in CoreMakerService; then goes back to Home,
 * whose bottom sheet follows the job. Expects a "VideoInfo" Bundle extra holding "VideoPath".
 */
public class ReverseVideoActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.iv_cover)
    ImageView ivCover;
    @BindView(R.id.bt_reverse)
    Button btReverse;

    private String videoPath;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            CoreMakerService service = ((CoreMakerService.MakerBinder) binder).getService();
            unbindService(this);
            // The input may be a copy of a large file, so it is made off the main thread.
            Observable.fromCallable(ReverseVideoActivity.this::commandInput)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(input -> {
                        startReverse(service, input);
                        Intent home = new Intent(ReverseVideoActivity.this, HomeActivity.class);
                        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(home);
                        finish();
                    });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_reverse_video;
    }

    @Override
    protected void readIntentExtras() {
        FFmpegRunner.loadBinary();
        Bundle videoInfo = getIntent().getBundleExtra("VideoInfo");
        if (videoInfo != null) {
            videoPath = videoInfo.getString("VideoPath");
        }
    }

    @Override
    protected void bindViews() {
        ButterKnife.bind(this);
    }

    @Override
    protected void initViews() {
        if (TextUtils.isEmpty(videoPath)) {
            showMessage(getString(R.string.video_is_empty));
            finish();
            return;
        }
        ImageLoader.with(this).load(videoPath).into(ivCover);
    }

    @OnClick(R.id.bt_reverse)
    public void onReverseClicked() {
        // Disabled so that a second tap cannot queue the same job again.
        btReverse.setEnabled(false);
        Intent service = new Intent(this, CoreMakerService.class);
        startService(service);
        bindService(service, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The service splits commands on whitespace, so a path holding a space is copied first.
     */
    private String commandInput() {
        if (!videoPath.matches(".*\\s.*")) {
            return videoPath;
        }
        String input = FileUtils.getCacheDir() + File.separator + timeStamp() + ".mp4";
        FileUtils.copyFile(videoPath, input);
        return input;
    }

    private static String timeStamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date());
    }

    private void startReverse(CoreMakerService service, String input) {
        String output = FileUtils.getOutputDir() + File.separator + "VEditor_" + timeStamp() + "_reverse.mp4";
        boolean highQuality = getSharedPreferences("settings", MODE_PRIVATE)
                .getBoolean("switchExportHighQuality", false);
        String command = "-y -i " + input + " -vf reverse -af areverse "
                + (highQuality ? "-crf 18 -preset slow " : "-preset superfast ") + output;
        Logger.d("ReverseVideoActivity command " + command);
        service.processCommands(new String[]{command}, new OutputFileInfo(output, readDuration(input), "video"));
    }

    private static long readDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            Logger.e("readDuration " + e);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.e("readDuration release " + e);
            }
        }
    }
}
