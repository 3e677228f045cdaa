/*
 * Starts download commands on a shared download executor and filters out repeated group-by,
 * group-for and sort-by requests. group() asks the inner ReduplicationController how a request
 * compares with the item remembered for its action, getting SKIP, REPLACE or EXECUTE. It then
 * kills any conflicting running tasks, builds the matching command, starts it and remembers it.
 * The controller keeps one item per group-by type in a synchronized map, plus a single last
 * group-for item and a single last sort-by item, and it drops finished items before each
 * comparison. A separate list of URLs, filled through addSuccessfulQuery, lets group() report SKIP
 * for a command whose URL was already recorded. The remaining methods simply create and execute
 * authorization and data-fetch commands, and reset() forgets all remembered state.
 */
package ru.cyvavo.together.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.CommandRunner;
import ru.cyvavo.together.download.commands.BaseCommand;
import ru.cyvavo.together.download.commands.RunningRunnable;
import ru.cyvavo.together.download.commands.auth.AuthAndObtainEmptyUser;
import ru.cyvavo.together.download.commands.auth.AuthAndObtainFacebookUser;
import ru.cyvavo.together.download.commands.auth.AuthAndObtainGooglePlusUser;
import ru.cyvavo.together.download.commands.auth.AuthAndObtainGuestUser;
import ru.cyvavo.together.download.commands.auth.AuthAndObtainTwitterUser;
import ru.cyvavo.together.download.commands.auth.AuthBaseUser;
import ru.cyvavo.together.download.commands.auth.ObtainCurrentUser;
import ru.cyvavo.together.download.commands.getdata.GetAlbumDataRemoteCommand;
import ru.cyvavo.together.download.commands.getdata.GetBordersCommand;
import ru.cyvavo.together.download.commands.getdata.GetSoundtracksCommand;
import ru.cyvavo.together.download.commands.getdata.GetStickersCommand;
import ru.cyvavo.together.download.commands.getdata.HLSRedirectCommand;
import ru.cyvavo.together.download.commands.groupby.GroupByAlbumCommand;
import ru.cyvavo.together.download.commands.groupby.GroupByDateCommand;
import ru.cyvavo.together.download.commands.groupby.GroupByLocationCommand;
import ru.cyvavo.together.download.commands.groupfor.GetForAlbumCommand;
import ru.cyvavo.together.download.commands.groupfor.GetForDateCommand;
import ru.cyvavo.together.download.commands.groupfor.GetForLocationCommand;
import ru.cyvavo.together.download.commands.sortby.SortByBaseCommand;
import ru.cyvavo.together.enums.GroupByActionTypes;

public class DataDownloadManager {
    /**
     * Action codes passed to group(). The controller keeps group-by items per type but keeps only
     * one item each for group-for and sort-by.
     */
    public final static int ACTION_GROUP_BY = 1;
    public final static int ACTION_GROUP_FOR = 2;
    public final static int ACTION_SORT_BY = 3;

    /**
     * Repeat states produced by getRepeatState and returned by group().
     */
    public final static int SKIP = 1;
    public final static int REPLACE = 2;
    public final static int EXECUTE = 3;

    /**
     * Taken from the CommandRunner singleton when the manager is created; every command started
     * here runs on this executor.
     */
    private Executor executor = CommandRunner.getInstance().getDownloadPurposesExecutor();
    private ReduplicationController duplicationController = new ReduplicationController();
    /**
     * URLs recorded through addSuccessfulQuery. Because add is guarded by needExecuteQuery, no URL
     * is stored twice, and contains is a linear scan.
     */
    private ArrayList<String> mapGroupQueries = new ArrayList<>();

    /**
     * Stores the URL only if it is not already in the list, so each URL appears at most once.
     */
    public void addSuccessfulQuery(String url) {
        if (needExecuteQuery(url)) {
            mapGroupQueries.add(url);
        }
    }

    /**
     * True when the URL has not been recorded yet.
     */
    public boolean needExecuteQuery(String url) {
        return !mapGroupQueries.contains(url);
    }

