package gdut.bsx.videoreverser.base;

import java.util.Map;
import java.util.WeakHashMap;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * A presenter that follows its view's lifecycle. Work added through addDisposable is kept per
 * presenter until disposeAll.
 */
public interface BaseLifecyclePresenter {

    Map<BaseLifecyclePresenter, CompositeDisposable> DISPOSABLES = new WeakHashMap<>();

    void onCreate();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    default void addDisposable(Disposable disposable) {
        synchronized (DISPOSABLES) {
            CompositeDisposable disposables = DISPOSABLES.get(this);
            if (disposables == null) {
                disposables = new CompositeDisposable();
                DISPOSABLES.put(this, disposables);
            }
            disposables.add(disposable);
        }
    }

    default void disposeAll() {
        CompositeDisposable disposables;
        synchronized (DISPOSABLES) {
            disposables = DISPOSABLES.remove(this);
        }
        if (disposables != null) {
            disposables.dispose();
        }
    }
}
