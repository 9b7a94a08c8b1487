package gdut.bsx.videoreverser.module.share;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import gdut.bsx.videoreverser.ImageLoader;
import gdut.bsx.videoreverser.R;
import gdut.bsx.videoreverser.base.BaseActivity;
import gdut.bsx.videoreverser.module.achievement.AchievementBoxActivity;
import gdut.bsx.videoreverser.module.home.HomeActivity;
import gdut.bsx.videoreverser.utils.FileUtils;
import gdut.bsx.videoreverser.utils.Logger;
import gdut.bsx.videoreverser.utils.ShareContentType;
import gdut.bsx.videoreverser.utils.ShareIntentBuilder;

import java.io.File;

public class ShareAchievementActivity extends BaseActivity {

    @BindView(R.id.iv_output_file)
    ImageView ivOutputFile;
    @BindView(R.id.bt_open_show)
    Button btOpenShow;
    @BindView(R.id.bt_share)
    Button btShare;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tv_output_filename)
    TextView tvOutputFilename;
    /**
     * Both start empty, but initData overwrites them with getStringExtra, which gives null when
     * the extra is absent. Later checks use TextUtils.isEmpty, which treats null and "" alike.
     */
    private String filePath = "";
    private String fileType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share_achievement;
    }

    @Override
    protected void preInit() {
    }

    @Override
    protected void initViews() {
        ButterKnife.bind(this);
        toolbar.setTitle("Build Success");
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // A missing or empty path, or a path that no longer exists on disk, leaves the image and
        // name blank and shows the file_exception message.
        filePath = intent.getStringExtra("filePath");
        fileType = intent.getStringExtra("type");
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                // Calling equals on the literal keeps a null type safe; any type other than
                // "audio", including null, goes to the image loader.
                if ("audio".equals(fileType)) {
                    ivOutputFile.setImageResource(R.mipmap.audio);
                }else {
                    // 加载输出文件封面
                    ImageLoader.with(this).load(filePath).into(ivOutputFile);
                }
                // Only the last path segment is shown, e.g. "/sdcard/out/clip.mp4" shows
                // "clip.mp4".
                String fileName = file.getName();
                tvOutputFilename.setText(fileName);
            }
            else {
                showMessage(getString(R.string.file_exception));
            }
        }
        else {
            showMessage(getString(R.string.file_exception));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @OnClick({R.id.bt_open_show, R.id.bt_share})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.bt_open_show:
                if (TextUtils.isEmpty(filePath)){
                    showMessage(getString(R.string.file_exception));
                }
                // Finishing after the start removes this screen from the back stack, so back from
                // the next screen skips it.
                startActivity(new Intent(ShareAchievementActivity.this,AchievementBoxActivity.class));
                finish();
                break;
            case R.id.bt_share:
                if (TextUtils.isEmpty(filePath)) {
                    showMessage(getString(R.string.file_exception));
                }
                else {
                    shareFile(filePath);
                }
                break;
        }
    }

    private void shareFile(String filePath) {
        String fileType = ShareContentType.FILE;

        File file = new File(filePath);
        // If the file was deleted after initData checked it, nothing is shared and no message is
        // shown.
        if (file.exists()) {
            Uri fileUri = FileUtils.getUriForFile(this, fileType, file);

            Logger.d("shareFile fileType "+fileType);
            Logger.d("shareFile uri: "+fileUri);

            ShareIntentBuilder builder = new ShareIntentBuilder.Builder(this)
                    .setContentType(fileType)
                    .setShareFileUri(fileUri)
                    .build();
            builder.share();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always goes to HomeActivity and finishes, instead of returning to whatever screen
        // started this one.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
