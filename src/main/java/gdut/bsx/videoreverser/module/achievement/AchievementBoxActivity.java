package gdut.bsx.videoreverser.module.achievement;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import gdut.bsx.videoreverser.ImageLoader;
import gdut.bsx.videoreverser.R;
import gdut.bsx.videoreverser.base.BaseActivity;
import gdut.bsx.videoreverser.utils.BitmapCache;
import gdut.bsx.videoreverser.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lists the finished files of the output folder; a tap shows one in the viewer. Where the home
 * screen's two halves are cached, they part as the screen opens.
 */
public class AchievementBoxActivity extends BaseActivity {

    // Bound by the checked-in AchievementBoxActivity_ViewBinding through ButterKnife.bind(this).
    LinearLayout llAnimationLayout;
    FrameLayout flAchievementBoxLayout;
    RecyclerView rcAchievementBox;
    Toolbar toolbar;
    ViewPager vpPhotoViewer;
    LinearLayout llNoContent;

    private final List<File> files = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_achievement_box;
    }

    @Override
    protected void bindViews() {
        ButterKnife.bind(this);
    }

    @Override
    protected void initViews() {
        rcAchievementBox.setLayoutManager(new LinearLayoutManager(this));
        rcAchievementBox.setAdapter(new FileAdapter());
        vpPhotoViewer.setAdapter(new ViewerAdapter());
    }

    @Override
    protected void initData() {
        File[] outputFiles = new File(FileUtils.getOutputDir()).listFiles(File::isFile);
        if (outputFiles != null) {
            files.addAll(Arrays.asList(outputFiles));
        }
        // Newest first.
        Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        llNoContent.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        rcAchievementBox.getAdapter().notifyDataSetChanged();
        vpPhotoViewer.getAdapter().notifyDataSetChanged();
        partHomeScreen();
    }

    /**
     * Shows the cached halves of the home screen joined at the stored split height, then moves
     * them apart, top up and bottom down.
     */
    private void partHomeScreen() {
        Bitmap top = BitmapCache.getInstance().getBitmap("HOME_SCREEN_TOP_BITMAP_KEY");
        Bitmap bottom = BitmapCache.getInstance().getBitmap("HOME_SCREEN_BOTTOM_BITMAP_KEY");
        if (top == null || bottom == null) {
            return;
        }
        int splitHeight = getSharedPreferences("VEditor", Context.MODE_PRIVATE)
                .getInt("splitHeight", top.getHeight());
        ImageView topView = new ImageView(this);
        topView.setScaleType(ImageView.ScaleType.FIT_XY);
        topView.setImageBitmap(top);
        ImageView bottomView = new ImageView(this);
        bottomView.setScaleType(ImageView.ScaleType.FIT_XY);
        bottomView.setImageBitmap(bottom);
        llAnimationLayout.addView(topView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, splitHeight));
        llAnimationLayout.addView(bottomView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, bottom.getHeight()));
        llAnimationLayout.setVisibility(View.VISIBLE);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(topView, "translationY", 0, -splitHeight),
                ObjectAnimator.ofFloat(bottomView, "translationY", 0, bottom.getHeight()));
        animatorSet.setDuration(600L);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                llAnimationLayout.setVisibility(View.GONE);
                llAnimationLayout.removeAllViews();
            }
        });
        animatorSet.start();
    }

    private void showInViewer(int position) {
        vpPhotoViewer.setCurrentItem(position, false);
        vpPhotoViewer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back closes the viewer before the screen.
        if (vpPhotoViewer.getVisibility() == View.VISIBLE) {
            vpPhotoViewer.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    private class FileAdapter extends RecyclerView.Adapter<FileAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            final ImageView cover;
            final TextView name;

            Holder(View itemView) {
                super(itemView);
                cover = itemView.findViewById(R.id.iv_cover);
                name = itemView.findViewById(R.id.tv_name);
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_achievement, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            File file = files.get(position);
            ImageLoader.with(AchievementBoxActivity.this).load(file.getAbsolutePath()).into(holder.cover);
            holder.name.setText(file.getName());
            holder.itemView.setOnClickListener(v -> showInViewer(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return files.size();
        }
    }

    private class ViewerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoader.with(AchievementBoxActivity.this).load(files.get(position).getAbsolutePath()).into(imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
