/*
 * Shows a horizontal strip of tiles in which entry 0 of the data is always drawn as the plus tile
 * and every later entry as an image loaded with Glide. setDrawableData replaces the list, picks
 * the gap between tiles from its size and rebuilds the spacing decoration. Clicks and long clicks
 * on tiles come back to this view. It keeps a single selected index, rebinds the old and new tiles
 * through the adapter and passes the position and entry on to the registered listeners.
 */
package com.xiaomi.misubscreenui.light.aod.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.Glide;
import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.resource.DrawableData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 图片选择列表
 *
 */
public class ImageSelectView extends RecyclerView implements View.OnClickListener, View.OnLongClickListener {
    private static final int TYPE_PLUS = 0;
    private static final int TYPE_NORMAL = 1;
    private List<DrawableData> mDrawables = new ArrayList<>();
    /**
     * The adapter reads mDrawables, mCurrentSelection and the inflater of this view directly and
     * keeps no data of its own.
     */
    private RecyclerView.Adapter mAdapter = new ImageSelectAdapter();
    private LayoutInflater mLayoutInflater;
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;
    /**
     * Starts at 0, the plus tile, which is never bound, so no tile shows the selection frame until
     * setItemSelected gets an index of 1 or more.
     */
    private int mCurrentSelection;
    /**
     * One scroller instance is reused for every smoothScrollToPosition call; only its target
     * position changes.
     */
    SmoothScroller mSmoothScroller;
    LinearLayoutManager mLayoutManager;
    private int mDivider;
    /** 当图片数量超过此数，就开始缩小 */
    public static final int COUNT_FACTOR = 3;
    /**
     * Kept so that setDivider can remove the current spacing decoration before it adds one with
     * the new gap.
     */
    private SpacesItemDecoration mSpacesItemDecoration;

    public ImageSelectView(Context context) {
        this(context, null);
    }

