/*
 * Lets the user create or edit one photo entry. It reads a local id and an optional album from the
 * launching intent, then either loads the existing photo row from the content provider or starts
 * an empty screen. The user can pick an image from the gallery, take one with the camera, or open
 * the photo editor. Each chosen path becomes part of an ImageResponse that is sent to the bound
 * service for upload, and the bus handlers later copy server ids back or close the screen after a
 * delete. Duration, snapshot and Ken Burns changes are kept in fields and sent by
 * savePhotoBeforeFinish when the user leaves through home or back, which also asks the albums
 * linked to this photo to retranscode.
 */
package ru.cyvavo.together.views.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.PhotoEditorActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.SavePhotoActivity;
import ru.cyvavo.together.commands.album.BaseAlbumContentChangeCommand;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.PhotoData;
import ru.cyvavo.together.events.manager.upload.photo.CreateOrUpdatePhotoEvent;
import ru.cyvavo.together.events.manager.upload.photo.DeletePhotoEvent;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;
import ru.cyvavo.together.model.gson.image.ImageResponse;
import ru.cyvavo.together.utils.ConvertDataUtil;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.utils.PickImagesUtil;
import ru.cyvavo.together.utils.TimeUtil;
import ru.cyvavo.together.views.contentcontainer.IContentContainer;
import ru.cyvavo.together.views.contentcontainer.OnEditActionsClickListener;
import ru.cyvavo.together.views.controls.ActionsRowButton;
import ru.cyvavo.together.views.controls.BaseRowButton;
import ru.cyvavo.together.views.controls.RangeRowButton;
import ru.cyvavo.together.views.controls.SwitchRowButton;

/**
 * Setup order is onViewCreated, then readIntent, then init. Bus registration happens in init and
 * is undone in onBackPressed.
 */
public class SavePhotoFragment extends BaseActivityFragment {


    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. The editor
     * launch uses the literal 1134, which is matched the same way.
     */
    private static final int SELECT_PICTURE_REQUEST_CODE = 0x1A;
    private static final int TAKE_PICTURE_REQUEST_CODE = 0x1B;
    /**
     * Relative to the external storage root. createSnapshotEmptyFile creates it there, and
     * onActivityResult prepends it to the temp file name to build the path handed to
     * uploadImageByPath.
     */
    private static final String SNAPSHOT_DIRECTORY = "/together/snapshot";

    /**
     * Item ids for the two context menu entries, dispatched in onContextItemSelected.
     */
    private static final int CREATE_IMAGE_USING_CAMERA = 0x0F;
    private static final int CREATE_IMAGE_FROM_LIBRARY = 0x10;

    /**
     * -1 means a new photo. readIntent overwrites it from the "localId" extra, and init uses it to
     * choose between loading a stored row and the new-photo path.
     */
    protected int localId = -1;

    private IContentContainer contentBlock;
    private ActionsRowButton actionsBtn;
    private RangeRowButton rangeBtn;
    private SwitchRowButton switchButton;
    /**
     * Stays null unless the intent carries a non-empty album id or title. It is passed into every
     * upload PhotoData.
     */
    private ShortAlbumResponse currentAlbum;

    /**
     * -1 means no pending change. The seek bar sets it with a 2 s floor, and it is reset to -1
     * after each queued upload.
     */
    private int lastDurationChange = -1; // тут хранится последнее значение, которое было выбрано пользователем, перед тем, как его отправили на сервер

    /**
     * Null until a stored row is loaded or the first image is chosen. Every later step changes
     * this same object.
     */
    private ImageResponse currentImage;

