/*
 * Album screen of the grouped list. It supplies BaseFragment's hooks with the album group type,
 * the album content URI, a grid-item cursor adapter and a cursor loader sorted by album title. Its
 * empty view is an album placeholder that is added to the list's parent once and reused until
 * BaseFragment's releaseList removes it. Each resume also reports the screen to the analytics
 * manager.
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
import ru.cyvavo.together.views.placeholders.PlaceholderByAlbums;

public class ByAlbumFragment extends BaseFragment {

    /**
     * Loader id that BaseFragment's init and destroyLoader use for this screen.
     */
    private static final int LOADER_ID = 444;

    @Override
    public void onResume() {
        super.onResume();
        ga.startActivity("Albums Browser");
    }

    @Override
    protected SimpleCursorAdapter createAdapter() {
        // The adapter starts with no cursor; the loader supplies one through swapCursor in
        // BaseFragment.
        return new GroupByCursorAdapter(
                        getActivity(),
                        R.layout.groupped_by_albums_grid_item,
                        null,
                        new String[]{"title", "total_count", "album_id"},
                        new int[]{},
                        0, getBaseUriForGroup());
    }

    @Override
    protected Uri getBaseUriForGroup() {
        return Contract.CONTENT_URI_BY_ALBUM;
    }

    @Override
    protected int getLoaderId() {
        return LOADER_ID;
    }

    @Override
    protected Loader<Cursor> createLoader() {
        // A null projection, selection and selection arguments load all columns of all rows at the
        // album URI.
        return new CursorLoader(getActivity(),
                getBaseUriForGroup(),
                null,
                null,
                null,
                "album.title ASC");
    }

    @Override
    protected View createEmptyView() {
        // Built once and added to the list's parent so that setEmptyView can show and hide it. Its
        // listener is this fragment, which provides onImport and onCreateAlbum.
        if (emptyView == null) {
            emptyView = new PlaceholderByAlbums(listView.getContext());
            emptyView.setPlaceholderListener(this);
            ((ViewGroup) listView.getParent()).addView(emptyView);
        }
        return emptyView;
    }

    @Override
    protected GroupByActionTypes getGroupType() {
        return GroupByActionTypes.BYALBUMS;
    }
}