    /**
     * Decides the repeat state, acts on it and returns it. On SKIP nothing starts and task stays
     * null. On REPLACE, tasks of other actions and other group-by types are killed first, then the
     * remembered task for this same action and type, and only then does the new command start. On
     * EXECUTE, only the other tasks are killed. A new item is remembered only when a command was
     * actually built.
     */
    public int group(int action, GroupByActionTypes type, BaseGroupData data) {
        RunningRunnable task = null;
        int repeatState = duplicationController.getRepeatState(action, type, data);

        // type.toString() is called here, so type must not be null.
        TLog.d(this, (action == ACTION_GROUP_BY ?
                "Group by " : (action == ACTION_GROUP_FOR ? "Group for " : "Sort by "))
                + type.toString() + " started. " + (data == null ? "null" : data.toString()));

        switch (repeatState) {
            // Nothing runs and task stays null, so the URL check at the end is skipped as well.
            case SKIP:
                TLog.d(this, "Command skiped");
                break;

            case REPLACE:
                TLog.d(this, "Command replaced the previous one");
                // The order is fixed: other actions are stopped first, then the remembered task of
                // this action and type, and only after that is the replacement built and started.
                duplicationController.killAllExcept(action, type);
                duplicationController.killLastGroup(action, type);

                // This is null for an unknown action, or for sort-by with null data; in that case
                // nothing is started or remembered.
                task = getGrouppedRunnable(action, type, data);
                if (task != null) {
                    executor.execute(task);
                    // Remembered after execute, so later getRepeatState calls compare new requests
                    // against this data object.
                    duplicationController.putGroup(action, type, new GroupQueryItem(type, data, task));
                }
                break;

            case EXECUTE:
                TLog.d(this, "Command execution without replacing");
                // The remembered task of the same action is not killed here. putGroup below
                // overwrites its slot, so if that task is still running it is no longer tracked.
                duplicationController.killAllExcept(action, type);

                task = getGrouppedRunnable(action, type, data);
                if (task != null) {
                    executor.execute(task);
                    duplicationController.putGroup(action, type, new GroupQueryItem(type, data, task));
                }
                break;
        }

        // Even after a command has started, the returned state becomes SKIP when the URL it
        // generates is already recorded; the command itself keeps running. For example, if
        // addSuccessfulQuery had stored that URL, EXECUTE is still carried out but the caller
        // receives SKIP.
        if (task != null && task instanceof BaseCommand) {
            String url = ((BaseCommand)task).generateUrl();
            if (!needExecuteQuery(url)) {
                repeatState = SKIP;
            }
        }
        return repeatState;
    }

