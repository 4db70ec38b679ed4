package co.kr.tellerix;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import kr.co.telnonor.iwoxmobile.webview.HybridView;
import kr.co.telnonor.util.PictureManageActivity;
import kr.co.telnonor.util.Upload;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** File upload, as the page starts it with toiwoxhybrid://fileupload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestSupport.RecordingWebView.class)
public class UploadTest extends TestSupport {

    /**
     * Runs after TestSupport's reset. It grants storage permissions and makes external storage
     * exist and report as mounted, so that paths under it can be read.
     */
    @Before
    public void phone() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Environment.getExternalStorageDirectory().mkdirs();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private Upload openFromPage(MainActivity main, int menuRow) {
        HybridView view = main.mHybridView;
        // The request's ":::"-separated parts include pos7, which comes back as the first argument
        // of SetUploadedFileKey.
        client(view).shouldOverrideUrlLoading(view, "toiwoxhybrid://fileupload:::x:::pos7");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Upload.class.getName(), started.getComponent().getClassName());
        Upload upload = Robolectric.buildActivity(Upload.class, started).setup().get();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, menuRow, menuRow);
        // Idling lets the picker or camera start that the menu click posted take place.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return upload;
    }

    private static String confirmMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the message text of the newest dialog, which here is the size confirmation.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void writePicture(java.io.OutputStream to, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF884422);
        // The stream passed in is closed here, so callers can hand over a newly opened stream
        // inline.
        try (java.io.OutputStream out = to) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The launcher page gives the upload URL and post vars, as HybridView stores them. */
    private ActivityController<MainActivity> mainWithUploadSettings() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        HybridView view = controller.get().mHybridView;
        // The page first finishes loading and answers GetFormType with launcher; only then are the
        // post vars and upload URL asked for, in this order.
        client(view).onPageFinished(view, server.url() + "/launcher");
        pageAnswers(view, "GetFormType", "launcher");
        pageAnswers(view, "GetPostVars", "Form=Memo,Db=mail/kim.nsf,Mode=new");
        pageAnswers(view, "GetUploadURL", "/upload");
        return controller;
    }

    /** Presses OK on the resize screen Upload opened, then confirms the size; returns the file sent. */
    private File resizeAndSend(Upload upload, PictureManageActivity screen, ShadowActivity.IntentForResult resize) throws Exception {
        // Confirming on the resize screen must return the new file's path and its size in bytes.
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent resized = shadowOf(screen).getResultIntent();
        File sent = new File(resized.getStringExtra("NEW_FILE_PATH"));
        assertEquals(sent.length(), (long) resized.getFloatExtra("NEW_FILE_SIZE", 0));
        shadowOf(upload).receiveResult(resize.intent, shadowOf(screen).getResultCode(), resized);

        // The confirm text ends with the size in KB formatted as ".##": for example, 1536 bytes
        // gives 1.5, so the text ends in " : 1.5Kb".
        assertTrue(confirmMessage(), confirmMessage().endsWith(" : " + new java.text.DecimalFormat(".##").format(sent.length() / 1024f) + "Kb"));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitForFinish(upload);
        // The file in the server's folder must match the sent file byte for byte.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(new File(server.folder, sent.getName()).toPath())));
        return sent;
    }

    @Test
    public void albumPictureAtBothBarsEndsIsPostedFullSizeWithAllPostVars() throws Exception {
        File picture = new File(app.getExternalFilesDir(null), "album.jpg");
        // A 400 by 300 picture becomes the file the media store returns for the picked item.
        writePicture(new FileOutputStream(picture), 400, 300);
        installMediaStore(picture.getPath());

        ActivityController<MainActivity> controller = mainWithUploadSettings();
        Upload upload = openFromPage(controller.get(), 1);
        ShadowActivity.IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The album returns a media content URI, which the installed provider resolves to the
        // picture above.
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/5")));

        ShadowActivity.IntentForResult resize = shadowOf(upload).getNextStartedActivityForResult();
        PictureManageActivity screen = Robolectric.buildActivity(PictureManageActivity.class, resize.intent).setup().get();
        // Both bars start at their maximum. They are dragged to 0 and then past the maximum, which
        // SeekBar clamps, so the final state is full size.
        for (int bar : new int[] {R.id.seekbar_resolution, R.id.seekbar_quality}) {
            SeekBar seekBar = screen.findViewById(bar);
            assertEquals(seekBar.getMax(), seekBar.getProgress());
            seekBar.setProgress(0);
            seekBar.setProgress(1000);
        }
        // With both bars at their maximum, the info must show the original 400 by 300 and quality
        // 100.
        assertEquals("Width: 400, Height: 300", ((TextView) screen.findViewById(R.id.image_resolution_info)).getText().toString());
        assertEquals("100", ((TextView) screen.findViewById(R.id.image_quality_info)).getText().toString());
        File sent = resizeAndSend(upload, screen, resize);
        assertEquals(400, android.graphics.BitmapFactory.decodeFile(sent.getPath()).getWidth());

        // The comma-separated post vars must reach the server as separate fields, with the sent
        // file's name in %%File.
        Map<String, String> received = server.uploads.get(0);
        assertEquals("Memo", received.get("Form"));
        assertEquals("mail/kim.nsf", received.get("Db"));
        assertEquals("new", received.get("Mode"));
        assertEquals(sent.getName(), received.get("%%File"));

        // Only after a pause and resume must MainActivity have loaded SetUploadedFileKey with
        // pos7, the server's AttachKey and the file name.
        controller.pause().resume();
        String expected = "SetUploadedFileKey('pos7','" + received.get("AttachKey") + "','" + sent.getName() + "')";
        assertTrue(RecordingWebView.urls.stream().anyMatch(u -> u.contains(expected)));
    }

    @Test
    public void cameraPictureIsPosted() throws Exception {
        installMediaStore(null);
        Upload upload = openFromPage(mainWithUploadSettings().get(), 0);
        ShadowActivity.IntentForResult shoot = shadowOf(upload).getNextStartedActivityForResult();
        // The capture intent carries an EXTRA_OUTPUT URI, and the picture is written through the
        // content resolver to that URI.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.intent.getAction());
        // The camera writes its picture where it was asked to, through the media store
        writePicture(app.getContentResolver().openOutputStream(shoot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 320, 240);
        // The camera's result carries no data, because the picture is already at the output URI.
        shadowOf(upload).receiveResult(shoot.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult resize = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(PictureManageActivity.class.getName(), resize.intent.getComponent().getClassName());
        // The user looks away from the resize screen and comes back before sending
        PictureManageActivity screen = Robolectric.buildActivity(PictureManageActivity.class, resize.intent).setup()
                .pause().stop().restart().start().resume().get();
        // The resize result must still reach Upload after the screen went through pause, stop and
        // restart.
        File sent = resizeAndSend(upload, screen, resize);
        assertEquals(sent.getName(), server.uploads.get(0).get("%%File"));
    }

    private Upload pickDocument(Uri document) {
        // Registers an activity for the open-document intent, so the package manager resolves it
        // when Upload launches the picker.
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        ResolveInfo files = new ResolveInfo();
        files.activityInfo = new ActivityInfo();
        files.activityInfo.packageName = "com.android.documentsui";
        files.activityInfo.name = "Picker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(picker, files);

        Upload upload = openFromPage(startMain(), 3);
        ShadowActivity.IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // Returns a document URI as the picker's result; Upload resolves that URI itself.
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(document));
        return upload;
    }

    @Test
    public void anyFileFromExternalStorageReachesTheSizeConfirm() throws Exception {
        File notes = new File(Environment.getExternalStorageDirectory(), "Download/notes.txt");
        notes.getParentFile().mkdirs();
        // 2048 zero bytes make the confirmation show a size of 2 KB.
        Files.write(notes.toPath(), new byte[2048]);
        pickDocument(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/notes.txt"));
        assertTrue(confirmMessage(), confirmMessage().contains("Size : 2"));
    }

    @Test
    public void serverRefusalAndUnreachableServerAreToasted() throws Exception {
        File notes = new File(Environment.getExternalStorageDirectory(), "Download/notes.txt");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), new byte[2048]);
        Uri document = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/notes.txt");
        // The first pass expects a 404 refusal from the running server. The second pass stops the
        // server first and expects the plain message with no response code.
        for (String expected : new String[] {app.getString(R.string.file_is_not_uploaded) + "\nrespcode=404", app.getString(R.string.file_is_not_uploaded)}) {
            // The upload URL the page gave is not on the server; then the server is gone
            if (!expected.contains("404")) server.stop();
            Upload upload = pickDocument(document);
            press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
            waitForFinish(upload);
            assertEquals(expected, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void googleDriveDocumentIsRefused() {
        // A document from the Google Drive provider must be refused with a toast, and Upload must
        // finish.
        Upload upload = pickDocument(DocumentsContract.buildDocumentUri("com.google.android.apps.docs.storage", "doc=1"));
        assertEquals(app.getString(R.string.file_can_not_select_google_drive_files), ShadowToast.getTextOfLatestToast());
        assertTrue(upload.isFinishing());
    }
}
