/*
 * Builds MaterialDialog popups that share one custom layout, picking colors, icon, buttons and
 * message text from a theme name and a dialog id. The two dialog() overloads map each known id to
 * a message and button labels and pass them to buildDialog. buildDialog records the id and
 * callback in static fields, applies the theme to the builder, builds the dialog, then fills in
 * the custom view. Button presses and cancels reach the static buttonCallback and cancelCallback,
 * which forward to the callback and id stored by the most recent buildDialog call, read at the
 * moment of the press.
 */
package ru.cyvavo.together.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.enums.GroupByActionTypes;
import ru.cyvavo.together.events.EnableCellularEvent;
import ru.cyvavo.together.model.Model;

public class DialogUtil {

    /**
     * Theme names are compared as exact strings in buildDialog, applyTheme, styleCustomView and
     * getIconRes. A name outside these eight gets no builder colors, the default text color and
     * the white info icon.
     */
    public static final String THEME_LIGHT_ERROR = "DialogLightError";
    public static final String THEME_LIGHT_INFO = "DialogLightInfo";
    public static final String THEME_LIGHT_OK = "DialogLightOK";
    public static final String THEME_LIGHT_LOAD = "DialogLightLoad";
    public static final String THEME_DARK_ERROR = "DialogDarkError";
    public static final String THEME_DARK_INFO = "DialogDarkInfo";
    public static final String THEME_DARK_OK = "DialogDarkOK";
    public static final String THEME_DARK_LOAD = "DialogDarkLoad";

    /**
     * Dialog ids serve only as switch keys and as the value handed back to TogetherDialogCallback.
     * DIALOG_CHECK_INTERNET and DIALOG_CONNECTED_MOBILE_NETWORK produce the same dialog, so a
     * callback tells them apart only by the id.
     */
    public static final int DIALOG_WAIT = 111;
    public static final int DIALOG_CONFIRM_DELETE_GROUP = 222;
    public static final int DIALOG_CONFIRM_DELETE_RECORD = 333;
    public static final int DIALOG_NOTHING_TO_PLAY_IN_ALBUM = 555;
    public static final int DIALOG_CANT_OPEN_IMPORT = 444;
    public static final int DIALOG_CHECK_INTERNET = 666;
    public static final int DIALOG_CONNECTED_MOBILE_NETWORK = 667;
    public static final int DIALOG_FEEDBACK_OR_RATE = 668;
    public static final int DIALOG_NO_VALID_URLS = 777;
    public static final int DIALOG_CONFIRM_DELETE_IMAGE = 888;
    public static final int DIALOG_IMAGE_CREATION_ERROR = 999;
    public static final int DIALOG_CLOUD_LIMIT = 322349;
    public static final int DIALOG_DISCARD_UNPROCESSED = 322348;
    public static final int DIALOG_SAVE_PROCESSED = 322347;
    public static final int DIALOG_GO_PREMIUM = 322346;
    public static final int DIALOG_COMPOSE_FAILED = 322345;


  /**
   * Id of the dialog most recently built. Both forwarders read it when a button is pressed or the
   * dialog is cancelled, not when that dialog was created.
   */
  public static int currentDialogId;

    /**
     * Callback from the most recent buildDialog call. It is set even when that call passed null,
     * and in that case the forwarders do nothing.
     */
    public static TogetherDialogCallback currentButtonsCallback;

    /**
     * A single listener is shared by every dialog that has a callback. It forwards only positive
     * and negative presses, so a neutral button, such as the one on DIALOG_FEEDBACK_OR_RATE,
     * reaches no TogetherDialogCallback method.
     */
    private static MaterialDialog.ButtonCallback buttonCallback = new MaterialDialog.ButtonCallback() {
        @Override
        public void onPositive(MaterialDialog dialog) {
            super.onPositive(dialog);
            if(currentButtonsCallback!=null){
                currentButtonsCallback.onPositive(dialog, currentDialogId);
            }
        }

        @Override
        public void onNegative(MaterialDialog dialog) {
            super.onNegative(dialog);
            if(currentButtonsCallback!=null){
                currentButtonsCallback.onNegative(dialog, currentDialogId);
            }
        }
    };

