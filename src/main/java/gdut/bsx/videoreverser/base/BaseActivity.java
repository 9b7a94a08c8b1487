package gdut.bsx.videoreverser.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Sets the layout, then calls the screens' hooks in this order: preInit, readIntentExtras,
 * initPresenter, bindViews, initViews, initVideoView, setupListeners, initData.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        preInit();
        readIntentExtras();
        initPresenter();
        bindViews();
        initViews();
        initVideoView();
        setupListeners();
        initData();
    }

    protected abstract int getLayoutId();

    protected void preInit() {
    }

    protected void readIntentExtras() {
    }

    protected void initPresenter() {
    }

    protected void bindViews() {
    }

    protected void initViews() {
    }

    protected void initVideoView() {
    }

    protected void setupListeners() {
    }

    protected void initData() {
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public Handler getHandler() {
        return handler;
    }
}
