/*
 * Splits a captured home-screen bitmap at a given height into top and bottom parts, caches both
 * under fixed keys and stores the height in the "VEditor" shared preferences. The constructor
 * hands the presenter to its view. saveHomeScreen starts the work as an RxJava chain whose
 * subscription goes to addDisposable, and onDestroy calls disposeAll.
 */
package gdut.bsx.videoreverser.module.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import gdut.bsx.videoreverser.CoreApp;
import gdut.bsx.videoreverser.utils.BitmapCache;
import gdut.bsx.videoreverser.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class HomePresenter implements HomeContract.Presenter {

  @NonNull private final HomeContract.View view;

  public HomePresenter(HomeContract.View view) {
    this.view = view;
    this.view.setPresenter(this);
  }

  @Override
  public void onCreate() {

  }

  @Override
  public void onResume() {

  }

  @Override
  public void onPause() {

  }

  @Override
  public void onStop() {

  }

  @Override
  public void onDestroy() {
    disposeAll();
  }

  @Override
  public void saveHomeScreen(Bitmap homeBitmap, int splitLineHeight) {
    if (homeBitmap == null) {
      Logger.d("saveHomeScreenPNG homeBitmap is empty.");
      return;
    }
    Logger.d("saveHomeScreenPNG splitLineHeight = " + splitLineHeight);
    // Only the emission runs on the io scheduler; the split and caching run in the subscriber on
    // the main thread, and errors are only printed.
    addDisposable(Observable.just(homeBitmap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(b -> cacheSplitBitmaps(splitLineHeight, b), Throwable::printStackTrace));
  }

  private static void cacheSplitBitmaps(int splitLineHeight, Bitmap homeBitmap) {
    // Split at 600, a 1080×1920 bitmap gives a 1080×600 top from y 0 and a 1080×1320 bottom from y
    // 600; a height of 0 or the full bitmap height gives an empty part, and createBitmap throws.
    Bitmap topSplitBitmap = Bitmap.createBitmap(homeBitmap, 0, 0, homeBitmap.getWidth(), splitLineHeight);
    Bitmap bottomSplitBitmap = Bitmap.createBitmap(homeBitmap, 0, splitLineHeight, homeBitmap.getWidth(), homeBitmap.getHeight() - splitLineHeight);
    BitmapCache.getInstance().saveBitmap("HOME_SCREEN_TOP_BITMAP_KEY", topSplitBitmap);
    BitmapCache.getInstance().saveBitmap("HOME_SCREEN_BOTTOM_BITMAP_KEY", bottomSplitBitmap);
    homeBitmap.recycle();
    CoreApp.getInstance().getSharedPreferences("VEditor",
        Context.MODE_PRIVATE).edit().putInt("splitHeight", splitLineHeight).apply();
    Logger.d("saveHomeScreenPNG success.");
  }
}
