/*
 * Keeps the shared state of list-based screens: the application singleton, its analytics manager
 * and the data model, all taken in the constructor, plus at most one open MaterialDialog held in
 * cachedDialog. A dialog is saved across recreation by id: onStop copies currentDialogId into
 * dialogIdToRestore and closes the dialog, onSaveInstanceState writes that id to the bundle, and
 * onViewCreated reads it back and reopens it through openDialog. Subclasses add dialog types by
 * overriding createDialog and getDialogTheme and falling back to these versions.
 */
package ru.cyvavo.together.views.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.cyvavo.together.BindingActivity;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.manager.GAManager;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.service.TogetherUploadService;
import ru.cyvavo.together.utils.DialogUtil;

// Объединяет общие черты всех фрагментов
public abstract class BaseActivityListFragment extends ListFragment {

    /**
     * Bundle key for the dialog id; -1 under this key means no dialog to reopen.
     */
    protected static final String PARAM_DIALOG_TO_RESTORE = "dialogToRestore";

    protected TogetherApplication app;
    protected GAManager ga;                 // GA модель
    protected MaterialDialog cachedDialog;
    // в этой переменной можно хранить Id диалога, который нужно открыть при возврате
    protected int dialogIdToRestore = -1;
    /**
     * Copied into dialogIdToRestore in onStop, so it must hold the id of the dialog now shown, or
     * -1 for none.
     */
    protected int currentDialogId = -1;
    // модели данных
    protected Model model;

    public BaseActivityListFragment() {
        app = TogetherApplication.getInstance();

        this.ga = app.ga;
        this.model = Model.getInstance();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // если был передан параметр для каких-либо действий
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(PARAM_DIALOG_TO_RESTORE)) {
                // A missing or -1 value leaves nothing to reopen.
                dialogIdToRestore = savedInstanceState.getInt(PARAM_DIALOG_TO_RESTORE, -1);

                if (dialogIdToRestore != -1) {
                    // пора проинициализировать нужный диалог
                    openDialog(dialogIdToRestore);

                    // Reset after reopening so the id is not saved again unless onStop records it
                    // afresh.
                    dialogIdToRestore = -1;
                }
            }
        }
    }

    public TogetherUploadService getService() {
        // Null while the fragment has no host activity.
        return getFragmentActivity() != null ? getFragmentActivity().getService() : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(PARAM_DIALOG_TO_RESTORE, dialogIdToRestore);
    }

    public abstract BindingActivity getFragmentActivity();

    @Override
    public void onStop() {
        // Recorded before closeDialog so the shown dialog can be reopened after the stop.
        dialogIdToRestore = currentDialogId;
        closeDialog();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // чистим ссылки
        app = null;
        // After this, subscribe and unsubscribe reach a null app; the NullPointerException is
        // swallowed by their catch blocks.
        this.ga = null;
        this.cachedDialog = null;
        this.model = null;
    }

    /**
     * Closes any open dialog first, so only one dialog is cached at a time.
     */
    public void openDialog(int dialogType) {
        closeDialog();

        // A detached or finishing activity gets no dialog, and cachedDialog stays null.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        cachedDialog = createDialog(dialogType);

        // createDialog returns null for dialog types it does not know, and then nothing is shown.
        if (cachedDialog != null) {
            cachedDialog.show();
        }
    }

    /**
     * Only DIALOG_WAIT is built here; every other type yields null.
     */
    protected MaterialDialog createDialog(int dialogType) {
        MaterialDialog result = null;

        switch (dialogType) {
            case DialogUtil.DIALOG_WAIT:
                result = DialogUtil.dialog(getActivity(), getDialogTheme(dialogType), dialogType);
                break;
        }
        return result;
    }

    /**
     * Returns the theme name passed to DialogUtil.dialog, or null for types not listed.
     */
    protected String getDialogTheme(int dialogType) {
        String result = null;
        switch (dialogType) {
            case DialogUtil.DIALOG_WAIT:
                result = "DialogLightLoad";
                break;
        }
        return result;
    }

    protected void closeDialog() {
        if (cachedDialog != null) {
            cachedDialog.dismiss();

            // Cleared so a later closeDialog does not dismiss the same dialog again.
            cachedDialog = null;
        }
    }

    public Toolbar getToolbar() {
        return getFragmentActivity() != null ? getFragmentActivity().getToolbar() : null;
    }

    /**
     * Does nothing here; subclasses override it to handle back navigation.
     */
    public void onBackPressed() {
    }

    protected void subscribe() {
        try {
            // Any exception from the event bus, including a null app after onDestroy, is caught
            // and ignored.
            app.eventBus.register(this);
        } catch (Exception exc) {
        }
    }

    protected void unsubscribe() {
        try {
            app.eventBus.unregister(this);
        } catch (Exception exc) {
        }
    }

    public final Resources getAppResources() {
        // Read from the application singleton, so it does not depend on the fragment being
        // attached.
        return TogetherApplication.getInstance().getResources();
    }

}
