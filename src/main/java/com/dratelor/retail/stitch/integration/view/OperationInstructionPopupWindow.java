/*
 * Shows a full-screen, bottom-anchored popup that pages through guide images for a capture mode,
 * and gates its confirm button on the shared Constants.isFirstOpen flag. show picks a
 * ViewPagerAdapter by mode type: freedom and video share the video images, classic has its own,
 * and task loads one image from a path with Glide. It then binds that adapter to the ViewPager and
 * circle indicator and opens the window. showAtLocation and showAsDropDown queue a scale-and-fade
 * in, while dismiss first runs a 500 ms scale-and-fade out and only then really closes through
 * superDismiss, reporting both moments to OnCustomDismissListener.
 */
package com.dratelor.retail.stitch.integration.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.utils.Constants;
import com.dratelor.retail.stitch.utils.LocalDisplay;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class OperationInstructionPopupWindow extends PopupWindow {
    Context mContext;

    //展示对应的内容布局
    private View contentView;
    /**
     * Length in milliseconds of both the in and out animations, so dismiss waits this long before
     * the window actually closes.
     */
    private final int duration = 500;
    /**
     * Lets a caller react twice per close: onStartDismiss as soon as the out animation starts,
     * onDismiss once the window is really gone.
     */
    public interface OnCustomDismissListener {
        public void onDismiss();
        public void onStartDismiss();
    }

    ViewPager viewPager;
    TextView confirmButton;
    CirclePageIndicator indicator;
    /**
     * One ImageView page is built per entry, so each array's length is that guide's page count and
     * decides which position unlocks the confirm button.
     */
    int[] videoOperations = new int[]{R.mipmap.img_video_stitching_guide_cn_1,
            R.mipmap.img_video_stitching_guide_cn_2,
            R.mipmap.img_video_stitching_guide_cn_3};
    int[] videoOperationsEng = new int[]{R.mipmap.img_video_stitching_guide_en_1,
            R.mipmap.img_video_stitching_guide_en_2,
            R.mipmap.img_video_stitching_guide_en_3};
    int[] classicOperations = new int[]{R.mipmap.img_classic_stitching_guide_cn_1,
            R.mipmap.img_classic_stitching_guide_cn_2,
            R.mipmap.img_classic_stitching_guide_cn_3};

    int[] classicOperationsEng = new int[]{R.mipmap.img_classic_stitching_guide_en_1,
            R.mipmap.img_classic_stitching_guide_en_2,
            R.mipmap.img_classic_stitching_guide_en_3};
    int[] taskOperations =new int[]{R.mipmap.img_tasks_requirements_cn_1,
            R.mipmap.img_tasks_requirements_cn_2};
    int[] taskOperationsEng =new int[]{R.mipmap.img_tasks_requirements_cn_1,
            R.mipmap.img_tasks_requirements_cn_2};
    /**
     * Adapter for the current mode; it is replaced on every show call and read by the page
     * listener to find the last page.
     */
    ViewPagerAdapter adapter;
    private OnCustomDismissListener onCustomDismissListener;
    public OperationInstructionPopupWindow(Context context) {
        super(context);
        mContext = context;
        // 加载弹出框的布局
        this.contentView = LayoutInflater.from(context).inflate(
                R.layout.dratelor_popup_operation_instruction, null);
        // 设置PopupWindow的View
        this.setContentView(contentView);
        //实例化控件
        viewPager=contentView.findViewById(R.id.viewPaper);
        confirmButton=contentView.findViewById(R.id.comfire);
        indicator=contentView.findViewById(R.id.indicator);
        // Until the guide has been confirmed once, the button stays disabled and the user has to
        // page to the end to enable it.
        confirmButton.setEnabled(Constants.isFirstOpen);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
           @Override
           public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

           }

           @Override
           public void onPageSelected(int position) {
               // Reaching the last page unlocks confirm; with three guide images that is position
               // 2. This reads adapter, so it relies on show having set one before any paging
               // happens.
               if(position==adapter.views.size()-1){
                   confirmButton.setEnabled(true);
               }
           }

           @Override
           public void onPageScrollStateChanged(int state) {

           }
       });
        indicator.setSnap(true);
        indicator.onPageSelected(0);
        //设置宽度
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置高高度
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Puts the pivot near the top-right corner, half an action bar below the status bar and 30
        // dp in from the right edge, so the scale animations grow from and shrink toward that
        // point.
        contentView.setPivotY(LocalDisplay.getStatusBarHeight(mContext)+LocalDisplay.getActionBarHeight(mContext)/2);
        contentView.setPivotX(LocalDisplay.getScreenWidth(mContext)- LocalDisplay.dp2px(30.0F));
        //设置获取焦点
        this.setFocusable(true);
        //设置是否在区域外点击消失
        this.setOutsideTouchable(true);
        //设置背景颜色 如果不设置的话点击取消去掉本次弹窗 setFocusable(fasle)可能失效。
        this.setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));

        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
        confirmButton.setOnClickListener(v -> onConfirmClick(v));
    }



    /**
     * Records that the guide was confirmed, so later popups open with the button already enabled,
     * then starts the animated close.
     */
    private void onConfirmClick(View v) {
        Constants.isFirstOpen=true;
        dismiss();
    }

    /**
     * 进场动画
     */
    private void animateIn() {
        contentView.animate().scaleX(1).scaleY(1).alpha(1).setDuration(duration)
                .start();
    }

    /**
     * 出场动画
     */
    private void animateOut(final Animator.AnimatorListener listener) {
        contentView.animate().scaleX(0).scaleY(0).alpha(0)
                .setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // The view keeps a single ViewPropertyAnimator, so if its listener were
                        // not cleared after this, the end of the next animateIn would call this
                        // callback again and close the window.
                        listener.onAnimationEnd(animation);
                        // 由于animate重用问题，所以移除 contentView.animate()设置的 listener
                        contentView.animate().setListener(null);
                    }
                }).setDuration(duration).start();
    }
    /**
     * 延迟显示
     * @param anchor
     */
    private void postAnimateIn(final View anchor) {

        // Posting to the anchor's message queue defers the in animation until after the show call
        // has returned and the window is attached; the 1 ms delay only forces that deferral.
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateIn();
            }
        }, 1);
    }

    @Override
    public void dismiss() {
        // The window stays showing during the 500 ms out animation; the real close happens in
        // superDismiss when the animation ends.
        animateOut(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                superDismiss();
            }
        });
        // Fires right away, about 500 ms before onDismiss.
        if (onCustomDismissListener != null) {
            onCustomDismissListener.onStartDismiss();
        }
    }

    /**
     * Serves a fixed list of prebuilt pages: each view is added to the container when the pager
     * needs it and removed when the pager drops it, so the same instance comes back if the user
     * scrolls back.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        private List<View> views;
        private Context context;

        public ViewPagerAdapter(List<View> views, Context context) {
            this.views = views;
            this.context = context;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }
    }
    /**
     * Picks the Chinese or English classic images by locale and wraps each in a full-size
     * ImageView scaled to fit.
     */
    ViewPagerAdapter getClassicTakeViewPagerAdapter(Context context) {
        int[] operations = LocalDisplay.isZhRCN(context)?classicOperations:classicOperationsEng;
        List<View> views = new ArrayList<>();
        for (int i = 0; i < operations.length; i++) {
            ImageView demo = new ImageView(context);
            demo.setImageResource(operations[i]);
            demo.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            demo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            views.add(demo);
        }
        return new ViewPagerAdapter(views,
                context);
    }
    /**
     * Builds a single-page adapter; Glide loads task into the ImageView asynchronously, bypassing
     * the memory cache while keeping both the original and the resized data in its disk cache.
     */
    ViewPagerAdapter getTaskTakeViewPagerAdapter(Context context,String task) {
        List<View> views = new ArrayList<>();
            ImageView demo = new ImageView(context);
        Glide.with(context).load(task).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(demo);
            demo.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            demo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            views.add(demo);
        return new ViewPagerAdapter(views,
                context);
    }

    /**
     * Same page building as the classic adapter but with the video guide images; show also uses it
     * for the freedom mode.
     */
    ViewPagerAdapter getVideoTakeViewPagerAdapter(Context context) {
        int[] operations = LocalDisplay.isZhRCN(context)?videoOperations:videoOperationsEng;
        List<View> views = new ArrayList<>();
        for (int i = 0; i <operations.length ; i++) {
            ImageView demo = new ImageView(context);
            demo.setImageResource(operations[i]);
            demo.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            demo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            views.add(demo);
        }
        return new ViewPagerAdapter(views,
                context);
    }
    public void setOnCustomDismissListener(OnCustomDismissListener onCustomDismissListener) {
        this.onCustomDismissListener = onCustomDismissListener;
    }
    /**
     * Each call builds a fresh adapter for type, resets to the first page and shows at the bottom
     * of parent's window; task is only used for TASK_TAKE.
     */
    public void show(int type,View parent,String task){
        switch (type) {
            case AppBarFragment.FREEDOM_TAKE: {
                adapter = getVideoTakeViewPagerAdapter(mContext);
            }
            break;
            case AppBarFragment.VIDEO_TAKE: {
                adapter = getVideoTakeViewPagerAdapter(mContext);
            }
            break;
            case AppBarFragment.CLASSIC_TAKE: {
                adapter = getClassicTakeViewPagerAdapter(mContext);
            }
            break;
            case AppBarFragment.TASK_TAKE: {
                adapter = getTaskTakeViewPagerAdapter(mContext,task);
            }
        }
        viewPager.setAdapter(adapter);
        // The task guide has a single page, so the indicator is hidden and confirm is enabled at
        // once. Other modes rebind the indicator to the new adapter and reapply the first-open
        // gate.
        if(type==AppBarFragment.TASK_TAKE){
            indicator.setVisibility(View.GONE);
            confirmButton.setEnabled(true);
        }else{
            indicator.setViewPager(viewPager);
            indicator.onPageSelected(0);
            indicator.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(Constants.isFirstOpen);
        }
        viewPager.setCurrentItem(0);
        showAtLocation(parent, Gravity.BOTTOM,0,0);
    }

    /**
     * Both show overrides start the in animation once the window has been shown.
     */
    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
        postAnimateIn(anchor);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        postAnimateIn(parent);
    }

    /**
     * Closes the window without animation and then reports onDismiss; dismiss calls it when the
     * out animation ends.
     */
    public void superDismiss() {
        super.dismiss();
        if (onCustomDismissListener != null) {
            onCustomDismissListener.onDismiss();
        }
    }
}
