/*
 * Shows an about screen that fills the version label from the installed package's versionName. The
 * centre icon and two text labels open web addresses held in string resources through ACTION_VIEW
 * intents. While resumed, the screen registers itself in the ActivityStorage singleton under its
 * fixed name and marks itself as the current screen. It removes that entry when destroyed. The
 * home button finishes it, and no options menu is created.
 */
package co.kr.tellerix;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

    private final ActivityStorage mActivityStorage = ActivityStorage.getInstance();
    private final String ACTIVITY_NAME = "ABOUT_ACTIVITY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_about);

      View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          v.setBackgroundResource(hasFocus ? android.R.drawable.screen_background_dark_transparent :0);
        }
      };

      try {
        // The package lookup uses this app's own package name; if it throws, the stack trace is
        // printed and the label keeps whatever text the layout gives it.
        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        TextView labelVersion = (TextView)findViewById(R.id.label_version);
        labelVersion.setText(packageInfo.versionName);
      } catch (Exception e) {
        e.printStackTrace();
      }

      ImageView imageView = (ImageView)findViewById(R.id.id_center_icon);
      // The icon and the client label open the same resource address. If no app can handle the
      // URI, startActivity throws ActivityNotFoundException, which is swallowed, so the tap does
      // nothing.
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            Uri uri = Uri.parse(getString(R.string.about_label_client_home));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
          } catch (Exception e) {
          }
        }
      });

      TextView aboutLabelHome_client = (TextView)findViewById(R.id.client_home);
      aboutLabelHome_client.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            Uri uri = Uri.parse(getString(R.string.about_label_client_home));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
          } catch (Exception e) {
          }
        }
      });

      TextView aboutLabelHome_manufacturer = (TextView)findViewById(R.id.manufacturer_home);
      aboutLabelHome_manufacturer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            Uri uri = Uri.parse(getString(R.string.about_label_manufacturer_home));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
          } catch (Exception e) {
          }
        }
      });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      return false; // no options menu is shown
    }

    @Override
    protected void onDestroy() {
      // The entry is dropped on destroy so the storage no longer holds a reference to this
      // finished activity.
      if (mActivityStorage.get(ACTIVITY_NAME) != null) {
        mActivityStorage.remove(ACTIVITY_NAME);
      }
      super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
        // android.R.id.home is the action bar's up/home button; finishing returns to whatever
        // activity is below this one in the back stack.
        case android.R.id.home:
          finish();
          return true;

        default:
          return super.onOptionsItemSelected(item);
      }
    }

    @Override
    protected void onResume() {
      // An existing entry under this name is kept as is, but the current name is set on every
      // resume, so the storage names this screen as current each time it comes to the front.
      if (mActivityStorage.get(ACTIVITY_NAME) == null) {
        mActivityStorage.add(ACTIVITY_NAME, this);
      }

      mActivityStorage.currentSetActivityeName(ACTIVITY_NAME);
      super.onResume();
    }
}
