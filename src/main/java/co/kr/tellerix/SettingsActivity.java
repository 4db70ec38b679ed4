/*
 * Shows the app's settings screen and keeps its values in sync with IwoxPreferenceManager. Server,
 * account, run-password and font-size entries open dialogs that write straight to the manager and
 * refresh their summaries. Auto-login and password-use switches only relabel their summaries and
 * let the preference framework store the value. The server and account dialogs raise the change
 * flags. Leaving by Back or the home button goes through checkExitContidion, which returns those
 * flags as extras of a RESULT_OK intent only when the run-password rules are met.
 */
package co.kr.tellerix;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;

import kr.co.telnonor.util.IwoxPreferenceManager;
import kr.co.telnonor.util.Share;

public class SettingsActivity extends PreferenceActivity {
    /**
     * Extra key for the result intent; its boolean is true once the server dialog was confirmed in
     * this session.
     */
    public static final String SERVER_SET_CHANGED = "SERVER_SET_CHANGED";    // 서버 Data 변경여부
    /**
     * Extra key for the result intent; its boolean is true once the account dialog was confirmed
     * in this session.
     */
    public static final String ACCOUNT_SET_CHANGED = "ACCOUNT_SET_CHANGED";    // 접속정보 Data 변경여부
    
    /**
     * Font size codes kept by mIwoxPrefMgr; they run 0 to 4 in order and are mapped to and from
     * radio button ids and summary strings below.
     */
    public static final int FONT_SIZE_SMALLEST = 0;
    public static final int FONT_SIZE_SMALLER  = 1;
    public static final int FONT_SIZE_NORMAL   = 2;
    public static final int FONT_SIZE_LARGER   = 3;
    public static final int FONT_SIZE_LARGEST  = 4;
    
    private final Share share = Share.getInstance();
    private final ActivityStorage activityStorage = ActivityStorage.getInstance();
    /**
     * Key under which this activity registers itself in activityStorage between onResume and
     * onDestroy.
     */
    private final String ACTIVITY_NAME = "SETTINGS_ACTIVITY";
    
    private Preference mPrefServer;             // 서버 설정값
    private Preference mPrefAccount;            // 접속정보 설정값
    private Preference mPrefAutoLogin;          // 자동로그인 사용 설정값
    private Preference mPrefDeviceID;
    private Preference mPrefAppRunPassword;     // 앱 실행 패스워드 설정값
    private Preference mPrefAppVersion;         // 앱 버전 설정값
    private Preference mPrefFontSize;           // 글꼴 사이즈 설정값
    private Preference mPrefPushToast;			// 길게 토스트
    private Preference mPrefPushDialog;			// 팝업 다이얼로그 사용
    private Preference mPrefPushNotiSilentMode;	// 무음 모드 사용

    /**
     * Set first in onCreate; every other method reads it, so nothing here may run before onCreate.
     */
    private IwoxPreferenceManager mIwoxPrefMgr;
    
    /**
     * Written only by the server dialog's OK handler, which passes them on to the manager.
     */
    private String mHost = "", mProtocol = "", mPort = "";
    
    /**
     * Static and public, so its value is shared by every instance of this screen. When true, a
     * toast is shown in onCreate if password use is off, and checkExitContidion refuses to close
     * while the password-use switch is off.
     */
    public static boolean APP_PASSWORD_REQUIRED = false;

	/**
	 * Set on the account dialog's OK even if the values typed are unchanged; never reset while the
	 * activity lives.
	 */
	private boolean IS_ACCOUNT_CHANGE_INFO = false;		// 아이디 암호 변경여부 확인
	private boolean IS_SERVER_CHANGE_INFO = false;

    /**
     * Maps the checked radio id to a size code and saves it. Any id not listed, such as the -1 a
     * RadioGroup returns when nothing is checked, leaves the default, so the size becomes
     * FONT_SIZE_NORMAL.
     */
    private void changeFontSize(int radioButtonID) {
        int fontsize = FONT_SIZE_NORMAL;
        
        switch(radioButtonID) {
        case R.id.font_smallest :
            fontsize = FONT_SIZE_SMALLEST;
            break;
        case R.id.font_smaller :
            fontsize = FONT_SIZE_SMALLER;
            break;
        case R.id.font_normal :
            fontsize = FONT_SIZE_NORMAL;
            break;
        case R.id.font_larger :
            fontsize = FONT_SIZE_LARGER;
            break;
        case R.id.font_largest :
            fontsize = FONT_SIZE_LARGEST;
            break;
        }
        
        mIwoxPrefMgr.setFontSize(fontsize);
    }
    
