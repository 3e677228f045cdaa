/*
 * Builds the SQL selection, its arguments and the sort order for a record picker from the
 * launching intent. It also asks the download manager for more records, grouped by date or by
 * location. readIntent must run first, because askForData branches on the sort type it sets. Rows
 * can be filtered to exclude records whose albumsString contains a given album, to exclude ids
 * that are already chosen, and to keep only the signed-in user's records. getResultData wraps the
 * chosen ids in an intent, or returns null when nothing is chosen.
 */
package ru.cyvavo.together.presenters;

import android.content.Intent;

import java.util.ArrayList;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.enums.GroupByActionTypes;
import ru.cyvavo.together.manager.DataDownloadManager;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.views.fragments.PickRecordsFragment;

public class PickRecordsPresenter {

    private DataDownloadManager manager;
    private Model model;
    private PickRecordsFragment view;

    private String sortType;
    private String excludeAlbum;

    public String selection;
    public String[] selectionArgs;
    public String sortOrder;
    /**
     * This public list is read by getResultData.
     */
    public ArrayList<Integer> selectedIds;

    public PickRecordsPresenter(PickRecordsFragment view) {
        manager = TogetherApplication.getInstance().downloadManager;
        model = Model.getInstance();
        this.view = view;
    }

    public void readIntent(Intent intent) {
        if(intent != null){
            sortType = intent.getStringExtra("type");
            excludeAlbum = intent.getStringExtra("excludeAlbum");
            ArrayList<String> currentSelectedIds = intent.getStringArrayListExtra("recordsIds");

            view.trackGA(sortType);

            if(sortType != null) {

                ArrayList<String> argsList = new ArrayList<>();
                // This holds one placeholder per already-chosen id, so three ids give "?,?,?".
                String dQ = "";
                if(currentSelectedIds!=null && currentSelectedIds.size()!=0){
                    for (int i=0; i<currentSelectedIds.size(); i++) {
                        if(i==currentSelectedIds.size()-1) dQ += "?";
                        else dQ += "?,";
                    }
                }

                if(sortType.equals("date")){
                    sortOrder = "date DESC";
                    if(excludeAlbum!=null && !excludeAlbum.isEmpty()) {
                        // Arguments are added in the same order as their placeholders. For a date
                        // sort with excludeAlbum "A", ids ["5","7"] and user 3, the selection is
                        // "(albumsString IS NULL or albumsString NOT like ?) and recordID NOT IN
                        // (?,?) and userID=?" and the arguments are ["%A%","5","7","3"].
                        selection = "(albumsString IS NULL or albumsString NOT like ?)";
                        argsList.add("%" + excludeAlbum + "%");
                    }
                    if(currentSelectedIds != null && currentSelectedIds.size() != 0){
                        argsList.addAll(currentSelectedIds);
                        if(selection == null) selection = "recordID NOT IN ("+dQ+")";
                        else selection += " and recordID NOT IN ("+dQ+")";
                    }
                } else if(sortType.equals("geo")) {
                    sortOrder = "locality ASC";
                    // A geo sort always starts from a non-null locality, so every later clause is
                    // joined with "and".
                    selection = "locality IS NOT NULL";
                    if(excludeAlbum!=null && !excludeAlbum.isEmpty()) {
                        selection += " and (albumsString IS NULL or albumsString NOT like ?)";
                        argsList.add("%" + excludeAlbum + "%");
                    }
                    if(currentSelectedIds != null && currentSelectedIds.size() != 0){
                        argsList.addAll(currentSelectedIds);
                        selection += " and recordID NOT IN ("+dQ+")";
                    }
                }
                
                // The user filter is appended last, and so is its argument, only when a local user
                // id other than -1 exists.
                if(model.auth.getUserLocalId() != -1) {
                    if(selection == null) selection = "userID=?";
                    else selection += " and userID=?";
                    argsList.add(String.valueOf(model.auth.getUserLocalId()));
                }
                
                // selectionArgs stays null when no argument was added.
                if(argsList.size() != 0) {
                    selectionArgs = new String[argsList.size()];
                    selectionArgs = argsList.toArray(selectionArgs);
                }
            }
        }
    }

    public void askForData(String query, int offset) {
        getRecords(query, offset);
    }

    /**
     * Only the "date" and "geo" sort types send a request, as BYDATES or BYLOCATION. A null or
     * other type does nothing.
     */
    private void getRecords(String query, int offset) {
        TLog.d(this, "Get records by type "+sortType);
        if(sortType != null) {
            if (sortType.equals("date")) {
                manager.group(3, GroupByActionTypes.BYDATES,
                        new DataDownloadManager.GetRecordsData(10, offset, query, null));
            } else if (sortType.equals("geo")) {
                manager.group(3, GroupByActionTypes.BYLOCATION,
                        new DataDownloadManager.GetRecordsData(10, offset, query, null));
            }
        }
    }

    /**
     * Returns null when no ids are selected, so the caller can tell that nothing was picked.
     */
    public Intent getResultData(){
        Intent result = null;
        if(selectedIds != null && selectedIds.size() != 0){
            result = new Intent();
            result.putIntegerArrayListExtra("selectedItems", selectedIds);
        }
        return result;
    }

    public void dispose() {
        view = null;
    }
}
