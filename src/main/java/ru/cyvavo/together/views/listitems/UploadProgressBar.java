/*
 * A plain ProgressBar with only the Context constructor, so it is created from code.
 */
package ru.cyvavo.together.views.listitems;

import android.content.Context;
import android.widget.ProgressBar;

public class UploadProgressBar extends ProgressBar {
    public UploadProgressBar(Context context) {
        super(context);
    }
}
