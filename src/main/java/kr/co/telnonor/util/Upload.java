/*
 * Lets the user pick or capture a file (camera photo, gallery image, gallery video or any
 * document) and, after confirming its size, passes its local path to an upload task. onCreate
 * first makes sure WRITE_EXTERNAL_STORAGE is held, then shows a four-item chooser.
 * attachMenuListener creates the iWOX folders, and switchCase starts the matching picker under its
 * own request code. onActivityResult turns the returned Uri into a filesystem path held in
 * mPhysicalPath; images go through PictureManageActivity first, which sends back the final path
 * and size. The confirm dialog reads mPhysicalPath and mTotalFileSize and calls uploadProcess,
 * while cancels, denials and failures end the activity with finish().
 */
package kr.co.telnonor.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Toast;

import co.kr.tellerix.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

/**
 * The activity has no layout of its own. Everything the user sees is a permission dialog, the
 * chooser or confirm dialog, or another app's activity.
 */
public class Upload extends Activity {
    /**
     * Singleton taken once per instance; every toLog call in this class goes through it with the
     * "d" tag.
     */
    private final Share share = Share.getInstance();
    private final String className = getClass().getName();

    /**
     * Folder names added to the external storage root in initPath; a root of /storage/emulated/0
     * gives /storage/emulated/0/iWOX/PICTURE and /storage/emulated/0/iWOX/VIDEO.
     */
    private final String PATH_IWOX_ROOT_DIR = "/iWOX";
    private final String PATH_IWOX_PICTURE_DIR = "/PICTURE";
    private final String PATH_IWOX_VIDEO_DIR = "/VIDEO";
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to know which
     * picker or step returned. IMAGE_CONVERT serves both camera and gallery images once they have
     * been handed to PictureManageActivity.
     */
    private final static int CAMERA_SHOOT = 100;
    private final static int GET_PICTURE = 200;
    private final static int GET_VIDEO = 400;
    private final static int IMAGE_CONVERT = 1000;
    /**
     * Extra keys read back from PictureManageActivity's result in the IMAGE_CONVERT case: the
     * final path, the name, and the size as a float.
     */
    public static final String NEW_FILE_PATH = "NEW_FILE_PATH";
    public static final String NEW_FILE_NAME = "NEW_FILE_NAME";
    public static final String NEW_FILE_SIZE = "NEW_FILE_SIZE";
    /**
     * Extra keys sent to PictureManageActivity: the source image path and the iWOX picture folder.
     */
    public static final String NEW_IMG_FILE_PATH = "IMAGE_FILE_PATH";
    public static final String NEW_IMG_FOLDER_PATH = "IMAGE_NEW_FOLDER_PATH";
    /**
     * Camera output name, joined to the picture folder path. It is not final because switchCase
     * adds the .jpg extension to it before building mPhotoURI.
     */
    private String PREFIX_IMAGE_FILE_NAME = "/iWOX_ima";
    /**
     * Marker compared with the string FileManager.getPath returns in the ALL_TYPE case; a match
     * shows a message and closes the activity.
     */
    private final String GOOGLE_DRIVE = "GOOGLE_DRIVE";
    /**
     * ALL_TYPE is the generic document picker request. MARKET_SEARCH is the store search started
     * when no picker exists, and its result simply ends the activity.
     */
    private final int ALL_TYPE = 600;
    private final int MARKET_SEARCH = 700;
    /**
     * Camera output target, set only when the camera entry is chosen and read back in the
     * CAMERA_SHOOT result.
     */
    private Uri mPhotoURI;

    /**
     * IDs passed to showDialog and built in onCreateDialog.
     */
    private final int DIALOG_SELECT_UPLOADING_FILE = 0;
    private final int DIALOG_UPLOAD_CONFIRM = 1;
    private final int DIALOG_CAN_NOT_FIND_FILE_EXPLORER = 2;

    /**
     * Request code for the app settings screen; its result falls to the default case of
     * onActivityResult, which closes the activity.
     */
    private final int APP_DETAILS_SETTINGS = 999;
    /**
     * onRequestPermissionsResult only handles PERMISSION_WRITE_EXTERNAL_STORAGE.
     */
    private final int PERMISSION_READ_EXTERNAL_STORAGE = 1;
    private final int PERMISSION_WRITE_EXTERNAL_STORAGE = 2;

