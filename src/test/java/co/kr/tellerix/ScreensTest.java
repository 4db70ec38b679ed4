/*
 * Checks the smaller screens by building each activity with the extras the app passes and driving
 * its views directly. Covered here are the push popup and toast switches, the about screen's
 * links, the result of the Preference list, PictureManager's resize and recompression, and
 * AudioRecorder's record, cancel and teardown paths. NATIVE graphics mode makes Bitmap encode and
 * decode real pixels, which the size checks on converted pictures depend on. The recorder tests
 * first install the media store provider, so that the recorder's insert lands in
 * PhoneMediaStore.inserted, where the assertions read it.
 */
package co.kr.tellerix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.telnonor.util.AudioRecorder;
import kr.co.telnonor.util.PictureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The smaller screens, each opened the way the app opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest extends TestSupport {

    @Test
    public void pushPopupAndToastSwitchesStoreTheirFlags() {
        SettingPushNotiDialogActivity popup = Robolectric.buildActivity(SettingPushNotiDialogActivity.class).setup().get();
        SwitchCompat popupSwitch = popup.findViewById(R.id.push_noti_switch);
        // The switch label names its current state: turn_off while the flag is false, and turn_on
        // after a click stores true.
        assertEquals(app.getString(R.string.turn_off), popupSwitch.getText().toString());
        popupSwitch.performClick();
        assertTrue(pref.getPushNotiDialogUsable());
        assertEquals(app.getString(R.string.turn_on), popupSwitch.getText().toString());

        // The toast screen uses the same switch id, so one click must store its own flag.
        SettingPushNotiToastActivity toast = Robolectric.buildActivity(SettingPushNotiToastActivity.class).setup().get();
        ((SwitchCompat) toast.findViewById(R.id.push_noti_switch)).performClick();
        assertTrue(pref.getPushNotiToastUsable());
    }

    @Test
    public void aboutShowsTheVersionAndOpensBothHomes() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version label must read exactly 1.0.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.label_version)).getText().toString());
        // Each link starts a view whose data string is the text of its string resource, so editing
        // the resource changes where the link goes.
        about.findViewById(R.id.client_home).performClick();
        assertEquals(app.getString(R.string.about_label_client_home), shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.manufacturer_home).performClick();
        assertEquals(app.getString(R.string.about_label_manufacturer_home), shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void legacySettingsListOkReturnsTheAccountFlag() {
        // Preference here is the app's activity in this package, not
        // android.preference.Preference.
        Preference list = Robolectric.buildActivity(Preference.class).setup().get();
        list.findViewById(R.id.btn_ok).performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The default of true makes the check fail unless the result carries ACCOUNT_SET_CHANGED
        // explicitly set to false.
        assertFalse(shadowOf(list).getResultIntent().getBooleanExtra("ACCOUNT_SET_CHANGED", true));
    }

    @Test
    public void pictureManagerConvertsAtTheChosenSize() throws Exception {
        File folder = app.getExternalFilesDir(null);
        File original = new File(folder, "photo.jpg");
        // A 200 by 100 picture saved at JPEG quality 100 gives PictureManager a known width to
        // report.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(original)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Intent intent = new Intent(app, PictureManager.class)
                .putExtra("IMAGE_FILE_PATH", original.getPath()).putExtra("IMAGE_NEW_FOLDER_PATH", folder.getPath());
        PictureManager screen = Robolectric.buildActivity(PictureManager.class, intent).setup().get();
        assertEquals("Width : 200", ((TextView) screen.findViewById(R.id.image_width_info)).getText().toString());

        ((SeekBar) screen.findViewById(R.id.seekbar_resolution)).setProgress(20);
        ((SeekBar) screen.findViewById(R.id.seekbar_quality)).setProgress(50);
        // With resolution at 20 and quality at 50, the converted picture must come out 100 by 50,
        // half of each side of 200 by 100.
        screen.findViewById(R.id.btn_converting_img_upload).performClick();

        Intent result = shadowOf(screen).getResultIntent();
        File converted = new File(result.getStringExtra("NEW_FILE_PATH"));
        Bitmap out = BitmapFactory.decodeFile(converted.getPath());
        assertEquals(100, out.getWidth());
        assertEquals(50, out.getHeight());
        // NEW_FILE_SIZE is a float holding the byte count. Casting it to long and comparing it
        // with File.length fails if the screen reports kilobytes or a rounded size.
        assertEquals(converted.length(), (long) result.getFloatExtra("NEW_FILE_SIZE", 0));
    }

    /**
     * Installs the media store with no picked file, then opens AudioRecorder with a target folder
     * and a user name.
     */
    private AudioRecorder recorder(File folder) {
        installMediaStore(null);
        Intent intent = new Intent(app, AudioRecorder.class).putExtra("SD_path", folder.getPath()).putExtra("User", "kim");
        return Robolectric.buildActivity(AudioRecorder.class, intent).setup().get();
    }

    @Test
    public void recordThenStopReturnsTheRegisteredFile() {
        File folder = app.getExternalFilesDir(null);
        AudioRecorder screen = recorder(folder);
        // The first click starts recording and shows the file name, which is relative to the
        // folder, in pathText.
        screen.findViewById(R.id.recordButton).performClick();
        String name = ((TextView) screen.findViewById(R.id.pathText)).getText().toString();
        Uri file = Uri.fromFile(new File(folder, name));
        // The phone's media player knows the recording's length
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, file), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The second click stops recording. The recorder then registers the file with the 3000 ms
        // length the media player reports.
        screen.findViewById(R.id.recordButton).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(file, shadowOf(screen).getResultIntent().getData());
        android.content.ContentValues registered = stub.PhoneMediaStore.inserted;
        assertEquals(name, registered.getAsString(MediaStore.Audio.Media.DISPLAY_NAME));
        // The duration column must hold the 3000 ms given to ShadowMediaPlayer for this file's
        // URI.
        assertEquals(3000, (int) registered.getAsInteger(MediaStore.Audio.AudioColumns.DURATION));
    }

    @Test
    public void cancelledRecordingReturnsNothing() {
        AudioRecorder screen = recorder(app.getExternalFilesDir(null));
        screen.findViewById(R.id.recordButton).performClick();
        // Cancelling while recording keeps the screen open, clears the path and sets no result.
        screen.findViewById(R.id.cancelButton).performClick();
        assertFalse(screen.isFinishing());
        assertEquals("", ((TextView) screen.findViewById(R.id.pathText)).getText().toString());
        assertNull(shadowOf(screen).getResultIntent());
    }

    @Test
    public void closingTheScreenWhileRecordingFreesTheMicrophone() throws Exception {
        Intent intent = new Intent(app, AudioRecorder.class).putExtra("SD_path", app.getExternalFilesDir(null).getPath());
        org.robolectric.android.controller.ActivityController<AudioRecorder> screen = Robolectric.buildActivity(AudioRecorder.class, intent).setup();
        screen.get().findViewById(R.id.recordButton).performClick();
        // The MediaRecorder sits in a private field, so it is read by reflection while recording
        // is still running.
        java.lang.reflect.Field field = AudioRecorder.class.getDeclaredField("mRecorder");
        field.setAccessible(true);
        android.media.MediaRecorder recording = (android.media.MediaRecorder) field.get(screen.get());
        // Running the lifecycle down to destroy must leave that recorder in the released state.
        screen.pause().stop().destroy();
        assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RELEASED, shadowOf(recording).getState());
    }
}
