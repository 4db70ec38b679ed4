/*
 * Hosts the app's hybrid web view as the main screen. Its first page load waits until the
 * phone-state permission is granted and, when enabled, an app password screen returns OK. Toolbar
 * clicks, the back key and swipe-to-refresh become web-view navigation. Child screens report back
 * through onActivityResult, keyed by the request-code constants: password checks, settings changes
 * that reload or log out, address-book sync outcomes shown as dialogs, and returns from the system
 * app-details page. onResume re-applies the font size, runs any one-shot redraw requested through
 * the shared ActivityStorage, registers this screen there and passes a finished upload's file key
 * to the page; onStop pauses the web-view timers.
 */
package co.kr.tellerix;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import kr.co.telnonor.iwoxmobile.addr.Addr;
import kr.co.telnonor.iwoxmobile.webview.HybridView;
import kr.co.telnonor.util.Download;
import kr.co.telnonor.util.IwoxPreferenceManager;
import kr.co.telnonor.util.Share;
import kr.co.telnonor.util.UploadShare;

/**
 * The shared singletons (Share, ActivityStorage, UploadShare, Download) carry state between this
 * screen and the others: a running flag, a redraw code, upload results and a pending download URL.
 */
public class MainActivity extends Activity {
    
    /**
     * Used for logging and for the isExcute flag, which is set to 1 in onCreate and back to 0 in
     * onDestroy and in the exit dialogs.
     */
    private final Share share = Share.getInstance();
    /**
     * Keeps activities by name plus a redraw code and a pending-JavaScript flag; onResume reads
     * the redraw code and onActivityResult(_REQUEST_PASSWORD2) writes it.
     */
    private final ActivityStorage mActivityStorage = ActivityStorage.getInstance();
    /**
     * Assigned in onCreate; menuClick, onActivityResult and onResume all read it, so they rely on
     * onCreate having run.
     */
    private IwoxPreferenceManager mIwoxPref;
    
    // iWOX Panel Buttons
    public static ImageButton MENU_BACK, MENU_FORWARD, MENU_HOME;
    /**
     * Assigned from R.id.desk in onCreate; every navigation, reload and JavaScript call in this
     * class goes through it.
     */
    public HybridView mHybridView;
    /**
     * Static, so every instance shares it; it is assigned only after the phone-state permission is
     * granted, in onCreate or in onRequestPermissionsResult.
     */
    public static SwipeRefreshLayout mRefreshLayout;
    
    /**
     * Launch-time password check: RESULT_OK starts the web app, and any other result finishes the
     * activity.
     */
    public static final int _REQUEST_PASSWORD = 0;
    /**
     * Settings screen; its result intent says whether the account or server settings changed.
     */
    public static final int _REQUEST_PREFERENCE = 1;
    /**
     * Password check before settings: RESULT_OK then opens settings under _REQUEST_PREFERENCE.
     */
    public static final int _REQUEST_PASSWORD_CHECK = 3;
    /**
     * Password re-check: RESULT_OK with a pending JavaScript run sets redraw code 2, so the next
     * onResume loads the home URL; any other result finishes.
     */
    public static final int _REQUEST_PASSWORD2 = 99;
    
    /**
     * Key under which onResume registers this activity in ActivityStorage and onDestroy removes
     * it.
     */
    private final String ACTIVITY_NAME = "MAIN_ACTIVITY";

    // 퍼미션 식별을 위한 변수
    private final int PERMISSION_READ_PHONE_STATE = 1;
    /**
     * Permission request codes travel on their own channel (onRequestPermissionsResult), so
     * sharing a value with an activity request code such as _REQUEST_PREFERENCE does not clash.
     */
    private final int PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
    /**
     * Request codes for the system app-details settings page, opened after a permission has been
     * denied for good; the return lands in onActivityResult.
     */
    private final int APP_DETAILS_SETTINGS_READ_PHONE = 999;
    private final int APP_DETAILS_SETTINGS_FILE = 998;

    /**
     * Turns the pull-to-refresh gesture on or off; mRefreshLayout must already be assigned.
     */
    private void setRefresh(boolean enableRefresh) {
        mRefreshLayout.setEnabled(enableRefresh);
    }

    /**
     * onResume checks its upload-view flag to collect the key and name of a file uploaded on
     * another screen.
     */
    private UploadShare mUploadShare = UploadShare.getInstance();

