/*
 * Shows items grouped by locality in a grid, sorted alphabetically. The adapter and the loader
 * share the by-geo URI from getBaseUriForGroup, and the adapter binds the locality and total_count
 * columns. Each resume reports a screen view to the ga tracker, and the empty-state placeholder is
 * created once and added to the list's parent.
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
import ru.cyvavo.together.views.placeholders.PlaceholderByLocations;

public class ByLocationFragment extends BaseFragment {

    private static final int LOADER_ID = 222;

    @Override
    public void onResume() {
        super.onResume();
        ga.startActivity("Geo Browser");
    }

    @Override
    protected SimpleCursorAdapter createAdapter() {
        return new GroupByCursorAdapter(getActivity(), R.layout.groupped_by_grid_item, null,
                new String[]{"locality", "total_count"},
                new int[]{}, 0, getBaseUriForGroup());
    }

    @Override
    protected Uri getBaseUriForGroup() {
        return Contract.CONTENT_URI_BY_GEO;
    }

    @Override
    protected int getLoaderId() {
        return LOADER_ID;
    }

    @Override
    protected Loader<Cursor> createLoader() {
        // The sort uses the same locality column that the adapter binds, in ascending order.
        return new CursorLoader(getActivity(), getBaseUriForGroup(), null, null, null,
                 "locality ASC");
    }

    @Override
    protected GroupByActionTypes getGroupType() {
        return GroupByActionTypes.BYLOCATION;
    }

    @Override
    protected View createEmptyView() {
        // The placeholder is created lazily, and the null check stops a second one from being
        // added to the parent on later calls.
        if (emptyView == null) {
            emptyView = new PlaceholderByLocations(listView.getContext());
            ((ViewGroup) listView.getParent()).addView(emptyView);
        }
        return emptyView;
    }

}
