/*
 * Lets the user pick a border overlay for one content item and returns the choice to the calling
 * activity. Loader -1 loads the border categories into the adapter's groups; any other loader id
 * is taken as a category id and loads that category's borders into the matching group. The
 * selected border is kept in currentBorderRemoteId, starts from the launching intent or saved
 * state, changes in onBorderClick, and its large image is drawn on the preview. Saving finishes
 * the activity with RESULT_OK and the border id in "borderRemoteId"; backing out with a selection
 * asks first through the DIALOG_SAVE_PROCESSED dialog.
 */
package ru.cyvavo.together.views.fragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.BordersActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.utils.ContentResolverUtils;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.utils.cache.StaticResources;
import ru.cyvavo.together.views.ExpandableGridView;
import ru.cyvavo.together.views.adapters.ExpandableGridCursorAdabter;
import ru.cyvavo.together.views.contentcontainer.ContentContainer;
import ru.cyvavo.together.views.contentcontainer.PhotoWithImageOverlayPreviewElement;
import ru.cyvavo.together.views.snapshot.BorderView;
import ru.cyvavo.together.views.snapshot.IBorderClickListener;

@SuppressWarnings("ResourceType")
public class BordersFragment extends BaseActivityFragment implements LoaderManager.LoaderCallbacks<Cursor>, IBorderClickListener {

    /**
     * Columns read for each border: _id (0), remoteId (1), category (2), categoryId (3) and url
     * (4).
     */
    private static final String[] CHILD_PROJECTION = new String[]{
            "_id", /*0*/
            "remoteId", /*1*/
            "category",/*2*/
            "categoryId",/*3*/
            "url", /*4*/
    };
    private ExpandableGridCursorAdabter adapter;
    private ExpandableGridView grid;
    // контент
    private ContentContainer contentBlock;
    /**
     * Local id of the content item from the intent's "localId" extra; -1 means none, and then no
     * snapshot is loaded.
     */
    private int contentLocalId = -1;
    // выбранный оверлей
    private int currentBorderRemoteId = -1;
    /**
     * Snapshot URLs of the content item, read in readIntent and shown under the overlay.
     */
    private String localSnapshotUrl, remoteSnapshotUrl;

    /**
     * A quarter of the screen width; field initializers run after the superclass constructor, so
     * model must be set by then. With 1080 px this is 270, and only borders from 270 to 320 px
     * wide are loaded.
     */
    private int optimalWidth = model.deviceInfo.pixelsWidth / 4;