    /**
     * snapshotChanged is set by any picker, camera or editor result and cleared once an upload is
     * queued.
     */
    private boolean snapshotChanged = false;
    /**
     * kenBurnsEffectChanged is true while the switch differs from kenBurnsEffectoriginalState.
     */
    private boolean kenBurnsEffectChanged = false;
    private boolean kenBurnsEffectoriginalState = false;
    /**
     * These flags make the bus handlers ignore events this screen did not ask for.
     */
    private boolean isWaitingForCreationEvent = false;
    private boolean isWaitingForDeleteEvent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        this.setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_save_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // readIntent must run first, because init branches on localId.
        readIntent();
        init();
    }

    private void readIntent(){
        Intent callIntent = getActivity().getIntent();
        localId = callIntent.getIntExtra("localId", -1);
        //Остальные данные получим из базы

        String albumMongoId = callIntent.getStringExtra("albumMongoId");
        String albumTitle = callIntent.getStringExtra("albumTitle");
        // An album is attached when either value is non-empty. The missing value stays null in the
        // object.
        if ((albumMongoId != null && !albumMongoId.isEmpty()) ||
                (albumTitle != null && !albumTitle.isEmpty())) {
            currentAlbum = new ShortAlbumResponse();
            currentAlbum.mongoId = albumMongoId;
            currentAlbum.title = albumTitle;
        }
    }

    private void init(){

        // Paired with unsubscribe in onBackPressed, so the @Subscribe handlers below receive
        // events while the screen is open.
        subscribe();

        contentBlock = (IContentContainer) getView().findViewById(R.id.photo_content_block);
        rangeBtn = (RangeRowButton) getView().findViewById(R.id.rangeButton);
        actionsBtn = (ActionsRowButton) getView().findViewById(R.id.actionsButton);

        actionsBtn.setTrimLabel(R.string.btn_label_modify_image);
        actionsBtn.setOnEditActionsListener(onChangePreviewClick);
        switchButton = (SwitchRowButton) getView().findViewById(R.id.fragment_save_photo_checkbox_ken_burns);

        // Starts with an empty preview. initExistingPhoto or uploadImageByPath replaces it later.
        contentBlock.getPhotoPreview().setScreen("", "");
        contentBlock.setEditable(true);

        contentBlock.setOnPreviewClickListener(onChangePreviewClick);

        // For a new photo this shows the 2 s default. currentImage is still null here, so only the
        // label and content block change.
        if(localId == -1){
            changeTime(2f); // Default duration
        }

        rangeBtn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress,
                                          boolean fromUser) {
                // Each seek bar step is 0.3 s, so progress 10 gives 3.0 s.
                float secondsLong = progressToSeconds(progress);
                if (fromUser) {
                    // A user move is rounded and stored as the pending duration. For example,
                    // progress 5 gives 1.5 s, which rounds to 2, and anything lower is raised to
                    // 2.
                    lastDurationChange = Math.round(secondsLong);
                    if(lastDurationChange < 2) lastDurationChange = 2;
                    // Progress below 3 (under 0.9 s) snaps back to 3. That setProgress call fires
                    // this listener again with fromUser false, and that second call updates the
                    // label.
                    if(progress < 3) {
                        seekbar.setProgress(3);
                        return;
                    }
                }
                // Programmatic changes, such as rangeBtn.setProgress in initExistingPhoto, only
                // refresh the time label and preview duration. They also write the rounded value
                // into currentImage when one exists.
                changeTime(secondsLong);
            }
        });

        // If an image is already held, the row is not reloaded and the new-photo branch runs
        // instead.
        if (localId != -1 && currentImage == null){
            //Существующая фотография: загружаем ее из базы
            initExistingPhoto();
        } else {
            // New photos default to the Ken Burns effect on.
            switchButton.setIsSwitched(true);
            kenBurnsEffectoriginalState = true;
            // With no image yet, this turns trimming off on both the preview and the actions
            // button.
            checkIsTrimmable();
            switchButton.setOnChangeListener(new BaseRowButton.OnChangeListener() {
                @Override
                public void onChange(BaseRowButton.ChangeTypes type, Object data) {
                    if (data instanceof Boolean){
                        boolean isChecked = (Boolean)data;
                        // Before any image is picked there is nothing to change. The switch state
                        // still reaches uploadImageByPath through kenBurnsEffectChanged.
                        if (currentImage != null){
                            if (isChecked){
                                currentImage.addKenBurnsEffect();
                            } else {
                                currentImage.removeKenBurnsEffect();
                            }
                        }
                        kenBurnsEffectChanged = isChecked != kenBurnsEffectoriginalState;
                    }
                }
            });
        }
    }

    private void initExistingPhoto(){
        TLog.d(this, "Init existing photo");
        ga.trackView("Appear to Edit photo");
        // Builds the row URI by appending localId to the photo content URI and queries all columns
        // of that row.
        Uri photoIdUri = ContentUris.withAppendedId(Contract.PHOTO_CONTENT_URI, localId);
        Cursor c = getActivity().getContentResolver().query(photoIdUri, null, null, null, null);

        // A null cursor or an empty result means the row cannot be shown, so the activity is
        // closed.
        if (c == null){
            TLog.e(this, "Fatal. Can't init existing photo");
            getActivity().finish();
        } else if (c.moveToFirst()){
            ContentValues cv = new ContentValues();
            // Copies the first row into ContentValues so that ConvertDataUtil can build the
            // ImageResponse. The cursor is closed right after.
            DatabaseUtils.cursorRowToContentValues(c, cv);

            currentImage = ConvertDataUtil.convertImageContentValues(cv);
            c.close();

            contentBlock.setContentId(localId);
            // changeTime sets the label, then setProgress moves the bar. A duration of 3 gives
            // progress round(3 / 0.3) = 10, which fires the seek listener with fromUser false.
            changeTime(currentImage.duration);
            rangeBtn.setProgress(secondsToProgress(currentImage.duration));
            contentBlock.getPhotoPreview().setScreen(currentImage.imageUrlOriginal, currentImage.imageLocalUrl);
            checkIsTrimmable();
            // The listener is attached only after the switch is set from the loaded row, so that
            // initial state never reaches it.
            switchButton.setIsSwitched(currentImage.isKenBurnsActivated());
            kenBurnsEffectoriginalState = currentImage.isKenBurnsActivated();
            switchButton.setOnChangeListener(new BaseRowButton.OnChangeListener() {
                @Override
                public void onChange(BaseRowButton.ChangeTypes type, Object data) {
                    if (data instanceof Boolean){
                        boolean isChecked = (Boolean)data;
                        if (isChecked){
                            currentImage.addKenBurnsEffect();
                        } else {
                            currentImage.removeKenBurnsEffect();
                        }
                        // Compared with the loaded state, so switching back to the original clears
                        // the change. New photos get a similar listener in init.
                        kenBurnsEffectChanged = isChecked != kenBurnsEffectoriginalState;
                    }
                }
            });
        } else {
            TLog.e(this, "Fatal. Can't init existing photo. Cursor is empty.");
            c.close();
            getActivity().finish();
        }
    }


    /**
     * Rounds to whole seconds with a 2 s floor, so 1.2 becomes 2 and 4.6 becomes 5. The result
     * goes to currentImage, the time label and the content block.
     */
    protected void changeTime(float seconds) {
        int secint = Math.round(seconds);
        if (secint < 2) secint = 2;
        if(currentImage != null) currentImage.duration = secint;

        String time = TimeUtil.secondsToDuration(secint);
        rangeBtn.setTimeLabel(time);
        contentBlock.setDuration(secint);
    }

    /**
     * Only gallery results come here. A null intent is ignored.
     */
    private void createImage(Intent data){
        if (data != null){

            //Если загружаем из случайного источника или возвращение, то создаем фотку
            Uri selectedImageUri = data.getData();
            String imageLocalPath = getFilePathFromUri(selectedImageUri);
            uploadImageByPath(imageLocalPath);
        }
    }

    /**
     * Shared by the gallery, camera and editor results, and a null or empty path is ignored. The
     * first call builds the ImageResponse with the current localId and either the pending duration
     * or 2 s. Later calls only replace the local path on the same object.
     */
    private void uploadImageByPath(String imageLocalPath){
        TLog.d(this, "Create image by path ", imageLocalPath);
        if (imageLocalPath != null && !imageLocalPath.isEmpty()){
            if (currentImage == null){
                currentImage = new ImageResponse();
                currentImage.addKenBurnsEffect();
                currentImage.localId = localId;
                // lastDurationChange is -1 until the user moves the bar, which is why the test is
                // > 0.
                currentImage.duration = lastDurationChange > 0 ? lastDurationChange : 2.0F;
                if (model.auth.getUserRemoteId() != null){
                    currentImage.userMongoId = model.auth.getUserRemoteId();
                }
            }

            currentImage.imageLocalUrl = imageLocalPath;
            // A new image starts with the effect added and loses it here when the switch is off,
            // which holds when the change flag equals the original state.
            if (kenBurnsEffectChanged == kenBurnsEffectoriginalState) currentImage.removeKenBurnsEffect();
            //Обновить картинку
            contentBlock.getPhotoPreview().setScreen(currentImage.imageUrlOriginal, currentImage.imageLocalUrl);
            checkIsTrimmable();
            //Отправить команду на сохранение
            if (getService() != null){
                // Set before the request so that the next CreateOrUpdatePhotoEvent is accepted by
                // onPhotoCreateUpdate.
                isWaitingForCreationEvent = true;
                getService().uploadData(12, 1, new PhotoData(currentImage.localId, currentImage, currentAlbum, snapshotChanged, imageLocalPath, null));
                // Cleared after queueing so that leaving the screen does not send the same change
                // again.
                snapshotChanged = false;
                lastDurationChange = -1;
            }
        }
    }

    /**
     * Sends one more upload only when the duration, snapshot or Ken Burns state changed and both a
     * service and an image exist. A creation that is still pending is logged, but nothing waits
     * for it.
     */
    private void savePhotoBeforeFinish(){
        //Еще не создалось, ждем...
        if (isWaitingForCreationEvent){
            TLog.e(this, "Still waiting for previous creation");
        }
        //Если изменения были, то сохранить все изменения, доотправить
        if ((lastDurationChange > 0 || snapshotChanged || kenBurnsEffectChanged) && getService() != null && currentImage != null) {
            // A pending seek bar value replaces whatever changeTime last stored.
            if (lastDurationChange > 0) currentImage.duration = lastDurationChange;
            getService().uploadData(12, 1, new PhotoData(currentImage.localId, currentImage, currentAlbum, snapshotChanged, currentImage.imageLocalUrl, null));
            lastDurationChange = -1;
            snapshotChanged = false;
            // Retranscoding is requested right after the upload is queued.
            runTranscodeForAlbums();
        }
    }

    final private void runTranscodeForAlbums(){
        // Link rows are matched by the current image's localId, which holds the created id for a
        // new photo.
        Cursor c = getFragmentActivity().getContentResolver().query(Contract.RECORD_ALBUM_CONTENT_URI, new String[]{"_id", "albumID"}, "recordID=?", new String[]{String.valueOf(currentImage.localId)}, null);
        int albumIdFieldIndex;
        // Reads albumID from every link row, moving the cursor with an explicit moveToNext for
        // getCount rows. Rows are skipped when app or its composeController is null, and the
        // cursor is closed on both non-null paths.
        if (c != null && c.moveToFirst()) {
            albumIdFieldIndex = c.getColumnIndex("albumID");
            for (int i = 0; i < c.getCount() ; i++) {
                if (app != null && app.composeController != null) {
                    int albumId = c.getInt(albumIdFieldIndex);
                    runTranscodeForAlbum(albumId);
                }
                c.moveToNext();
            }
            c.close();
        } else if (c != null) {
            c.close();
        }
    }

    /**
     * The parameter shadows the field localId and holds the album's local id. It is wrapped in
     * AlbumData marked for retranscode, and an anonymous command subclass with action type 0 runs
     * retranscode.
     */
    final private void runTranscodeForAlbum(int localId){

        AlbumData data = new AlbumData();
        data.setAlbumLocalId(localId);
        data.setNeedRetranscode(true);
        BaseAlbumContentChangeCommand cmd = new BaseAlbumContentChangeCommand(data,null) {
            @Override
            public int getCommandActionType() {
                return 0;
            }
        };
        cmd.retranscode();
    }


    /**
     * Closes the activity without any request when there is no image or it was never stored.
     * Otherwise it queues the delete and waits for DeletePhotoEvent. With no service, nothing
     * happens at all.
     */
    protected void deleteImage(){
        if (currentImage == null){
            TLog.e(this, "Can't remove image. Current image is null.");
            if (getActivity() != null) getActivity().finish();
        } else if (currentImage.localId == -1){
            TLog.e(this, "Can't remove image. LocalId is undefined.");
            if (getActivity() != null) getActivity().finish();
        } else if (getService() != null){
            isWaitingForDeleteEvent = true;
            getService().uploadData(12, 2, new PhotoData(currentImage.localId, currentImage.mongoId, false));
        }
    }

    @Subscribe
    public void onPhotoCreateUpdate(CreateOrUpdatePhotoEvent event) {
        // Handles only the first event after an upload request. The flag is cleared even when the
        // event's data does not match.
        if (isWaitingForCreationEvent){
            isWaitingForCreationEvent = false;
            TLog.d(this, "On photo create/update complete");
            PhotoData internalData = (PhotoData)event.getInternalData();
            // Ids and URLs are copied only when the event carries the same local path as the image
            // held now.
            if (internalData != null && internalData.getInternalImage() != null
                    && currentImage.imageLocalUrl != null
                    && currentImage.imageLocalUrl.equals(internalData.getLocalImageUrl())){
                currentImage.localId = internalData.getImageId();
                currentImage.mongoId = internalData.getMongoId();
                currentImage.imageUrl = internalData.getInternalImage().imageUrl;
                currentImage.imageLocalUrl = internalData.getLocalImageUrl();
                currentImage.imageUrlOriginal = internalData.getInternalImage().imageUrlOriginal;
            }
            // A fault shows the error dialog even if the ids were already copied above.
            if (event.getIsFault()){
                openDialog(DialogUtil.DIALOG_IMAGE_CREATION_ERROR);
            }
        }
    }

    @Subscribe
    public void onPhotoRemoved(DeletePhotoEvent event) {
        // Finishing here rather than in deleteImage keeps the screen open until the deletion is
        // reported.
        if (isWaitingForDeleteEvent){
            isWaitingForDeleteEvent = false;
            getActivity().finish();
        }
    }

    /**
     * Returns null for a null URI, a missing scheme, or a scheme other than content or file.
     * Content paths under external storage are made relative: with root /sdcard,
     * /sdcard/DCIM/a.jpg becomes /DCIM/a.jpg, the same form that checkIsTrimmable prefixes again.
     */
    private String getFilePathFromUri(Uri imageUri){
        String imagePath = null;
        if (imageUri != null){
            String scheme = imageUri.getScheme();
            if (scheme != null && !scheme.isEmpty()){
                if (scheme.equals("content")){
                    imagePath = PickImagesUtil.getPath(getActivity(), imageUri);
                    String envPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    if (imagePath != null && imagePath.startsWith(envPath)){
                        imagePath = imagePath.substring(envPath.length());
                    }
                } else if (scheme.equals("file")){
                    imagePath = imageUri.getPath();
                }
            }
        }
        return imagePath;
    }

    /**
     * The range button is registered only while the menu opens, so it does not stay registered for
     * context menus afterwards.
     */
    public void showContextChooser() {

        registerForContextMenu(rangeBtn);
        getActivity().openContextMenu(rangeBtn);
        unregisterForContextMenu(rangeBtn);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.context_create_photo_title);
        menu.add(Menu.NONE, CREATE_IMAGE_USING_CAMERA, Menu.NONE, R.string.context_create_photo_using_camera);
        menu.add(Menu.NONE, CREATE_IMAGE_FROM_LIBRARY, Menu.NONE, R.string.context_create_photo_from_library);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case CREATE_IMAGE_USING_CAMERA:
                chooseImageUsingCamera();
                break;
            case CREATE_IMAGE_FROM_LIBRARY:
                chooseImageFromLibrary();
                break;
        }

        return super.onContextItemSelected(item);
    }

    private void chooseImageFromLibrary(){
        app.acquireBinding();
        Intent intent = new Intent();

        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE_REQUEST_CODE);
    }

    private void chooseImageUsingCamera(){
        app.acquireBinding();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens when no activity can handle the capture intent.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createSnapshotEmptyFile();
                if(photoFile == null ) return;
            } catch (IOException ex) {
                TLog.e(this, "Can't create temp snapshot file ", ex.getMessage());
                return;
            }

            // The camera writes into the given file. onActivityResult then rebuilds the path from
            // SNAPSHOT_DIRECTORY and tempSnapshotName.
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(photoFile));
            startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
        }
    }

    /**
     * Holds "/" plus the temp file name from the camera launch until its result, and is cleared
     * after use.
     */
    private String tempSnapshotName;
    private File createSnapshotEmptyFile() throws IOException {
        File image, directory = new File(Environment.getExternalStorageDirectory(), SNAPSHOT_DIRECTORY);
        // The directory is created when missing. If createTempFile throws IOException, the caller
        // logs it and starts no camera.
        directory.mkdirs();
        // createTempFile adds generated characters between the prefix and the suffix, so each
        // snapshot gets a new .jpg name.
        image = File.createTempFile("/2gzr_" + Calendar.getInstance().getTimeInMillis(), ".jpg", directory);
        tempSnapshotName = "/" + image.getName();
        return image;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_photo_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home saves pending changes and then closes the screen. Delete first asks for
        // confirmation, and the actual delete runs from dialogOnClickListener.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                savePhotoBeforeFinish();
                getActivity().finish();
                break;
            case R.id.sp_menu_delete:
                openDialog(DialogUtil.DIALOG_CONFIRM_DELETE_IMAGE);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Needs a local image path. The editor result returns under request code 1134, with the new
     * path in the "localImageUrl" extra.
     */
    private void goToPhotoEditor(){

        if (currentImage == null || currentImage.imageLocalUrl == null || currentImage.imageLocalUrl.isEmpty()){
             return;
        }

        Intent intent = new Intent(getActivity(), PhotoEditorActivity.class);
        intent.putExtra("localImageId", currentImage.localId);
        intent.putExtra("localImagePath", currentImage.imageLocalUrl);
        startActivityForResult(intent, 1134);
    }

    /**
     * Trimming is enabled only when the local file exists. Paths starting with /mnt/ are used as
     * they are; other paths are read as relative to external storage, so /DCIM/a.jpg under /sdcard
     * is checked as /sdcard/DCIM/a.jpg.
     */
    private void checkIsTrimmable(){

        if (currentImage == null || currentImage.imageLocalUrl == null || currentImage.imageLocalUrl.isEmpty()){
            contentBlock.getPhotoPreview().setTrimable(false);
            actionsBtn.setTrimable(false);
            return;
        }

        File f = null;
        String localUrl = currentImage.imageLocalUrl;
        if (localUrl.startsWith("/mnt/")){
            f = new File(localUrl);
        } else {
            f = new File(Environment.getExternalStorageDirectory() + localUrl);
        }

        if (f == null || !f.exists()){
            contentBlock.getPhotoPreview().setTrimable(false);
            actionsBtn.setTrimable(false);
        } else {
            contentBlock.getPhotoPreview().setTrimable(true);
            actionsBtn.setTrimable(true);
        }
    }

    /**
     * Shared by the preview and the actions button: trim opens the editor, and the action opens
     * the camera or library chooser.
     */
    private OnEditActionsClickListener onChangePreviewClick = new OnEditActionsClickListener() {
        @Override
        public void onTrim() {
            goToPhotoEditor();
        }

        @Override
        public void onActionClick() {
            showContextChooser();
        }
    };


    /**
     * Saves pending changes and unsubscribes, but does not finish the activity itself, unlike the
     * home item.
     */
    @Override
    public void onBackPressed() {
        savePhotoBeforeFinish();
        unsubscribe();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each successful branch marks the snapshot as changed before uploading. Cancelled results
        // leave all state untouched.
        switch (requestCode){
            case SELECT_PICTURE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK){
                    snapshotChanged = true;
                    createImage(data);
                }
                break;
            case TAKE_PICTURE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK){
                    snapshotChanged = true;
                    // The path is rebuilt from the saved temp name instead of being read from
                    // data, which gives a path relative to external storage.
                    uploadImageByPath(SNAPSHOT_DIRECTORY + tempSnapshotName);
                    tempSnapshotName = null;
                }
                break;
            case 1134:
                if (resultCode == Activity.RESULT_OK && data != null){
                    String localImageUrl = data.getStringExtra("localImageUrl");
                    snapshotChanged = true;
                    uploadImageByPath(localImageUrl);
                }
                break;
        }
    }

    /**
     * Either answer closes the dialog first. Only a positive answer on the delete confirmation
     * calls deleteImage.
     */
    private DialogUtil.TogetherDialogCallback dialogOnClickListener = new DialogUtil.TogetherDialogCallback() {
        @Override
        public void onPositive(MaterialDialog dialog, int dialogId) {
            closeDialog();
            if(dialogId == DialogUtil.DIALOG_CONFIRM_DELETE_IMAGE){
                deleteImage();
            }
        }

        @Override
        public void onNegative(MaterialDialog dialog, int dialogId) {
            closeDialog();
        }
    };

    /**
     * A fixed 0.3 s per step. secondsToProgress is the rounded inverse: 2 s maps to progress 7
     * (6.67 rounded), and progress 7 maps back to 2.1 s.
     */
    private float progressToSeconds(int progress){
        return (float)progress * 0.3F;
    }

    private int secondsToProgress(float seconds){
        return Math.round(seconds / 0.3F);
    }

    @Override
    protected MaterialDialog createDialog(int dialogType) {
        MaterialDialog result = null;
        switch (dialogType){
            case DialogUtil.DIALOG_CONFIRM_DELETE_IMAGE:
                result = DialogUtil.dialog(getActivity(), getDialogTheme(dialogType), dialogType, 0, null, dialogOnClickListener);
                break;
            case DialogUtil.DIALOG_IMAGE_CREATION_ERROR:
                result = DialogUtil.dialog(getActivity(), getDialogTheme(dialogType), dialogType);
                break;
            default:
                result = super.createDialog(dialogType);
                break;
        }
        return result;
    }

    @Override
    protected String getDialogTheme(int dialogType) {
        switch (dialogType){
            case DialogUtil.DIALOG_CONFIRM_DELETE_IMAGE:
            case DialogUtil.DIALOG_IMAGE_CREATION_ERROR:
                return "DialogLightError";
        }
        return super.getDialogTheme(dialogType);
    }

    @Override
    public SavePhotoActivity getFragmentActivity() {
        return getActivity() != null && getActivity() instanceof SavePhotoActivity
                ? (SavePhotoActivity) getActivity() : null;
    }
}