    public static final int _REQUEST_ADDR_SYNC = 100;
    /**
     * Read from preferences once in onCreate and passed to loadStarter. The same value is used at
     * every later start-up, including redraw code 1.
     */
    private String mDeviceRegiID = "";
    
    /** Parent Menu Button Click Event */
    public void menuClick(View v) {
        // Branches on the clicked view's id. Any exception thrown by the web view is printed and
        // swallowed, so a toolbar tap cannot crash the screen.
        try {
            switch (v.getId()) {
            case R.id.refresh:
                mHybridView.reload();
                break;
            case R.id.preference:
                // With the app-run password on, the password screen goes first and its RESULT_OK
                // opens settings (see _REQUEST_PASSWORD_CHECK); otherwise settings opens directly.
                if(mIwoxPref.getAppRunPasswordUse()){
                    startActivityForResult(new Intent(this,PasswordActivity.class), _REQUEST_PASSWORD_CHECK);
                }else{
                    startActivityForResult(new Intent(this,SettingsActivity.class), _REQUEST_PREFERENCE);
                }
                break;
            case R.id.left:
            	// Back runs only when there is history. In portal mode (_passPotal) it always
            	// steps back; otherwise it steps back only when the current URL contains the
            	// portal path.
            	if(mHybridView.canGoBack()){
            		if(mHybridView._passPotal) {
                        mHybridView.goBack();
            		} else {
            			if(mHybridView.getUrl().contains("iwoxportalg.nsf")){
            				mHybridView.goBack();
            			}
            		}
            	}
                
                break;
            case R.id.right:
            	if(mHybridView.canGoForward()){
            		mHybridView.goForward();
            	} else {
            		if(mHybridView.getUrl().contains("iwoxportalg.nsf")){
                    	mHybridView.goForward();
                    }
            	}
                break;
            case R.id.home:
            	// Home does nothing until the static home URL has been set.
            	if(HybridView._home_url != null )  mHybridView.loadUri(mHybridView._home_url);
                break;

            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both flags start false and are only set from the settings result intent.
        boolean VALUES_SERVER_SET_CHANGED = false;
        boolean VALUES_ACCOUNT_SET_CHANGED = false;
        share.toLog("d", this.getClass().getName() + " - onActivityResult - resultCode : " + resultCode);
        share.toLog("d", this.getClass().getName() + " - onActivityResult - requestCode : " + requestCode);
        switch (requestCode) {
        case _REQUEST_PASSWORD:
            // Cancelling the launch password screen closes the main screen, so the web app never
            // loads without a passed check.
            if (resultCode == RESULT_OK)
                mHybridView.loadStarter(mDeviceRegiID);
            else
                this.finish();
            break;
            
        case _REQUEST_PREFERENCE:
            // Whether or not a device registration ID is stored, the steps are the same. A missing
            // result intent leaves the page untouched. A changed account or server setting logs
            // out in portal mode or loads the configured server address otherwise. With no change,
            // the server address is loaded.
            if(! mIwoxPref.getDeviceRegiID().isEmpty()){
                if(data == null) return;
                VALUES_ACCOUNT_SET_CHANGED = data.getBooleanExtra(SettingsActivity.ACCOUNT_SET_CHANGED,false);
                VALUES_SERVER_SET_CHANGED = data.getBooleanExtra(SettingsActivity.SERVER_SET_CHANGED,false);
                // A change to either setting restarts the page from the new settings instead of
                // keeping the current one.
                if(VALUES_ACCOUNT_SET_CHANGED || VALUES_SERVER_SET_CHANGED) {
                    //장치 등록 후 실행하는 거라면
                    if (mHybridView._passPotal) mHybridView.loadLogout(false);
                    else {
                        mHybridView.loadUrl(mIwoxPref.getServerInfo());
                    }
                }
                else{
                    mHybridView.loadUrl(mIwoxPref.getServerInfo());
                }
            }  else{
                if(data == null) return;
                VALUES_ACCOUNT_SET_CHANGED = data.getBooleanExtra(SettingsActivity.ACCOUNT_SET_CHANGED,false);
                VALUES_SERVER_SET_CHANGED = data.getBooleanExtra(SettingsActivity.SERVER_SET_CHANGED,false);
                if(VALUES_ACCOUNT_SET_CHANGED || VALUES_SERVER_SET_CHANGED) {
                    //장치 등록 후 실행하는 거라면
                    if (mHybridView._passPotal) {
                        mHybridView.loadLogout(false);
                    }
                    else{
                        mHybridView.loadUrl(mIwoxPref.getServerInfo());
                    }
                }
                else{
                    mHybridView.loadUrl(mIwoxPref.getServerInfo());
                }
            }
            break;
        case _REQUEST_ADDR_SYNC:
            // RESULT_OK carries a sync type in Addr.ADDR_TYPE. When that extra is missing, the
            // type defaults to _REQUEST_ADDR_ERROR and the error dialog is shown.
            if (resultCode == RESULT_OK) {
                int syncResultcode = data.getIntExtra(Addr.ADDR_TYPE, Addr._REQUEST_ADDR_ERROR);
                switch (syncResultcode) {
                    // Export
                    case Addr._REQUEST_ADDR_DOWN_SUCCESS:
                        // Each failure entry is a comma-separated pair; a null list means the sync
                        // screen sent no failures.
                        ArrayList<String> fails = data.getStringArrayListExtra(Addr.ADDR_FAIL_CONTENTS);
                        int totalCnt = data.getIntExtra(Addr.ADDR_TOTAL_COUNT,0);
                        
                        ListView listView = new ListView(this);
                        ArrayList<String> dialogViewArrays = new ArrayList<String>();
                        String[] names = {""};

                        // Builds the summary row. Example: totalCnt 10 with 2 failures gives total
                        // 10, success 8, fail 2, then the fail-list label. With no failure list,
                        // success equals the total.
                        dialogViewArrays.add( //
                            (new StringBuilder()).append(getString(R.string.label_addr_down_total_cnt) + " : " + Integer.toString(totalCnt))
                            .append(fails != null ? "\n" + getString(R.string.label_addr_down_success_cnt) + " : " + Integer.toString(totalCnt - fails.size()) + "\n" + getString(R.string.label_addr_down_fail_cnt) + " : " + Integer.toString(fails.size()) + "\n" + getString(R.string.label_addr_down_fail_list) : "" + "\n" + getString(R.string.label_addr_down_success_cnt) + " : " + Integer.toString(totalCnt))
                            .toString()
                        );
                        if(fails != null) {
                            for(int i = 0 ; i < fails.size() ; i++) {
                                // Turns each failure into a numbered row, e.g. the second entry
                                // "A,B" becomes "2. A (B)"; only the first two fields are shown.
                                names = fails.get(i).split(",");
                                dialogViewArrays.add((i+1) + ". " + names[0] + " (" + names[1] + ")");
                            }
                        }
                        // The summary is the adapter's first row and the failure rows follow, all
                        // drawn with the custom dialog row layout.
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.addr_sync_result_custom_dialog_listview, dialogViewArrays);
                        
                        // Plain list styling: no header divider, no fading edge and a transparent
                        // cache colour hint.
                        listView.setHeaderDividersEnabled(false);
                        listView.setFadingEdgeLength(0);
                        listView.setCacheColorHint(0);
                        listView.setAdapter(arrayAdapter);
                        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog);
                        b.setTitle(R.string.label_addr_down_result_noti);
                        b.setView(listView);
                        // The OK button only dismisses the dialog.
                        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).create().show();
                        break;
                        // Import
                    case Addr._REQUEST_ADDR_UP_SUCCESS:
                        // Import hands the contact text to the page's UploadAddr function. A null
                        // extra is sent as an empty string, and the text is run through
                        // HybridView.escapeJsString before it goes inside the double-quoted
                        // JavaScript argument.
                        String importStr = data.getStringExtra(Addr.ADDR_CONTENTS);
                        importStr = (importStr == null ) ? "": importStr;
                        // The callback returns null and ignores the script result.
                        mHybridView.javaScript("UploadAddr(\"" + HybridView.escapeJsString(importStr) + "\")", new HybridView.onJSResult() {
                            @Override
                            public String onResult(HybridView view, String result) {
                                return null;
                            }
                        });
                        break;
                    case Addr._REQUEST_ADDR_DOWNLOAD_RETURN_NULL_DATA:
                        new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog).setTitle(R.string.label_addr_down_result_noti).setMessage(getString(R.string.label_addr_error)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).create().show();
                        break;
                    // Local other error
                    case Addr._REQUEST_ADDR_ERROR:
                        // Shows the error code from Addr.ADDR_ERRORCODE as "[code] message". The
                        // code defaults to 900 when the extra is absent.
                        new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog).setTitle(R.string.label_addr_down_result_noti).setMessage("[" + data.getIntExtra(Addr.ADDR_ERRORCODE, 900) + "] " + getString(R.string.label_addr_error)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).create().show();
                        break;
                }
                
