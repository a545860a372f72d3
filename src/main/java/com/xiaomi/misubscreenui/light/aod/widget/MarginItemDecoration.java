/*
 * Spaces the items of a horizontal RecyclerView. Each item gets the item margin on its left, while
 * the first and last items get the start margin on their outer edge, which is the right and left
 * edge in that order when the layout runs right to left.
 */
package com.xiaomi.misubscreenui.light.aod.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.misubscreenui.light.aod.util.Utils;

public class MarginItemDecoration extends RecyclerView.ItemDecoration {
    private int mItemMargin;
    private int mItemMarginStart;

    public MarginItemDecoration(int marginStart, int margin) {
        mItemMarginStart = marginStart;
        mItemMargin = margin;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.left = mItemMargin;
        //第一个
        if (parent.getChildLayoutPosition(view) == 0) {
            if (!Utils.isLayoutRtl()) {
                outRect.left = mItemMarginStart;
            } else {
                outRect.right = mItemMarginStart;
            }
        } else if (parent.getAdapter() != null && parent.getChildLayoutPosition(view) == parent.getAdapter().getItemCount() - 1) {//最后一条
            if (!Utils.isLayoutRtl()) {
                outRect.right = mItemMarginStart;
            } else {
                outRect.left = mItemMarginStart;
            }
        }
    }
}
