/*
 * Shows a horizontal strip of alignment icons built from DrawableGravityData entries, lets one be
 * selected and reports taps to a listener. setDrawableData fills the list the inner adapter reads.
 * The adapter marks the item at mCurrentSelection as selected. onClick resolves the tapped child's
 * adapter position, moves the selection and then calls the listener. setDivider swaps the spacing
 * decoration, and smoothScrollToPosition reuses one custom scroller that parks items near the
 * start edge.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.SubScreenUiApplication;
import com.xiaomi.misubscreenui.light.aod.resource.DrawableGravityData;
import com.xiaomi.misubscreenui.light.aod.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import miuix.animation.Folme;

/**
 * Text alignment style selection view.
 */
public class TextAlignStyleSelectView extends RecyclerView implements View.OnClickListener{
    private RecyclerView.Adapter mAdapter;
    private List<DrawableGravityData> mDrawables = new ArrayList<>();
    /**
     * Starts at 0, so the first item shows as selected before any tap. setDrawableData does not
     * reset this index.
     */
    private int mCurrentSelection;
    private LayoutInflater mLayoutInflater;
    private int mDivider;
    LinearLayoutManager mLayoutManager;
    private SpacesItemDecoration mSpacesItemDecoration;
    private OnItemClickListener mItemClickListener;

    public static final int COUNT_FACTOR = 3;

    public TextAlignStyleSelectView(Context context) {
        this(context, null);
    }

    public TextAlignStyleSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextAlignStyleSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAdapter = new TextStyleSelectAdapter();
        mLayoutInflater = LayoutInflater.from(context);
        // One scroller instance serves every smoothScrollToPosition call; its overrides set where
        // the item stops and how fast it gets there.
        mSmoothScroller = new LinearSmoothScroller(getContext()) {
            // Shift the target position by the start margin
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // With SNAP_TO_START the base value is boxStart - viewStart, which is how far the
                // item moves; adding the margin leaves it that far inside the edge. Example: item
                // at 300 px, box start 0, margin 20 gives -280, so the item stops at 20 px.
                return super.calculateDtToFit(viewStart, viewEnd, boxStart,
                        boxEnd, snapPreference)
                        + getResources().getDimensionPixelSize(
                        R.dimen.rect_image_select_view_margin_start);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // The value is milliseconds per pixel, so a 1000 px scroll takes about 160 ms.
                return 0.16f;
            }

            // Align the item start with the view start
            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }
        };

        // Change animations are turned off so the two notifyItemChanged calls from a selection
        // change rebind in place instead of cross-fading.
        RecyclerView.ItemAnimator animator = getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator)animator;
            simpleItemAnimator.setSupportsChangeAnimations(false);
        }

        mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(HORIZONTAL);
        setLayoutManager(mLayoutManager);
        setAdapter(mAdapter);

        setDivider(Utils.dp2Px(16)); //default divider 16dp
    }

    public interface OnItemClickListener{
        void onItemClick(int position, DrawableGravityData data);
    }
    public void setOnItemClickListener(OnItemClickListener listener){
        mItemClickListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Items carry no position tag. The adapter position is resolved from the clicked child at
        // click time; a click while it is unknown, as right after new data, is dropped.
        int position = getChildAdapterPosition(view);
        if (position == NO_POSITION) {
            return;
        }
        // The selection is updated before the listener runs, so getSelection() inside the callback
        // already returns the tapped position.
        setItemSelected(position);
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(position, mDrawables.get(position));
        }
    }

    /**
     * Out-of-range positions and re-selecting the current item are ignored. Otherwise both the old
     * and the new row are rebound; for example, moving from 0 to 2 rebinds rows 0 and 2.
     */
    public void setItemSelected(int position){
        if (position < 0 || position >= mAdapter.getItemCount()) {
            return;
        }
        int old = mCurrentSelection;
        if (position != old) {
            mCurrentSelection = position;
            mAdapter.notifyItemChanged(old);
            mAdapter.notifyItemChanged(position);
        }
    }

    public int getSelection() {
        return mCurrentSelection;
    }

    private static class TextStyleHolder extends RecyclerView.ViewHolder{
        private ImageView mIcon;
        public TextStyleHolder(View view) {
            super(view);
            mIcon = (ImageView)view;
            Folme.useAt(view).touch().handleTouchOf(view);
        }

        /**
         * A selected icon also gets the foreground drawable. The content description comes from
         * the string resource in mAlignNameForAnalytic.
         */
        public void bindDrawable(DrawableGravityData data, boolean selected) {
            mIcon.setSelected(selected);
            if (selected) {
                mIcon.setForeground(mIcon.getResources()
                        .getDrawable(R.drawable.text_style_aligntype_foreground_drawable));
            }
            mIcon.setImageResource(data.mResId);
            mIcon.setContentDescription(
                    SubScreenUiApplication.getContext().getString(data.mAlignNameForAnalytic));
        }
    }

    private class TextStyleSelectAdapter extends RecyclerView.Adapter<TextStyleHolder>{

        @Override
        public TextStyleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.text_style_select_item,
                    parent, false);
            view.setOnClickListener(TextAlignStyleSelectView.this);
            TextStyleHolder holder = new TextStyleHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(TextStyleHolder holder, int position) {
            if (position < 0 || position >= mDrawables.size()){
                return;
            }
            holder.bindDrawable(mDrawables.get(position), position == mCurrentSelection);
        }

        @Override
        public int getItemCount() {
            return mDrawables.size();
        }
    }

    /**
     * The items are copied into the view's own list, so later changes to the caller's collection
     * are not seen until this is called again.
     */
    public void setDrawableData(Collection<DrawableGravityData> data) {
        mDrawables.clear();
        mDrawables.addAll(data);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The previous decoration is removed before the new one is added, so spacing does not stack
     * across calls.
     */
    public void setDivider(int divider) {
        mDivider = divider;
        removeItemDecoration(mSpacesItemDecoration);
        mSpacesItemDecoration = new SpacesItemDecoration(mDivider);
        addItemDecoration(mSpacesItemDecoration);
    }

    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;
        public SpacesItemDecoration(int space) {
            this.space = space;
        }
        /**
         * Every item starts with space on its left. The first item then takes the panel start
         * padding on its start side (left in LTR, right in RTL), and the last item takes it on its
         * end side. LTR example with three items: item 0 left = padding, item 1 left = space, item
         * 2 left = space and right = padding.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.left = space;
            int startPadding = getResources().getDimensionPixelSize(R.dimen.style_select_panel_padding_start);
            if (parent.getChildLayoutPosition(view) == 0) {
                if (!Utils.isLayoutRtl()) {
                    outRect.left = startPadding;
                } else {
                    outRect.right = startPadding;
                }
            } else if (parent.getChildLayoutPosition(view) == mAdapter.getItemCount() - 1) {
                if (!Utils.isLayoutRtl()) {
                    outRect.right = startPadding;
                } else {
                    outRect.left = startPadding;
                }
            }
        }
    }

    RecyclerView.SmoothScroller mSmoothScroller;

    /**
     * Out-of-range targets are ignored; otherwise the shared scroller is retargeted and started,
     * so the start-edge offset above applies.
     */
    @Override
    public void smoothScrollToPosition(int position) {
        if (position < 0 || position >= mAdapter.getItemCount()) {
            return;
        }

        mSmoothScroller.setTargetPosition(position);
        mLayoutManager.startSmoothScroll(mSmoothScroller);
    }
}
