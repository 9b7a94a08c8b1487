/*
 * Pairs a home presenter, which saves a home-screen bitmap split at a given pixel height, with a
 * view that is handed that presenter.
 */
package gdut.bsx.videoreverser.module.home;

import android.graphics.Bitmap;

import gdut.bsx.videoreverser.base.BaseLifecyclePresenter;

public interface HomeContract {
  interface Presenter extends BaseLifecyclePresenter {
    void saveHomeScreen(Bitmap homeBitmap, int splitLineHeight);
  }

  interface View extends gdut.bsx.videoreverser.base.BaseView<Presenter> {
  }
}
