/*
 * Draws a row of page circles for a ViewPager and relays the pager's page events. setViewPager
 * registers this view as the pager's page change listener, so onPageSelected keeps mCurrentPage in
 * step and redraws, while all three callbacks pass on to the listener set with
 * setOnPageChangeListener. onDraw reads the page count from the pager's adapter on each draw, so
 * notifyDataSetChanged only needs to invalidate.
 */
package garrerex.uplife;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle per page of the bound ViewPager, the current one filled, and passes the
 * pager's page events on to the listener given by setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.indicator));
        // The outline of the circles that are not current is 2 dp wide, scaled by screen density.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        // The radius is a quarter of the view height and centres sit 4 radii apart, leaving one
        // diameter of gap; the row spans (4·count − 2) radii and left is the first centre. Height
        // 40, width 100 and 3 pages give radius 10, a row of 100 and centres at 10, 50 and 90.
        float radius = getHeight() / 4f;
        float left = (getWidth() - (count * 4 - 2) * radius) / 2 + radius;
        for (int i = 0; i < count; i++) {
            paint.setStyle(i == mCurrentPage ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(left + i * 4 * radius, getHeight() / 2f, radius, paint);
        }
    }

    @Override
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        // This replaces any listener already on the pager, so callers that need page events
        // register them through setOnPageChangeListener here.
        mViewPager.setOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialItem) {
        setViewPager(view);
        setCurrentItem(initialItem);
    }

    @Override
    public void setCurrentItem(int page) {
        // setViewPager must be called first, since mViewPager is used here without a check.
        mViewPager.setCurrentItem(page);
        mCurrentPage = page;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
