/*
 * Shows items grouped by tag title in a grid, in alphabetical order. The adapter and the loader
 * share the by-tag URI from getBaseUriForGroup, and each resume reports a screen view to the ga
 * tracker. The empty-state placeholder is created on the first request and attached to the list's
 * parent.
 */
package ru.cyvavo.together.views.fragments.main;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import ru.cyvavo.together.R;
import ru.cyvavo.together.enums.GroupByActionTypes;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.views.adapters.GroupByCursorAdapter;
import ru.cyvavo.together.views.placeholders.PlaceholderByTags;

public class ByTagFragment extends BaseFragment {

    private static final int LOADER_ID = 333;

    @Override
    public void onResume() {
        super.onResume();
        ga.startActivity("Tags Browser");
    }

    @Override
    protected SimpleCursorAdapter createAdapter() {
        return new GroupByCursorAdapter(getActivity(), R.layout.groupped_by_grid_item, null,
                new String[]{"title", "total_count"},
                new int[]{}, 0, getBaseUriForGroup());
    }

    @Override
    protected Uri getBaseUriForGroup() {
        return Contract.CONTENT_URI_BY_TAG;
    }

    @Override
    protected int getLoaderId() {
        return LOADER_ID;
    }

    @Override
    protected Loader<Cursor> createLoader() {
        // The sort qualifies title with the tag table name, whereas the adapter reads the
        // unqualified title column from the result.
        return new CursorLoader(getActivity(), getBaseUriForGroup(), null, null, null,
                "tag.title ASC");
    }

    @Override
    protected GroupByActionTypes getGroupType() {
        return GroupByActionTypes.BYALBUMS;
    }

    @Override
    protected View createEmptyView() {
        // The null check keeps one placeholder per fragment, so later calls return the same view.
        if (emptyView == null) {
            emptyView = new PlaceholderByTags(listView.getContext());
            ((ViewGroup)listView.getParent()).addView(emptyView);
        }
        return emptyView;
    }

}
