/*
 * Settings screen with one switch controlling whether push notifications appear as a toast. It
 * reads the stored value from IwoxPreferenceManager to set the switch state and its on/off label.
 * Each toggle updates the label and writes the new value back immediately.
 */
package co.kr.tellerix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;

import kr.co.telnonor.util.IwoxPreferenceManager;

public class SettingPushNotiToastActivity extends AppCompatActivity {

    private IwoxPreferenceManager mIwoxPrefMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_push_toast_alarm);

        mIwoxPrefMgr = IwoxPreferenceManager.getInstance(this);
        boolean turnOn = mIwoxPrefMgr.getPushNotiToastUsable();

        final SwitchCompat offOnSwitch = (SwitchCompat) findViewById(R.id.push_noti_switch);
        offOnSwitch.setText(returnStatusString(turnOn));
        offOnSwitch.setChecked(turnOn);
        offOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                offOnSwitch.setText(returnStatusString(isChecked));
                mIwoxPrefMgr.setPushNotiToastUsable(isChecked);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps the switch state to the on or off string resource shown as the switch label.
     */
    public String returnStatusString(boolean turn){
        String str = "";

        if(turn)
            str = getString(R.string.turn_on);
        else
            str = getString(R.string.turn_off);

        return str;
    }
}
