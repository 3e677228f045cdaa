package ru.cyvavo.together.model;

import android.database.Cursor;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.settings.AppSettings;

/**
 * Current user and session. Auth types: 0 none, 1 guest, 2 Facebook, 3 Google+, 4 Twitter,
 * 5 empty (offline placeholder). Setters without a flush flag save all AppSettings; with false the
 * value lives only in memory.
 */
public class AuthModel {
    /** Free and premium cloud quota in MB, the same units as the user row's spaceUsed. */
    private static final int CLOUD_LIMIT_FREE_MB = 10 * 1000;
    private static final int CLOUD_LIMIT_PREMIUM_MB = 128 * 1000;

    /** Callback URL handed to Twitter by the screen that starts a Twitter login. */
    public String currentTwitterCallback;

    private String sessionId;
    private String userRemoteId;
    private int authType;
    private String twitterToken;
    private String twitterSecret;
    private boolean userIsNewbie;
    private boolean justWentThroughTutorial;

    /** Local id of the user row whose mongoID is userRemoteId; -1 until found. */
    private volatile int userLocalId = -1;

    private void flush(boolean flush) {
        if (flush) {
            AppSettings settings = AppSettings.getInstance();
            settings.save();
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        setSessionId(sessionId, true);
    }

    public void setSessionId(String sessionId, boolean flush) {
        this.sessionId = sessionId;
        flush(flush);
    }

    public String getUserRemoteId() {
        return userRemoteId;
    }

    public void setUserRemoteId(String userRemoteId) {
        setUserRemoteId(userRemoteId, true);
    }

    /**
     * A new remote id points at another user row, so the cached local id is dropped.
     */
    public void setUserRemoteId(String userRemoteId, boolean flush) {
        synchronized (this) {
            this.userRemoteId = userRemoteId;
            resetUserLocalId();
        }
        flush(flush);
    }

    /**
     * The userID of the user row whose mongoID is the current remote id, or -1 when there is no
     * remote id or no such row yet.
     */
    public int getUserLocalId() {
        if (userLocalId == -1) {
            String remoteId = userRemoteId;
            if (remoteId == null || remoteId.equals(AppSettings.VALUE_NONE)) {
                return -1;
            }
            Cursor c = TogetherApplication.getInstance().getContentResolver().query(
                    Contract.USER_CONTENT_URI, new String[]{"userID"}, "mongoID=?",
                    new String[]{remoteId}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    int found = c.getInt(0);
                    synchronized (this) {
                        if (remoteId.equals(userRemoteId)) {
                            userLocalId = found;
                        }
                    }
                }
                c.close();
            }
        }
        return userLocalId;
    }

    /**
     * Forgets the cached local id; the next getUserLocalId reads the user table again.
     */
    public void resetUserLocalId() {
        userLocalId = -1;
    }

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        setAuthType(authType, true);
    }

    public void setAuthType(int authType, boolean flush) {
        this.authType = authType;
        flush(flush);
    }

    public String getTwitterToken() {
        return twitterToken;
    }

    public void setTwitterToken(String twitterToken) {
        setTwitterToken(twitterToken, true);
    }

    public void setTwitterToken(String twitterToken, boolean flush) {
        this.twitterToken = twitterToken;
        flush(flush);
    }

    public String getTwitterSecret() {
        return twitterSecret;
    }

    public void setTwitterSecret(String twitterSecret) {
        setTwitterSecret(twitterSecret, true);
    }

    public void setTwitterSecret(String twitterSecret, boolean flush) {
        this.twitterSecret = twitterSecret;
        flush(flush);
    }

    public boolean isGuestUser() {
        return authType == 1;
    }

    public boolean isFacebookUser() {
        return authType == 2;
    }

    public boolean isGoogleUser() {
        return authType == 3;
    }

    public boolean isTwitterUser() {
        return authType == 4;
    }

    public boolean isEmptyUser() {
        return authType == 5;
    }

    /**
     * True only when the current user's row has premium set, which only the server's user reply
     * writes.
     */
    public boolean getIsUserPremium() {
        boolean premium = false;
        Cursor c = queryCurrentUser();
        if (c != null) {
            if (c.moveToFirst()) {
                premium = c.getInt(c.getColumnIndex("premium")) == 1;
            }
            c.close();
        }
        return premium;
    }

    /**
     * True when the current user's spaceUsed has reached the quota of its plan. An unknown user
     * has not reached it.
     */
    public boolean checkHasReachedCloudLimit() {
        boolean reached = false;
        Cursor c = queryCurrentUser();
        if (c != null) {
            if (c.moveToFirst()) {
                float spaceUsed = c.getFloat(c.getColumnIndex("spaceUsed"));
                boolean premium = c.getInt(c.getColumnIndex("premium")) == 1;
                reached = spaceUsed >= (premium ? CLOUD_LIMIT_PREMIUM_MB : CLOUD_LIMIT_FREE_MB);
            }
            c.close();
        }
        TLog.d(this, "Cloud limit reached: " + reached);
        return reached;
    }

    private Cursor queryCurrentUser() {
        int localId = getUserLocalId();
        if (localId == -1) {
            return null;
        }
        return TogetherApplication.getInstance().getContentResolver().query(
                Contract.USER_CONTENT_URI, new String[]{"spaceUsed", "premium"}, "userID=?",
                new String[]{String.valueOf(localId)}, null);
    }

    public boolean getIsUserNewbie() {
        return userIsNewbie;
    }

    public void setUserIsNewbie(boolean userIsNewbie) {
        this.userIsNewbie = userIsNewbie;
    }

    public boolean isJustWentThroughTutorial() {
        return justWentThroughTutorial;
    }

    public void setJustWentThroughTutorial(boolean justWentThroughTutorial) {
        this.justWentThroughTutorial = justWentThroughTutorial;
    }
}
