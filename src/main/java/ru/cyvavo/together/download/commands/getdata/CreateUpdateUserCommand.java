/*
 * Writes one user's ContentValues into the local user table, updating the row whose userID matches
 * or inserting a new row when no id is given. The command has no server path, and its overrides
 * return true for the network and import-intersection checks. After either write it calls
 * model.auth.resetUserLocalId; a failed write goes to onFault instead.
 */
package ru.cyvavo.together.download.commands.getdata;

import android.content.ContentValues;
import android.net.Uri;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.download.commands.BaseCommand;
import ru.cyvavo.together.model.database.Contract;

public class CreateUpdateUserCommand extends BaseCommand{

    /**
     * Passed whole to update or insert, so a userID key, when present, is written along with the
     * other columns.
     */
    private ContentValues user;

    public CreateUpdateUserCommand(ContentValues user) {
        super(null);
        this.user = user;
    }

    @Override
    protected void process() {
        if (user == null) {
            return;
        }

        try {
            int localId = -1;

            // A userID key holding null counts as absent: localId stays -1 and the insert branch
            // runs.
            if (user.containsKey("userID")
                    && user.get("userID") != null) {
                localId = user.getAsInteger("userID");
            }
            String mongoId = user.getAsString("mongoID");

            TLog.d(this, "Execute for user with localId, : " + localId + ", mongoId " + mongoId);

            if (localId != -1) {
                TLog.d(this, "Update user object on local database");
                // When no row has this userID, the update changes nothing and no insert follows;
                // the log then shows false.
                int updatedCount = getContentResolver().update(Contract.USER_CONTENT_URI, user, "userID=?", new String[]{String.valueOf(localId)});
                TLog.d(this, "User updated ", (updatedCount == 1));
            } else {
                //create simple new user
                TLog.d(this, "Create user object on local database");
                Uri createdUri = getContentResolver().insert(Contract.USER_CONTENT_URI, user);
                TLog.d(this, "New user created ", createdUri);
            }
            // Reached after either branch succeeds; an exception from the resolver skips it and
            // goes to onFault.
            model.auth.resetUserLocalId();

        } catch (Exception e) {
            onFault(e);
            return;
        }
    }

    @Override
    protected boolean checkNoImportIntersection() {
        // Returns true unconditionally for this command.
        return true;
    }

    @Override
    protected Boolean isNetworkSuitable() {
        return true;
    }

    @Override
    public String generateUrl() {
        // Returns null; the command makes no request.
        return null;
    }
}
