package de.telneria.g_code2grbl;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/*
    ViewPager whose swiping can be switched off.
 */
public class MyViewPager extends ViewPager {

    /**
     * Checked on every touch and intercept; while false, both handlers return false, so the pager
     * neither swipes nor takes touches from its children.
     */
    private boolean pagingEnabled = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Ignores touches while paging is disabled and swallows exceptions thrown by the pager.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.pagingEnabled) {
            try {
                return super.onTouchEvent(ev);
            } catch (Exception e) {
                // After an exception the method falls through and returns false, so the event is
                // not consumed.
                e.printStackTrace();
            }
        }
        return false;
    }

    // Ignores touches while paging is disabled and swallows exceptions thrown by the pager.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.pagingEnabled) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // Enables or disables swiping.
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
