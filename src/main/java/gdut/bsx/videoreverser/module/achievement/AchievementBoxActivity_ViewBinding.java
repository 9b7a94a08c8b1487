/*
 * Looks up six views inside a source view by resource id and stores each in a field of an
 * AchievementBoxActivity, then sets those fields back to null on unbind. The constructor must run
 * before unbind, and unbind works only once: the target reference is cleared first, so a second
 * call throws.
 */
package gdut.bsx.videoreverser.module.achievement;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import gdut.bsx.videoreverser.R;

public class AchievementBoxActivity_ViewBinding implements Unbinder {
  /**
   * Held only until unbind; null afterwards marks the bindings as cleared.
   */
  private AchievementBoxActivity target;

  @UiThread
  public AchievementBoxActivity_ViewBinding(AchievementBoxActivity target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of another class makes the constructor throw
    // instead of leaving the field null.
    target.llAnimationLayout = Utils.findRequiredViewAsType(source, R.id.ll_animation_layout, "field 'llAnimationLayout'", LinearLayout.class);
    target.flAchievementBoxLayout = Utils.findRequiredViewAsType(source, R.id.fl_achievement_box_layout, "field 'flAchievementBoxLayout'", FrameLayout.class);
    target.rcAchievementBox = Utils.findRequiredViewAsType(source, R.id.rc_achievement_box, "field 'rcAchievementBox'", RecyclerView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.vpPhotoViewer = Utils.findRequiredViewAsType(source, R.id.vp_photo_viewer, "field 'vpPhotoViewer'", ViewPager.class);
    target.llNoContent = Utils.findRequiredViewAsType(source, R.id.ll_no_content, "field 'llNoContent'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AchievementBoxActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llAnimationLayout = null;
    target.flAchievementBoxLayout = null;
    target.rcAchievementBox = null;
    target.toolbar = null;
    target.vpPhotoViewer = null;
    target.llNoContent = null;
  }
}