    public BordersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_borders, container, false);
    }


    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        // init runs first, so a saved selection overrides the border id read from the intent.
        super.onViewCreated(v, savedInstanceState);

        init();

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("selectedRemoteId")) {
                currentBorderRemoteId = savedInstanceState.getInt("selectedRemoteId");
            }
        }

        // Applies the starting selection to the grid and to the preview.
        if (currentBorderRemoteId != -1) {
            if(adapter != null) {
                adapter.setSelectedChildRemoteId(null, currentBorderRemoteId);
            }

            if (contentBlock != null) {
                contentBlock.getImageOverlayPreview().setOverlay(
                        ContentResolverUtils.getBigBorderByRemoteId(
                                getActivity().getContentResolver(),
                                currentBorderRemoteId));
                ((PhotoWithImageOverlayPreviewElement) contentBlock.getImageOverlayPreview()).setPremium(false);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        TLog.d(this, "onCreateLoader for loader_id " + id);

        CursorLoader cl;

        // Child loader: borders of category id whose width lies in optimalWidth..optimalWidth+50.
        if (id != -1) {
            Uri contactsUri = Contract.BORDER_CONTENT_URI;
            String selection = "(categoryId = ? AND width>= ? AND width<= ?)";
            String[] selectionArgs = {String.valueOf(id), String.valueOf(optimalWidth), String.valueOf(optimalWidth + 50)};

            cl = new CursorLoader(getActivity(), contactsUri, CHILD_PROJECTION, selection, selectionArgs, null);
        } else {
            // Group loader: all categories with a non-null, non-empty name, with all columns and
            // no sort order.
            Uri contactsUri = Contract.BORDER_CATEGORY_CONTENT_URI;
            String selection = "((border_category.category NOTNULL) AND (border_category.category != '' ))";
            String sortOrder = null;

            cl = new CursorLoader(getActivity(), contactsUri,
                    null, selection, null, sortOrder);
        }

        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();

        TLog.d(this, "onLoadFinished() for loader_id " + id);

        if (id != -1) {
            // A closed cursor is skipped rather than bound to the adapter.
            if (!data.isClosed()) {
                TLog.d(this, "data.getCount() " + data.getCount());
                SparseIntArray groupMap = adapter.getGroupMap();

                try {
                    // Maps the category id to its group position; SparseIntArray.get returns 0 for
                    // an id that is not mapped.
                    int groupPos = groupMap.get(id);

                    TLog.d(this, "onLoadFinished() for groupPos " + groupPos);

                    adapter.setChildrenCursor(groupPos, data);
                } catch (NullPointerException e) {
                    // The cursor is dropped; the group is filled on a later load.
                    TLog.w(this, "Adapter expired, try again on the next query: " + e.getMessage());
                }
            }
        } else {
            adapter.setGroupCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();

        TLog.d(this, "onLoaderReset() for loader_id " + id);

        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        if (id != -1) {
            try {
                // Detaches the cursor from the group of this category.
                adapter.setChildrenCursor(adapter.getGroupMap().get(id), null);
            } catch (NullPointerException e) {
                TLog.w(this, "Adapter expired, try again on the next query: " + e.getMessage());
            }
        } else {
            // Clears the categories when the group loader resets.
            adapter.setGroupCursor(null);
        }
    }

    /**
     * Order matters: contentBlock must be found before readIntent writes to it, and the adapter
     * must exist before the loader can deliver cursors to it.
     */
    private void init() {
        // первичная инициализация views и запросов
        contentBlock = (ContentContainer) getView().findViewById(R.id.border_content_preview);
        contentBlock.setEditable(true);
        // Clears the preview; readIntent replaces it when a snapshot is found.
        contentBlock.getImageOverlayPreview().setScreen("", "");

        grid = (ExpandableGridView) getView().findViewById(R.id.border_grid);
        // enableTransitionType exists only from Jelly Bean on; older versions get no layout
        // transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            grid.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        } else {
            grid.setLayoutTransition(null);
        }

        // читаем исходные данные
        readIntent(getActivity().getIntent());
        // обрабатываем, в зависимости от данных
        initAdapter();
        initLoader();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when the adapter has a selection; it is read back in onViewCreated.
        if (adapter != null && adapter.getSelectedChildRemoteId() != -1) {
            outState.putInt("selectedRemoteId", adapter.getSelectedChildRemoteId());
        }
    }

    private void readIntent(Intent intent) {
        if (intent == null) {
            // The screen cannot start without its intent.
            throw new NullPointerException("Intent couldn't be null");
        }

        if (intent.hasExtra("localId")) {
            contentLocalId = intent.getIntExtra("localId", -1);
        }

        if (intent.hasExtra("borderRemoteId")) {
            // Defaults to the current value, so an extra without a number leaves it unchanged.
            currentBorderRemoteId = intent.getIntExtra("borderRemoteId", currentBorderRemoteId);
        }

        //загружаем необходимый элемент контента
        if (contentLocalId != -1) {
            contentBlock.setContentId(contentLocalId);
            //снапшот элемента
            Uri.Builder uribuilder = Uri.parse(Contract.CONTENT_URI_BY_ALBUM.toString()).buildUpon()
                    .appendQueryParameter("album_id", String.valueOf(contentLocalId))
                    .appendQueryParameter("limit", String.valueOf(1));

            Cursor cursor = getActivity().getContentResolver().query(uribuilder.build(), null, null, null, null);
            if (null != cursor) {
                int total = cursor.getCount();
                int localColIndex = cursor.getColumnIndex("snapshotLocalURL");
                int remoteColIndex = cursor.getColumnIndex("snapshotImageURL600");
                // With no row the preview is cleared; with a null cursor it keeps what init set.
                if (total != 0) {
                    cursor.moveToFirst();
                    localSnapshotUrl = cursor.getString(localColIndex);
                    remoteSnapshotUrl = cursor.getString(remoteColIndex);
                    contentBlock.getImageOverlayPreview().setScreen(remoteSnapshotUrl, localSnapshotUrl);
                } else {
                    contentBlock.getImageOverlayPreview().setScreen("", "");
                }
                // Closed here because the cursor is queried directly rather than through a loader.
                cursor.close();
            }
        }
    }

    private void initLoader() {
        Loader<Cursor> loader = getLoaderManager().getLoader(-1);
        // A live loader is restarted so the new adapter gets fresh data; otherwise a new one is
        // created.
        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(-1, null, this);
        } else {
            getLoaderManager().initLoader(-1, null, this);
        }
    }

    private void initAdapter() {
        // Groups bind "category" and children bind "url", each to text1; this fragment is passed
        // as well.
        adapter = new ExpandableGridCursorAdabter(
                getActivity(),
                this,
                R.layout.pick_border_category_item, R.layout.pick_border_grid_item,
                new String[]{"category"},
                new int[]{android.R.id.text1},
                new String[]{"url"},
                new int[]{android.R.id.text1});


        grid.setAdapter(adapter);
    }

    @Override
    public void onBorderClick(BorderView v, int borderRemoteId) {
        TLog.d(this, "onBorderClick remoteId=", borderRemoteId);

        // The choice is kept even when no large image is found for it.
        currentBorderRemoteId = borderRemoteId;

        if (adapter != null) {
            adapter.setSelectedChildRemoteId(v, borderRemoteId);
        }

        String bigUrl = ContentResolverUtils.getBigBorderByRemoteId(
                getActivity().getContentResolver(),
                borderRemoteId);

        // The preview changes only when a non-empty large image URL exists.
        if (bigUrl != null && !bigUrl.isEmpty()) {
            contentBlock.getImageOverlayPreview().setOverlay(
                    bigUrl);
        }
    }

    private void onSave() {
        // Falls back to the adapter's selection when none was recorded here.
        if (currentBorderRemoteId == -1) {
            if (adapter != null) {
                currentBorderRemoteId = adapter.getSelectedChildRemoteId();
            }
        }

        // With nothing selected the screen closes as a cancel.
        if (currentBorderRemoteId == -1) {
            finishWithCancelation();
        } else {
            finishWithSuccess(currentBorderRemoteId);
        }
    }

    private void finishWithCancelation() {
        if (getActivity() != null) {
            // No result is set, so the caller receives Android's default RESULT_CANCELED.
            getActivity().finish();
        }
    }

    /**
     * Requires an attached activity; borderId is returned as "borderRemoteId".
     */
    private final void finishWithSuccess(int borderId) {
        Intent i = new Intent();
        i.putExtra("borderRemoteId", borderId);
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.border_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.b_menu_select:
                onSave();
                break;

            case R.id.border_disable:
                // The disable item returns 0 as the border id.
                finishWithSuccess(0);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears StaticResources view options when the fragment leaves its activity.
        StaticResources.clearViewOptions();
    }

    @Override
    public void onBackPressed() {
        //проверяем было ли выбрано что-то из рамок
        if (currentBorderRemoteId != -1) {
            //show dialog
            openDialog(DialogUtil.DIALOG_SAVE_PROCESSED);
        } else {
            //act as usual
            getActivity().finish();
        }
    }

    @Override
    protected MaterialDialog createDialog(int dialogType) {
        MaterialDialog result;

        switch (dialogType) {
            case DialogUtil.DIALOG_SAVE_PROCESSED:
                // Adds a button callback so the answer reaches onDialogClickListener; other types
                // go to the superclass.
                result = DialogUtil.dialog(getActivity(), getDialogTheme(dialogType), dialogType,
                        0, null, onDialogClickListener);
                break;
            default:
                result = super.createDialog(dialogType);
                break;
        }
        return result;
    }

    @Override
    protected String getDialogTheme(int dialogType) {
        String result = null;
        switch (dialogType) {
            case DialogUtil.DIALOG_SAVE_PROCESSED:
                // Save question uses the error theme; other types use the superclass choice.
                result = "DialogLightError";
                break;
            default:
                result = super.getDialogTheme(dialogType);
                break;
        }
        return result;
    }

    private DialogUtil.TogetherDialogCallback onDialogClickListener = new DialogUtil.TogetherDialogCallback() {
        @Override
        public void onPositive(MaterialDialog dialog, int dialogId) {
            switch (dialogId) {
                case DialogUtil.DIALOG_SAVE_PROCESSED:
                    // Yes saves the selection and finishes.
                    onSave();
                    break;
            }
        }

        @Override
        public void onNegative(MaterialDialog dialog, int dialogId) {
            switch (dialogId) {
                case DialogUtil.DIALOG_SAVE_PROCESSED:
                    // No closes the screen without a result.
                    finishWithCancelation();
                    break;
            }
        }
    };

    @Override
    public BordersActivity getFragmentActivity() {
        // Null when detached or when the host is not a BordersActivity.
        return (getActivity() != null && getActivity() instanceof BordersActivity ?
                (BordersActivity) getActivity() : null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears DialogUtil's static button callback once this screen is destroyed.
        DialogUtil.currentButtonsCallback = null;
    }
}
