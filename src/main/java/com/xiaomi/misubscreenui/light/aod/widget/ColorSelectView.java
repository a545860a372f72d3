/*
 * Shows a horizontal, scrollable row of drawable items and marks one of them as selected. The view
 * owns its adapter and handles the clicks itself. The adapter binds each entry of mColors and
 * routes item clicks back here. onClick then updates mCurrentSelection, rebinds the old and new
 * rows and notifies the listener. setDrawableData replaces the whole list. smoothScrollToPosition
 * moves to an item with a scroller that snaps it to the start, shifted by the item margins.
 */
package com.xiaomi.misubscreenui.light.aod.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.resource.DrawableData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import miuix.animation.Folme;

public class ColorSelectView extends RecyclerView implements View.OnClickListener {
    /**
     * Backing list for the adapter; positions in clicks, selection and binding all index into it.
     */
    private List<DrawableData> mColors = new ArrayList<>();
    private LayoutInflater mLayoutInflater;
    private Adapter mAdapter = new ColorSelectAdapter();
    LinearLayoutManager mLayoutManager;
    SmoothScroller mSmoothScroller;
    /**
     * Starts at 0, so the first item shows as selected before any call to setItemSelected.
     */
    private int mCurrentSelection;
    private OnItemClickListener mItemClickListener;
    private int mItemMarginStart;
    private int mItemMargin;

    public ColorSelectView(Context context) {
        this(context, null);
    }

    public ColorSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLayoutInflater = LayoutInflater.from(context);
        // Speed is 0.16 ms per pixel, so 500 px takes about 80 ms.
        mSmoothScroller = new LinearSmoothScroller(getContext()) {
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return 0.16F;
            }

            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }

            // Adds mItemMarginStart - mItemMargin to the start-snap distance. With a start margin
            // of 40 px and an item margin of 10 px, every snap moves 30 px further than plain
            // alignment.
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart,
                    int boxEnd, int snapPreference) {
                return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference)
                        + mItemMarginStart - mItemMargin;
            }
        };
        mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(mLayoutManager);
        mItemMarginStart = getResources()
                .getDimensionPixelSize(R.dimen.rect_image_select_view_margin_start);
        mItemMargin = getResources().getDimensionPixelSize(R.dimen.circle_item_margin);
        addItemDecoration(new MarginItemDecoration(mItemMarginStart, mItemMargin));
        setAdapter(mAdapter);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Clicks on a disabled view, or while the position is unknown, are dropped, so neither the
     * selection nor the listener changes.
     */
    public void onClick(View view) {
        if (!isEnabled()) {
            return;
        }
        int pos = getChildAdapterPosition(view);
        if (pos == NO_POSITION) {
            return;
        }
        setItemSelected(pos);
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(pos, mColors.get(pos));
        }
    }

    /**
     * Only the old and new rows are rebound, and selecting the current position does nothing. For
     * example, going from 2 to 5 rebinds rows 2 and 5, which redraw their rings in
     * onBindViewHolder.
     */
    public void setItemSelected(int pos) {
        int lastSelection = mCurrentSelection;
        if (pos != lastSelection) {
            mCurrentSelection = pos;
            mAdapter.notifyItemChanged(lastSelection);
            mAdapter.notifyItemChanged(pos);
        }
    }

    public int getSelection() {
        return mCurrentSelection;
    }

    /**
     * Positions outside 0 to count minus 1 are ignored rather than passed to the scroller.
     */
    public void smoothScrollToPosition(int position) {
        if (position >= 0 && position < mAdapter.getItemCount()) {
            mSmoothScroller.setTargetPosition(position);
            mLayoutManager.startSmoothScroll(mSmoothScroller);
        }
    }

    /**
     * Replaces the list contents in place and rebinds every row; mCurrentSelection keeps its
     * index.
     */
    public void setDrawableData(Collection<DrawableData> datas) {
        mColors.clear();
        mColors.addAll(datas);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, so changes made through it reach the screen only after the
     * adapter is notified.
     */
    public List<DrawableData> getData() {
        return mColors;
    }

    private static class ColorHolder extends ViewHolder {
        private ImageView mIcon;
        private ImageView mSelectView;

        public ColorHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.circle_icon);
            mSelectView = itemView.findViewById(R.id.select_circle);
        }

        /**
         * Shows the selection ring only for the selected row, and attaches a Folme touch handler
         * to the item view on every bind.
         */
        public void bindDrawable(DrawableData drawableData, boolean selected) {
            mIcon.setImageResource(drawableData.mResId);
            mSelectView.setVisibility(selected ? VISIBLE : View.INVISIBLE);
            Folme.useAt(itemView).touch().handleTouchOf(itemView);
        }
    }

    private class ColorSelectAdapter extends Adapter<ColorHolder> {
        @Override
        public ColorHolder onCreateViewHolder(ViewGroup parent,
                int viewType) {
            View view = mLayoutInflater.inflate(R.layout.circle_drawable_item, parent, false);
            // Every item view reports to this view, so clicks go through onClick, which finds the
            // row by adapter position.
            view.setOnClickListener(ColorSelectView.this);
            return new ColorHolder(view);
        }

        @Override
        public void onBindViewHolder(ColorHolder holder,
                int position) {
            // A position beyond the current list leaves the holder unbound instead of failing.
            if (position >= 0 && position < mColors.size()) {
                DrawableData data = mColors.get(position);
                holder.bindDrawable(data, position == mCurrentSelection);
            }
        }

        @Override
        public int getItemCount() {
            return mColors.size();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, DrawableData data);
    }
}
