/*
 * A list row layout whose Button with id title_view holds the title and font. The overridden
 * setOnClickListener, setTag and setOnLongClickListener forward to that button instead of the row,
 * so clicks and tags belong to the button. getTag on the row does not see the forwarded tag.
 */
package com.alnerio.digitiltreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.activity.BaseActivity;

public class ListViewItem extends RelativeLayout {

    Button titleView;

    public ListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Runs once children are inflated; titleView is null before then, so setTitle and the
        // forwarding setters need this step first.
        titleView = (Button)findViewById(R.id.title_view);
        titleView.setTypeface(BaseActivity.getFont());
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setOnClickListener(OnClickListener value) {
        titleView.setOnClickListener(value);
    }

    public void setTag(Object value) {
        titleView.setTag(value);
    }

    public void setOnLongClickListener(OnLongClickListener value) {
        titleView.setOnLongClickListener(value);
    }
}
