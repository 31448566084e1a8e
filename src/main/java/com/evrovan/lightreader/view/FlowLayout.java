/*
 * Paged flow layout. onMeasure measures every non-GONE child and breaks the children into lines
 * that fit the available width. It stores the lines in mLines and their heights in mLineHeights,
 * then sizes the view to the current page's lines only. onLayout reads that same stored split, so
 * it relies on a measure having run after the last change to the children or the page.
 * mCurrentPage picks the group of LINES_PER_PAGE lines to show, and firstLine() and endLine() turn
 * it into the line range that measure, layout and getPos all share.
 */
package com.evrovan.lightreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 流式布局（分页）：子 view 从左到右排，放不下换行，每页最多 LINES_PER_PAGE 行
 *
 * Lines are worked out from the width on every measure; only the current page's children are laid
 * out, the others get empty bounds and are neither drawn nor touchable. nextPage() turns to the
 * next page and back to the first after the last.
 */
public class FlowLayout extends ViewGroup {

    private static final int LINES_PER_PAGE = 3;
    private static final int SPACING_DP = 10;

    private final int mHorizontalSpacing;
    private final int mVerticalSpacing;
    /**
     * Children by line, and each line's height, from the last measure.
     */
    private final List<List<View>> mLines = new ArrayList<List<View>>();
    private final List<Integer> mLineHeights = new ArrayList<Integer>();
    private int mCurrentPage;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Converts dp to px rounded to the nearest pixel. At density 2.75, 10 * 2.75 + 0.5 = 28.0
        // gives 28 px; at density 1.5, 15.5 truncates to 15.
        int spacing = (int) (SPACING_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        mHorizontalSpacing = spacing;
        mVerticalSpacing = spacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An UNSPECIFIED width means no limit, so all children go on one line; otherwise the limit
        // is the width inside the padding.
        int available = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        mLines.clear();
        mLineHeights.clear();
        List<View> line = null;
        int lineWidth = 0;
        int lineHeight = 0;
        int maxLineWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // A child wider than the whole line is clamped to that width, so it takes a line of
            // its own; onLayout clamps its drawn width the same way.
            int childWidth = Math.min(child.getMeasuredWidth(), available);
            // A new line starts for the first child, or when spacing plus this child's width would
            // pass available. For example, with available 300 and spacing 28, widths 120 and 150
            // give 120 + 28 + 150 = 298 on one line. A third child of width 10 gives 298 + 28 + 10
            // = 336 and opens line two.
            if (line == null || lineWidth + mHorizontalSpacing + childWidth > available) {
                if (line != null) {
                    mLines.add(line);
                    mLineHeights.add(lineHeight);
                }
                line = new ArrayList<View>();
                lineWidth = childWidth;
                lineHeight = child.getMeasuredHeight();
            } else {
                lineWidth += mHorizontalSpacing + childWidth;
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            }
            line.add(child);
            maxLineWidth = Math.max(maxLineWidth, lineWidth);
        }
        if (line != null) {
            mLines.add(line);
            mLineHeights.add(lineHeight);
        }
        // Goes back to page 0 when children were removed or the width grew, leaving fewer pages
        // than the current index.
        if (mCurrentPage >= getTotalPageNum()) {
            mCurrentPage = 0;
        }

        int height = 0;
        for (int i = firstLine(); i < endLine(); i++) {
            // Spacing is added only between lines of the page, never above its first line.
            height += mLineHeights.get(i) + (i > firstLine() ? mVerticalSpacing : 0);
        }
        setMeasuredDimension(
                resolveSize(maxLineWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Collapsing every child first is what hides the off-page children; the loop below places
        // only the current page's lines again.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, 0, 0);
        }
        int y = getPaddingTop();
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        for (int i = firstLine(); i < endLine(); i++) {
            int x = getPaddingLeft();
            for (View child : mLines.get(i)) {
                int width = Math.min(child.getMeasuredWidth(), maxWidth);
                child.layout(x, y, x + width, y + child.getMeasuredHeight());
                x += width + mHorizontalSpacing;
            }
            // The spacing added after the last line has no effect, because no further line is
            // placed.
            y += mLineHeights.get(i) + mVerticalSpacing;
        }
    }

    /**
     * 下一页，最后一页之后回到第一页
     */
    public void nextPage() {
        int total = getTotalPageNum();
        if (total > 1) {
            // With 7 lines there are 3 pages, so from page 2 the index wraps to (2 + 1) % 3 = 0.
            // requestLayout makes measure and layout rebuild the shown page.
            mCurrentPage = (mCurrentPage + 1) % total;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Number of pages at the last measure (0 before the first one).
     */
    public int getTotalPageNum() {
        // Ceiling division: 7 lines give (7 + 2) / 3 = 3 pages, 6 lines give 2, and 0 lines give
        // 0.
        return (mLines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE;
    }

    /**
     * Position of the view on the current page, counted from 0 in reading order; -1 when it is not
     * on the current page.
     */
    public int getPos(View view) {
        int pos = 0;
        for (int i = firstLine(); i < endLine(); i++) {
            for (View child : mLines.get(i)) {
                if (child == view) {
                    return pos;
                }
                pos++;
            }
        }
        return -1;
    }

    private int firstLine() {
        return mCurrentPage * LINES_PER_PAGE;
    }

    private int endLine() {
        return Math.min(firstLine() + LINES_PER_PAGE, mLines.size());
    }
}
