// Stand-in for the phone's home screen: the app's start under Robolectric; see the class comment.
package stub;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import co.kr.tellerix.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.telnonor.util.IwoxPreferenceManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's home screen, the app's start under Robolectric: starts the groupware
 * server stand-in, points the app's server setting at it, fires the manifest's MAIN/LAUNCHER
 * intent, lets the intro hand over to MainActivity and saves a PNG of each screen under
 * target/screens. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        File files = new File("target/groupware");
        files.mkdirs();
        GroupwareServer server = new GroupwareServer("kim", "secret", files);
        Application app = RuntimeEnvironment.getApplication();
        IwoxPreferenceManager.getInstance(app).setServerInfo("http", "127.0.0.1", Integer.toString(server.port()));
        // The user allows the phone-state prompt that MainActivity shows
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity intro = Robolectric.buildActivity(introClass(launch), launch).setup().get();
        save(intro);
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            next = shadowOf(intro).getNextStartedActivity();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        save(main);
        System.out.println("MainActivity loaded " + shadowOf(main.mHybridView).getLastLoadedUrl());
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> introClass(Intent launch) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
    }

    private static void save(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }

    public static void main(String[] args) {
        JUnitCore.main(Launcher.class.getName());
    }
}