    private IwoxPreferenceManager mIwoxPref;

    private String mUserID = "";
    private String mPosition = "";
    /**
     * Chooser labels filled in onCreate. Each entry's index is the case switchCase acts on: 0
     * camera, 1 image gallery, 2 video gallery, 3 any file.
     */
    private String[] mFileAttachMenu = new String[4];

    /**
     * Local path of the chosen file, set in onActivityResult and read when the confirm dialog's OK
     * button calls uploadProcess.
     */
    private String mPhysicalPath = "";
    private String sdPath = "";
    private String mIwoxRootFullPath = "";
    private String mIwoxPictureFullPath = "";
    private String mIwoxVideoFullPath = "";
    /**
     * Size of the chosen file in bytes, taken from File.length() or from the NEW_FILE_SIZE extra;
     * the confirm dialog shows it in kilobytes.
     */
    private float mTotalFileSize = 0;

    /**
     * Built from the path strings in initFileObj; they only describe locations until
     * chkDirExisting creates the folders.
     */
    private File mIwoxRootFile = null;
    private File mIwoxPictureFile = null;
    private File mIwoxVideoFile = null;
    private File mIwoxVoiceFile = null;

    /**
     * Only delegates to Activity; no configuration handling of its own.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reads the position extra and user ID and builds the storage paths. If storage permission is
     * already held it shows the chooser at once; otherwise it starts the permission flow, whose
     * outcome arrives in onRequestPermissionsResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        share.toLog("d", className + " - onCreate - 1");

        Intent intent = getIntent();
        // Passed unchanged to the upload task in uploadProcess; it is null if the launching intent
        // lacks the extra.
        mPosition = intent.getStringExtra("position");

        mIwoxPref = IwoxPreferenceManager.getInstance(this);
        mUserID = mIwoxPref.getUserID();
        // An empty stored ID is replaced with a fixed display name.
        if(mUserID.isEmpty())
            mUserID = "iWOX USER";

        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(vmPolicy);

        share.toLog("d", getClass().getName() + " - onCreate - 2");
        // Must run before initFileObj, which builds File objects from the path strings set here.
        initPath();

        share.toLog("d", getClass().getName() + " - onCreate - 3");
        initFileObj();

        share.toLog("d", getClass().getName() + " - onCreate - 4");

        mFileAttachMenu[0] = this.getString(R.string.file_camera_capture);
        mFileAttachMenu[1] = this.getString(R.string.file_camera_album);
        mFileAttachMenu[2] = this.getString(R.string.file_video_album);
        mFileAttachMenu[3] = this.getString(R.string.file_normal);

        // With the permission granted, the chooser appears straight away. Otherwise a rationale
        // dialog or the system prompt comes first, and the chooser is shown later from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            share.toLog("d", getClass().getName()+" - 1" );
            // True after an earlier plain denial, so an explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                share.toLog("d", getClass().getName()+" - 2" );
                showDialogReqPermission();
            }
            else
            {
                share.toLog("d", getClass().getName()+" - 3" );
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_WRITE_EXTERNAL_STORAGE);
            }
        }
        else
        {
            share.toLog("d", getClass().getName()+" - 4" );
            showDialog(DIALOG_SELECT_UPLOADING_FILE);
        }

        share.toLog("d", getClass().getName()+" - 5" );
    }

    /**
     * Handles only the write storage request. On a grant it opens the chooser. On a denial it asks
     * again through the rationale dialog when allowed, otherwise it offers the app settings
     * screen; each refusal path closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE: {
                share.toLog("d", getClass().getName()+" - onRequestPermissionsResult - 1 " );
                // An empty grantResults array, which the platform sends when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    share.toLog("d", getClass().getName()+" - onRequestPermissionsResult - 2 " );
                    showDialog(DIALOG_SELECT_UPLOADING_FILE);
                }
                else
                {
                    share.toLog("d", getClass().getName()+" - onRequestPermissionsResult - 3" );

                    // False after a denial means the user chose not to be asked again. The system
                    // prompt would no longer appear, so only the settings screen can grant the
                    // permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        share.toLog("d", getClass().getName()+" - onRequestPermissionsResult - 4" );
                        showDialogReqPermission();
                    }
                    else
                    {
                        share.toLog("d", getClass().getName()+" - onRequestPermissionsResult - 5" );

                        AlertDialog.Builder builder = new AlertDialog.Builder(Upload.this, R.style.iWOXThemeAlertDialog);
                        builder.setTitle(R.string.permission_requests)
                                .setMessage(getString(R.string.permission_reason_for_read_external_storage) +" "+ getString(R.string.permission_reason_for_external_storage_in_app_settings))
                                .setPositiveButton(R.string.permission_requests_app_settings, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent appDetails = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS) ;
                                        appDetails.setData(Uri.fromParts("package", getPackageName(), null)) ;
                                        // The settings screen returns as APP_DETAILS_SETTINGS and
                                        // ends in the default branch of onActivityResult, which
                                        // finishes; the permission is not checked again.
                                        startActivityForResult(appDetails, APP_DETAILS_SETTINGS) ;
                                    }
                                })
                                .setNegativeButton(R.string.permission_requests_not_now, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Upload.this.finish() ;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        Upload.this.finish() ;
                                    }
                                });

                        builder.create().show();
                    }
                }
                return;
            }
        }
    }

    /**
     * Explains why storage access is needed. Allow issues the system request again, whose answer
     * returns to onRequestPermissionsResult; Deny or dismissing the dialog closes the activity.
     */
    private void showDialogReqPermission()
    {
        share.toLog("d", getClass().getName()+" - showDialogReqPermission - 1");
        AlertDialog.Builder builder = new AlertDialog.Builder(Upload.this, R.style.iWOXThemeAlertDialog);
        builder.setTitle(R.string.permission_requests)
                .setMessage(R.string.permission_reason_for_read_external_storage)
                .setPositiveButton(R.string.btn_allow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User allowed the request
                        share.toLog("d", getClass().getName()+" - showDialogReqPermission - 2");
                        ActivityCompat.requestPermissions(Upload.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_WRITE_EXTERNAL_STORAGE);
                    }
                })
                .setNegativeButton(R.string.btn_deny, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User denied the request
                        share.toLog("d", getClass().getName()+" - showDialogReqPermission - 3");
                        Upload.this.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Upload.this.finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Fills the three path strings that initFileObj and the picker handlers use.
     */
    private void initPath()
    {
        share.toLog("d",getClass().getName()+" - initPath - 1");
        // Paths are built by plain string concatenation, so the only separators are the leading
        // slashes in the constants.
        sdPath = Environment.getExternalStorageDirectory().toString();

        mIwoxRootFullPath =  sdPath + PATH_IWOX_ROOT_DIR;
        mIwoxPictureFullPath = mIwoxRootFullPath + PATH_IWOX_PICTURE_DIR;
        mIwoxVideoFullPath = mIwoxRootFullPath + PATH_IWOX_VIDEO_DIR;

        share.toLog("d",getClass().getName()+" - initPath - sdPath : " + sdPath);
        share.toLog("d",getClass().getName()+" - initPath - mIwoxRootFullPath : " + mIwoxRootFullPath);
        share.toLog("d",getClass().getName()+" - initPath - mIwoxPictureFullPath : " + mIwoxPictureFullPath);
        share.toLog("d",getClass().getName()+" - initPath - mIwoxVideoFullPath : " + mIwoxVideoFullPath);
    }

    private void initFileObj()
    {
        // Creating File objects touches no disk; the folders appear only when chkDirExisting calls
        // mkdir.
        mIwoxRootFile = new File(mIwoxRootFullPath);
        mIwoxPictureFile = new File(mIwoxPictureFullPath);
        mIwoxVideoFile = new File(mIwoxVideoFullPath);
    }

    /**
     * Returns true when the path already exists; otherwise it tries to create it and returns
     * whether mkdir succeeded. mkdir creates only the last path segment, so the parent must exist
     * first, which is why the iWOX root is checked before its PICTURE and VIDEO subfolders.
     */
    private boolean chkDirExisting(File checkDir)
    {
        share.toLog("d",getClass().getName()+" - chkDirExisting - 1" + " - dir : " + checkDir.getAbsolutePath());
        if(!checkDir.exists())
        {
            share.toLog("d",getClass().getName()+" - chkDirExisting - 2");
            boolean result = checkDir.mkdir();
            share.toLog("d",getClass().getName()+" - chkDirExisting - 3" + " - ressult : " + result);
            return result;
        }
        else
        {
            share.toLog("d",getClass().getName()+" - chkDirExisting - 4");
            return  true;
        }
    }

    /**
     * Shared builder factory, so every dialog in onCreateDialog uses the iWOX alert theme.
     */
    private AlertDialog.Builder createDialog()
    {
        return new AlertDialog.Builder(Upload.this, R.style.iWOXThemeAlertDialog);
    }

    /**
     * Builds the dialog for a showDialog id. The activity keeps each created dialog by id and
     * calls this only on first use, so the confirm dialog's size text is fixed by mTotalFileSize
     * when it is first shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        AlertDialog.Builder builder = createDialog();

        switch (id) {
            case DIALOG_SELECT_UPLOADING_FILE: {
                // Tapping an entry calls attachMenuListener with that entry's index; Close ends
                // the activity.
                dialog = builder
                        .setTitle(R.string.file_select_upload_file)
                        .setItems(mFileAttachMenu, attachMenuListener)
                        .setCancelable(true)
                        .setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_UPLOAD_CONFIRM: {
                // Formats kilobytes with up to two decimals and no forced integer digit: 1536
                // bytes gives 1.5Kb, while 512 bytes gives 0.5, printed as .5Kb.
                DecimalFormat df2 = new DecimalFormat(".##");
                dialog = builder
                        .setTitle(R.string.file_upload_confirm)
                        .setMessage(getString(R.string.file_would_like_to_upload) + "\n" + getString(R.string.file_size) + " : " + df2.format(mTotalFileSize / 1024) + "Kb")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                share.toLog("d", className + " - onCreateDialog - DIALOG_UPLOAD_CONFIRM - 1 - mPhysicalPath : " + mPhysicalPath);
                                // Uses whatever path onActivityResult stored by the time OK is
                                // pressed.
                                uploadProcess(mPhysicalPath);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).create();
                break;
            }
            case  DIALOG_CAN_NOT_FIND_FILE_EXPLORER:{
                dialog = builder
                        .setTitle(R.string.file_upload_error_title)
                        .setMessage(getString(R.string.file_can_not_find_hanlde_app))
                        .setPositiveButton(R.string.file_link_play_store, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent goMarket = new Intent(Intent.ACTION_VIEW);
                                // Opens a store search so the user can install a file manager; the
                                // store's result lands in MARKET_SEARCH and closes this activity.
                                goMarket.setData(Uri
                                        .parse("market://search?q=file explorer"));
                                startActivityForResult(goMarket, MARKET_SEARCH);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).create();
                break;
            }
        }

        // Applies to all three dialogs: outside touches are ignored, but cancelling with Back
        // still closes the activity through the cancel listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        return dialog;
    }

    /**
     * Back closes the activity directly. Returning true for every key code consumes all key
     * presses, so none reach the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return true;
    }

    /**
     * Receives the chooser index. Subfolders can only be made once the iWOX root exists, so if the
     * root cannot be created an error is shown and the activity closes instead of calling
     * switchCase.
     */
    DialogInterface.OnClickListener attachMenuListener = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which) {

            share.toLog("d",getClass().getName()+" - onChoice - 1");
            if(chkDirExisting(mIwoxRootFile))
            {
                share.toLog("d",getClass().getName()+" - onChoice - 2");
                switchCase(which);
            }
            else
            {
                share.toLog("d",getClass().getName()+" - onChoice - 3");
                Toast.makeText(Upload.this, R.string.file_attach_error_folder_create_fail, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    /**
     * Starts the picker for the chooser index, each under its own request code so onActivityResult
     * can tell which one answered. An index outside 0 to 3 does nothing.
     */
    private void switchCase(int nIndex)
    {
        share.toLog("d",getClass().getName()+" - switchCase - 1");
        switch (nIndex)
        {
            case 0:
                // The camera writes into shared storage, so it is started only while that storage
                // is mounted; otherwise the activity closes.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    share.toLog("d",getClass().getName()+" - switchCase - 2");
                    if(chkDirExisting(mIwoxPictureFile)) {
                        share.toLog("d",getClass().getName()+" - switchCase - 3");
                        PREFIX_IMAGE_FILE_NAME = PREFIX_IMAGE_FILE_NAME + ".jpg";
                        // The folder's string form plus the name gives e.g.
                        // /storage/emulated/0/iWOX/PICTURE/iWOX_ima.jpg. It is passed as
                        // EXTRA_OUTPUT so the camera writes the photo to that file rather than
                        // returning it in the result intent.
                        mPhotoURI = Uri.fromFile(new File(mIwoxPictureFile + PREFIX_IMAGE_FILE_NAME));
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoURI);
                        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 2000);
                        startActivityForResult(intent, CAMERA_SHOOT);
                    }
                    else
                    {
                        share.toLog("d",getClass().getName()+" - switchCase - 4");
                        Toast.makeText(Upload.this, R.string.file_attach_error_folder_create_fail, Toast.LENGTH_LONG).show();
                    }

                }
                else {
                    share.toLog("d",getClass().getName()+" - switchCase - 5");
                    Toast.makeText(Upload.this, R.string.label_sdcard_is_not_existing, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            case 1:
                if(chkDirExisting(mIwoxPictureFile)) {
                    share.toLog("d",getClass().getName()+" - switchCase - 6");
                    // The picker returns a content Uri, which the GET_PICTURE case resolves to a
                    // path through its _data column.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    try {
                        share.toLog("d",getClass().getName()+" - switchCase - 7");
                        startActivityForResult(intent, GET_PICTURE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    share.toLog("d",getClass().getName()+" - switchCase - 8");
                    Toast.makeText(Upload.this, R.string.file_attach_error_folder_create_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case 2:
                if(chkDirExisting(mIwoxVideoFile)) {
                    share.toLog("d",getClass().getName()+" - switchCase - 9");
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("video/*");
                    try {
                        share.toLog("d",getClass().getName()+" - switchCase - 10");
                        startActivityForResult(intent, GET_VIDEO);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    share.toLog("d",getClass().getName()+" - switchCase - 11");
                    Toast.makeText(Upload.this, R.string.file_attach_error_folder_create_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                share.toLog("d",getClass().getName()+" - switchCase - 12");
                Intent intent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    share.toLog("d",getClass().getName()+" - switchCase - 13");
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                } else {
                    share.toLog("d",getClass().getName()+" - switchCase - 14");
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("file/*");
                }

                // Check that an app can handle the file picker intent
                share.toLog("d",getClass().getName()+" - switchCase - 15");
                PackageManager pm = getApplication().getPackageManager();
                // Checks that some activity can resolve the intent before starting it; if none
                // can, a dialog offers a store search instead.
                List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
                if (apps.size() > 0) {
                    share.toLog("d",getClass().getName()+" - switchCase - 16");
                    try {
                        startActivityForResult(intent, ALL_TYPE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    share.toLog("d",getClass().getName()+" - switchCase - 17");
                    showDialog(DIALOG_CAN_NOT_FIND_FILE_EXPLORER);
                }
                break;
        }
    }

    /**
     * Queries only the _data column for the Uri and returns the first row's value, or null when
     * there is no cursor or no row. The finally block closes the cursor on every path, including
     * the early return.
     */
    public String getDataColumn(Context context, Uri uri, String selection,
                                String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        }finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Maps a Uri to a local path by scheme, compared without regard to case. Content Uris go
     * through getDataColumn, file Uris return their path part, and any other scheme gives null.
     */
    private String getPath(Context context, Uri uri)
    {
        share.toLog("d", className+" - getPath - 1 - Uri : " + uri.toString());
        // Content URI
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            share.toLog("d", className+" - getPath - 11");
            return getDataColumn(context, uri, null, null);
        }
        // File
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            share.toLog("d", className+" - getPath - 12");
            return uri.getPath();
        }
        return null;
    }

    /**
     * Dispatches on every request code started here. Picker results become a local path in
     * mPhysicalPath. Images go to PictureManageActivity first and come back as IMAGE_CONVERT,
     * while videos and generic files go straight to the confirm dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case GET_VIDEO :
            {
                if (resultCode == RESULT_OK)
                    try {
                        Uri uri = data.getData();
                        ContentResolver cr = this.getContentResolver();
                        // Queries all columns of the returned Uri and reads the first row's _data
                        // column as the path; a null cursor or null path throws and is caught
                        // below, closing the activity.
                        Cursor c = cr.query(Uri.parse(uri.toString()), null, null, null, null);
                        c.moveToNext();

                        mPhysicalPath = c.getString(c.getColumnIndex("_data"));
                        c.close();
                        // Turns encoded semicolons and spaces back into characters, so
                        // My%20Clip.mp4 becomes My Clip.mp4; other escapes stay as they are.
                        mPhysicalPath = mPhysicalPath.replaceAll("%3B" , ";");
                        mPhysicalPath = mPhysicalPath.replaceAll("%20" , " ");

                        File file = new File(mPhysicalPath);

                        // Only an existing regular file goes on; File.length() gives its size in
                        // bytes for the confirm dialog.
                        if(file.isFile())
                        {
                            mTotalFileSize = file.length();
                            showDialog(DIALOG_UPLOAD_CONFIRM);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.file_is_abnormal, Toast.LENGTH_LONG).show();
                            finish();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        finish();
                    }
                else
                {
                    Toast.makeText(this,R.string.user_select_cancel, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }
            case ALL_TYPE:
            {
                if (resultCode != RESULT_OK)
                {
                    Toast.makeText(this,R.string.user_select_cancel, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                }

                try{
                    FileManager mFileManager = new FileManager();
                    share.toLog("d", getClass().getName()+" - intent.getData() : "+ data.getData());
                    // The result is either a path or the GOOGLE_DRIVE marker; a null result throws
                    // on equals and is caught below.
                    mPhysicalPath = mFileManager.getPath(Upload.this, data.getData());

                    share.toLog("d", getClass().getName()+" - mPhysicalPath: "+ mPhysicalPath);

                    if(!mPhysicalPath.equals(GOOGLE_DRIVE))
                    {
                        // Uri.decode undoes every percent escape before File.length() reads the
                        // size.
                        File file = new File(Uri.decode(mPhysicalPath));
                        share.toLog("d", getClass().getName()+" - getName: "+file.getName());
                        share.toLog("d", getClass().getName()+" - getAbsolutePath: "+file.getAbsolutePath());
                        mTotalFileSize = file.length();
                        showDialog(DIALOG_UPLOAD_CONFIRM);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.file_can_not_select_google_drive_files, Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
                break;
            }
            case CAMERA_SHOOT :
            {
                if (resultCode == RESULT_OK)

                    try {
                        // mPhotoURI is only set in switchCase and is not saved across recreation
                        // of this activity, so it can be null here. The activity then closes
                        // after the toast.
                        if(mPhotoURI == null) {
                            Toast.makeText(this, R.string.file_attach_error2, Toast.LENGTH_LONG).show();
                            finish();
                            break;
                        }
                        mPhysicalPath = mPhotoURI.toString().substring(7);
                        mPhysicalPath = mPhysicalPath.replaceAll("%3B" , ";");
                        mPhysicalPath = mPhysicalPath.replaceAll("%20"," ");

                        // Scans the captured file so the media store can list it; nothing is done
                        // on completion.
                        MediaScannerConnection
                                .scanFile(
                                        this,
                                        new String[] {mPhysicalPath},
                                        null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            @Override
                                            public void onScanCompleted(
                                                    String path, Uri uri) {
                                            }
                                        });

                        // Pass the captured image on for conversion
                        Intent intent = new Intent(getApplicationContext(), PictureManageActivity.class);
                        // The converter gets the source image and the picture folder to write
                        // into.
                        intent.putExtra(NEW_IMG_FILE_PATH,mPhysicalPath);
                        intent.putExtra(NEW_IMG_FOLDER_PATH,mIwoxPictureFullPath);
                        // The converted file returns as IMAGE_CONVERT. The break below skips the
                        // later finish, so this activity stays alive to receive it.
                        startActivityForResult(intent, IMAGE_CONVERT);
                        break;

                    } catch (Exception e) {
                        e.printStackTrace();
                        finish();
                        break;
                    }
                else
                    Toast.makeText(this, R.string.user_select_cancel, Toast.LENGTH_LONG).show();
                // Reached only after the cancel toast, because every path inside the try block
                // breaks first.
                finish();
                break;
            }
            case GET_PICTURE :
            {
                if (resultCode == RESULT_OK)
                    try {
                        Uri uri = data.getData();
                        ContentResolver cr = this.getContentResolver();
                        Cursor c = cr.query(Uri.parse(uri.toString()), null, null, null, null);
                        // A provider that returns no cursor ends the activity without a message.
                        if(c == null){
                            finish();
                            break;
                        }
                        c.moveToNext();

                        mPhysicalPath = c.getString(c.getColumnIndex("_data"));
                        c.close();
                        mPhysicalPath = mPhysicalPath.replaceAll("%3B" , ";");
                        mPhysicalPath = mPhysicalPath.replaceAll("%20"," ");

                        // Pass the selected image on for conversion
                        Intent intent = new Intent(getApplicationContext(), PictureManageActivity.class);
                        intent.putExtra(NEW_IMG_FILE_PATH,mPhysicalPath);
                        intent.putExtra(NEW_IMG_FOLDER_PATH,mIwoxPictureFullPath);
                        // Same handoff as the camera case, with the gallery file as the source.
                        startActivityForResult(intent, IMAGE_CONVERT);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                else
                    Toast.makeText(this, R.string.user_select_cancel, Toast.LENGTH_LONG).show();
                // Reached after the cancel toast and also when the try block throws, since the
                // catch has no break.
                finish();
                break;
            }
            case IMAGE_CONVERT:
            {
                if (resultCode == RESULT_OK)
                    try {
                        // The converter's result supplies the final path and size; a missing size
                        // extra defaults to 0 and is treated as an abnormal file.
                        mPhysicalPath = data.getStringExtra(NEW_FILE_PATH);
                        String fileName = data.getStringExtra(NEW_FILE_NAME);
                        mTotalFileSize = data.getFloatExtra(NEW_FILE_SIZE,0);

                        share.toLog("d", className + " fileName - "+fileName);
                        share.toLog("d", className + " mTotalFileSize - "+mTotalFileSize);
                        share.toLog("d", className + " mPhysicalPath - "+mPhysicalPath);

                        if(mTotalFileSize > 0 )
                        {
                            showDialog(DIALOG_UPLOAD_CONFIRM);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.file_is_abnormal, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                else
                {
                    Toast.makeText(this, R.string.user_select_cancel, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }
            // Has no body, so it falls through to default and closes the activity.
            // APP_DETAILS_SETTINGS and any other unmatched code end there too.
            case MARKET_SEARCH:{
            }
            default :{
                finish();
                break;
            }
        }
    }

    /**
     * Starts attachmentUploadSync with the position extra and the file path as its two arguments;
     * an empty path shows a message and closes instead. The activity is not finished here after
     * the task starts.
     */
    public void uploadProcess(String uplodedFilePath)
    {
        share.toLog("d", className + " - uploadProcess - uplodedFilePath : " + uplodedFilePath);
        if(!uplodedFilePath.equals(""))
        {
            new attachmentUploadSync(this).execute(mPosition, uplodedFilePath);
        }
        else
        {
            Toast.makeText(this, R.string.file_path_is_not_passed, Toast.LENGTH_LONG).show();
            finish();
        }

    }

    @Override
    protected void onResume() {
        share.toLog("d",getClass().getName()+" - onResume");
        super.onResume();
    }
}
