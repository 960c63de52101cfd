/*
 * A view that sizes and draws a row of circles from one radius: each circle is 2 * radius wide and
 * centres sit 3 * radius apart, in both onMeasure and onDraw. The view adds itself to the attached
 * ViewPager as its page-change listener. onPageSelected moves currentPage and redraws. All three
 * callbacks are passed on to the optional extra listener. setViewPager has to run before
 * setCurrentItem, because that method uses the pager without a check.
 */
package com.dorvivia.sharedpremium.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle per page of the ViewPager in a centered row, the current page filled. Page
 * changes of the pager are passed on to the listener given with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    /**
     * paintPageFill fills every circle and is transparent by default, so onDraw skips it.
     * paintStroke outlines every circle, and paintFill marks the current page.
     */
    private final Paint paintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintPageFill.setStyle(Paint.Style.FILL);
        paintPageFill.setColor(Color.TRANSPARENT);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(Color.LTGRAY);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.WHITE);
        // The default radius is 3 dp in pixels, for example 6 px at density 2.
        radius = 3 * getResources().getDisplayMetrics().density;
    }

    public void setFillColor(int fillColor) {
        paintFill.setColor(fillColor);
        invalidate();
    }

    public void setPageColor(int pageColor) {
        paintPageFill.setColor(pageColor);
        invalidate();
    }

    public void setStrokeColor(int strokeColor) {
        paintStroke.setColor(strokeColor);
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        paintStroke.setStrokeWidth(strokeWidth);
        invalidate();
    }

    /**
     * A new radius changes the measured size, so layout is requested as well as a redraw.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Detaching from the previous pager stops it from moving this view's dot after a swap.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        // currentPage starts at the pager's position. The page count may differ from before, so
        // layout is requested again.
        currentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // The pager is moved first and currentPage is set here too, so the dot is right even
        // before any callback arrives.
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    private int getPageCount() {
        // No pager, or a pager without an adapter, counts as zero pages, so onDraw returns early.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Circles are 2 * radius wide with one radius of space between them.
        int count = getPageCount();
        float stroke = paintStroke.getStrokeWidth();
        // With 3 pages, radius 6, no stroke and no padding, the width is 3*12 + 2*6 = 48 px and
        // the height is 12 px. resolveSize then fits each value to the parent's spec.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * 2 * radius + (count - 1) * radius + 2 * stroke);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + 2 * stroke);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float distance = 3 * radius;
        float rowWidth = (count - 1) * distance;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The row is centred in the content area. With a width of 60, no padding, 3 pages and
        // radius 6, rowWidth is 36, startX is 12 and the centres fall at 12, 30 and 48.
        float startX = getPaddingLeft() + (contentWidth - rowWidth) / 2;
        float centerY = getPaddingTop() + contentHeight / 2;

        for (int i = 0; i < count; i++) {
            float centerX = startX + i * distance;
            // Each pass runs only when its paint is set to show: the fill needs an alpha above
            // zero, and the outline needs a stroke width above zero.
            if (paintPageFill.getAlpha() > 0) {
                canvas.drawCircle(centerX, centerY, radius, paintPageFill);
            }
            if (paintStroke.getStrokeWidth() > 0) {
                canvas.drawCircle(centerX, centerY, radius, paintStroke);
            }
        }
        // The current-page circle is drawn last, so it covers the outline at that position.
        canvas.drawCircle(startX + currentPage * distance, centerY, radius, paintFill);
    }
}
