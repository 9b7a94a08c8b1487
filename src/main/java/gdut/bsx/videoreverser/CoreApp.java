package gdut.bsx.videoreverser;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its own instance so helpers without a context can reach one.
 */
public class CoreApp extends Application {

    private static CoreApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static CoreApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }
}
