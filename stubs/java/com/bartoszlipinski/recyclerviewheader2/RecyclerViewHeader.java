package com.bartoszlipinski.recyclerviewheader2;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Stand-in for RecyclerViewHeader2 (com.bartoszlipinski:recyclerviewheader2), which Maven Central
 * does not serve. Placed over the top of a RecyclerView in the same parent, the header reserves
 * its height above the first row (an item decoration) once attachTo(recyclerView) is called, and
 * moves up with the list as it scrolls. Touches outside the header's clickable children fall
 * through to the list below. Only what the app calls: the constructors and attachTo.
 */
public class RecyclerViewHeader extends RelativeLayout {

    private RecyclerView mRecyclerView;
    private int mHeaderHeight;

    public RecyclerViewHeader(Context context) {
        super(context);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void attachTo(RecyclerView recyclerView) {
        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            throw new IllegalStateException("RecyclerViewHeader can only be attached to a RecyclerView with a "
                    + "LinearLayoutManager or GridLayoutManager, set before attaching.");
        }
        mRecyclerView = recyclerView;
        recyclerView.addItemDecoration(new HeaderItemDecoration());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                followList();
            }
        });
        recyclerView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                followList();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int height = getHeight();
        if (mRecyclerView != null && height != mHeaderHeight) {
            mHeaderHeight = height;
            post(new Runnable() {
                @Override
                public void run() {
                    if (mRecyclerView != null) {
                        mRecyclerView.invalidateItemDecorations();
                    }
                }
            });
        }
    }

    /**
     * Keeps the header above the first row: it moves up by what the list has scrolled.
     */
    private void followList() {
        if (mRecyclerView == null) {
            return;
        }
        int offset = mRecyclerView.computeVerticalScrollOffset();
        setTranslationY(-offset);
    }

    private class HeaderItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildLayoutPosition(view);
            RecyclerView.LayoutManager manager = parent.getLayoutManager();
            int firstRow = manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : 1;
            outRect.set(0, position >= 0 && position < firstRow ? mHeaderHeight : 0, 0, 0);
        }
    }
}
