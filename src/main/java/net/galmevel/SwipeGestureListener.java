/*
 * Turns horizontal flings on a ListView into a callback that names the list row where the fling
 * started. The listener is built with the list and an OnSwipeListener and handed to a
 * GestureDetector. The detector's onFling calls then decide whether a swipe happened.
 */
package net.galmevel;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener
{
    int mSwipeMinDistance;
    int mSwipeMaxOffPath;
    int mSwipeMinThresholdVelocity;
    ListView mListView;

    OnSwipeListener mSwipeListener;

    public interface OnSwipeListener
    {
        void onSwipe(int itemPosition, long itemId);
    }

    public SwipeGestureListener(Context context, ListView listView, OnSwipeListener swipeListener)
    {
        mListView = listView;
        mSwipeListener = swipeListener;

        // The distance and off-path limits both use the scaled touch slop, and the speed limit
        // uses the minimum fling velocity, so all thresholds follow the device's screen density.
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        mSwipeMinDistance = viewConfiguration.getScaledTouchSlop();
        mSwipeMaxOffPath = viewConfiguration.getScaledTouchSlop();
        mSwipeMinThresholdVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        try
        {
            // Too much vertical drift means a scroll, not a swipe. Left and right swipes are
            // handled alike: both report the row and item id under the start point e1. Any
            // exception, such as a null start event, is swallowed and counted as no swipe.
            if (Math.abs(e1.getY() - e2.getY()) > mSwipeMaxOffPath) return false;
            // right to left swipe
            if (e1.getX() - e2.getX() > mSwipeMinDistance && Math.abs(velocityX) > mSwipeMinThresholdVelocity)
            {
                if (mSwipeListener != null)
                    mSwipeListener.onSwipe(mListView.pointToPosition((int)e1.getX(), (int)e1.getY()), mListView.getItemIdAtPosition(mListView.pointToPosition((int)e1.getX(), (int)e1.getY())));
                return true;
            }
            else if (e2.getX() - e1.getX() > mSwipeMinDistance && Math.abs(velocityX) > mSwipeMinThresholdVelocity)
            {
                if (mSwipeListener != null)
                    mSwipeListener.onSwipe(mListView.pointToPosition((int)e1.getX(), (int)e1.getY()), mListView.getItemIdAtPosition(mListView.pointToPosition((int)e1.getX(), (int)e1.getY())));
                return true;
            }
        }
        catch (Exception e)
        {
            // ignored
        }
        return false;
    }
}