    /**
     * Decides whether the screen may close. With the password-use switch on, it closes only if a
     * run password is stored; otherwise it shows a toast and stays open. With the switch off, it
     * closes only when APP_PASSWORD_REQUIRED is false. Closing sets RESULT_OK with both change
     * flags as extras.
     */
    private void checkExitContidion() {
        if(APP_PASSWORD_REQUIRED) {
            if(getCurrentAppRunPasswordUsable()) {
                if(!mIwoxPrefMgr.isEmptyAppRunPassword()) {
                    Intent data = new Intent();
                    data.putExtra( SERVER_SET_CHANGED, IS_SERVER_CHANGE_INFO );
					data.putExtra( ACCOUNT_SET_CHANGED, IS_ACCOUNT_CHANGE_INFO );
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // Toast
                    share.toToast(SettingsActivity.this, R.string.app_passowrd_is_set_so_enter_it);
                }
            } else {
                // Toast
				share.toToast(SettingsActivity.this, R.string.setting_title_device_password_enforce);
            }
        } else {
            // Not required: the switch still matters, since turning it on without setting a
            // password blocks leaving.
            if(getCurrentAppRunPasswordUsable()) {
                if(!mIwoxPrefMgr.isEmptyAppRunPassword()) {
                    Intent data = new Intent();
					data.putExtra( SERVER_SET_CHANGED, IS_SERVER_CHANGE_INFO );
					data.putExtra( ACCOUNT_SET_CHANGED, IS_ACCOUNT_CHANGE_INFO );
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // Toast
                    share.toToast(SettingsActivity.this, R.string.app_passowrd_is_set_so_enter_it);
                }
            } else {
                // Switch off and no requirement is the one path that closes without checking the
                // stored password.
                Intent data = new Intent();
				data.putExtra( SERVER_SET_CHANGED, IS_SERVER_CHANGE_INFO );
				data.putExtra( ACCOUNT_SET_CHANGED, IS_ACCOUNT_CHANGE_INFO );
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }
    
    /**
     * Reads the live switch state rather than the manager's stored value, so a toggle made on this
     * screen counts at once.
     */
    private boolean getCurrentAppRunPasswordUsable() {
        SwitchPreference mSetAppRunPasswordUsable = ( SwitchPreference )findPreference(getString(R.string.KEY_SETTINGS_SET_APP_RUN_PASSWORD_USE));
        
        return mSetAppRunPasswordUsable.isChecked();
    }
    
    /**
     * Turns the stored size code into its display string. FONT_SIZE_NORMAL and any unknown code
     * both fall through to the normal string.
     */
    private String getFontTypeString() {
        int fontsize = mIwoxPrefMgr.getFontSize();
        String strRet = getString(R.string.font_size_normal);
        
        switch(fontsize) {
        case FONT_SIZE_SMALLEST :
            strRet = getString(R.string.font_size_smallest);
            break;
        case FONT_SIZE_SMALLER:
            strRet = getString(R.string.font_size_smaller);
            break;
        case FONT_SIZE_LARGER :
            strRet = getString(R.string.font_size_larger);
            break;
        case FONT_SIZE_LARGEST :
            strRet = getString(R.string.font_size_largest);
            break;
        }
        return strRet;
    }
    
	// 접속 정보 수정 다이얼로그 보여준다.
    private void showAccountSetDialog() {
        LayoutInflater factory = LayoutInflater.from(SettingsActivity.this);
        final View textEntryView = factory.inflate(R.layout.preference_account, null);
        
        final EditText uidEdit = (EditText)textEntryView.findViewById(R.id.edit_access_uid);

        final EditText passwordEdit = (EditText)textEntryView.findViewById(R.id.edit_access_password);
        final String userId = mIwoxPrefMgr.getUserID();
        uidEdit.setText(userId);
        // Puts the cursor after the last character of the prefilled id.
        uidEdit.setSelection(uidEdit.length());
        
        final String userPassword = mIwoxPrefMgr.getUserPasswd();
        passwordEdit.setText(userPassword);
        
        final AlertDialog serverSetDialog = new AlertDialog.Builder(SettingsActivity.this, R.style.iWOXThemeAlertDialog)
            .setTitle(R.string.set_account)
            .setView(textEntryView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
					// Flag is raised before saving, so the caller is told of a change even when
					// the same id and password are saved again.
					IS_ACCOUNT_CHANGE_INFO = true;
                    mIwoxPrefMgr.setUserAccountInfo(uidEdit.getText().toString(), passwordEdit.getText().toString());
                    mPrefAccount.setSummary(uidEdit.getText().toString());
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .create();
        
        serverSetDialog.show();
    }

    // 앱 실행 패스워드 수정 다이얼로그 보여준다.
    private void showAppRunPasswordSetDialog() {
        LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);
        final View devicePasswdEntryView = inflater.inflate(R.layout.preference_app_passwd, null);
        
        final EditText passwdEdit = (EditText)devicePasswdEntryView.findViewById(R.id.edit_device_passwd);
        final EditText passconfirmEdit = (EditText)devicePasswdEntryView.findViewById(R.id.edit_device_passconfirm);
        final String passwd = mIwoxPrefMgr.getAppRunPassword();
        passwdEdit.setText(passwd);
        passwdEdit.setSelection(passwdEdit.length());
        
        passconfirmEdit.setText(passwd);
        
        final AlertDialog deviceSetDialog = new AlertDialog.Builder(SettingsActivity.this, R.style.iWOXThemeAlertDialog)
            .setTitle(R.string.set_app_password)
            .setView(devicePasswdEntryView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newAppPasswd = passwdEdit.getText().toString();
                    String newPassConfirm = passconfirmEdit.getText().toString();
                    
                    // Example: "1234" and "1234" saves; "1234" and "1235" gives the mismatch
                    // toast; either field empty gives the input toast.
                    if(!newAppPasswd.equals("") && !newPassConfirm.equals("")) {
                        if(newAppPasswd.equals(newPassConfirm)) {
                            mIwoxPrefMgr.setAppRunPassword(newAppPasswd);
                        } else {
                            // Toast
                            share.toToast(SettingsActivity.this, R.string.passwords_do_not_match);
                            // Reopens a fresh dialog, which is prefilled from the stored password
                            // again, not from what was typed. The loop ends only on a valid entry
                            // or on cancel.
                            showAppRunPasswordSetDialog();
                        }
                    } else{
                        // Toast
                        share.toToast(SettingsActivity.this, R.string.input_app_password);
                        showAppRunPasswordSetDialog();
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .create();
        
        deviceSetDialog.show();
    }
    
    // 글꼴 크기 설정 다이어로그 보여준다.
    private void showFontSizeSetDialog() {
        LayoutInflater factory = LayoutInflater.from(SettingsActivity.this);
        final View textEntryView = factory.inflate(R.layout.preference_font_size, null);
        
        final RadioGroup fontSizeGroup = (RadioGroup)textEntryView.findViewById(R.id.select_font_size);
        int fontsize = mIwoxPrefMgr.getFontSize();
        
        // Default used when the stored code is outside 0 to 4, so the dialog then opens with
        // "normal" checked.
        int radioButtonID = R.id.font_normal;
        switch(fontsize) {
        case FONT_SIZE_SMALLEST :
            radioButtonID = R.id.font_smallest;
            break;
        case FONT_SIZE_SMALLER:
            radioButtonID = R.id.font_smaller;
            break;
        case FONT_SIZE_NORMAL :
            radioButtonID = R.id.font_normal;
            break;
        case FONT_SIZE_LARGER :
            radioButtonID = R.id.font_larger;
            break;
        case FONT_SIZE_LARGEST :
            radioButtonID = R.id.font_largest;
            break;
        }
        fontSizeGroup.check(radioButtonID);
        
        final AlertDialog serverSetDialog = new AlertDialog.Builder(SettingsActivity.this, R.style.iWOXThemeAlertDialog)
        .setTitle(R.string.setting_subtitle_font_size)
        .setView(textEntryView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                
                // Read at click time, so it reflects whatever the user picked after the dialog
                // opened.
                int radioButtonID = fontSizeGroup.getCheckedRadioButtonId();
                
                changeFontSize(radioButtonID);
                // Summary is rebuilt from the manager after saving, so it shows what was stored,
                // not the radio label.
                mPrefFontSize.setSummary(getFontTypeString());
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* User clicked cancel so don't do anything */
            }
        })
        .create();
        
        serverSetDialog.show();
    }

    // 서버정보 설정 다이얼로그를 보여준다.
    private void showServerSetDialog() {
        LayoutInflater factory = LayoutInflater.from( SettingsActivity.this );
        final View textEntryView = factory.inflate( R.layout.preference_host, null );
        
        final EditText hostEdit = ( EditText )textEntryView.findViewById(R.id.edit_host_server);
        final EditText portEdit = ( EditText )textEntryView.findViewById(R.id.edit_port);
        
        hostEdit.setText(mIwoxPrefMgr.getHost());
        hostEdit.setSelection(hostEdit.length());
        
        portEdit.setText(mIwoxPrefMgr.getPort());
        
        // Switch is a Honeycomb-era widget, so it is only looked up and wired on API 11 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Switch selectProtocolSwitch = ( Switch )textEntryView.findViewById(R.id.select_host_protocol);
            String strProto = mIwoxPrefMgr.getProtocol().toLowerCase();
            
            // Lower-casing first lets a stored protocol such as "HTTP" still match the default
            // HTTP constant. Any other protocol turns the switch on.
            if(strProto.equals(IwoxPreferenceManager.DEFAULT_HTTP_PROTOCOL)) {
                selectProtocolSwitch.setChecked(false);
            } else {
                selectProtocolSwitch.setChecked(true);
            }
            
            // Flipping the switch only rewrites the port field to that protocol's default port.
            // The protocol itself is worked out again on OK.
            selectProtocolSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Setting the initial checked state above happens before this listener exists,
                    // so opening the dialog keeps the stored port unchanged.
                    if(isChecked) {
                        portEdit.setText(IwoxPreferenceManager.DEFAULT_HTTPS_PORT);
                    } else {
                        portEdit.setText(IwoxPreferenceManager.DEFAULT_HTTP_PORT);
                    }
                }
            });
        }
        
        final AlertDialog serverSetDialog = new AlertDialog.Builder(SettingsActivity.this, R.style.iWOXThemeAlertDialog)
        .setTitle(R.string.set_sever_info)
        .setView(textEntryView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
				IS_SERVER_CHANGE_INFO = true;
                mHost = hostEdit.getText().toString();
                
                // The protocol is taken from the port text, not from the switch. The default HTTP
                // port gives HTTP; any other port, including a custom one typed with the switch
                // off, gives HTTPS.
                if(portEdit.getText().toString().equals(IwoxPreferenceManager.DEFAULT_HTTP_PORT)) {
                    mProtocol = IwoxPreferenceManager.DEFAULT_HTTP_PROTOCOL;
                } else {
                	mProtocol = IwoxPreferenceManager.DEFAULT_HTTPS_PROTOCOL;
                }
                mPort = portEdit.getText().toString();
                
                // The summary is built from the new local values before they are saved, so it does
                // not depend on the save.
                mPrefServer.setSummary(mIwoxPrefMgr.getServerInfoByUrlPattern(mProtocol, mHost, mPort));
                mIwoxPrefMgr.setServerInfo(mProtocol, mHost, mPort);
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* User clicked cancel so don't do anything */
            }
        })
        .create();
        
        serverSetDialog.show();
    }
    
    /**
     * Everything after addPreferencesFromResource relies on the preference keys in R.xml.settings
     * existing; a missing key gives a null and a crash at the next setSummary call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        mIwoxPrefMgr = IwoxPreferenceManager.getInstance(this);
        
        share.toLog("d", "onCreate - Password Use?? : " + mIwoxPrefMgr.getAppRunPasswordUse());
        
        // The toast only warns at open. Leaving is what checkExitContidion enforces.
        if(APP_PASSWORD_REQUIRED && !mIwoxPrefMgr.getAppRunPasswordUse()){
        	// Toast
    		share.toToast(this, R.string.setting_title_device_password_enforce);
        }
        
        addPreferencesFromResource(R.xml.settings);

        // 서버정보 설정
        mPrefServer = findPreference(getString(R.string.KEY_SETTINGS_SET_SERVER_INFO));
        mPrefServer.setSummary(mIwoxPrefMgr.getServerInfo());
        // The click listeners return false, so the framework still does its default handling after
        // the dialog opens.
        mPrefServer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showServerSetDialog();
                return false;
            }
        });
        
        // 계정정보 설정
        mPrefAccount = findPreference(getString(R.string.KEY_SETTINGS_SET_ACCOUNT_INFO));
        mPrefAccount.setSummary(mIwoxPrefMgr.getUserID());
        mPrefAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAccountSetDialog();
                return false;
            }
        });
        
        // 자동로그인
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Auto-login is a SwitchPreference, which is only cast and wired on Honeycomb and
            // later.
            final SwitchPreference autoLoginPref = (SwitchPreference) findPreference(getString(R.string.KEY_SETTINGS_SET_AUTO_LOGIN));

            autoLoginPref.setSummary(mIwoxPrefMgr.getAutoLoginUse() ? getString(R.string.btn_enable) : getString(R.string.btn_disable));

            // Returning true lets the framework store the new switch value; the listener itself
            // only updates the enabled/disabled summary.
            autoLoginPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isNewAutoLoginSetEnable = ((Boolean) newValue).booleanValue();
                    autoLoginPref.setSummary(isNewAutoLoginSetEnable ? getString(R.string.btn_enable) : getString(R.string.btn_disable));
                    return true;
                }
            });
        }
        
        // 앱 실행 패스워드 설정
        mPrefAppRunPassword = findPreference(getString(R.string.KEY_SETTINGS_SET_APP_RUN_PASSWORD));
        // No summary is set here, so the password is never shown on the list.
        mPrefAppRunPassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAppRunPasswordSetDialog();
                return false;
            }
        });
        
        // 글꼴사이즈 설정
        mPrefFontSize = findPreference(getString(R.string.KEY_SETTINGS_SET_FONT_SIZE));
        mPrefFontSize.setSummary(getFontTypeString());
        mPrefFontSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showFontSizeSetDialog();
                return false;
            }
        });
        
        // Device ID 설정 
        mPrefDeviceID = findPreference(getString(R.string.KEY_SETTINGS_SET_DEVICE_ID));

        // Shows the device registration id; the entry has no click handler, so it is display only.
        mPrefDeviceID.setSummary(mIwoxPrefMgr.getDeviceRegiID());
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        
            // 앱 실행 패스워드 사용
            final SwitchPreference passwordUsePref = (SwitchPreference) findPreference(getString(R.string.KEY_SETTINGS_SET_APP_RUN_PASSWORD_USE));

            passwordUsePref.setSummary(mIwoxPrefMgr.getAppRunPasswordUse() ? getString(R.string.btn_enable) : getString(R.string.btn_disable));

            passwordUsePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isNewPasswordUseEnable = ((Boolean) newValue).booleanValue();
                    passwordUsePref.setSummary(isNewPasswordUseEnable ? getString(R.string.btn_enable) : getString(R.string.btn_disable));
                    return true;
                }
            });

            // The switch is only touched when the flag is true, and then it is set enabled; when
            // false, its enabled state from the XML is kept.
            if(APP_PASSWORD_REQUIRED)
                passwordUsePref.setEnabled(APP_PASSWORD_REQUIRED);
        }

        // 앱버전
        try {
            // Looking up the app's own package can still throw the checked NameNotFoundException,
            // which is only logged; the version summary then stays unset.
            mPrefAppVersion = findPreference(getString(R.string.KEY_SETTINGS_APP_VERSION));
            mPrefAppVersion.setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onDestroy() {
        // Removes the entry that onResume added, so the storage does not keep a destroyed
        // activity.
        if ( activityStorage.get( ACTIVITY_NAME ) != null ) {
            activityStorage.remove( ACTIVITY_NAME );
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through checkExitContidion, so the default finish never runs
        // and the screen stays open when the password rules fail.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            share.toLog("d", getClass().getName() + " - onKeyDown -getCurrentAppRunPasswordUsable() : " + getCurrentAppRunPasswordUsable());
            share.toLog("d", getClass().getName() + " - onKeyDown - mIwoxPrefMgr.getCurrentAppRunPasswordUsable() : " + mIwoxPrefMgr.isEmptyAppRunPassword());
            checkExitContidion();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The action bar's home button follows the same exit rules as Back. Returning true for
        // every item marks all menu selections as handled.
        switch( item.getItemId() ){
        case android.R.id.home :
            checkExitContidion();
            break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        // Registers once and then marks this screen as the current one on every resume, including
        // a return from another activity.
        if ( activityStorage.get( ACTIVITY_NAME ) == null ) {
            activityStorage.add( ACTIVITY_NAME, SettingsActivity.this );
        }
        activityStorage.currentSetActivityeName( ACTIVITY_NAME );
        super.onResume();
    }
}
