/*
 * Binds an album to a RecyclerView: a header card built from its own header cursor, then one grid
 * item per row of the main cursor, each a record or a photo. A transitions cursor is searched by
 * index, so the transition at index i sits between items i-1 and i, and each item shows its top
 * (index = position) and bottom (index = position + 1) transitions. The latest header holder is
 * kept so scroll state, empty-album state and dispose reach the header card outside binding. A
 * temporarily removed index hides one transition and shifts later ones down.
 */
package ru.cyvavo.together.views.adapters;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.cyvavo.together.R;
import ru.cyvavo.together.model.database.tables.AlbumTransition;
import ru.cyvavo.together.views.album.AlbumCardView;
import ru.cyvavo.together.views.listitems.AlbumListGridItem;

public class AlbumCursorAdapter extends CursorRecyclerHeaderAdapter {

    /**
     * Used as the header view type in onCreateViewHolder.
     */
    private static final int DEFAULT_VALUE = -1;

    public static final int DEFAULT_ANIMATING_ITEMS_COUNT = 5;

    private boolean columnsInited = false;
    /**
     * Column indices stay -1 until initColumns sees a non-null cursor; -1 is also what
     * getColumnIndex returns for a missing column.
     */
    private int localRecordIdColIndex = -1;
    private int localPhotoIdColIndex = -1;
    private int durationColIndex = -1;
    private int localSnapshotColIndex = -1;
    private int remoteOriginalSnapshotColIndex = -1;
    private int soundColIndex = -1;

    /**
     * Transition index hidden from lookups, or -1 when none is hidden; set through
     * setTempRemovedIndex.
     */
    private int tempRemovedIndex = -1;

    private LayoutInflater inflator;
    private IAlbumListMeasurer measurer;

    /**
     * Last scroll state passed in; header binding enables layout animations only while this is
     * idle.
     */
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;
    private Cursor mHeaderCursor;
    private ContentObserver mHeaderChangeObserver = new ChangeObserver();
    private DataSetObserver mHeaderDataSetObserver = new MyDataSetObserver();
    private HeaderViewHolder mHeaderHolder;
    private Cursor mTransitionsCursor;
    private ContentObserver mTransitionsChangeObserver = new ChangeObserver();
    private DataSetObserver mTransitionsDataSetObserver = new MyDataSetObserver();