    /**
     * Dispatches on the action code; an unknown code yields null.
     */
    private RunningRunnable getGrouppedRunnable(int action, GroupByActionTypes type, BaseGroupData data) {
        RunningRunnable result = null;
        switch (action) {
            case ACTION_GROUP_BY:
                result = getGroupByRunnable(type, data);
                break;
            case ACTION_GROUP_FOR:
                result = getGroupForRunnable(type, data);
                break;
            case ACTION_SORT_BY:
                result = getSortedRecordsRunnable(type, data);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns null when data is null. Otherwise it sets sortBy to "created" for BYDATES and to
     * "locality" for BYLOCATION, leaves it as given for BYALBUMS, and wraps the data in a
     * SortByBaseCommand. The cast requires GetRecordsData for those two types, and it changes the
     * caller's object, which is also the object that gets remembered.
     */
    private RunningRunnable getSortedRecordsRunnable (GroupByActionTypes type, BaseGroupData data) {
        RunningRunnable result = null;
        if (data == null) {
            result = null;
        } else {
            switch (type) {
                case BYDATES:
                    ((GetRecordsData) data).sortBy = "created";
                    break;
                case BYLOCATION:
                    ((GetRecordsData) data).sortBy = "locality";
                    break;
                case BYALBUMS:
                    break;
            }
            result = new SortByBaseCommand(data);
        }
        return  result;
    }

    /**
     * Maps each grouping type to its group-for command; any other value leaves the result null.
     */
    private RunningRunnable getGroupForRunnable(GroupByActionTypes type, BaseGroupData data) {
        RunningRunnable result = null;
        switch (type) {
            case BYDATES:
                result = new GetForDateCommand(data);
                break;
            case BYLOCATION:
                result = new GetForLocationCommand(data);
                break;
            case BYALBUMS:
                result = new GetForAlbumCommand(data);
                break;
        }
        return  result;
    }

    /**
     * Maps each grouping type to its group-by command; any other value leaves the result null.
     */
    private RunningRunnable getGroupByRunnable(GroupByActionTypes type, BaseGroupData data) {
        RunningRunnable result = null;
        switch (type) {
            case BYDATES:
                result = new GroupByDateCommand(data);
                break;
            case BYLOCATION:
                result = new GroupByLocationCommand(data);
                break;
            case BYALBUMS:
                result = new GroupByAlbumCommand(data);
                break;
        }
        return result;
    }

    /**
     * Picks the authorization command by number: 1 AuthAndObtainGuestUser, 2
     * AuthAndObtainFacebookUser, 3 AuthAndObtainGooglePlusUser, 4 AuthAndObtainTwitterUser, 5
     * AuthAndObtainEmptyUser, and any other value ObtainCurrentUser. The command is handed to the
     * executor and also returned to the caller.
     */
    public AuthBaseUser authorize(int type, AuthBaseUser.AuthCallback taskCallback, String... params) {
        AuthBaseUser cmd;
        switch (type) {
            case 1:
                cmd = new AuthAndObtainGuestUser(taskCallback, params);
                break;
            case 2:
                cmd = new AuthAndObtainFacebookUser(taskCallback, params);
                break;
            case 3:
                cmd = new AuthAndObtainGooglePlusUser(taskCallback, params);
                break;
            case 4:
                cmd = new AuthAndObtainTwitterUser(taskCallback, params);
                break;
            case 5:
                cmd = new AuthAndObtainEmptyUser(taskCallback, params);
                break;
            default:
                cmd = new ObtainCurrentUser(taskCallback, params);
                break;
        }
        if (cmd != null) {
            executor.execute(cmd);
        }
        return cmd;
    }

    /**
     * Hands a new redirect command to the download executor and keeps no reference to it.
     */
    public void makeRedirect(String url) {
        HLSRedirectCommand cmd = new HLSRedirectCommand(url);
        executor.execute(cmd);
    }

    /**
     * Each checkout method starts one fetch command and keeps no reference to it, so these
     * requests are neither deduplicated nor killable through this manager.
     */
    public void checkoutAlbum(String remoteId) {
        GetAlbumDataRemoteCommand cmd = new GetAlbumDataRemoteCommand(remoteId);
        executor.execute(cmd);
    }

    public void checkoutSoundtracks() {
        GetSoundtracksCommand cmd = new GetSoundtracksCommand();
        executor.execute(cmd);
    }

    public void checkoutBorders() {
        GetBordersCommand cmd = new GetBordersCommand();
        executor.execute(cmd);
    }

    public void checkoutStickers() {
        GetStickersCommand cmd = new GetStickersCommand();
        executor.execute(cmd);
    }

    /**
     * Forgets every remembered group item, running or not, without killing its task, and clears
     * the recorded URLs. Afterwards any request with a known action code evaluates to EXECUTE.
     */
    public void reset() {
        duplicationController.clearMap(true);
        mapGroupQueries.clear();
    }

    /**
     * Holds the type, the request data and the task for one started command. The data is the same
     * object the caller passed, so later changes to it affect comparisons.
     */
    public class GroupQueryItem {
        public GroupByActionTypes type;
        public BaseGroupData data;
        public RunningRunnable task;

        public GroupQueryItem(GroupByActionTypes type, BaseGroupData data, RunningRunnable task) {
            this.type = type;
            this.data = data;
            this.task = task;
        }
    }

    /**
     * Remembers the last started tasks and uses them both to classify new requests and to stop
     * tasks. Only groupedMap is synchronized; the two single-item fields are plain references.
     */
    public class ReduplicationController {
        //GroupBy commands storage
        private Map<GroupByActionTypes, DataDownloadManager.GroupQueryItem> groupedMap
                = Collections.synchronizedMap(new HashMap<GroupByActionTypes, DataDownloadManager.GroupQueryItem>());
        /**
         * Only the most recent group-for and sort-by requests are kept, whatever their type.
         */
        private GroupQueryItem lastGroupForQuery = null;
        private GroupQueryItem lastSortByQuery = null;

        /**
         * According to state of map defines the concrete action
         *
         * @param actionCode  (1st block of constants)
         * @return one of SKIP, REPLACE, EXECUTE
         */
        private int getRepeatState(int actionCode, GroupByActionTypes type, BaseGroupData data) {
            // Starts as EXECUTE, so a request with nothing remembered for its action runs without
            // replacing anything.
            int result = EXECUTE;

            // Finished items are dropped first, so only a still-running task can lead to SKIP or
            // REPLACE.
            clearMap(false);

            /*
             * Two queries are compared by query string, limit and offset;
             * a null query string matches only when limit and offset match.
             */
            if (actionCode == ACTION_SORT_BY) {
                // Null data keeps EXECUTE here. The group-for and group-by branches read
                // data.query and need non-null data once an item is remembered.
                if (lastSortByQuery != null && data != null) {
                    // With a null query, only limit and offset are compared and the remembered
                    // query is not checked. Example: a remembered BYDATES request with limit 20
                    // and offset 0 is still running. A new BYDATES request with the same paging
                    // gives SKIP, BYLOCATION with the same paging gives EXECUTE, and offset 20
                    // gives REPLACE.
                    if (data.query == null) {
                        if (data.limit == lastSortByQuery.data.limit && data.offset == lastSortByQuery.data.offset) {
                            if (type.equals(lastSortByQuery.type)) {
                                result = SKIP;
                            }
                        } else {
                            result = REPLACE;
                        }
                    } else {
                        // SKIP needs query, limit, offset and type all to match; matching paging
                        // with another type keeps EXECUTE, and any mismatch in query, limit or
                        // offset gives REPLACE.
                        if (data.query.equals(lastSortByQuery.data.query)
                                && data.limit == lastSortByQuery.data.limit
                                && data.offset == lastSortByQuery.data.offset) {
                            if (type.equals(lastSortByQuery.type)) {
                                result = SKIP;
                            }
                        } else {
                            result = REPLACE;
                        }
                    }
                }
            } else if (actionCode == ACTION_GROUP_FOR) {
                // Same rules as sort-by, but compared against lastGroupForQuery.
                if (lastGroupForQuery != null) {
                    if (data.query == null) {
                        if (data.limit == lastGroupForQuery.data.limit && data.offset == lastGroupForQuery.data.offset) {
                            if (type.equals(lastGroupForQuery.type)) {
                                result = SKIP;
                            }
                        } else {
                            result = REPLACE;
                        }
                    } else {
                        if (data.query.equals(lastGroupForQuery.data.query)
                                && data.limit == lastGroupForQuery.data.limit
                                && data.offset == lastGroupForQuery.data.offset) {
                            if (type.equals(lastGroupForQuery.type)) {
                                result = SKIP;
                            }
                        } else {
                            result = REPLACE;
                        }
                    }
                }
            } else if (actionCode == ACTION_GROUP_BY) {
                // Group-by is compared per type, so the map key already fixes the type. A match
                // gives SKIP and a mismatch leaves EXECUTE, never REPLACE. containsKey can be true
                // while the value is null, because clearMap stores null rather than removing the
                // key.
                if (groupedMap.containsKey(type)) {
                    GroupQueryItem groupQuery = groupedMap.get(type);
                    if (groupQuery != null) {
                        // Unlike the other actions, a null query matches here only when the
                        // remembered query is also null. Example: a running BYDATES item with a
                        // null query, limit 20 and offset 0 turns the same request into SKIP,
                        // while offset 20 stays EXECUTE.
                        if (data.query == null) {
                            if (groupQuery.data.query == null
                                    && data.limit == groupQuery.data.limit && data.offset == groupQuery.data.offset) {
                                //query == null && query == null
                                result = SKIP;
                            }
                        } else {
                            if (data.query.equals(groupQuery.data.query)
                                    && data.limit == groupQuery.data.limit
                                    && data.offset == groupQuery.data.offset) {
                                result = SKIP;
                            }
                        }
                    }
                }
            } else {
                // An unknown action code yields REPLACE. group() then finds nothing to kill and
                // gets no command, so nothing starts.
                result = REPLACE;
            }
            return result;
        }

        /**
         * Kills running tasks of the other actions (and, for group-by, of the other types)
         *
         * @param actionCode (1st block of constants)
         */
        public void killAllExcept(int actionCode, GroupByActionTypes type) {
            TLog.i(this, "Kill all tasks except: action=" + actionCode
                    + " type=" + type.toString());

            switch (actionCode) {
                case ACTION_GROUP_BY:
                    if (lastSortByQuery != null
                            && lastSortByQuery.task.getIsRunning()) {
                            TLog.d(this, "killall", "last sort by");
                        lastSortByQuery.task.kill();
                    }

                    if (lastGroupForQuery != null
                            && lastGroupForQuery.task.getIsRunning()) {
                            TLog.d(this, "killall", "last group for");
                            lastGroupForQuery.task.kill();
                    }

                    // Holding the map's lock keeps other threads from changing it while keySet is
                    // iterated.
                    synchronized (groupedMap) {
                        for (GroupByActionTypes typeKey : groupedMap.keySet()) {
                            if (!typeKey.equals(type)) {
                                GroupQueryItem item = groupedMap.get(typeKey);
                                if (item != null
                                        && item.task.getIsRunning()) {
                                    TLog.d(this, "killall", "group by " + typeKey.toString());
                                    item.task.kill();
                                }
                            }
                        }
                    }
                    break;

                case ACTION_GROUP_FOR:

                    if (lastSortByQuery != null
                            && lastSortByQuery.task.getIsRunning()) {
                            TLog.d(this, "killall", "last sort by");
                        lastSortByQuery.task.kill();
                    }

                    synchronized (groupedMap) {
                        for (GroupByActionTypes typeKey : groupedMap.keySet()) {
                            GroupQueryItem item = groupedMap.get(typeKey);
                            if (item != null
                                    && item.task.getIsRunning()) {
                                TLog.d(this, "killall", "group by " + typeKey.toString());
                                item.task.kill();
                            }
                        }
                    }
                    break;

                case ACTION_SORT_BY:
                    if (lastGroupForQuery != null
                            && lastGroupForQuery.task.getIsRunning()) {
                            TLog.d(this, "killall", "last group for");
                        lastGroupForQuery.task.kill();
                    }

                    synchronized (groupedMap) {
                        for (GroupByActionTypes typeKey : groupedMap.keySet()) {
                            GroupQueryItem item = groupedMap.get(typeKey);
                            if (item != null
                                    && item.task.getIsRunning()) {
                                TLog.d(this, "killall", "group by " + typeKey.toString());
                                item.task.kill();
                            }
                        }
                    }
                    break;
            }

        }

        /**
         * Remembers the task started for the given action and type
         *
         * @param actionCode (1st block of constants)
         */
        public void putGroup(int actionCode, GroupByActionTypes type, GroupQueryItem groupQueryItem) {
            switch (actionCode) {
                case ACTION_GROUP_BY:
                    groupedMap.put(type, groupQueryItem);
                    break;

                case ACTION_GROUP_FOR:
                    lastGroupForQuery = groupQueryItem;
                    break;

                case ACTION_SORT_BY:
                    lastSortByQuery = groupQueryItem;
                    break;
            }
        }

        /**
         * Stops runnable in case of action type (1st block of constants)
         */
        public void killLastGroup(int actionCode, GroupByActionTypes type) {
            TLog.d(this, "Kill task for action " + actionCode + " type " + type.toString());
            switch (actionCode) {
                case ACTION_GROUP_BY:
                    GroupQueryItem oldCmd = groupedMap.get(type);
                    if (oldCmd != null) {
                        oldCmd.task.kill();
                    }
                    break;

                case ACTION_GROUP_FOR:
                    if (lastGroupForQuery != null) {
                        lastGroupForQuery.task.kill();
                    }
                    break;

                case ACTION_SORT_BY:
                    if (lastSortByQuery != null) {
                        lastSortByQuery.task.kill();
                    }
                    break;
            }
        }

        /**
         * Clears hash map from done runnable (or running ones too)
         * @param ignoreRunning if true cleans all, else - only those ones which's state
         *                      getIsRunning() == false
         */
        private void clearMap(boolean ignoreRunning) {
            TLog.i(this, "Clearing hash map of runnables");

            if (lastSortByQuery != null && (ignoreRunning || !lastSortByQuery.task.getIsRunning())) {
                TLog.i(this, "Clear sortby-task");
                lastSortByQuery = null;
            }
            if (lastGroupForQuery != null && (ignoreRunning || !lastGroupForQuery.task.getIsRunning())) {
                TLog.i(this, "Clear groupfor-task");
                lastGroupForQuery = null;
            }

            // Entries are set to null rather than removed. Putting a value for an existing HashMap
            // key is not a structural change, so the keySet iteration goes on; items without a
            // task are left in place.
            synchronized (groupedMap) {
                for (GroupByActionTypes type : groupedMap.keySet()) {
                    if (groupedMap.get(type) != null
                            && groupedMap.get(type).task != null
                            && (ignoreRunning || !groupedMap.get(type).task.getIsRunning())) {
                        TLog.i(this, "Clear groupby " + type.toString()  + " task");
                        groupedMap.put(type, null);
                    }
                }
            }
        }

    }

    /**
     * Request data for group-for commands that adds a group key and a local record id and sets
     * inlineitemsCount to 0. Repeat detection compares only limit, offset and query, so two
     * requests differing only in key or localId count as the same.
     */
    public static class GroupForData extends BaseGroupData {
        /**
         * ключ группы для которого хотим получить записи
         */
        public String key;

        /**
         * Локальный идентификатор текущей записи
         */
        public int localId;

        public GroupForData(String key, int localId, int limit, int offset, String query) {
            super(limit, offset, query);
            this.key = key;
            this.localId = localId;
            this.inlineitemsCount = 0;
        }

        @Override
        public String toString() {
            String baseString = super.toString();
            return "key = " + key + ", localId = " + localId + ", " + baseString;
        }
    }

    /**
     * Request data for sort-by commands; getSortedRecordsRunnable overwrites sortBy for BYDATES
     * and BYLOCATION, and repeat detection does not compare it.
     */
    public static class GetRecordsData extends BaseGroupData {
        public String sortBy;

        public GetRecordsData(int limit, int offset, String query, String sortBy) {
            super(limit, offset, query);
            this.sortBy = sortBy;
        }

        @Override
        public String toString() {
            String baseString = super.toString();
            return "sortBy = " + sortBy + ", " + baseString;
        }
    }

    /**
     * Paging request shared by all group and sort actions; limit, offset and query are the only
     * fields compared for repeat detection.
     */
    public static class BaseGroupData {
        /**
         * Starts at 5; GroupForData sets it to 0, and repeat detection does not compare it.
         */
        public int inlineitemsCount = 5;

        /**
         * Количество записей
         */
        public int limit;

        /**
         * Смещение ( для паджинации )
         */
        public int offset;

        // строка запроса
        public String query;

        public BaseGroupData(int limit, int offset, String query) {
            this.limit = limit;
            this.offset = offset;
            this.query = query;
        }
        /**
         * Subclasses append this text to their own fields, and group() logs it for each request.
         */
        public String toString() {
            return "limit = " + limit + ", offset = " + offset + ", query = " + query;
        }
    }
}