                break;
            } else if (resultCode == RESULT_FIRST_USER) {
                // Local no contacts
                new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog).setTitle(R.string.label_addr_upload_result_noti).setMessage(R.string.label_addr_upload_no_data).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).create().show();
            }
            // RESULT_FIRST_USER from the sync screen means there were no local contacts to upload
            // and shows a notice; any other result code shows nothing.
            break;
        case _REQUEST_PASSWORD_CHECK:
            // Unlike menuClick's direct path, a failed password here closes the whole main screen,
            // not just the settings request.
            if(resultCode == RESULT_OK)
                startActivityForResult(new Intent(this,SettingsActivity.class), _REQUEST_PREFERENCE);
            else
                this.finish();
            break;
        case _REQUEST_PASSWORD2:
            if(resultCode == RESULT_OK){
                // Only sets the redraw code; the home URL is loaded later, in onResume, which
                // resets the code to 99.
                if(mActivityStorage.getEnableJSRun() && mActivityStorage.getJSCode() != ""){
                    mActivityStorage.setViewReDraw(2);
                }
            } else {
                this.finish();
            }
            break;
        // On return from the app-details page after the phone-state permission was refused for
        // good, the screen finishes, even if the user granted the permission there.
        case APP_DETAILS_SETTINGS_READ_PHONE:
            share.toLog("d", this.getClass().getName() + " - onActivityResult - APP_DETAILS_SETTINGS_READ_PHONE");
            this.finish();
            break;
        case APP_DETAILS_SETTINGS_FILE:
            share.toLog("d", this.getClass().getName() + " - onActivityResult - APP_DETAILS_SETTINGS_FILE");
            // On return from the app-details page for storage, the pending download is tried
            // again.
            mDownloader.doFileDownload();
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates to the platform; the web view is neither reloaded nor re-laid out here.
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * 화면모드에 따른 플래그 설정
     *
     * @param activity
     *            Activity
     * @param bits
     *            WindowManager.LayoutParams FLAG_*
     * @param on
     *            flag 설정 on/off
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        // Sets or clears the given bits and keeps every other flag. Example: flags 0b0101 with
        // bits 0b0100 gives 0b0101 when on and 0b0001 when off.
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        
        // The changed LayoutParams take effect only once they are written back to the window.
        win.setAttributes(winParams);
        
    }
    
    /**
     * Created with this activity at construction; the storage-permission result and the storage
     * app-settings return both call its doFileDownload.
     */
    final Download mDownloader = Download.getInstance(this);


    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        share.toLog("d", this.getClass().getName() + " - onCreate - 0");
        // The platform requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        share.toLog("d", this.getClass().getName() + " - onCreate - 1");
        // For Parent Menu
        MENU_BACK = (ImageButton) findViewById(R.id.left);
        MENU_FORWARD = (ImageButton) findViewById(R.id.right);
        MENU_HOME = (ImageButton) findViewById(R.id.home);

        // 현재 실행 중인 액티비티 저장
        share.isExcute = 1;
        // isExcute was set to 1 just above; onDestroy and the exit dialogs set it back to 0.
        share.toLog("d", this.getClass().getName() + " - onCreate - 2");
        // Hybrid Web View
        mHybridView = (HybridView) findViewById(R.id.desk);
        // The web view drives the status bar container and the progress bar from this layout.
        mHybridView.setProgressBar((ViewGroup) findViewById(R.id.statusBar), (ProgressBar) findViewById(R.id.progressBar));

        share.toLog("d", this.getClass().getName() + " - onCreate - 3");

        // Preferences must be loaded before the device ID is read and before the password setting
        // is checked below.
        mIwoxPref = IwoxPreferenceManager.getInstance(this);
        mDeviceRegiID = mIwoxPref.getDeviceRegiID();
        share.toLog("d", this.getClass().getName() + " - onCreate - 4");
        // Nothing loads until READ_PHONE_STATE is granted. When it is not yet granted, start-up
        // continues in onRequestPermissionsResult, which repeats the steps of the else branch.
        if (ContextCompat.checkSelfPermission(this,  Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED) {
            share.toLog("d", this.getClass().getName() + " - onCreate no permission - 1");
            // 처음부터 사용자가 설정할 때, 퍼미션 요구 사유를 보여줌
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,  Manifest.permission.READ_PHONE_STATE)) {
                share.toLog("d", this.getClass().getName() + " - onCreate no permission - 2");
                // 퍼미션을 보여주고 허용 받음
                showDialogReqPermission(PERMISSION_READ_PHONE_STATE);
            } else {
                share.toLog("d", this.getClass().getName() + " - onCreate no permission - 3");
                // 설정을 보여주지 않도록 처리 후 퍼미션을 바로 보여줌.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_PHONE_STATE}, PERMISSION_READ_PHONE_STATE);
            }
        } else {
            share.toLog("d", this.getClass().getName() + " - onCreate ok");
            // The launch password screen, when enabled, comes before the first load; its result
            // arrives under _REQUEST_PASSWORD.
            if (mIwoxPref.getAppRunPasswordUse()) {
                startActivityForResult(new Intent(this,PasswordActivity.class), _REQUEST_PASSWORD);
            } else {
                mHybridView.loadStarter(mDeviceRegiID);
            }

            // The same refresh setup appears in onRequestPermissionsResult, so changes need to be
            // made in both places.
            mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
            mRefreshLayout.setColorSchemeResources(R.color.iwox_theme_a_primary);
            mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mHybridView.reload();
                    // The spinner is hidden after a fixed 1000 ms, not when the reload finishes.
                    // The Handler is created on the main thread, so the Runnable runs there.
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() {
                            mRefreshLayout.setRefreshing(false);
                        }
                    }, 1000);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // 화면 종료시, 재생성 해야할 경우 액티비티 저장소에서 액티비티를 삭제한다.
        if(mActivityStorage.get(ACTIVITY_NAME) != null){
            mActivityStorage.remove(ACTIVITY_NAME);
            mActivityStorage.currentSetActivityeName(null);
        }
        // 현재 실행 중인 액티비티 저장(초기화)
        share.isExcute = 0;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled. The method returns false for every key and never calls
        // super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                AlertDialog alertDialog;
                // In portal mode, back on a page whose URL contains the home URL asks before
                // exiting, and OK logs out and clears the running flag. On any other page it steps
                // back through history when possible.
                if(mHybridView._passPotal) {
                    if(mHybridView.getUrl().contains(mHybridView._home_url)) {
                        alertDialog = new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog).setMessage(R.string.exit_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mHybridView.loadLogout(false);
                                // 현재 실행 중인 액티비티 저장(초기화)
                                share.isExcute = 0;
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
                        alertDialog.show();
                    } else {
                        if(mHybridView.canGoBack()) mHybridView.goBack();
                    }
                } else {
                    // 회사용
                    if(! mHybridView.getUrl().equals(null)) {
                        // OK clears the running flag, finishes the screen and then ends the app's
                        // whole process with killProcess, not just this activity.
                        alertDialog = new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog)
                            .setMessage(R.string.exit_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    share.isExcute = 0;
                                    finish();
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
                        alertDialog.show();
                    } else {
                        if(mHybridView.getUrl().contains("iwoxportalg.nsf")) {
                                if(mHybridView.canGoBack()){
                                    mHybridView.goBack();
                                } else {
                                alertDialog = new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog).setMessage(R.string.exit_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        mHybridView.loadLogout(false);
                                        // 현재 실행 중인 액티비티 저장(초기화)
                                        share.isExcute = 0;
                                    }
                                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).create();
                                alertDialog.show();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions from the web view calls are printed, and the method still returns
                // false.
                e.printStackTrace();
            }
        }
        return false;
    }

    /** 실행 권한 관련 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_READ_PHONE_STATE:
            // Granting the permission runs the same start-up as onCreate: password screen or
            // starter load, then the refresh layout.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mIwoxPref.getAppRunPasswordUse()) {
                    startActivityForResult(new Intent(this, PasswordActivity.class), _REQUEST_PASSWORD);
                } else {
                    mHybridView.loadStarter(mDeviceRegiID);
                }
                mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
                mRefreshLayout.setColorSchemeResources(R.color.iwox_theme_a_primary);
                mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        mHybridView.reload();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mRefreshLayout.setRefreshing(false);
                            }
                        }, 1000);
                    }
                });
            } else {
                // After a denial, the rationale check picks the path. If true, the explanation
                // dialog asks again. If false, the permission was denied for good, so this dialog
                // links to the app-details page, and "not now" or cancelling finishes the screen.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    share.toLog("d", this.getClass().getName() + " -  DENY - 2");
                    // 퍼미션을 보여주고 허용 받음
                    showDialogReqPermission(PERMISSION_READ_PHONE_STATE);
                } else {
                    share.toLog("d", this.getClass().getName() + " -  DENY - 3");
                    new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog).setTitle(R.string.permission_requests).setMessage(getString(R.string.permission_reason_for_read_phonestate) + " " + getString(R.string.permission_reason_for_phonestate_in_app_settings)).setPositiveButton(R.string.permission_requests_app_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A "package" URI with this package name opens this app's own details
                            // page; the return comes back under APP_DETAILS_SETTINGS_READ_PHONE.
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivityForResult(i, APP_DETAILS_SETTINGS_READ_PHONE);
                        }
                    }).setNegativeButton(R.string.permission_requests_not_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).create().show();
                }
            }
            break;

        case PERMISSION_WRITE_EXTERNAL_STORAGE:
            share.toLog("d", this.getClass().getName() + " -  PERMISSION_WRITE_EXTERNAL_STORAGE - 1");
            // When granted, the download waiting in the shared downloader runs now.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                share.toLog("d", this.getClass().getName() + " -  PERMISSION_WRITE_EXTERNAL_STORAGE - 2");
                mDownloader.doFileDownload();
            } else {
                share.toLog("d", this.getClass().getName() + " -  PERMISSION_WRITE_EXTERNAL_STORAGE - 3");
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    share.toLog("d", this.getClass().getName() + " -  PERMISSION_WRITE_EXTERNAL_STORAGE - 4");
                    // 퍼미션을 보여주고 허용 받음
                    showDialogReqPermission(PERMISSION_WRITE_EXTERNAL_STORAGE);
                } else {
                    share.toLog("d", this.getClass().getName() + " - PERMISSION_WRITE_EXTERNAL_STORAGE - 5");
                    new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog).setTitle(R.string.permission_requests).setMessage(getString(R.string.permission_reason_for_read_external_storage) + " " + getString(R.string.permission_reason_for_external_storage_in_app_settings)).setPositiveButton(R.string.permission_requests_app_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            share.toLog("d", getClass().getName() + " -  PERMISSION_WRITE_EXTERNAL_STORAGE - 6");
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.fromParts("package", getPackageName(), null));
                            // The return from the settings page retries the download under
                            // APP_DETAILS_SETTINGS_FILE.
                            startActivityForResult(i, APP_DETAILS_SETTINGS_FILE);
                        }
                    }).setNegativeButton(R.string.permission_requests_not_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            share.toLog("d", getClass().getName() + " -  PERMISSION_WRITE_EXTERNAL_STORAGE - 7");
                            // Declining or cancelling clears the pending download URL to an empty
                            // string, so the download is dropped.
                            mDownloader.setUrlToDownload("");
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            share.toLog("d", getClass().getName() + " -  PERMISSION_WRITE_EXTERNAL_STORAGE - 8");
                            mDownloader.setUrlToDownload("");
                        }
                    }).create().show();
                }
            }
            break;
        }
    }


    @Override
    protected void onResume() {
        share.toLog("d", this.getClass().getName() + " - onResume");
        // blockTimeCheck(true) and resumeTimers here pair with blockTimeCheck(false) and
        // pauseTimers in onStop.
        mHybridView.blockTimeCheck(true);
        mHybridView.resumeTimers();

        WebSettings settings = mHybridView.getSettings();
        // Maps the stored font-size setting onto WebView text sizes; any value other than the four
        // named sizes gives NORMAL.
        switch (mIwoxPref.getFontSize()) {
        case SettingsActivity.FONT_SIZE_SMALLEST:
            settings.setTextSize(WebSettings.TextSize.SMALLEST);
            break;
        case SettingsActivity.FONT_SIZE_SMALLER:
            settings.setTextSize(WebSettings.TextSize.SMALLER);
            break;
        case SettingsActivity.FONT_SIZE_LARGER:
            settings.setTextSize(WebSettings.TextSize.LARGER);
            break;
        case SettingsActivity.FONT_SIZE_LARGEST:
            settings.setTextSize(WebSettings.TextSize.LARGEST);
            break;
        default:
            settings.setTextSize(WebSettings.TextSize.NORMAL);
            break;
        }
        share.toLog("d", this.getClass().getName() + " - mActivityStorage.getViewReDraw() : " + mActivityStorage.getViewReDraw());

        // Redraw codes come from other screens: 0 reloads, 1 restarts with the device ID, 2 loads
        // the home URL. Each one is reset to 99, so it runs once, and other values do nothing.
        switch (mActivityStorage.getViewReDraw()) {
        case 0:
            mHybridView.reload();
            mActivityStorage.setViewReDraw(99);
            break;
        case 1:
            mHybridView.loadStarter(mDeviceRegiID);
            mActivityStorage.setViewReDraw(99);
            break;
        case 2:
            mHybridView.loadUrl(mHybridView._home_url);
            mActivityStorage.setViewReDraw(99);
            break;
        default:
            break;
        }
        // Registers this activity only once, but marks it as the current activity on every resume.
        if (mActivityStorage.get(ACTIVITY_NAME) == null) {
            mActivityStorage.add(ACTIVITY_NAME, this);
        }
        mActivityStorage.currentSetActivityeName(ACTIVITY_NAME);

        // When another screen has finished an upload, its return variable, file key and file name
        // go to the page. The flag is then cleared so a later resume does not send them again.
        if (mUploadShare.getIsUploadView()) {
            String returnVar = mUploadShare.getReturnVar();
            String fileKey = mUploadShare.getfileKey();
            String filename = mUploadShare.getfileName();
            share.toLog("d", this.getClass().getName() + " - onResume - returnVar : " + returnVar);
            share.toLog("d", this.getClass().getName() + " - onResume - fileKey : " + fileKey);
            share.toLog("d", this.getClass().getName() + " - onResume - fileName : " + filename);
            mHybridView.setUploadedFileKey(returnVar, fileKey, filename);
            mUploadShare.setIsUploadView(false);
        }

        // super.onResume runs after the web view has been updated.
        super.onResume();
    }

    @Override
    public void onStop() {
        share.toLog("d", this.getClass().getName() + " - onStop");
        super.onStop();
        mHybridView.blockTimeCheck(false);
        // WebView.pauseTimers pauses JavaScript timers for every web view in the process, not only
        // this one; onResume resumes them.
        mHybridView.pauseTimers();
    }

    /** 퍼미션을 다이얼로그를 보여주어 선택할 수 있게 한다. */
    public void showDialogReqPermission(final int type) {
        // type picks the message. A value other than the two permission codes gives a dialog with
        // only a title.
        share.toLog("d", this.getClass().getName() + " - showDialogReqPermission - 1" + " - type : " + type);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog);
        builder.setTitle(R.string.permission_requests);
        if (type == PERMISSION_READ_PHONE_STATE) {
            builder.setMessage(R.string.permission_reason_for_read_phonestate);
        } else if (type == PERMISSION_WRITE_EXTERNAL_STORAGE) {
            builder.setMessage(R.string.permission_reason_for_read_external_storage);
        }
        // Allow asks the system for the permission matching type, and the outcome returns to
        // onRequestPermissionsResult under the same code.
        builder.setPositiveButton(R.string.btn_allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (type == PERMISSION_READ_PHONE_STATE) {
                    share.toLog("d", this.getClass().getName() + " - showDialogReqPermission - 2");
                    ActivityCompat.requestPermissions(MainActivity.this, new String[] {android.Manifest.permission.READ_PHONE_STATE}, PERMISSION_READ_PHONE_STATE);
                } else if (type == PERMISSION_WRITE_EXTERNAL_STORAGE) {
                    share.toLog("d", this.getClass().getName() + " - showDialogReqPermission - 3");
                    ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE);
                }
            }
        }).setNegativeButton(R.string.btn_deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deny only logs. For the phone-state permission the page stays unloaded and no
                // refresh layout is set up.
                share.toLog("d", this.getClass().getName() + " - showDialogReqPermission - 4");
            }
        });
        builder.create().show();
    }
}