    public AlbumCursorAdapter(Cursor cursor) {
        super(cursor);
        this.initColumns(cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if(this.inflator == null){
            this.inflator = LayoutInflater.from(viewGroup.getContext());
        }
        RecyclerView.ViewHolder holder;
        // A view type equal to DEFAULT_VALUE means the header. The previous header card has its
        // animations turned off before the new holder replaces it in mHeaderHolder, since
        // afterwards only the latest holder is reached by setScrollState, handleEmptyAlbum and
        // dispose.
        if(viewType == DEFAULT_VALUE && useHeader()) {
            View view = this.inflator.inflate(R.layout.album_card_header, viewGroup, false);
            if(mHeaderHolder != null && mHeaderHolder.card != null) {
                mHeaderHolder.card.enableLayoutAnimations(false);
            }
            HeaderViewHolder holder1 = new HeaderViewHolder(view);
            holder = holder1;
            mHeaderHolder = holder1;
        } else {
            View view = this.inflator.inflate(R.layout.album_list_grid_item1, viewGroup, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    @Override
    public boolean useHeader() {
        return true;
    }

    @Override
    public void onBindHeaderView(RecyclerView.ViewHolder holder, int headerPosition) {
        // Nothing is bound while the header cursor is missing or empty; only its first row is
        // read.
        if (holder == null || mHeaderCursor == null || !(holder instanceof HeaderViewHolder) || !mHeaderCursor.moveToFirst()) {
            return;
        }

        final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        final ContentValues cv = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(mHeaderCursor, cv);
        headerHolder.card.initialize(cv);
        headerHolder.card.updateListParams(getCursor());
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            headerHolder.card.enableLayoutAnimations(true);
        } else {
            headerHolder.card.enableLayoutAnimations(false);
        }
    }

    @Override
    public void onBindBasicItemView(RecyclerView.ViewHolder holder, Cursor cursor) {
        // Resolves column indices here when the constructor got a null cursor; once resolved the
        // call does nothing.
        this.initColumns(cursor);
        if(holder != null && cursor != null && holder instanceof ViewHolder) {
            ViewHolder contentHolder = (ViewHolder) holder;

            String itemType = this.getItemType(cursor);
            String remoteOriginal = cursor.getString(remoteOriginalSnapshotColIndex);
            String localSnapshot = cursor.getString(localSnapshotColIndex);

            contentHolder.content.getContent().setItemType(itemType);
            // The original_sound column is optional; when it is absent setOriginalSound is not
            // called.
            if(soundColIndex != -1) {
                contentHolder.content.getContent().setOriginalSound(cursor.getInt(soundColIndex) == 1);
            }
            contentHolder.content.getContent().setScreen(remoteOriginal, localSnapshot);
            contentHolder.content.getContent().setDuration(cursor.getInt(this.durationColIndex));

            // Records and photos share one grid item; the id comes from record_id (or _id) for
            // records and from photo_id for photos, matching getItemType.
            if("record".equals(itemType)){
                contentHolder.content.getContent().setItemId(cursor.getInt(localRecordIdColIndex));
            }else{
                contentHolder.content.getContent().setItemId(cursor.getInt(localPhotoIdColIndex));
            }

            if(measurer != null) {
                measurer.setItemCount(this.getBasicItemCount());
            }

            int position = cursor.getPosition();
            // Only the last row shows the bottom transition button; with 3 rows, only position 2.
            if((position == 0 && cursor.getCount() == 1) || position == cursor.getCount() - 1){
                contentHolder.content.setTransitionBottomButtonVisibility(View.VISIBLE);
            }else{
                contentHolder.content.setTransitionBottomButtonVisibility(View.GONE);
            }
            final int totalCount = this.getCursor().getCount();
            // recordId is read from the record column even for photo rows and is passed to both
            // transition buttons.
            final int recordId = cursor.getInt(localRecordIdColIndex);
            AlbumTransition tr;

            // With 3 items, item 1 asks for index 1 above and index 2 below, so neighbouring items
            // show the same transition between them; index 0 lies before the first item and index
            // 3 after the last.
            tr = getTransitionForIndex(true, position);
            contentHolder.content.setTopTransitionData(tr != null);
            contentHolder.content.setTransitionTopText(getTransitionName(tr, position));
            contentHolder.content.setTransitionTopIcon(getTransitionDrawable(tr));
            contentHolder.content.setTransitionTopButtonPosition(recordId, position, totalCount, tr);

            tr = getTransitionForIndex(false, position + 1);
            contentHolder.content.setBottomTransitionData(tr != null);
            contentHolder.content.setTransitionBottomText(getTransitionName(tr, position + 1));
            contentHolder.content.setTransitionBottomIcon(getTransitionDrawable(tr));
            contentHolder.content.setTransitionBottomButtonPosition(recordId, position + 1, totalCount, tr);
        }
    }

    private void initColumns(Cursor c){
        if(!this.columnsInited && c != null) {
            this.localRecordIdColIndex = c.getColumnIndex("record_id");
            if (this.localRecordIdColIndex == -1) {
                // Falls back to the _id column when the cursor has no record_id column.
                this.localRecordIdColIndex = c.getColumnIndex(BaseColumns._ID);
            }
            this.localPhotoIdColIndex = c.getColumnIndex("photo_id");
            this.durationColIndex = c.getColumnIndex("durationSeconds");
            this.localSnapshotColIndex = c.getColumnIndex("snapshotLocalURL");
            this.remoteOriginalSnapshotColIndex = c.getColumnIndex("snapshotImageURL600");
            this.soundColIndex = c.getColumnIndex("original_sound");
            // Indices are fixed from the first non-null cursor, and every later cursor is read
            // with them, so all cursors need the same column layout.
            this.columnsInited = true;
        }
    }

    private String getItemType(Cursor c){

        // A row counts as a photo only when a photo_id column exists and its value is non-null;
        // otherwise it is a record.
        return (c.getColumnIndex("photo_id") == -1 || c.isNull(c.getColumnIndex("photo_id")) ?
                "record" : "photo");
    }

    /**
     * Scans every transition row in order, reusing one ContentValues, and leaves the transitions
     * cursor on the last row visited.
     */
    private final AlbumTransition getTransitionForIndex(boolean top, int index){
        if(mTransitionsCursor != null) {
            ContentValues cv = new ContentValues();
            int totalCount = mTransitionsCursor.getCount();
            int currentEffectIndex;
            for (int i = 0; i < totalCount; i++) {
                mTransitionsCursor.moveToPosition(i);
                DatabaseUtils.cursorRowToContentValues(mTransitionsCursor, cv);
                currentEffectIndex = cv.getAsInteger("transition_index");
                // Skip the temporarily removed transition and shift the following ones down
                if(tempRemovedIndex > -1){
                    if(tempRemovedIndex == currentEffectIndex){
                        continue;
                    }else if(tempRemovedIndex < currentEffectIndex){
                        currentEffectIndex--;
                    }
                }
                if(currentEffectIndex == index){
                    return new AlbumTransition(cv);
                }else{
                    // Bottom lookups also accept a row stored with Integer.MAX_VALUE, whatever
                    // index was asked for, if the scan reaches it before an exact match; top
                    // lookups never accept it.
                    if(!top && currentEffectIndex == Integer.MAX_VALUE){
                        return new AlbumTransition(cv);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a string resource id, R.string.no when there is no transition. Type 1 depends on
     * position: id 0 gives the fade-in title, an id equal to the main cursor's count (after the
     * last item) the fade-out title, any other id the plain fade title. Types 3 and 4 have fixed
     * titles and other types fall back to R.string.no.
     */
    private final int getTransitionName(AlbumTransition transition, int id){
        int text = R.string.no;
        if(transition == null){
            return text;
        }
        switch (transition.getTransitionType()){
            case 1:
                if(id == 0){
                    text = R.string.transition_fade_title_in;
                }else if(id == this.getCursor().getCount()){
                    text = R.string.transition_fade_title_out;
                }else{
                    text = R.string.transition_fade_title;
                }
                break;
            case 3:
                text = R.string.transition_slidein_title;
                break;
            case 4:
                text = R.string.transition_center_title;
                break;
            default:
                text = R.string.no;
                break;
        }
        return text;
    }

    /**
     * Same type mapping as getTransitionName but for icons, with fragment_transition_none for a
     * missing transition or an unknown type.
     */
    private final int getTransitionDrawable(AlbumTransition transition){
        int drawable = R.drawable.fragment_transition_none;
        if(transition == null){
            return drawable;
        }
        switch (transition.getTransitionType()){
            case 1:
                drawable = R.drawable.fragment_transition_crossfade;
                break;
            case 3:
                drawable = R.drawable.fragment_transition_slidein;
                break;
            case 4:
                drawable = R.drawable.fragment_transition_center;
                break;
            default:
                drawable = R.drawable.fragment_transition_none;
                break;
        }
        return drawable;
    }

    public void changeHeaderCursor(Cursor cursor) {
        // The replaced cursor is closed here; when the same cursor is passed again, swap returns
        // null and nothing is closed.
        Cursor old = swapHeaderCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    public Cursor swapHeaderCursor(Cursor newCursor) {
        // Returning null for the current cursor keeps changeHeaderCursor from closing a cursor
        // still in use.
        if (newCursor == mHeaderCursor) {
            return null;
        }
        Cursor oldCursor = mHeaderCursor;
        if (oldCursor != null) {
            // Observers move from the old cursor to the new one so that only the current header
            // cursor reports changes. A null new cursor just detaches, with no refresh, since
            // notifyDataSetChanged runs only for a non-null one.
            if (mHeaderChangeObserver != null) oldCursor.unregisterContentObserver(mHeaderChangeObserver);
            if (mHeaderDataSetObserver != null) oldCursor.unregisterDataSetObserver(mHeaderDataSetObserver);
        }
        mHeaderCursor = newCursor;
        if (newCursor != null) {
            if (mHeaderChangeObserver != null) newCursor.registerContentObserver(mHeaderChangeObserver);
            if (mHeaderDataSetObserver != null) newCursor.registerDataSetObserver(mHeaderDataSetObserver);
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    public void changeTransitionsCursor(Cursor cursor) {
        Cursor old = swapTransitionsCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Works like swapHeaderCursor for the transitions cursor; a new cursor triggers a full rebind
     * so every item re-reads its top and bottom transitions.
     */
    public Cursor swapTransitionsCursor(Cursor newCursor) {
        if (newCursor == mTransitionsCursor) {
            return null;
        }
        Cursor oldCursor = mTransitionsCursor;
        if (oldCursor != null) {
            if (mTransitionsChangeObserver != null) oldCursor.unregisterContentObserver(mTransitionsChangeObserver);
            if (mTransitionsDataSetObserver != null) oldCursor.unregisterDataSetObserver(mTransitionsDataSetObserver);
        }
        mTransitionsCursor = newCursor;
        if (newCursor != null) {
            if (mTransitionsChangeObserver != null) newCursor.registerContentObserver(mTransitionsChangeObserver);
            if (mTransitionsDataSetObserver != null) newCursor.registerDataSetObserver(mTransitionsDataSetObserver);
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    private static class ViewHolder extends RecyclerView.ViewHolder{

        public AlbumListGridItem content;

        public ViewHolder(View itemView) {
            super(itemView);
            // The inflated item root must itself be an AlbumListGridItem, or this cast fails.
            this.content = (AlbumListGridItem) itemView;
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder{

        public AlbumCardView card;

        public HeaderViewHolder(View headerView) {
            super(headerView);
            card = (AlbumCardView) headerView.findViewById(R.id.fragment_album_card);
        }
    }

    /**
     * Stores the state for later header binds and switches the current header card right away:
     * animations on while idle, off while dragging or settling.
     */
    public final void setScrollState(int scrollState){
        this.scrollState = scrollState;
        if(scrollState == RecyclerView.SCROLL_STATE_IDLE ){
            if(mHeaderHolder != null && mHeaderHolder.card != null) {
                mHeaderHolder.card.enableLayoutAnimations(true);
            }
        }else{
            if(mHeaderHolder != null && mHeaderHolder.card != null) {
                mHeaderHolder.card.enableLayoutAnimations(false);
            }
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // Once the main cursor changes, the header card shows the play button when there is at
        // least one item and the empty text when there are none; without a header holder nothing
        // is changed here.
        handleEmptyAlbum(this.getBasicItemCount());
    }

    private final void handleEmptyAlbum(final int videosCount){
        if(videosCount > 0){
            if(mHeaderHolder != null && mHeaderHolder.card != null) {
                mHeaderHolder.card.setPlayButtonVisibility(View.VISIBLE);
                mHeaderHolder.card.setEmptyTextVisibility(View.INVISIBLE);
            }
        }else{
            if(mHeaderHolder != null && mHeaderHolder.card != null) {
                mHeaderHolder.card.setPlayButtonVisibility(View.INVISIBLE);
                mHeaderHolder.card.setEmptyTextVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the position of the first row whose record or photo id equals id, choosing the id
     * column per row as binding does. It returns 0 when nothing matches or the cursor is empty,
     * and it moves the main cursor while scanning.
     */
    public final int getVideoIndex(final int id){
        final Cursor c = this.getCursor();
        int videoId;
        if(c.moveToFirst()){
            do {
                String itemType = this.getItemType(c);
                if("record".equals(itemType)){
                    videoId = c.getInt(localRecordIdColIndex);
                }else{
                    videoId = c.getInt(localPhotoIdColIndex);
                }
                if(videoId == id){
                    return c.getPosition();
                }
            }while(c.moveToNext());
        }
        return 0;
    }

    /**
     * Drops the measurer, inflater and header holder and disposes the header card; a later
     * onCreateViewHolder creates a new inflater.
     */
    public final void dispose(){
        this.setMeasurer(null);
        this.inflator = null;
        if(mHeaderHolder != null && mHeaderHolder.card != null) {
            mHeaderHolder.card.dispose();
        }
        mHeaderHolder = null;
    }

    public void setMeasurer(IAlbumListMeasurer measurer) {
        this.measurer = measurer;
    }

    /**
     * Any index above -1 hides that transition in getTransitionForIndex and shifts higher ones
     * down, and -1 restores normal lookups; the full rebind makes every item look up its
     * transitions again.
     */
    public final void setTempRemovedIndex(int index){
        tempRemovedIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Searches by the raw, unshifted index. When no row has it, or there is no transitions cursor,
     * returns a new AlbumTransition holding only that index with setNeedReorderTransitions(true);
     * returns null only when nothing is hidden.
     */
    public final AlbumTransition getTempRemovedTransition(){
        if(tempRemovedIndex == -1){
            return null;
        }
        AlbumTransition result;
        if(mTransitionsCursor != null) {
            ContentValues cv = new ContentValues();
            int totalCount = mTransitionsCursor.getCount();
            int currentEffectIndex;
            for (int i = 0; i < totalCount; i++) {
                mTransitionsCursor.moveToPosition(i);
                DatabaseUtils.cursorRowToContentValues(mTransitionsCursor, cv);
                currentEffectIndex = cv.getAsInteger("transition_index");
                if(currentEffectIndex == tempRemovedIndex){
                    result = new AlbumTransition(cv);
                    return result;
                }
            }
        }
        result = new AlbumTransition();
        result.setNeedReorderTransitions(true);
        result.setTransitionIndex(tempRemovedIndex);
        return result;
    }
}