    public ImageSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mLayoutInflater = LayoutInflater.from(context);
        mSmoothScroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // With SNAP_TO_START the base value would put the item's decorated start on the
                // start edge; adding the start margin stops it that many pixels further in.
                return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference) + getResources().getDimensionPixelSize(R.dimen.rect_image_select_view_margin_start);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // This value is milliseconds per pixel, so a 500 pixel scroll takes about 80 ms.
                return 0.16f;
            }

            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        // With change animations off, the notifyItemChanged calls in setItemSelected swap the
        // selection frame at once instead of cross-fading the tile.
        RecyclerView.ItemAnimator itemAnimator = getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(mLayoutManager);
        setAdapter(mAdapter);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The plus tile also lands here. It is never selected, but the listener still gets
        // position 0 and the entry stored there. A click while the position is unknown, as right
        // after new data, is dropped.
        int position = getChildAdapterPosition(v);
        if (position == NO_POSITION) {
            return;
        }
        setItemSelected(position);
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(position, mDrawables.get(position));
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Requiring a position above 0 also drops NO_POSITION, which is -1.
        int position = getChildAdapterPosition(v);
        // 第一条不接收长按
        if (position > 0 && mItemLongClickListener != null) {
            mItemLongClickListener.onItemLongClick(position, mDrawables.get(position));
        }
        // Returning false leaves the long press unconsumed, so the click is still delivered when
        // the finger lifts and the tile is also selected through onClick.
        return false;
    }

    public void setItemSelected(int index) {
        // Index 0 is the plus tile and can never be selected; indexes out of range or equal to the
        // current one are ignored, so a repeated click causes no redraw.
        if (index == 0 || index < 0 || index >= mAdapter.getItemCount() || index == mCurrentSelection) {
            return;
        }
        int previous = mCurrentSelection;
        mCurrentSelection = index;
        // Both positions are rebound, so onBindViewHolder clears the frame on the old tile and
        // draws it on the new one; moving from 2 to 4 rebinds 2 without the frame and 4 with it.
        mAdapter.notifyItemChanged(previous);
        mAdapter.notifyItemChanged(mCurrentSelection);
    }

    public int getSelection() {
        return mCurrentSelection;
    }

    @Override
    public void smoothScrollToPosition(int position) {
        if (position < 0 || position >= mAdapter.getItemCount()) {
            return;
        }
        mSmoothScroller.setTargetPosition(position);
        mLayoutManager.startSmoothScroll(mSmoothScroller);
    }

    private class ImageSelectAdapter extends RecyclerView.Adapter<ImageHolder> {
        @Override
        public @NonNull
        ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_PLUS:
                    View plus = mLayoutInflater.inflate(R.layout.add_from_album, parent, false);
                    ViewGroup.LayoutParams small = plus.getLayoutParams();
                    small.width = small.height =
                            getResources().getDimensionPixelSize(R.dimen.rect_drawable_item_small_size);
                    plus.setLayoutParams(small);
                    plus.setOnClickListener(ImageSelectView.this);
                    return new PlusViewHolder(plus);
                case TYPE_NORMAL:
                    View item = mLayoutInflater.inflate(R.layout.rect_drawable_item, parent, false);
                    // Image tiles take the small size once the list, plus tile included, has more
                    // than COUNT_FACTOR entries: 4 entries give small tiles, while 3 keep the
                    // layout's size. The size is set only when the holder is created.
                    if (getItemCount() > COUNT_FACTOR) {
                        ViewGroup.LayoutParams param = item.getLayoutParams();
                        param.width = param.height =
                                getResources().getDimensionPixelSize(R.dimen.rect_drawable_item_small_size);
                        item.setLayoutParams(param);
                    }
                    item.setOnClickListener(ImageSelectView.this);
                    item.setOnLongClickListener(ImageSelectView.this);
                    return new ImageHolder(item);
                default:
                    break;
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull ImageHolder holder, int position) {
            // Position 0 is skipped because the plus tile gets its content from its layout; the
            // upper bound keeps the list read in range.
            if (position <= 0 || position >= mDrawables.size()) {
                return;
            }
            holder.bindDrawable(mDrawables.get(position), position == mCurrentSelection);
        }

        @Override
        public int getItemCount() {
            return mDrawables.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_PLUS;
            } else {
                return TYPE_NORMAL;
            }
        }
    }

    private class ImageHolder extends RecyclerView.ViewHolder {
        private ImageView mIcon;

        public ImageHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.rect_icon);
        }

        public void bindDrawable(DrawableData data, boolean selected) {
            // An entry whose URL is null or empty is loaded from its resource id instead.
            if (TextUtils.isEmpty(data.getUrl())) {
                Glide.with(itemView).load(data.mResId).into(mIcon);
            } else {
                Glide.with(itemView).load(data.getUrl()).into(mIcon);
            }
            // A null foreground removes the frame, which a recycled holder may still carry from an
            // earlier binding.
            int res = selected ? R.drawable.aod_selected_rect : 0;
            Drawable drawable = res > 0 ? itemView.getResources().getDrawable(res, null) : null;
            itemView.setForeground(drawable);
        }
    }

    public class PlusViewHolder extends ImageHolder {
        PlusViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * The plus tile has nothing to bind; all of its content comes from its layout.
         */
        @Override
        public void bindDrawable(DrawableData data, boolean selected) {
        }
    }

    public void setDrawableData(Collection<DrawableData> drawables) {
        // The first element of the given collection becomes the plus tile's entry, and that is
        // what the click listener receives when the plus tile is clicked.
        mDrawables.clear();
        mDrawables.addAll(drawables);
        // More than COUNT_FACTOR entries switch to the small gap, to match the small tiles the
        // adapter creates.
        if (mDrawables.size() > COUNT_FACTOR) {
            setDivider(getResources().getDimensionPixelSize(R.dimen.rect_item_margin_small));
        } else {
            setDivider(getResources().getDimensionPixelSize(R.dimen.rect_item_margin));
        }
        mAdapter.notifyDataSetChanged();
    }

    public void setDivider(int margin) {
        mDivider = margin;
        // The old decoration is removed first so that only one spacing decoration applies; the new
        // one is added only when the view then has no decoration at all.
        removeItemDecoration(mSpacesItemDecoration);
        mSpacesItemDecoration = new SpacesItemDecoration(mDivider);
        if (getItemDecorationCount() == 0) {
            addItemDecoration(mSpacesItemDecoration);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int index, DrawableData data);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int index, DrawableData data);
    }

    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Each tile gets the gap on its left. The first tile gets the start margin on its left
            // instead, and the last tile gets it on its right.
            outRect.left = space;
            int marginStart = getResources().getDimensionPixelSize(R.dimen.rect_image_select_view_margin_start);
            //第一个
            if (parent.getChildLayoutPosition(view) == 0) {
                // In a one-entry list only this first-tile branch runs, so that tile gets no right
                // margin.
                outRect.left = marginStart;
            } else if (parent.getChildLayoutPosition(
                    view) == (mAdapter.getItemCount() - 1)) {//最后一条
                outRect.right = marginStart;
            }
        }
    }
}
