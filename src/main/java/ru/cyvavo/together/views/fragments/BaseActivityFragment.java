/*
 * Abstract base for fragments hosted by a BindingActivity, giving them the application, analytics
 * manager, model, upload service and toolbar. It also manages one dialog at a time. Subclasses
 * override createDialog and getDialogTheme to build dialogs, and openDialog shows them. onStop
 * copies currentDialogId into dialogIdToRestore and dismisses the dialog; that id is saved with
 * the instance state and reopened in onViewCreated after recreation.
 */
package ru.cyvavo.together.views.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.cyvavo.together.BindingActivity;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.manager.GAManager;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.service.TogetherUploadService;
import ru.cyvavo.together.utils.DialogUtil;

public abstract class BaseActivityFragment extends Fragment {
    /**
     * Bundle key under which the dialog id is saved and read back.
     */
    protected static final String PARAM_DIALOG_TO_RESTORE = "dialogToRestore";

    protected TogetherApplication app = TogetherApplication.getInstance();
    protected GAManager ga = app.ga;
    protected Model model = Model.getInstance();
    protected MaterialDialog cachedDialog;
    protected int dialogIdToRestore;
    /**
     * Only subclasses assign it; onStop turns its value into the dialog to restore.
     */
    protected int currentDialogId;

    public BaseActivityFragment() {
        super();
        this.currentDialogId = -1;
        this.dialogIdToRestore = -1;
    }

    public abstract BindingActivity getFragmentActivity();

    /**
     * Null when the fragment has no host activity.
     */
    public TogetherUploadService getService() {
        return getFragmentActivity() != null ? getFragmentActivity().getService() : null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restoring dialog state if we have some
        if (savedInstanceState != null && savedInstanceState.containsKey(PARAM_DIALOG_TO_RESTORE)) {
            dialogIdToRestore = savedInstanceState.getInt(PARAM_DIALOG_TO_RESTORE, -1);
            if (dialogIdToRestore != -1) {
                openDialog(dialogIdToRestore);
                dialogIdToRestore = -1;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PARAM_DIALOG_TO_RESTORE, dialogIdToRestore);
    }

    public void openDialog(int type) {
        closeDialog();  //Just to be sure
        // Nothing is built or shown while the fragment is detached or its activity is finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        cachedDialog = createDialog(type);
        if (cachedDialog != null) {
            cachedDialog.show();
        }
    }

    /**
     * The base version knows only DIALOG_WAIT and returns null for any other id, which openDialog
     * then leaves unshown; subclasses override it to add ids.
     */
    protected MaterialDialog createDialog(int dialogId) {
        MaterialDialog d = null;
        switch (dialogId) {
            case DialogUtil.DIALOG_WAIT:
                d = DialogUtil.dialog(getActivity(), getDialogTheme(dialogId), dialogId);
                break;
        }
        return d;
    }

    protected String getDialogTheme(int dialogId) {
        String theme = null;
        switch (dialogId) {
            case DialogUtil.DIALOG_WAIT:
                theme = "DialogLightLoad";
                break;
        }
        return theme;
    }

    protected void closeDialog() {
        if (cachedDialog != null) {
            cachedDialog.dismiss();
            cachedDialog = null;
        }
    }

    @Override
    public void onStop() {
        // The id is copied before dismissing; onSaveInstanceState then saves this value, and it is
        // reopened after recreation.
        dialogIdToRestore = currentDialogId;
        closeDialog();
        super.onStop();
    }

    public Toolbar getToolbar() {
        return getFragmentActivity() != null ? getFragmentActivity().getToolbar() : null;
    }

    /**
     * Any exception from register or unregister is swallowed, so neither helper ever throws.
     */
    protected void subscribe() {
        try {
            app.eventBus.register(this);
        } catch (Exception ignore) {
        }
    }

    protected void unsubscribe() {
        try {
            app.eventBus.unregister(this);
        } catch (Exception ignore) {
        }
    }

    public void onBackPressed() {
        // Current fragment is just ignoring it
    }

    public final Resources getAppResources() {
        return TogetherApplication.getInstance().getResources();
    }
}
