/*
 * Base for social-network helpers. It records which operation was last requested as one of the
 * ACTION_ codes, and it gives empty activity-lifecycle hooks that subclasses override. At
 * construction it takes the event bus and a shared background executor from the application and
 * command-runner singletons. Destroying the activity unregisters the instance from the bus.
 */
package ru.cyvavo.together.utils.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.eventbus.EventBus;

import java.util.concurrent.Executor;

import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.CommandRunner;

public class BaseSocialUtil {
    public static final int ACTION_NULL = 0;
    public static final int ACTION_LOGIN_USER = 1;
    public static final int ACTION_LOGOUT_USER = 2;

    public static final int ACTION_PUBLISH_RECORD = 3;

    /**
     * Holds the ACTION_ code of the operation in progress. Subclasses set it when an operation
     * starts, and read it to decide how to report the result.
     */
    public int cachedAction = ACTION_NULL;
    protected TogetherApplication app = TogetherApplication.getInstance();
    protected EventBus eventBus = app.eventBus;
    /**
     * Shared executor for blocking work that must leave the calling thread, such as token calls in
     * GoogleUtil.
     */
    protected Executor executor = CommandRunner.getInstance().getOtherPurposesExecutor();

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    ;

    public void onActivityCreate(Activity context, Bundle savedInstanceState) {
    }

    ;

    public void onActivityStart() {
    }

    ;

    public void onActivityResume() {
    }

    ;

    public void onActivityPause() {
    }

    ;

    public void onActivityStop() {
    }

    ;

    public void onActivityDestroy() {
        try {
            // Guava's EventBus throws when the object was never registered. The catch swallows
            // that, so destroy works either way.
            eventBus.unregister(this);
        } catch (Throwable ex) {

        }
        this.eventBus = null;
    }

    ;

    /**
     * Returns the code as it was before the call. With clear set it also resets to ACTION_NULL:
     * after a login request, the first call returns 1 and the next returns 0.
     */
    public int getLastAction(Boolean clear) {
        int oldAction = cachedAction;
        if (clear) cachedAction = ACTION_NULL;
        return oldAction;
    }

    public int getLastAction() {
        return getLastAction(false);
    }

    public String getUserName() {
        // The base has no user, so it returns null. Subclasses override this.
        return null;
    }
}
