/*
 * Moves contacts between the device address book and a server XML format, and reports the outcome
 * to the launching activity through setResult. The ADDR_FLAG extra picks the mode. In download
 * mode the XML from ADDR_RECEIVED_XML is parsed into per-entry maps, checked against device
 * contacts by name and mobile number, and new entries are inserted with ContactsContract batches,
 * with an optional photo fetched over HTTP. In upload mode every device contact is read and turned
 * into an XML string returned in ADDR_CONTENTS. Worker threads post to mHandler, whose message
 * codes drive each step and end the activity.
 */
package kr.co.telnonor.iwoxmobile.addr;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.webkit.CookieManager;

import co.kr.tellerix.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import kr.co.telnonor.util.IwoxPreferenceManager;
import kr.co.telnonor.util.Share;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Addr extends AppCompatActivity {
    /**
     * Extra keys shared with the caller: it supplies ADDR_FLAG and ADDR_RECEIVED_XML, then reads
     * ADDR_TYPE and the payload key for that outcome from the result Intent.
     */
    public static final String ADDR_TYPE = "ADDR_TYPE";
    public static final String ADDR_FLAG = "ADDR_FLAG";
    public static final String ADDR_CONTENTS = "ADDR_CONTENTS";
    public static final String ADDR_FAIL_CONTENTS = "ADDR_FAIL_CONTENTS";//responded from downloading process
    public static final String ADDR_TOTAL_COUNT = "ADDR_TOTAL_COUNT";//responded from downloading process only
    public static final String ADDR_ERRORCODE = "ADDR_ERRORCODE";//responded from Failures
    public static final String ADDR_RECEIVED_XML = "RECEIVED_ADDR_XML";
    /**
     * Values placed under ADDR_TYPE; 9999 marks a download started with a missing or empty XML
     * extra, and _REQUEST_ADDR_ERROR is paired with ADDR_ERRORCODE.
     */
    public static final int _REQUEST_ADDR_ERROR = 0;
    public static final int _REQUEST_ADDR_DOWN_SUCCESS = 2;
    public static final int _REQUEST_ADDR_UP_SUCCESS = 3;
    public static final int _REQUEST_ADDR_DOWNLOAD_RETURN_NULL_DATA = 9999;

    /**
     * Message codes used only inside mHandler; they are final fields with constant initialisers,
     * which lets handleMessage use them as case labels.
     */
    public final int _REQUEST_ADDR_CANCEL = 1;
    public final int _REQUEST_ADDR_DOWNLOAD = 20;
    public final int _REQUEST_ADDR_UPLOAD = 30;
    public final int _REQUEST_ADDR_UPLOAD_NO_DATA = 40;
    public final int _REQUEST_ADDR_DOWNLOAD_COMPLETE = 200;
    public final int _REQUEST_ADDR_UPLOAD_COMPLETE = 300;
    /**
     * Last numeric return_code read from the server XML. It is reported under ADDR_ERRORCODE, so
     * an error raised before any XML is parsed reports its starting value 0.
     */
    private int returnCode = _REQUEST_ADDR_ERROR;

    private IwoxPreferenceManager mIwoxPref;
    private SharedPreferences _sharedPref;
    /**
     * Progress dialog of the running flow; in download mode the parser sets its maximum from the
     * count tag and checkAddr advances it one entry at a time.
     */
    private ProgressDialog dialog;

    final Share share = Share.getInstance();

    private String receivedAddrXML = "";//received from the server, to be written to the device
    private String toBeUploadedXML = "";//read from the device, to be uploaded to the server
    /**
     * Filled by initDownloadProcess from the "post_vars_0" preference, which is split at "=" into
     * clickVarName and clickVarValue.
     */
    private String clickVars;
    private String protocol;
    private String host;
    private String clickVarName;
    private String clickVarValue;
    /**
     * Server base URL, set by initDownloadProcess. LoadImageFromWeb attaches session cookies only
     * to images on this URL's host, so no cookie goes out while it is still empty.
     */
    private String mainURL = "";
    private final String user_name = "user_name";
    private final String cell_phone = "cell_phone";
    private final String office_phone = "office_phone";
    private final String email = "email";
    private final String company_name = "company_name";
    private final String company_position = "company_position";
    private final String user_picture = "user_picture";
    /**
     * Most recent photo fetched by doWriteAddr; each fetch replaces it, and only the last one is
     * recycled when the download completes.
     */
    private Bitmap bmUserPicture = null;
    /**
     * Entries skipped because a matching contact already exists, each stored as "name,mobile" or
     * "No name,mobile"; handed back under ADDR_FAIL_CONTENTS only when non-empty.
     */
    private ArrayList<String> failAddrLists = new ArrayList<>();
    /**
     * Set by the Cancel button through _REQUEST_ADDR_CANCEL. The contact read loop, the XML
     * builder, the duplicate scan and doWriteAddr test it so running threads stop adding work
     * after the activity finishes.
     */
    private boolean isCancel = false;
    /**
     * Total read from the count tag and returned under ADDR_TOTAL_COUNT; stays 0 when the XML has
     * no count element.
     */
    private int receivedTotalAddrCnt = 0;
    /**
     * Filled by readAddr on a worker thread and consumed by doCreateXmlUL once
     * _REQUEST_ADDR_UPLOAD arrives, so it is only read after that message.
     */
    private ArrayList<HashMap<String, String>> mainAddrInfoList = null;

    /**
     * Request code for the system app-settings screen; returning from it always finishes this
     * activity.
     */
    private final int APP_DETAILS_SETTINGS = 999;
    private final int PERMISSION_READ_CONTACTS = 1;
    private final int PERMISSION_WRITE_CONTACTS = 2;

    /**
     * Copy of the ADDR_FLAG mode kept in a field because permission callbacks restart the flow
     * with startFlow(addrMode) after the extra has been removed from the Intent.
     */
    int addrMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get preference manager for using common variables
        mIwoxPref = IwoxPreferenceManager.getInstance(this);
        isCancel = false;

        // Without ADDR_FLAG the default 3 reaches startFlow's default branch, which finishes
        // without setting a result.
        addrMode = getIntent().getIntExtra(ADDR_FLAG, 3);
        getIntent().removeExtra(ADDR_FLAG);

        // WRITE_CONTACTS is checked for every mode, upload and error reporting included; when it
        // is missing, the flow starts only later from onRequestPermissionsResult if the user
        // grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            share.toLog("d", this.getClass().getName() + " - 1");
            // When the user has refused before, the explanatory dialog asks again; otherwise the
            // system permission prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
                share.toLog("d", this.getClass().getName() + " - 2");
                showDialogReqPermission();
            } else {
                share.toLog("d", this.getClass().getName() + " - 3");
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_CONTACTS},
                        PERMISSION_WRITE_CONTACTS);
            }
        } else {
            share.toLog("d", this.getClass().getName() + " - 4");
            startFlow(addrMode);
        }
    }// end of onCreate

    @Override
    protected void onDestroy() {
        super.onDestroy();
        share.toLog("d", this.getClass().getName() + " - onDestroy");

        // Dismissing here keeps the progress dialog from outliving the activity window when
        // finish() runs while it is still showing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * handling process depending on the accept or deny of the permission quest
     * @param requestCode is value given in ActivityCompat.requestPermissions as a parameter
     * @param permissions is value given in ActivityCompat.requestPermissions as a parameter as well
     * @param grantResults will have param once the result is accepted
     * */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both cases behave the same way. A grant starts the saved mode, a refusal that still
        // allows a rationale re-asks through showDialogReqPermission, and a permanent refusal
        // offers the settings screen or finishes. Only grantResults[0] is checked, so when
        // showDialogReqPermission asks for write and read together, the write answer decides.
        switch (requestCode) {
            case PERMISSION_READ_CONTACTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startFlow(addrMode);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        showDialogReqPermission();
                    } else {
                        new AlertDialog.Builder(
                                this,
                                R.style.iWOXThemeAlertDialog)
                                .setTitle(R.string.permission_requests)
                                .setMessage(getString(R.string.permission_reason_for_read_contacts) + " " + getString(R.string.permission_reason_for_contacts_in_app_settings))
                                .setPositiveButton(R.string.permission_requests_app_settings, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Opens this app's system settings page; whatever the user
                                        // changes there, onActivityResult finishes the activity,
                                        // so the caller must launch the flow again.
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivityForResult(intent, APP_DETAILS_SETTINGS);
                                    }
                                })
                                .setNegativeButton(R.string.permission_requests_not_now, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        finish();
                                    }
                                })
                                .create()
                                .show();
                    }
                }
                break;

            case PERMISSION_WRITE_CONTACTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startFlow(addrMode);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
                        showDialogReqPermission();
                    } else {
                        new AlertDialog.Builder(
                                this,
                                R.style.iWOXThemeAlertDialog)
                                .setTitle(R.string.permission_requests)
                                .setMessage(getString(R.string.permission_reason_for_write_contacts) + " " + getString(R.string.permission_reason_for_contacts_in_app_settings))
                                .setPositiveButton(R.string.permission_requests_app_settings, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivityForResult(intent, APP_DETAILS_SETTINGS);
                                    }
                                })
                                .setNegativeButton(R.string.permission_requests_not_now, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        finish();
                                    }
                                })
                                .create()
                                .show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if (requestCode == APP_DETAILS_SETTINGS) {
            finish();
        }
    }

    /**
     * case 0 : report an error
     * case 1 : write the contacts received from the server to the device
     * case 2 : read the contacts of the device for uploading
     * default : finish
     */
    public void startFlow(int mode) {
        switch (mode) {
            case 0:
                mHandler.sendEmptyMessage(_REQUEST_ADDR_ERROR);
                break;

            case 1:// download
                // Download needs the XML extra; a null or "" value skips the dialog and returns
                // _REQUEST_ADDR_DOWNLOAD_RETURN_NULL_DATA to the caller.
                receivedAddrXML = getIntent().getStringExtra(ADDR_RECEIVED_XML);
                if (receivedAddrXML == null || receivedAddrXML.equals("")) {
                    mHandler.sendEmptyMessage(_REQUEST_ADDR_DOWNLOAD_RETURN_NULL_DATA);
                } else {
                    // Horizontal style so the parser can set a maximum from the count tag and
                    // checkAddr can move the bar per entry.
                    dialog = new ProgressDialog(Addr.this, R.style.iWOXThemeAlertDialog);
                    dialog.setTitle(getString(R.string.label_addr_download));
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setMessage(getString(R.string.label_addr_processing));
                    // Back presses and outside taps cannot close it; only the Cancel button does,
                    // which sets isCancel through the handler and finishes with RESULT_CANCELED.
                    dialog.setCancelable(false);
                    dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mHandler.sendEmptyMessage(_REQUEST_ADDR_CANCEL);
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                    downloadRequest();
                }
                break;

            case 2://_REQUEST_ADDR_UPLOAD
                // Upload has no known total, so this dialog is indeterminate instead of
                // horizontal.
                dialog = new ProgressDialog(Addr.this);
                dialog.setTitle(getString(R.string.label_addr_upload));
                dialog.setMessage(getString(R.string.label_addr_processing));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mHandler.sendEmptyMessage(_REQUEST_ADDR_CANCEL);
                        dialog.cancel();
                    }
                });
                dialog.show();
                // Counts device contacts first: an empty address book ends with RESULT_FIRST_USER
                // instead of producing an XML with no data elements.
                final Cursor phones = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                if (phones.getCount() < 1) {
                    mHandler.sendEmptyMessage(_REQUEST_ADDR_UPLOAD_NO_DATA);
                } else {
                    readAddrRequest();
                }
                phones.close();
                break;

            default:
                finish();
        }
    }

    /*callback*/
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            Intent resultvalue;
            // Terminal cases set a result and finish; _REQUEST_ADDR_DOWNLOAD and
            // _REQUEST_ADDR_UPLOAD only hand off to the next background step.
            switch (msg.what) {
                case _REQUEST_ADDR_ERROR:
                    // Errors still use RESULT_OK with ADDR_TYPE 0, so a caller must read ADDR_TYPE
                    // rather than rely on the result code.
                    resultvalue = new Intent();
                    resultvalue.putExtra(ADDR_TYPE, _REQUEST_ADDR_ERROR);
                    resultvalue.putExtra(ADDR_ERRORCODE, returnCode);
                    setResult(RESULT_OK, resultvalue);
                    finish();
                    break;
                case _REQUEST_ADDR_CANCEL:
                    // Setting isCancel lets worker loops that are still running stop adding work
                    // after finish().
                    isCancel = true;
                    setResult(RESULT_CANCELED);
                    finish();
                    break;

                case _REQUEST_ADDR_DOWNLOAD:
                    parsingXmlAndChk();
                    break;

                case _REQUEST_ADDR_UPLOAD:
                    doCreateXmlUL();
                    break;

                case _REQUEST_ADDR_UPLOAD_NO_DATA:
                    // RESULT_FIRST_USER with no Intent is how the caller learns the device has no
                    // contacts to upload.
                    setResult(RESULT_FIRST_USER);
                    finish();
                    break;

                case _REQUEST_ADDR_DOWNLOAD_COMPLETE:
                    resultvalue = new Intent();
                    resultvalue.putExtra(ADDR_TYPE, _REQUEST_ADDR_DOWN_SUCCESS);
                    // A download returns an empty ADDR_CONTENTS; the caller gets the total count
                    // and any skipped entries instead.
                    resultvalue.putExtra(ADDR_CONTENTS, "");
                    resultvalue.putExtra(ADDR_TOTAL_COUNT, receivedTotalAddrCnt);
                    if (failAddrLists.size() > 0) {
                        resultvalue.putExtra(ADDR_FAIL_CONTENTS, failAddrLists);
                    }
                    // Releases the pixels of the last downloaded photo; its JPEG bytes were
                    // already written into that contact's batch.
                    if (bmUserPicture != null) {
                        bmUserPicture.recycle();
                    }

                    setResult(RESULT_OK, resultvalue);
                    finish();
                    break;

                case _REQUEST_ADDR_UPLOAD_COMPLETE:
                    resultvalue = new Intent();
                    resultvalue.putExtra(ADDR_TYPE, _REQUEST_ADDR_UP_SUCCESS);
                    // ADDR_CONTENTS carries the generated XML string; nothing in this class sends
                    // it over the network.
                    resultvalue.putExtra(ADDR_CONTENTS, toBeUploadedXML);
                    setResult(RESULT_OK, resultvalue);
                    finish();
                    break;

                case _REQUEST_ADDR_DOWNLOAD_RETURN_NULL_DATA:
                    resultvalue = new Intent();
                    resultvalue.putExtra(ADDR_TYPE, _REQUEST_ADDR_DOWNLOAD_RETURN_NULL_DATA);
                    setResult(RESULT_OK, resultvalue);
                    finish();
                    break;
            }
        }
    };

    /**
     * Fetches an image with HTTP GET and decodes it. Every exception is caught and printed, so a
     * bad URL, a failed connection or an undecodable body all yield null. It does network I/O, so
     * it must run off the main thread, as it does from checkAddr's worker thread through
     * doWriteAddr.
     */
    public Bitmap LoadImageFromWeb(final String img_url) {
        Bitmap bitmapImg = null;
        // Only the file name between the last '/' and the last '.' is URL-encoded, so ".../pics/a
        // b.jpg" becomes ".../pics/a+b.jpg". A name without a '.' is encoded whole.
        int nameEnd = img_url.lastIndexOf(".") > img_url.lastIndexOf("/") ? img_url.lastIndexOf(".") : img_url.length();
        String main_fileName = img_url.substring(img_url.lastIndexOf("/") + 1, nameEnd);
        String str_encoded = "";

        try {
            str_encoded = URLEncoder.encode(main_fileName, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // replace swaps every occurrence of the file name anywhere in the URL, not only in the
        // last path segment.
        String after_url = img_url.replace(main_fileName, str_encoded);

        try {
            URL imgUrl = new URL(after_url);
            HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setAllowUserInteraction(true);

            // Cookies for mainURL from the WebView CookieManager are added only when the image
            // host equals mainURL's host, ignoring case; an empty mainURL has no host, so no
            // cookie is sent.
            String mainHost = Uri.parse(mainURL).getHost();
            if (mainHost != null && mainHost.equalsIgnoreCase(imgUrl.getHost())) {
                String sesCookie = CookieManager.getInstance().getCookie(mainURL);
                conn.setRequestProperty("Cookie", sesCookie);
            }

            InputStream is = conn.getInputStream();
            bitmapImg = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmapImg;
    }

    /**
     * in this method the received xml stream is parsed, and
     * then get back to the caller process
     */
    public ArrayList<HashMap<String, String>> XMLAddrParser(String targetXML) {
        // Tag ids for the state machine below: a START_TAG selects an id and the following TEXT
        // event stores its text under it; unlisted tags get notInclude (99), whose text is
        // ignored.
        final int return_code = 0;
        final int count = 1;
        final int user_name = 2;
        final int cell_phone = 3;
        final int office_phone = 4;
        final int email = 5;
        final int company_name = 6;
        final int company_position = 7;
        final int user_picon = 8;

        // Starts at 0, the return_code id, and is not reset at END_TAG, so it keeps the id of the
        // most recently opened tag.
        int addrIdTag = 0;
        int XMLreturnCode = 0;//Success:0, Fail:other
        // Numbers the data blocks; every value key gets it as a suffix, so the second block's name
        // is stored as "user_name1".
        int repeatCount = 0;
        String repeatTag = "data";
        String TagChk = "";
        final int notInclude = 99;

        //Hashmap Key
        String addrInfoUserName = "user_name";
        String addrInfoCellPhone = "cell_phone";
        String addrInfoOfficePhone = "office_phone";
        String addrInfoEmail = "email";
        String addrInfoJobName = "company_name";
        String addrInfoJobPosition = "company_position";
        String addrInfoUserPicon = "user_picture";

        //각각 개별로 다 받은 후 합치기 때문에 임시 저장용 Hashmap
        HashMap<String, String> userInfoValue = new HashMap<>();
        //한꺼번에 묶어서 받은 원본 String 데이터를 내가 만들 형식에 맞춰 합쳐지는 ArrayList
        ArrayList<HashMap<String, String>> mainUserInfoList = new ArrayList<>();

        StringBuilder mainUserInfo = new StringBuilder();
        try {
            // Bytes use the platform default charset, and the null encoding passed to setInput
            // leaves encoding detection to the parser.
            InputStream xmlInputStream = new ByteArrayInputStream(targetXML.getBytes(Charset.defaultCharset()));
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(xmlInputStream, null);
            int eventType = xpp.getEventType();

            // Any exception, such as malformed XML or a non-numeric count, ends the loop, and the
            // method returns the blocks completed so far, possibly an empty list.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (xpp.getName().equals("return_code")) {
                            addrIdTag = return_code;
                        } else if (xpp.getName().equals("count")) {
                            addrIdTag = count;
                        } else if (xpp.getName().equals(addrInfoUserName)) {
                            addrIdTag = user_name;
                        } else if (xpp.getName().equals(addrInfoCellPhone)) {
                            addrIdTag = cell_phone;
                        } else if (xpp.getName().equals(addrInfoOfficePhone)) {
                            addrIdTag = office_phone;
                        } else if (xpp.getName().equals(addrInfoEmail)) {
                            addrIdTag = email;
                        } else if (xpp.getName().equals(addrInfoJobName)) {
                            addrIdTag = company_name;
                        } else if (xpp.getName().equals(addrInfoJobPosition)) {
                            addrIdTag = company_position;
                        } else if (xpp.getName().equals(addrInfoUserPicon)) {
                            addrIdTag = user_picon;
                        } else {
                            addrIdTag = notInclude;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // The count also sizes the progress bar, so <count>25</count> sets the
                        // dialog maximum to 25.
                        if (addrIdTag == count) {
                            receivedTotalAddrCnt = Integer.parseInt(xpp.getText());
                            dialog.setMax(receivedTotalAddrCnt);
                        }

                        switch (addrIdTag) {
                            // return_code decides whether the data is used. "0" lets parsing
                            // continue; another number such as "3" is stored in returnCode and the
                            // method returns null; a non-numeric value returns null and leaves
                            // returnCode unchanged.
                            case return_code:
                                TagChk = xpp.getText();

                                if (share.isNumber(TagChk)) {
                                    XMLreturnCode = Integer.parseInt(TagChk);
                                    if (XMLreturnCode == 0) {
                                        returnCode = XMLreturnCode;
                                        // This break leaves only the inner switch; parsing
                                        // continues with the next event.
                                        break;
                                    } else {
                                        returnCode = XMLreturnCode;
                                        return null;
                                    }
                                } else {
                                    return null;
                                }

                            case user_name:
                                userInfoValue.put(addrInfoUserName + repeatCount, xpp.getText());
                                break;
                            case cell_phone:
                                userInfoValue.put(addrInfoCellPhone + repeatCount, xpp.getText());
                                break;
                            case office_phone:
                                userInfoValue.put(addrInfoOfficePhone + repeatCount, xpp.getText());
                                break;
                            case email:
                                userInfoValue.put(addrInfoEmail + repeatCount, xpp.getText());
                                break;
                            case company_name:
                                userInfoValue.put(addrInfoJobName + repeatCount, xpp.getText());
                                break;
                            case company_position:
                                userInfoValue.put(addrInfoJobPosition + repeatCount, xpp.getText());
                                break;
                            case user_picon:
                                userInfoValue.put(addrInfoUserPicon + repeatCount, xpp.getText());
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        TagChk = xpp.getName();
                        // Closing a data block appends the shared map and moves to the next
                        // suffix. userInfoValue is never replaced, so the list holds the same map
                        // once per block, and entry a is read through keys ending in a. Example:
                        // two blocks give two references to one map holding user_name0 and
                        // user_name1.
                        if (TagChk.equals(repeatTag)) {
                            mainUserInfoList.add(userInfoValue);
                            TagChk = "";
                            repeatCount++;
                        }
                        break;
                }

                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mainUserInfoList;
    }

    /**
     * Builds the upload XML from mainAddrInfoList on a new thread, then posts
     * _REQUEST_ADDR_UPLOAD_COMPLETE so the main thread returns it; readAddrRequest must have
     * filled mainAddrInfoList first.
     */
    private void doCreateXmlUL() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                toBeUploadedXML = createXMLFormat(mainAddrInfoList);
                if (!toBeUploadedXML.equals(null)) {
                    mHandler.sendEmptyMessage(_REQUEST_ADDR_UPLOAD_COMPLETE);
                } else {
                    mHandler.sendEmptyMessage(_REQUEST_ADDR_ERROR);
                }
            }
        }).start();
    }

    /**
     * Turns readAddr's maps into one iwox_addr document: a header with return_code 0 and an empty
     * count, then one data element per contact. Each value is wrapped in CDATA, and a missing one
     * becomes an empty element, so every data element has the same six children; no picture is
     * written. Example: a contact named "A" with only a mobile number yields user_name with CDATA
     * "A", cell_phone with the number, and four empty elements.
     */
    @SuppressWarnings("HardCodedStringLiteral")
    private String createXMLFormat(ArrayList<HashMap<String, String>> targetUserList) {
        StringBuilder xmlGetData = new StringBuilder();
        StringBuilder centerData = new StringBuilder();

        xmlGetData.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
        xmlGetData.append("<iwox_addr>");

        //header
        xmlGetData.append("<header>");
        xmlGetData.append("<return_code>");
        xmlGetData.append("0");//0 for Success
        xmlGetData.append("</return_code>");
        xmlGetData.append("<count>");

        xmlGetData.append("");
        xmlGetData.append("</count>");
        xmlGetData.append("</header>");

        //body
        if (targetUserList.size() != 0) {
            int getDataIndex = 0;
            int getListSizeVal = targetUserList.size();

            while (getDataIndex < getListSizeVal) {
                // After cancellation the loop still runs to the end but appends nothing more.
                if (!isCancel) {
                    centerData.append("<data>");
                    centerData.append("<user_name>");
                    centerData.append("<![CDATA[");

                    if (targetUserList.get(getDataIndex).get("name") != null) {
                        centerData.append(targetUserList.get(getDataIndex).get("name").toString());
                    } else {
                        centerData.append("");
                    }

                    centerData.append("]]>");
                    centerData.append("</user_name>");

                    centerData.append("<cell_phone>");
                    centerData.append("<![CDATA[");

                    if (targetUserList.get(getDataIndex).get("mobilePhone") != null) {
                        centerData.append(targetUserList.get(getDataIndex).get("mobilePhone").toString());
                    } else {
                        centerData.append("");
                    }

                    centerData.append("]]>");
                    centerData.append("</cell_phone>");

                    centerData.append("<office_phone>");
                    centerData.append("<![CDATA[");

                    if (targetUserList.get(getDataIndex).get("officePhone") != null) {
                        centerData.append(targetUserList.get(getDataIndex).get("officePhone").toString());
                    } else {
                        centerData.append("");
                    }

                    centerData.append("]]>");
                    centerData.append("</office_phone>");

                    centerData.append("<email>");
                    centerData.append("<![CDATA[");

                    // The work address is used when present; the home address is used only when
                    // the contact has no work email.
                    String workEmail = "officeEmail", privateEmail = "privateEmail";
                    if (targetUserList.get(getDataIndex).get(workEmail) != null) {
                        centerData.append(targetUserList.get(getDataIndex).get(workEmail).toString());
                    } else {
                        if (targetUserList.get(getDataIndex).get(privateEmail) != null) {
                            centerData.append(targetUserList.get(getDataIndex).get(privateEmail).toString());
                        } else {
                            centerData.append("");
                        }
                    }
                    centerData.append("]]>");
                    centerData.append("</email>");

                    centerData.append("<company_name>");
                    centerData.append("<![CDATA[");

                    if (targetUserList.get(getDataIndex).get("companyName") != null) {
                        centerData.append(targetUserList.get(getDataIndex).get("companyName").toString());
                    } else {
                        centerData.append("");
                    }

                    centerData.append("]]>");
                    centerData.append("</company_name>");

                    centerData.append("<company_position>");
                    centerData.append("<![CDATA[");

                    if (targetUserList.get(getDataIndex).get("companyPosition") != null) {
                        centerData.append(targetUserList.get(getDataIndex).get("companyPosition").toString());
                    } else {
                        centerData.append("");
                    }

                    centerData.append("]]>");
                    centerData.append("</company_position>");
                    centerData.append("</data>");

                    xmlGetData.append(centerData.toString());
                    // centerData is reused for each contact and cleared after its text is copied
                    // into the document.
                    centerData.delete(0, centerData.length());
                }

                getDataIndex++;
            }
        }

        xmlGetData.append("</iwox_addr>");

        String strInputXML = xmlGetData.toString();
        // All CR and LF characters are removed, including those inside CDATA values, so a value
        // "a\r\nb" is sent as "ab".
        strInputXML = strInputXML.replaceAll("\r", "");
        strInputXML = strInputXML.replaceAll("\n", "");

        return strInputXML;
    }

    /**
     * Checks WRITE_CONTACTS again before anything is written. When it is granted, a thread posts
     * _REQUEST_ADDR_DOWNLOAD, so parsing starts from the main thread's message loop after the
     * dialog is shown. When it is missing, the request goes out again and the permission callback
     * restarts startFlow.
     */
    private void downloadRequest() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            share.toLog("d", this.getClass().getName() + " - 1");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
                share.toLog("d", this.getClass().getName() + " - 2");
                showDialogReqPermission();
            } else {
                share.toLog("d", this.getClass().getName() + " - 3");
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_CONTACTS},
                        PERMISSION_WRITE_CONTACTS);
            }
        } else {
            share.toLog("d", this.getClass().getName() + " - 4");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!receivedAddrXML.equals(null)) {
                        mHandler.sendEmptyMessage(_REQUEST_ADDR_DOWNLOAD);
                    } else {
                        mHandler.sendEmptyMessage(_REQUEST_ADDR_ERROR);
                    }
                }
            }).start();
        }
    }

    /**
     * parses the received xml and writes the contacts on a background thread
     */
    private void parsingXmlAndChk() {
        // Parsing, duplicate scans, contact inserts and photo downloads all run on this one worker
        // thread, keeping provider queries and network calls off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkAddr(XMLAddrParser(receivedAddrXML));
            }
        }).start();
    }

    /**
     * Must run before any photo download because it sets mainURL, which LoadImageFromWeb uses to
     * decide on cookies. The "post_vars_0" preference holds "name=value": "sid=42" gives
     * clickVarName "sid" and clickVarValue "42", and an empty preference clears both.
     */
    private void initDownloadProcess() {
        IwoxPreferenceManager mContext = IwoxPreferenceManager.getInstance(Addr.this);

        _sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        clickVars = _sharedPref.getString("post_vars_" + 0 + "", "");

        if ("".equals(clickVars)) {
            clickVarName = "";
            clickVarValue = "";
        } else {
            clickVarName = clickVars.split("=")[0];
            clickVarValue = clickVars.split("=")[1];
        }

        mainURL = mContext.getServerInfo();
    }

    /**
     * A null list, from a failing return_code, ends with the error result. Otherwise each entry is
     * compared with every device contact and written only when none matches. The device is queried
     * again for each entry, so a contact inserted for an earlier entry joins later checks, and an
     * entry repeated within one download is caught. Afterwards _REQUEST_ADDR_DOWNLOAD_COMPLETE
     * returns the count and the skipped entries.
     */
    public void checkAddr(final ArrayList<HashMap<String, String>> downData) {
        if (downData == null) {
            mHandler.sendEmptyMessage(_REQUEST_ADDR_ERROR);
        } else {
            initDownloadProcess();
            for (int a = 0; a < downData.size(); a++) {
                boolean canAdd = true;
                dialog.setProgress(a);
                Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                final int idColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                final int nameColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                // An empty address book leaves nothing to compare, so the entry is written.
                if (cursor.getCount() < 1) {
                    canAdd = true;
                    cursor.close();
                } else {
                    while (cursor.moveToNext() && !isCancel) {
                        // An entry counts as present when its name matches a display name after
                        // lower-casing and Share.trimSpaceAll, and the mobile numbers also match
                        // once hyphens are removed, e.g. "010-1234-5678" equals "01012345678". A
                        // name match alone, or a matching name on an entry with no cell phone,
                        // leaves canAdd true.
                        if (downData.get(a).get("user_name" + a) != null && downData.get(a).containsKey("user_name" + a)) {
                            String userName_chk = share.trimSpaceAll(downData.get(a).get("user_name" + a).toString().toLowerCase());
                            String userName_on_device;
                            if (getUserName(cursor, nameColumnIndex) == null) {
                                userName_on_device = "";
                            } else {
                                userName_on_device = share.trimSpaceAll(getUserName(cursor, nameColumnIndex).toLowerCase());
                            }

                            if (userName_chk.equals(userName_on_device)) {
                                if (downData.get(a).get("cell_phone" + a) != null && downData.get(a).containsKey("cell_phone" + a)) {
                                    String cellNumRemovedHyphen_srv = downData.get(a).get("cell_phone" + a).toString().replaceAll("-", "");

                                    String cellNumRemovedHyphen_dev;
                                    if (getPhoneNumber(cursor, nameColumnIndex) == null) {
                                        cellNumRemovedHyphen_dev = "";
                                    } else {
                                        // The device side is the contact's last mobile-type number
                                        // from getPhoneNumber, "" when it has none.
                                        cellNumRemovedHyphen_dev = getPhoneNumber(cursor, idColumnIndex).replaceAll("-", "");
                                    }

                                    if (cellNumRemovedHyphen_srv.equals(cellNumRemovedHyphen_dev)) {
                                        // The skipped entry is recorded as "name,mobile", and
                                        // break ends the scan for this entry with canAdd false.
                                        failAddrLists.add(downData.get(a).get("user_name" + a).toString() + "," + downData.get(a).get("cell_phone" + a).toString());
                                        canAdd = false;
                                        break;
                                    }
                                    canAdd = true;
                                }
                            } else {
                                canAdd = true;
                            }
                        } else {
                            // An entry without a name is matched on its mobile number alone and
                            // recorded as "No name,mobile".
                            if (downData.get(a).get("cell_phone" + a) != null && downData.get(a).containsKey("cell_phone" + a)) {
                                String cellNumRemovedHyphen_srv = downData.get(a).get("cell_phone" + a).toString().replaceAll("-", "");
                                String cellNumRemovedHyphen_dev;

                                if (getPhoneNumber(cursor, nameColumnIndex) == null) {
                                    cellNumRemovedHyphen_dev = "";
                                } else {
                                    cellNumRemovedHyphen_dev = getPhoneNumber(cursor, idColumnIndex).replaceAll("-", "");
                                }

                                if (cellNumRemovedHyphen_srv.equals(cellNumRemovedHyphen_dev)) {
                                    failAddrLists.add("No name" + "," + downData.get(a).get("cell_phone" + a).toString());
                                    canAdd = false;
                                    break;
                                }
                                canAdd = true;
                            }

                        }
                    }

                    cursor.close();
                }
                // After cancellation the outer loop still visits the remaining entries, but the
                // scan and the write are both skipped.
                if (canAdd && !isCancel) {
                    doWriteAddr(downData.get(a), a);
                }
            }

            // failAddrLists travels as the message object, while handleMessage reads the field
            // directly.
            Message message = Message.obtain(mHandler, _REQUEST_ADDR_DOWNLOAD_COMPLETE, failAddrLists);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Inserts one contact as a single batch. The first operation creates a raw contact with no
     * account, and every later one points to it through back-reference index 0, so that insert
     * must stay first. Fields whose key is absent for this index are left out; entry 3 reads
     * "user_name3", "cell_phone3" and so on. A failing applyBatch is printed, and checkAddr moves
     * on to the next entry.
     */
    public void doWriteAddr(HashMap<String, String> userData, int addrLocation) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        if (!isCancel) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            //Name
            if (userData.containsKey("user_name" + addrLocation)) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, userData.get("user_name" + addrLocation))
                        .build());
            }

            //CellPhoneNumber
            if (userData.containsKey("cell_phone" + addrLocation)) {
                // Mobile numbers are stored as TYPE_MOBILE and office numbers as TYPE_WORK, the
                // same types getPhoneNumber and getPhoneNumberHash read back.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, userData.get("cell_phone" + addrLocation))
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .build());
            }

            //OfficePhoneNumber
            if (userData.containsKey("office_phone" + addrLocation)) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, userData.get("office_phone" + addrLocation))
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                        .build());
            }

            //Email
            if (userData.containsKey("email" + addrLocation)) {
                // Email is stored with the work type, which getEmail reads back as "officeEmail".
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, userData.get("email" + addrLocation))
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        .build());
            }

            //Company
            if (userData.containsKey("company_name" + addrLocation) && userData.containsKey("company_position" + addrLocation)) {
                // An organization row is added only when both company_name and company_position
                // keys exist; one without the other adds nothing.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, userData.get("company_name" + addrLocation))
                        .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                        .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, userData.get("company_position" + addrLocation))
                        .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                        .build());
            }

            //UserPicture
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // A picture is fetched only for a non-empty URL, costing one network round trip per
            // entry on the worker thread. It is compressed at JPEG quality 100 into a photo row; a
            // failed fetch leaves the contact without a photo.
            if (userData.containsKey("user_picture" + addrLocation) && !userData.get("user_picture" + addrLocation).isEmpty()) {
                requestLogin();
                bmUserPicture = LoadImageFromWeb(userData.get("user_picture" + addrLocation));

                if (bmUserPicture != null) {
                    bmUserPicture.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray())
                            .build());
                }
                requestLogout();
            }

            try {
                getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String requestLogin() {
        String loginUrl = mIwoxPref.getLoginUrl();

        return "";
    }

    public String requestLogout() {
        String sub_Url = mIwoxPref.getLogoutUrl();
        String url = mainURL + "/" + sub_Url;

        return "";
    }

    /**
     * Returns the display names of all device contacts after Share.trimSpaceAll, in cursor order,
     * with duplicates kept.
     */
    public ArrayList<String> getExistingAddrUserName() {
        ArrayList<String> userNameList = new ArrayList<String>();
        final Cursor phones = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        final int nameColumn = phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

        while (phones.moveToNext()) {
            userNameList.add(share.trimSpaceAll(phones.getString(nameColumn)));
        }
        phones.close();

        return userNameList;
    }

    /**
     * Checks READ_CONTACTS, which onCreate does not check. When granted, contacts are read on a
     * worker thread, which posts _REQUEST_ADDR_UPLOAD, or _REQUEST_ADDR_ERROR when readAddr
     * returns null. A denial answers under PERMISSION_READ_CONTACTS, whose grant restarts
     * startFlow.
     */
    private void readAddrRequest() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            share.toLog("d", this.getClass().getName() + " - 1");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                share.toLog("d", this.getClass().getName() + " - 2");
                showDialogReqPermission();
            } else {
                share.toLog("d", this.getClass().getName() + " - 3");
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        PERMISSION_READ_CONTACTS);
            }
        } else {
            share.toLog("d", this.getClass().getName() + " - 4");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mainAddrInfoList = readAddr();
                    if (mainAddrInfoList != null) {
                        mHandler.sendEmptyMessage(_REQUEST_ADDR_UPLOAD);
                    } else {
                        mHandler.sendEmptyMessage(_REQUEST_ADDR_ERROR);
                    }
                }
            }).start();
        }
    }

    /**
     * Looks up the phone rows of the contact at the cursor's current row without moving the
     * cursor. With several mobile numbers the last row wins; with none, or on any exception, the
     * result is "".
     */
    private String getPhoneNumber(final Cursor cursor, final int idColumnIndex) {
        String finalPhoneNum = "";

        try {
            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{cursor.getString(idColumnIndex)}, null);
            final int phoneType_Number = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            final int realNumber = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

            while (phones.moveToNext()) {
                final int typePhone = phones.getInt(phoneType_Number);

                switch (typePhone) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        finalPhoneNum = phones.getString(realNumber);
                        break;
                }
            }

            phones.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return finalPhoneNum;
    }

    /**
     * Opens the photo stream of the contact with this id and decodes it; returns null when the
     * contact has no photo.
     */
    @SuppressWarnings("unused")
    private Bitmap getContactsPhoto(long contactId) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
        if (input == null) {
            return null;
        }

        return BitmapFactory.decodeStream(input);
    }

    /**
     * Reads the display name at the cursor's current row; a null column gives null, which callers
     * handle themselves.
     */
    private String getUserName(final Cursor cursor, final int nameColumnIndex) {
        return cursor.getString(nameColumnIndex);
    }

    /**
     * Collects the contact's mobile and work numbers under "mobilePhone" and "officePhone"; other
     * types are ignored, and when a type repeats the last row wins. A missing type has no key, so
     * readAddr stores null for it.
     */
    private HashMap<String, String> getPhoneNumberHash(final Cursor cursor, final int idColumnIndex) {
        HashMap<String, String> mainPhoneNum = new HashMap<String, String>();

        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{cursor.getString(idColumnIndex)}, null);
        final int phoneType_Number = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
        final int realNumber = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

        while (phones.moveToNext()) {
            final int typePhone = phones.getInt(phoneType_Number);

            switch (typePhone) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    mainPhoneNum.put("mobilePhone", phones.getString(realNumber));
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    mainPhoneNum.put("officePhone", phones.getString(realNumber));
                    break;
            }
        }

        phones.close();
        return mainPhoneNum;
    }

    /**
     * Home addresses go under "privateEmail" and work addresses under "officeEmail"; other types
     * are ignored, and when a type repeats the last row wins.
     */
    private HashMap<String, String> getEmail(final Cursor cursor, final int idColumnIndex) {
        HashMap<String, String> mainEmails = new HashMap<String, String>();
        Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{cursor.getString(idColumnIndex)}, null);

        while (emails.moveToNext()) {
            final int email = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            final int emailType = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
            final String user_email = emails.getString(email);
            final int type = emails.getInt(emailType);

            switch (type) {
                case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                    mainEmails.put("privateEmail", user_email);
                    break;
                case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                    mainEmails.put("officeEmail", user_email);
                    break;
            }
        }

        emails.close();
        return mainEmails;
    }

    /**
     * Only the first organization row is used, giving "companyName" and "companyPosition"; a
     * contact with no such row gets an empty map.
     */
    private HashMap<String, String> getJobInfo(Cursor cursor, int idColumnIndex) {
        HashMap<String, String> mainJobInfo = new HashMap<String, String>();
        Cursor currentUserJob = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Organization.CONTACT_ID + " = ? AND "
                        + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{cursor.getString(idColumnIndex), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);

        if (currentUserJob.moveToFirst()) {
            mainJobInfo.put("companyName", currentUserJob.getString(currentUserJob.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)));
            mainJobInfo.put("companyPosition", currentUserJob.getString(currentUserJob.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)));
        }

        currentUserJob.close();
        return mainJobInfo;
    }

    /**
     * Builds one map per device contact with the keys name, mobilePhone, officePhone, officeEmail,
     * privateEmail, companyName and companyPosition. Values missing on the device are stored as
     * null, which createXMLFormat turns into empty elements. Each contact costs three extra
     * queries. An empty result is returned as null, which readAddrRequest reports as an error.
     */
    private ArrayList<HashMap<String, String>> readAddr() {
        ArrayList<HashMap<String, String>> mainUserList = new ArrayList<HashMap<String, String>>();
        final Cursor phones = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        final int idColumnIndex = phones.getColumnIndex(ContactsContract.Contacts._ID);
        final int nameColumnIndex = phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        HashMap<String, String> eachUserData;

        if (phones.getCount() < 1) {
            phones.close();

            // The list is still empty in this branch, so it returns null.
            if (mainUserList.size() != 0) {
                return mainUserList;
            } else {
                return null;
            }
        } else {
            // Cancellation ends the loop early; contacts read so far are still returned.
            while (phones.moveToNext() && !isCancel) {
                eachUserData = new HashMap<String, String>();
                eachUserData.put("name", getUserName(phones, nameColumnIndex));

                HashMap<String, String> mainPhoneNumberList = new HashMap<String, String>();
                mainPhoneNumberList = getPhoneNumberHash(phones, idColumnIndex);
                eachUserData.put("mobilePhone", mainPhoneNumberList.get("mobilePhone"));
                eachUserData.put("officePhone", mainPhoneNumberList.get("officePhone"));

                HashMap<String, String> mainEmailList = new HashMap<String, String>();
                mainEmailList = getEmail(phones, idColumnIndex);
                eachUserData.put("officeEmail", mainEmailList.get("officeEmail"));
                eachUserData.put("privateEmail", mainEmailList.get("privateEmail"));

                HashMap<String, String> mainCompanyList = new HashMap<String, String>();
                mainCompanyList = getJobInfo(phones, idColumnIndex);
                eachUserData.put("companyName", mainCompanyList.get("companyName"));
                eachUserData.put("companyPosition", mainCompanyList.get("companyPosition"));

                mainUserList.add(eachUserData);
            }
        }

        if (mainUserList.size() != 0) {
            return mainUserList;
        } else {
            return null;
        }
    }

    /**
     * Request to show a Permission Reference dialog
     * when user rejected the permission
     * when needed to get an exception for sending out the reasons why using it
     */
    private void showDialogReqPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                Addr.this,
                R.style.iWOXThemeAlertDialog);
        // Deny and dismissal both finish without setResult, so the caller receives the default
        // RESULT_CANCELED.
        builder
                .setTitle(R.string.permission_requests)
                .setMessage(R.string.permission_reason_for_read_external_storage)
                .setPositiveButton(R.string.btn_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Allow asks for both contacts permissions. The answer comes back through
                        // PERMISSION_WRITE_CONTACTS, the one onCreate checks.
                        ActivityCompat.requestPermissions(
                                Addr.this,
                                new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS},
                                PERMISSION_WRITE_CONTACTS);
                    }
                })
                .setNegativeButton(R.string.btn_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