    /**
     * Cancelling a cancelable dialog is reported as a negative answer. The dialog argument passed
     * along is null, so onNegative implementations must check it before use.
     */
    private static DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if(currentButtonsCallback!=null){
                currentButtonsCallback.onNegative(null, currentDialogId);
            }
        }
    };

    /**
     * Builds the confirmation-style dialogs and returns null for any id not listed here, including
     * the ids handled by the other overload. DIALOG_CONFIRM_DELETE_GROUP, DIALOG_CLOUD_LIMIT and
     * DIALOG_DISCARD_UNPROCESSED use the caller's messageResourceId. The other cases fix their own
     * message and ignore it.
     */
    public static MaterialDialog dialog(final Context context, String theme, int dialogId, int messageResourceId, String messageArgument, TogetherDialogCallback buttonsCallback) {
        MaterialDialog dialog = null;
        switch (dialogId) {
            case DIALOG_CONFIRM_DELETE_GROUP:
                // A messageResourceId of 0, which getConfirmDeleteMessage returns for an unmapped
                // grouping, leaves the text view with the layout's own text.
                dialog = buildDialog(context, theme, dialogId, messageResourceId, messageArgument,  R.string.yes, R.string.no, buttonsCallback);
                break;
            case DIALOG_CONFIRM_DELETE_RECORD:
                dialog = buildDialog(context, theme,dialogId, R.string.dialog_sure_to_delete_record, messageArgument,  R.string.yes, R.string.no, buttonsCallback);
                break;
            case DIALOG_CONFIRM_DELETE_IMAGE:
                dialog = buildDialog(context, theme,dialogId, R.string.dialog_sure_to_delete_image, null, R.string.yes, R.string.no, buttonsCallback);
                break;
            case DIALOG_CLOUD_LIMIT:
                // Passing 0 as the negative label leaves the limit dialog with a single go-premium
                // button; a cancel still reports onNegative.
                dialog = buildDialog(context, theme,dialogId, messageResourceId, messageArgument, R.string.dialog_btn_label_go_premium, 0 , buttonsCallback);
                break;
            case DIALOG_GO_PREMIUM:
                dialog = buildDialog(context, theme,dialogId, R.string.dialog_require_premium,null,R.string.dialog_btn_label_go_premium,R.string.action_bar_btn_label_cancel,buttonsCallback );
                break;
            case DIALOG_SAVE_PROCESSED:
                // Save arrives as onPositive and Discard as onNegative. A cancel also arrives as
                // onNegative, but with a null dialog, which is how it can be told apart from
                // Discard.
                dialog = buildDialog(context, theme,dialogId, R.string.dialog_save_changes, null,R.string.dialog_btn_label_save,R.string.dialog_btn_label_discard,buttonsCallback);
                break;
            case DIALOG_DISCARD_UNPROCESSED:
                dialog = buildDialog(context, theme,dialogId,messageResourceId,messageArgument,R.string.dialog_btn_label_discard,R.string.action_bar_btn_label_cancel,buttonsCallback);
                break;
        }
        return dialog;
    }

    /**
     * Shortcut for the other overload with no callback. The internet dialogs then fall back to
     * their default callback; the rest get none.
     */
    public static MaterialDialog dialog(Context context, String theme,int dialogId){
        return dialog(context,theme, dialogId,null);
    }
    /**
     * Builds the fixed-message dialogs; unknown ids return null. The five message-only cases pass
     * 0 for both labels and a null callback, so they show no buttons and report nothing. With a
     * load theme such a dialog also cannot be cancelled, so the caller has to dismiss it itself.
     */
    public static MaterialDialog dialog(final Context context, String theme, int dialogId, TogetherDialogCallback callback) {
        MaterialDialog dialog = null;
        switch (dialogId) {
            case DIALOG_WAIT:
                dialog = buildDialog(context, theme,dialogId, R.string.message_wait_please, null,0,0,null);
                break;
            case DIALOG_NO_VALID_URLS:
                dialog = buildDialog(context, theme,dialogId, R.string.message_no_valid_urls, null,0,0,null);
                break;
            case DIALOG_NOTHING_TO_PLAY_IN_ALBUM:
                dialog = buildDialog(context, theme,dialogId, R.string.message_empty_album, null,0,0,null);
                break;
            case DIALOG_IMAGE_CREATION_ERROR:
                dialog = buildDialog(context, theme,dialogId, R.string.message_problem_create_image, null,0,0,null);
                break;
            case DIALOG_CANT_OPEN_IMPORT:
                dialog = buildDialog(context, theme,dialogId, R.string.message_import_is_not_available, null,0,0,null);
                break;
            case DIALOG_CHECK_INTERNET:
            case DIALOG_CONNECTED_MOBILE_NETWORK:
                // Without a caller callback, the default from getInternetDialogCallback enables
                // cellular use when the enable button is pressed; cancel does nothing.
                dialog = buildDialog(context,theme,dialogId, R.string.dialog_mobile_network,null, R.string.dialog_mobile_network_enable, android.R.string.cancel, callback != null ? callback: getInternetDialogCallback(context));
                break;
            case DIALOG_FEEDBACK_OR_RATE:
                // Uses the nine-argument buildDialog to add a neutral Cancel button. Rate arrives
                // as onPositive and feedback as onNegative.
                dialog = buildDialog(context,theme,dialogId,R.string.dialog_feedback_text, null, R.string.dialog_feedback_btn_rate, R.string.dialog_feedback_btn_feedback,android.R.string.cancel, callback);
                break;

        }
        return dialog;
    }

    /**
     * The returned callback keeps the passed context in order to launch the system wireless
     * settings screen. It stays reachable through the static currentButtonsCallback until the next
     * buildDialog call, and keeps that context alive with it.
     */
    private final static TogetherDialogCallback getInternetDialogCallback(final Context act){
        TogetherDialogCallback cb = new  TogetherDialogCallback() {

            @Override
            public void onPositive(MaterialDialog dialog, int dialogId) {
                // Stores the cellular setting first, then notifies listeners. The settings screen
                // opens only if the application still reports no network connection.
                Model.getInstance().config.setUseCellular(true, true);
                TogetherApplication.getInstance().eventBus.post(new EnableCellularEvent());
                if(!TogetherApplication.getInstance().getIsNetworkConnected()) {
                    act.startActivity( new Intent(Settings.ACTION_WIRELESS_SETTINGS) );
                }
            }

            @Override
            public void onNegative(MaterialDialog dialog, int dialogId) {

            }
        };
        return cb;
    }

    /**
     * Maps a grouping type to its delete-confirmation message. Any other value yields 0, and a
     * null type throws NullPointerException from the enum switch.
     */
    public static int getConfirmDeleteMessage(GroupByActionTypes byActionType){
        int messageResourceId = 0;
        switch (byActionType){
            case BYALBUMS:
                messageResourceId = R.string.dialog_sure_to_delete_album;
                break;
            case BYLOCATION:
                messageResourceId = R.string.dialog_sure_to_delete_geo_tag;
                break;
            case BYDATES:
                messageResourceId = R.string.dialog_sure_to_delete_date;
                break;
            default:
                break;
        }
        return messageResourceId;
    }
    /**
     * Same as the full builder, but without a neutral button.
     */
    public static MaterialDialog buildDialog(Context context,String theme , int dialogId, int messageResourceId, String messageArgument, int positiveTextId, int negativeTextId, TogetherDialogCallback buttonsCallback) {
        return buildDialog(context, theme, dialogId, messageResourceId,messageArgument,  positiveTextId,negativeTextId,0,buttonsCallback);
    }
    /**
     * Order matters here: theme colors must go on the builder before build(), and the custom view
     * can only be styled after build() creates it. A label id of 0 leaves that button out. theme
     * must not be null, because the switch in applyTheme and the equals check both dereference it.
     */
    public static MaterialDialog buildDialog(Context context, String theme, int dialogId,int messageResourceId,String messageArgument,int positiveTextId, int negativeTextId,int neutralTextId, TogetherDialogCallback buttonsCallback) {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(context);
        // Overwrites the shared id and callback for every dialog built, including dialogs without
        // buttons.
        currentDialogId = dialogId;
        currentButtonsCallback = buttonsCallback;
        applyTheme(theme,dialogBuilder);

        if(positiveTextId!=0){
            dialogBuilder.positiveText(positiveTextId);
        }
        if(negativeTextId!=0){
            dialogBuilder.negativeText(negativeTextId);
        }
        if(neutralTextId != 0){
            dialogBuilder.neutralText(neutralTextId);
        }
        // Listeners are attached only when there is a callback. A dialog built with null never
        // calls the forwarders, even though the static callback was cleared above.
        if (buttonsCallback != null) {
            currentButtonsCallback = buttonsCallback;
            dialogBuilder.callback(buttonCallback);
            dialogBuilder.cancelListener(cancelCallback);
        }

        // loading dialogs cannot be dismissed by the user
        if(theme.equals(THEME_LIGHT_LOAD) || theme.equals(THEME_DARK_LOAD)) {
            dialogBuilder.cancelable(false);
        }else {
            dialogBuilder.cancelable(true);
        }
        // The false argument keeps the layout out of a scroll view. styleCustomView expects this
        // layout to contain dialog_content, dialog_content_icon and dialog_progress.
        dialogBuilder.customView(R.layout.dialog_custom_layout,false);
        MaterialDialog dialog = dialogBuilder.build();
        styleCustomView(dialog,theme,messageResourceId,messageArgument);
        return dialog;
    }

    /**
     * Everything depends on the text view: if the layout lacks dialog_content, nothing is styled.
     * When it exists, the icon and progress views are assumed present too. Non-load themes show
     * the icon and hide the spinner; the two load themes swap them and tint the spinner.
     */
    private static void styleCustomView(MaterialDialog dialog, String theme, int messageResourceId, String messageArgument){
        TextView textView = (TextView)dialog.getCustomView().findViewById(R.id.dialog_content);
        if(textView!=null){
            ImageView icon = (ImageView) dialog.getCustomView().findViewById(R.id.dialog_content_icon);
            ProgressBar progress = (ProgressBar) dialog.getCustomView().findViewById(R.id.dialog_progress);
            icon.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            int textColor = R.color.button_label_text_color;
            switch(theme){
                case DialogUtil.THEME_DARK_ERROR:
                    textColor = R.color.dialog_orange;
                    break;
                case DialogUtil.THEME_DARK_INFO:
                    textColor = R.color.dialog_blue;
                    break;
                case DialogUtil.THEME_DARK_OK:
                    textColor = R.color.dialog_green;
                    break;
                case DialogUtil.THEME_DARK_LOAD:
                    textColor = R.color.dialog_yellow;
                    icon.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    // LightingColorFilter multiplies each RGB channel by the first color's RGB,
                    // here zero, and then adds the second color. Every pixel of the spinner
                    // therefore becomes dialog_yellow while keeping its own alpha.
                    progress.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000, dialog.getContext().getResources().getColor(R.color.dialog_yellow)));
                    break;
                case DialogUtil.THEME_LIGHT_ERROR:
                case DialogUtil.THEME_LIGHT_INFO:
                case DialogUtil.THEME_LIGHT_OK:
                    textColor = R.color.button_label_text_color;
                    break;
                case DialogUtil.THEME_LIGHT_LOAD:
                    textColor = R.color.button_label_text_color;
                    icon.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    // Same tint as the dark load case, using the button label color instead.
                    progress.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000, dialog.getContext().getResources().getColor(R.color.button_label_text_color)));
                    break;
            }
            textView.setTextColor(dialog.getContext().getResources().getColor(textColor));
            // With 0, the text view keeps the layout's text. A non-empty argument is substituted
            // with String.format; for example, a resource "Delete %s?" with "Trip" gives "Delete
            // Trip?". A null or empty argument shows the resource text as is, placeholders
            // included.
            if(messageResourceId!=0) {
                String contentString;
                if (messageArgument != null && !messageArgument.isEmpty()) {
                    String tmpString = dialog.getContext().getResources().getString(messageResourceId);
                    contentString = String.format(tmpString, messageArgument);
                    textView.setText(contentString);

                } else
                    textView.setText(messageResourceId);
            }
            // The icon is set even when a load theme has hidden it.
            int iconId = getIconRes(theme);
            icon.setImageResource(iconId);
        }
    }

    /**
     * Dark themes use the colored icons and light themes the white variants. An unknown theme
     * falls back to the white info icon.
     */
    private static int getIconRes(String theme){
        int iconId = R.drawable.popup_icon_info_white;
        switch (theme){
            case DialogUtil.THEME_DARK_ERROR:
                iconId = R.drawable.popup_icon_error;
                break;
            case DialogUtil.THEME_DARK_INFO:
                iconId = R.drawable.popup_icon_info;
                break;
            case DialogUtil.THEME_DARK_LOAD:
                iconId = R.drawable.popup_icon_loading;
                break;
            case DialogUtil.THEME_DARK_OK:
                iconId = R.drawable.popup_icon_ok;
                break;
            case DialogUtil.THEME_LIGHT_ERROR:
                iconId = R.drawable.popup_icon_error_white;
                break;
            case DialogUtil.THEME_LIGHT_INFO:
                iconId = R.drawable.popup_icon_info_white;
                break;
            case DialogUtil.THEME_LIGHT_LOAD:
                iconId = R.drawable.popup_icon_loading_white;
                break;
            case DialogUtil.THEME_LIGHT_OK:
                iconId = R.drawable.popup_icon_ok_white;
                break;
        }
        return iconId;
    }

    /**
     * Sets the background and button label colors. Only THEME_LIGHT_INFO colors a neutral button,
     * so other themes leave that label at the library default.
     */
    private static void applyTheme(String theme, MaterialDialog.Builder dialogBuilder){
        switch(theme){
            case DialogUtil.THEME_DARK_ERROR:
                dialogBuilder.backgroundColorRes(R.color.dialog_dark);
                dialogBuilder.positiveColorRes(R.color.dialog_orange);
                dialogBuilder.negativeColorRes(R.color.dialog_orange);
                break;
            case DialogUtil.THEME_DARK_INFO:
                dialogBuilder.backgroundColorRes(R.color.dialog_dark);
                dialogBuilder.positiveColorRes(R.color.dialog_blue);
                dialogBuilder.negativeColorRes(R.color.dialog_blue);
                break;
            case DialogUtil.THEME_DARK_LOAD:
                dialogBuilder.backgroundColorRes(R.color.dialog_dark);
                dialogBuilder.positiveColorRes(R.color.dialog_yellow);
                dialogBuilder.negativeColorRes(R.color.dialog_yellow);
                break;
            case DialogUtil.THEME_DARK_OK:
                dialogBuilder.backgroundColorRes(R.color.dialog_dark);
                dialogBuilder.positiveColorRes(R.color.dialog_green);
                dialogBuilder.negativeColorRes(R.color.dialog_green);
                break;
            case DialogUtil.THEME_LIGHT_ERROR:
                dialogBuilder.backgroundColorRes(R.color.dialog_orange);
                dialogBuilder.positiveColorRes(R.color.button_label_text_color);
                dialogBuilder.negativeColorRes(R.color.button_label_text_color);
                break;
            case DialogUtil.THEME_LIGHT_INFO:
                dialogBuilder.backgroundColorRes(R.color.dialog_blue);
                dialogBuilder.positiveColorRes(R.color.button_label_text_color);
                dialogBuilder.negativeColorRes(R.color.button_label_text_color);
                dialogBuilder.neutralColorRes(R.color.button_label_text_color);
                break;
            case DialogUtil.THEME_LIGHT_LOAD:
                dialogBuilder.backgroundColorRes(R.color.dialog_yellow);
                dialogBuilder.positiveColorRes(R.color.button_label_text_color);
                dialogBuilder.negativeColorRes(R.color.button_label_text_color);
                break;
            case DialogUtil.THEME_LIGHT_OK:
                dialogBuilder.backgroundColorRes(R.color.dialog_green);
                dialogBuilder.positiveColorRes(R.color.button_label_text_color);
                dialogBuilder.negativeColorRes(R.color.button_label_text_color);
                break;

        }
    }

    /**
     * Receives answers for dialogs built with it. dialogId is the value stored by the latest
     * buildDialog call, and dialog is null when the answer comes from a cancel.
     */
    public interface TogetherDialogCallback{
        void onNegative(MaterialDialog dialog, int dialogId);
        void onPositive(MaterialDialog dialog, int dialogId);
    }

}
