/*
 * A vertical bar control that fills a child view from the bottom by a fraction, progress, of its
 * own height. A touch sets that fraction from the finger's height, snaps it to the interval when
 * the interval is positive, redraws the bar and tells the listener. Progress set while the height
 * is still zero is stored and applied once onSizeChanged reports a size.
 */
package com.alnerio.digitiltreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alnerio.digitiltreader.core.OnValueChangeListener;

public class VerticalProgressBar extends RelativeLayout {

    View barView;
    float progress;
    float interval;
    OnValueChangeListener listener;

    public VerticalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Expects the first child to be a ViewGroup whose own first child is the bar; any other
        // layout fails the cast here.
        ViewGroup viewGroup = (ViewGroup)getChildAt(0);
        barView = viewGroup.getChildAt(0);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (changed) {
            changed = false;
            setProgress(progress);
        }
    }

    // Set when progress was applied before the view had a height
    boolean changed;
    public void setOnValueChangeListener(OnValueChangeListener value) {
        this.listener = value;
    }

    public void setProgress(float value) {
        progress = value;
        int height = getHeight();
        if (height == 0) {
            changed = true;
        } else {
            // Height 200 and progress 0.25 give a 50-pixel bar with a 150-pixel top margin, so the
            // bar sits at the bottom.
            int barHeight = Math.round(height * progress);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, barHeight);
            layoutParams.setMargins(0, Math.round(height * (1 - progress)), 0, 0);
            barView.setLayoutParams(layoutParams);
        }
    }

    public float getProgress() {
        return progress;
    }

    public void setInterval(float value) {
        this.interval = value;
    }

    public float getInterval() {
        return this.interval;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean value = super.onTouchEvent(event);
        if (isEnabled()) {
            // The top edge maps to 1 and the bottom to 0. A touch at y 50 in a view 200 high gives
            // 0.75, and interval 0.1 snaps it to about 0.8. Values are not clamped, so a drag past
            // either edge gives more than 1 or less than 0.
            progress = 1 - event.getY() / getHeight();
            if (interval > 0) {
                progress = Math.round(progress / interval) * interval;
            }
            setProgress(progress);
            if (listener != null) {
                listener.onValueChange(this, progress);
            }
        }
        // An enabled bar takes the whole gesture, so the moves after the press reach it too.
        return value || isEnabled();

    }

    public OnValueChangeListener getOnValueChangeListener() {
        return this.listener;
    }
}
