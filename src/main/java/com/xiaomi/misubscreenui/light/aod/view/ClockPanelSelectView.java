/*
 * Shows clock-face thumbnails in a horizontal RecyclerView and tracks which one is selected.
 * setData copies the category name and the parameter strings that the adapter binds from, and each
 * holder's own AODStyleController fills its item view in thumbnail mode. A tap goes through
 * onClick, which moves the highlight with setItemSelected and then passes the index, category and
 * parameter to the OnItemClickListener. updateTime refreshes only the clock text through a payload
 * bind. smoothScrollToPosition brings a later item to the start, shifted by the difference of the
 * two margin dimensions.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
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

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.AODStyleController;
import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;
import com.xiaomi.misubscreenui.light.aod.widget.MarginItemDecoration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import miuix.animation.Folme;

public class ClockPanelSelectView extends RecyclerView implements View.OnClickListener{
    private List<String> mParameters = new ArrayList<>();
    private OnItemClickListener mItemClickListener;
    private LayoutInflater mLayoutInflater;
    private RecyclerView.Adapter mAdapter = new ClockPanelAdapter();
    /**
     * Adapter position drawn with the selected foreground; it starts at 0, so the first item is
     * highlighted before any tap.
     */
    private int mCurrentSelection;
    private String mCateName;
    LinearLayoutManager mLayoutManager;
    RecyclerView.SmoothScroller mSmoothScroller;
    private int mItemMarginStart;
    private int mItemMargin;
    /**
     * Read once in the constructor and reused by updateTime and every full bind.
     */
    private boolean mIs24Format;


    public ClockPanelSelectView(Context context) {
        this(context, null);
    }

    public ClockPanelSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClockPanelSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mLayoutInflater = LayoutInflater.from(context);
        mSmoothScroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // For SNAP_TO_START the base result puts the target's decorated start at the list
                // start; the added term stops it mItemMarginStart - mItemMargin pixels further in,
                // e.g. 30 px if those were 40 and 10.
                return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference)
                        + mItemMarginStart - mItemMargin;
            }

            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel, ignoring the display metrics, so a 1000 px scroll takes
                // about 160 ms on any density.
                return 0.16f;
            }
        };
        mItemMarginStart = getResources().getDimensionPixelSize(R.dimen.rect_image_select_view_margin_start);
        mItemMargin = getResources().getDimensionPixelSize(R.dimen.rect_item_margin);
        mIs24Format = DateFormat.is24HourFormat(context);
        mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(mLayoutManager);
        addItemDecoration(new MarginItemDecoration(mItemMarginStart,mItemMargin));
        setAdapter(mAdapter);

    }

    public void setOnItemClickListener(OnItemClickListener l) {
        mItemClickListener = l;
    }

    public void updateTime(){
        // Sending the flag as a payload routes each item through the payload overload of
        // onBindViewHolder, so only the clock text changes and the face is not inflated again.
        mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount(),mIs24Format);
    }

    public void setData(String cateName, List<String> data) {
        mCateName = cateName;
        // The data is copied into the adapter's own list, so later changes to the caller's list
        // have no effect until the next setData.
        mParameters.clear();
        mParameters.addAll(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        int index = getChildAdapterPosition(view);
        // The position is unknown until the layout after setData.
        if (index == NO_POSITION) {
            return;
        }
        setItemSelected(index);
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(index, mCateName, mParameters.get(index));
        }
    }

    public void setItemSelected(int index) {
        // Re-selecting the current index does nothing; otherwise the old and new rows are rebound
        // without a payload, taking the full bind path that redraws the foreground.
        if (index != mCurrentSelection) {
            int old = mCurrentSelection;
            mCurrentSelection = index;
            mAdapter.notifyItemChanged(old);
            mAdapter.notifyItemChanged(mCurrentSelection);
        }
    }

    @Override
    public void smoothScrollToPosition(int position) {
        // Indexes 0 to 2 and any index past the end are ignored; e.g. with 8 items only positions
        // 3 to 7 scroll.
        if (position > 2 && position < mAdapter.getItemCount()) {
            mSmoothScroller.setTargetPosition(position);
            mLayoutManager.startSmoothScroll(mSmoothScroller);
        }
    }

    private class ClockPanelAdapter extends RecyclerView.Adapter<ClockPanelHolder> {

        @Override
        public ClockPanelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.clock_panel_item_layout, parent, false);
            view.setOnClickListener(ClockPanelSelectView.this);
            return new ClockPanelHolder(view);
        }

        @Override
        public void onBindViewHolder(ClockPanelHolder holder, int position) {
            // A position outside the copied list leaves the holder with its previous content.
            if (position < 0 || position >= mParameters.size()) {
                return;
            }
            holder.bindDrawable(mParameters.get(position), position == mCurrentSelection);
        }

        @Override
        public void onBindViewHolder(@NonNull ClockPanelHolder holder, int position, @NonNull List<Object> payloads) {
            // If no Boolean is among the payloads the holder is left unchanged rather than fully
            // rebound.
            if (!payloads.isEmpty()) {
                // Only the first Boolean payload (the 24-hour flag) is applied
                Iterator<Object> iterator = payloads.iterator();
                while (iterator.hasNext()) {
                    Object payload = iterator.next();
                    if (payload instanceof Boolean) {
                        holder.updateTime((Boolean) payload);
                        break;
                    }
                }
            } else {
                onBindViewHolder(holder, position);
            }
        }
        @Override
        public int getItemCount() {
            return mParameters.size();
        }
    }

    private class ClockPanelHolder extends RecyclerView.ViewHolder {
        private ImageView mIcon;
        /**
         * Each holder creates its own controller, so faces in different item views keep separate
         * controller state.
         */
        private AODStyleController mAodStyleController = new AODStyleController(CategoryConstants.THUMBNAIL);
        public ClockPanelHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.rect_icon);
        }
        public void bindDrawable(String param, boolean selected) {
            // Builds the face for this category and parameter inside itemView, sets its time,
            // hides the date view if present and hides the battery icon; the cast below requires
            // the item layout root to be an AodContainerView.
            mAodStyleController.inflateView(itemView,mCateName, param);
            mAodStyleController.handleUpdateTime(mIs24Format);
            hideViewById(itemView, R.id.date);
            ((AodContainerView)itemView).showBatteryIcon(false);

            // Unselected items get a null foreground, which clears a highlight left from an
            // earlier binding of a recycled view.
            int id = selected ? R.drawable.aod_selected_rect : 0;
            Drawable drawable = id > 0 ? itemView.getResources().getDrawable(id, null) : null;
            itemView.setForeground(drawable);
            Folme.useAt(itemView).touch().handleTouchOf(itemView);
        }
        private void hideViewById(View root, int resId){
            if(root == null) return;
            View view = root.findViewById(resId);
            if(view != null){
                view.setVisibility(GONE);
            }
        }

        public void updateTime(boolean is24HourFormat) {
            mAodStyleController.handleUpdateTime(is24HourFormat);
        }
    }

    /**
     * Receives the tapped adapter index, the category name given to setData and that item's
     * parameter string.
     */
    public interface OnItemClickListener {
        void onItemClick(int index, String cateName, String data);
    }
}
