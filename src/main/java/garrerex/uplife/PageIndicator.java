package garrerex.uplife;

import android.support.v4.view.ViewPager;

/**
 * A PageIndicator is responsible to show an visual indicator on the total views
 * and the current visible view.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view The view.
     */
    void setViewPager(ViewPager view);

    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view        The view.
     * @param initialItem Select the initial view to display.
     */
    void setViewPager(ViewPager view, int initialItem);

    /**
     * <p>Set the current page of both the ViewPager and indicator.</p>
     * <p/>
     * <p>This <strong>must</strong> be used if you need to adjust the page location
     * in a CirclePageIndicator.</p>
     *
     * @param page current page.
     */
    void setCurrentItem(int page);

    /**
     * Set a page change listener which will receive forwarded events.
     *
     * @param listener listener for receiving events.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);


    /**
     * Notify the indicator that the fragment list has changed.
     */
    void notifyDataSetChanged();
}
