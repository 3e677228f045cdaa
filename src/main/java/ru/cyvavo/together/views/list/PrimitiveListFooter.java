/*
 * Builds, in its constructor, a horizontal row as wide as the list, with a small indeterminate
 * spinner centred in it.
 */
package ru.cyvavo.together.views.list;

import android.content.Context;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Plain list footer: a small spinner row under the last item while further pages load.
 */
public class PrimitiveListFooter extends LinearLayout {

    public PrimitiveListFooter(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // The row uses AbsListView params, the type a list row carries, and its height wraps the
        // spinner.
        setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        ProgressBar progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminate(true);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
