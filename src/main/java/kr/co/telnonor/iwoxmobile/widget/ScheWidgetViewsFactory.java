/*
 * Fetches one day's schedule entries for a home-screen collection widget and turns them into list
 * rows. onDataSetChanged resets the shared volatile flags, empties iWOXScheItems and posts
 * CODE_REQUEST_INIT to mHandler, then polls those flags every 100 ms. Polling stops once the list
 * is parsed, an error sets enableThreadEnd, or the wait count runs out. The handler chains init,
 * login, post and logout, keeps the post response until logout succeeds, and then parses it with
 * XMLScheParser; most failure codes leave a coded text in resultMsg. getCount, getViewAt and
 * getLoadingView then read the parsed list, and getLoadingView also writes the widget header
 * through a partial update.
 */
package kr.co.telnonor.iwoxmobile.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import co.kr.tellerix.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import kr.co.telnonor.util.IwoxPreferenceManager;
import kr.co.telnonor.util.Share;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ScheWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory{

    /*---------------------------------------------------------------------------------------------
     *   [variable.] Default variable
     *-------------------------------------------------------------------------------------------*/
    final          Share                          share             = Share.getInstance();
    private        Context                        mContext          = null;
    private        IwoxPreferenceManager           mIwoxPref;
    /**
     * Filled only by XMLScheParser, one entry per closing data element, and read by getCount and
     * getViewAt; it is emptied at the start of each refresh and in onDestroy.
     */
    public         List<iWOXSche>                iWOXScheItems = new ArrayList<iWOXSche>();
    /**
     * Raw text of the count element, shown in the header as-is; the value "0" ends parsing early
     * with an empty list.
     */
    private        String                         specificDayRegiScheCount = "0";
    private        WidgetConst                    mWidgetConst;
    private        int                            appWidgetId;
    private        String                         mCurrentDate = "";
    /**
     * Upper bound on polling iterations in onDataSetChanged, each separated by a 100 ms sleep.
     */
    private final  int                            maxWaitingTime = 100;
    private        int                            mainWaitTime = 0;
    /**
     * Scratch fields that getViewAt overwrites for each row; they carry no state between rows.
     */
    private        String                         importanceLevel = "";
    private        String                         type = "";
    /**
     * Written by the chain of handler messages and read by the polling loop in onDataSetChanged,
     * so they are volatile to make each write visible to that loop.
     */
    private volatile boolean                      logoutResponseReceive = false;
    private volatile boolean                      loginResponseReceive = false;
    private volatile boolean                      postResponseReceive = false;
    private volatile boolean                      parseXML = false;
    /**
     * Set by every handler branch that ends the refresh with an error, so the polling loop stops
     * before its time limit.
     */
    private volatile boolean                      enableThreadEnd = false;
    /**
     * Empty on success; otherwise holds a bracketed code plus a message, which getLoadingView
     * shows when the list is empty.
     */
    private        String                         resultMsg = "";
    /**
     * Holds the post response body between CODE_POST_SUCCESS and CODE_LOGOUT_SUCCESS, and is
     * cleared once it has been parsed.
     */
    private        String                         widgetScheStr = "";

    /*---------------------------------------------------------------------------------------------
     *   [method.] Default constructor
     *-------------------------------------------------------------------------------------------*/
    public ScheWidgetViewsFactory(Context context, Intent intent){
        // appWidgetId falls back to INVALID_APPWIDGET_ID when the intent has no id, and
        // mCurrentDate is both sent with the post request and shown as the header date.
        mContext       = context;
        appWidgetId    = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        mCurrentDate   = intent.getStringExtra(ScheWidgetProvider.DATE_EXTRA);
        mIwoxPref      = IwoxPreferenceManager.getInstance(context);
        mWidgetConst   = WidgetConst.getInstance(context);
    }

    /*---------------------------------------------------------------------------------------------
     *   [method.] XMLScheParser
     *-------------------------------------------------------------------------------------------*/
    public void XMLScheParser(String xml){
        // Walks the response with a pull parser and appends entries to iWOXScheItems. On success
        // or an empty day it sets parseXML, which the polling loop waits for. On a non-zero
        // return_code it sends the matching error message to mHandler instead and returns without
        // setting parseXML.
        try {
            InputStream     is       = new ByteArrayInputStream(  xml.getBytes( Charset.defaultCharset() )  );
            XmlPullParser   parser   = XmlPullParserFactory.newInstance().newPullParser();  // Setting parsing class
            // The bytes are decoded with the charset that encoded them, whatever the XML
            // declaration names.
            parser.setInput( is, Charset.defaultCharset().name() );                                                    // Setting InputString in parser

            // elmtIdx records which field the next TEXT event belongs to. Values 2 to 10 map to
            // entry fields, 0 and 1 are header values, and 11 means the text is ignored.
            int           parserEvent       = parser.getEventType();
            int           elmtIdx           = 0;
            String        return_code       = "";
            String        synsToken         = "";
            String        from              = "";
            String        menuId            = "";
            String        unid              = "";
            String        subject           = "";
            String        type              = "";
            String        time              = "";
            String        all_day           = "";
            String        important_level   = "";

            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:
                        // Tag names are matched exactly, so an unlisted tag, including data
                        // itself, maps to 11 and its text is dropped.
                        if(parser.getName().equals( "return_code" ))       { elmtIdx = 0; }
                        else if(parser.getName().equals( "count" ))        { elmtIdx = 1; }
                        else if(parser.getName().equals( "m.tellerix.co.kr" ))       { elmtIdx = 2; }
                        else if(parser.getName().equals( "menu_id" ))      { elmtIdx = 3; }
                        else if(parser.getName().equals( "unid" ))         { elmtIdx = 4; }
                        else if(parser.getName().equals( "from" ))         { elmtIdx = 5; }
                        else if(parser.getName().equals( "subject" ))      { elmtIdx = 6; }
                        else if(parser.getName().equals( "time" ))         { elmtIdx = 7; }
                        else if(parser.getName().equals( "event_type" ))   { elmtIdx = 8; }
                        else if(parser.getName().equals( "all_day" ))      { elmtIdx = 9; }
                        else if(parser.getName().equals( "important_level" ))      { elmtIdx = 10; }
                        else                                               { elmtIdx = 11; }
                        break;

                    case XmlPullParser.TEXT:
                        if(elmtIdx == 0){
                            return_code = parser.getText();
                            // A return_code that is not a plain integer throws here; the catch
                            // below prints it and parseXML stays false, so the polling loop runs
                            // until it times out.
                            int xmlReturnCode = Integer.parseInt(return_code);
                            // Each known server error code is forwarded with the same error text
                            // and a what equal to that code, so mHandler can add the matching
                            // bracketed number; any other non-zero code is reported as
                            // CODE_RETURN_UNKNOWN_ERROR.
                            switch (xmlReturnCode){
                                case 0:
                                    break;                                              // Normal
                                case WidgetConst.CODE_RETURN_ACCOUNT_ERROR:                                                       // Handle Error
                                    Message msgHandlerError100 = mHandler.obtainMessage();
                                    msgHandlerError100.what = WidgetConst.CODE_RETURN_ACCOUNT_ERROR;
                                    msgHandlerError100.obj  = mContext.getResources().getString(R.string.widget_error_return);
                                    mHandler.sendMessage(msgHandlerError100);
                                    return;
                                case WidgetConst.CODE_RETURN_DB_ERROR:                                                       // Handle Error
                                    Message msgHandlerError200 = mHandler.obtainMessage();
                                    msgHandlerError200.what = WidgetConst.CODE_RETURN_DB_ERROR;
                                    msgHandlerError200.obj  = mContext.getResources().getString(R.string.widget_error_return);
                                    mHandler.sendMessage(msgHandlerError200);
                                    return;
                                case WidgetConst.CODE_RETURN_VIEW_ERROR:                                                       // Handle Error
                                    Message msgHandlerError300 = mHandler.obtainMessage();
                                    msgHandlerError300.what = WidgetConst.CODE_RETURN_VIEW_ERROR;
                                    msgHandlerError300.obj  = mContext.getResources().getString(R.string.widget_error_return);
                                    mHandler.sendMessage(msgHandlerError300);
                                    return;
                                case WidgetConst.CODE_RETURN_PROFILE_ERROR:                                                       // Handle Error
                                    Message msgHandlerError400 = mHandler.obtainMessage();
                                    msgHandlerError400.what = WidgetConst.CODE_RETURN_PROFILE_ERROR;
                                    msgHandlerError400.obj  = mContext.getResources().getString(R.string.widget_error_return);
                                    mHandler.sendMessage(msgHandlerError400);
                                    return;
                                case WidgetConst.CODE_RETURN_AGENT_ERROR:                                                       // Handle Error
                                    Message msgHandlerError500 = mHandler.obtainMessage();
                                    msgHandlerError500.what = WidgetConst.CODE_RETURN_AGENT_ERROR;
                                    msgHandlerError500.obj  = mContext.getResources().getString(R.string.widget_error_return);
                                    mHandler.sendMessage(msgHandlerError500);
                                    return;
                                default:                                                        // Handle Error
                                    Message msgHandlerMainErrorDefault = mHandler.obtainMessage();
                                    msgHandlerMainErrorDefault.what = WidgetConst.CODE_RETURN_UNKNOWN_ERROR;
                                    msgHandlerMainErrorDefault.obj  = mContext.getResources().getString(R.string.widget_error_return_unknown);
                                    mHandler.sendMessage(msgHandlerMainErrorDefault);
                                    return;
                            }
                        }
                        else if(elmtIdx == 1){
                            // A count of exactly "0" ends parsing with an empty list and marks it
                            // complete. Any other text, such as "00" or " 0", keeps parsing.
                            specificDayRegiScheCount = parser.getText();
                            if(specificDayRegiScheCount.equals("0")){
                                parseXML = true;
                                return;
                            }
                        }
                        else if(elmtIdx == 2){ synsToken         = parser.getText(); }
                        else if(elmtIdx == 3){ menuId            = parser.getText(); }
                        else if(elmtIdx == 4){ unid              = parser.getText(); }
                        else if(elmtIdx == 5){ from              = parser.getText(); }
                        else if(elmtIdx == 6){ subject           = parser.getText(); }
                        else if(elmtIdx == 7){ time              = parser.getText(); }
                        else if(elmtIdx == 8){ type              = parser.getText(); }
                        else if(elmtIdx == 9){ all_day           = parser.getText(); }
                        else if(elmtIdx == 10){ important_level   = parser.getText(); }
                        break;

                    case XmlPullParser.END_TAG:
                        // Text between elements, such as line breaks, belongs to no field.
                        elmtIdx = 11;
                        // Each closing data tag turns the fields gathered so far into one entry
                        // and blanks them, so a field missing from the next entry comes out empty
                        // rather than inherited.
                        if(parser.getName().equals( "data" )){
                            iWOXScheItems.add(new iWOXSche(synsToken, menuId, unid, from, subject, type,  time, all_day, important_level ));
                            synsToken         = "";
                            menuId            = "";
                            unid              = "";
                            from              = "";
                            subject           = "";
                            type              = "";
                            time              = "";
                            all_day           = "";
                            important_level   = "";
                        }
                        break;

                }
                parserEvent = parser.next();
            }
            // Reached only after END_DOCUMENT, so the list is complete when the polling loop sees
            // this flag.
            parseXML = true;
        }catch (Exception e) {
            // Parse failures set neither parseXML nor resultMsg; the refresh then ends only by
            // timeout, and entries added before the failure stay in the list.
            e.printStackTrace();
        }
    }

    /*---------------------------------------------------------------------------------------------
     *   [Handler.] mHandler
     *-------------------------------------------------------------------------------------------*/
    private Handler mHandler = new Handler() {
        // mHandler is created by the no-argument Handler constructor, so it is bound to the Looper
        // of the thread that constructs this factory. The polling loop in onDataSetChanged relies
        // on these messages running while it sleeps. Each request case re-sends the result code it
        // gets back, so the chain advances one message at a time.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WidgetConst.CODE_REQUEST_LOGIN:
                    // loginResponseReceive is set whether login succeeded or not; a failure code
                    // stops the wait through enableThreadEnd instead.
                    int loginRspHdChklogin = mWidgetConst.requestLogin();
                    loginResponseReceive = true;
                    sendEmptyMessage(loginRspHdChklogin);
                    break;
                case WidgetConst.CODE_LOGIN_SUCCESS:
                    mHandler.sendEmptyMessage(WidgetConst.CODE_REQUEST_HTTPPOST);
                    break;
                case WidgetConst.CODE_LOGIN_FAIL:
                    resultMsg = "[CODE : 2200] " + mContext.getResources().getString(R.string.widget_error_occur);
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_EXCEPTION_OCCUR_FROM_LOGIN:
                    resultMsg = "[CODE : 2300] " + mContext.getResources().getString(R.string.widget_error_occur);
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_REQUEST_HTTPPOST:
                    // requestPost returns a ready Message whose what is a result code and, on
                    // success, whose obj carries the response body. The date and widget id are
                    // passed with the request.
                    Message processExternalListRspHandler = mWidgetConst.requestPost(mHandler, appWidgetId, "0", WidgetConst.WIDGET_APPCODE_SCHE, mCurrentDate);
                    postResponseReceive = true;
                    sendMessage(processExternalListRspHandler);
                    break;
                case WidgetConst.CODE_POST_SUCCESS:
                    // The body is parsed only after logout succeeds, so a logout failure leaves
                    // the list empty and shows code 4200.
                    widgetScheStr = msg.obj.toString();
                    mHandler.sendEmptyMessage(WidgetConst.CODE_REQUEST_LOGOUT);
                    break;
                case WidgetConst.CODE_POST_FAIL_1:
                    resultMsg = "[CODE : 3200] " + mContext.getResources().getString(R.string.widget_error_occur);
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_POST_FAIL_2:
                    resultMsg = "[CODE : 3210] " + mContext.getResources().getString(R.string.widget_error_occur);
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_EXCEPTION_OCCUR_FROM_POST:
                    // A post exception still requests a logout, but also ends the wait at once
                    // with code 3300.
                    mHandler.sendEmptyMessage(WidgetConst.CODE_REQUEST_LOGOUT);
                    resultMsg = "[CODE : 3300] " + mContext.getResources().getString(R.string.widget_error_occur);
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_REQUEST_LOGOUT:
                    int loginRspHdChklogout = mWidgetConst.requestLogout();
                    logoutResponseReceive = true;
                    sendEmptyMessage(loginRspHdChklogout);
                    break;
                case WidgetConst.CODE_LOGOUT_SUCCESS:
                    // Parsing runs on the handler's thread; parseXML or an error message from the
                    // parser then ends the polling loop.
                    XMLScheParser(widgetScheStr);
                    widgetScheStr = "";
                    break;
                case WidgetConst.CODE_LOGOUT_FAIL:
                    resultMsg = "[CODE : 4200] " + mContext.getResources().getString(R.string.widget_error_occur);
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_EXCEPTION_OCCUR_FROM_LOGOUT:
                    resultMsg = "[CODE : 4300] " + mContext.getResources().getString(R.string.widget_error_occur);
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_REQUEST_INIT:
                    // init returns CODE_INIT_SUCCESS or a failure code, which is dispatched back
                    // into this handler; success moves on to login.
                    mHandler.sendEmptyMessage(mWidgetConst.init());
                    break;
                case WidgetConst.CODE_INIT_SUCCESS:
                    mHandler.sendEmptyMessage(WidgetConst.CODE_REQUEST_LOGIN);
                    break;
                case WidgetConst.CODE_INIT_FAIL:
                    resultMsg = "[CODE : 1200] " + mContext.getResources().getString(R.string.widget_error_occur_server_setting);
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_RETURN_ACCOUNT_ERROR:
                    // Server return codes keep their own number in the brackets and take their
                    // text from msg.obj, which XMLScheParser filled.
                    resultMsg = "[CODE : 100] " + msg.obj.toString();
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_RETURN_DB_ERROR:
                    resultMsg = "[CODE : 200] " + msg.obj.toString();
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_RETURN_VIEW_ERROR:
                    resultMsg = "[CODE : 300] " + msg.obj.toString();
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_RETURN_PROFILE_ERROR:
                    resultMsg = "[CODE : 400] " + msg.obj.toString();
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_RETURN_AGENT_ERROR:
                    resultMsg = "[CODE : 500] " + msg.obj.toString();
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_TIME_OVER:
                    // Sent by the polling loop when it runs out of iterations; because it is
                    // queued, resultMsg may be set after onDataSetChanged has already returned.
                    resultMsg = "[CODE : 5000] " + mContext.getResources().getString(R.string.widget_error_response_time);
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_EXCEPTION_OCCUR_FROM_DEVICE_NETWORK_STATUS:
                    resultMsg = "[CODE : 10] " + mContext.getResources().getString(R.string.widget_error_network);
                    enableThreadEnd = true;
                    break;
                // Codes not listed here are ignored, so an unexpected result code leaves the wait
                // running until it times out.
                default:
                    break;
            }

        }
    };


    /**
     * Builds one list row from the entry at position. The importance level sets the second and
     * third star images, and the event type picks an icon, a label and a colour. Subject, time and
     * all-day text are copied as given, and a click carries the entry's jsCommand.
     */
    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_sche_row);

        if(position <= iWOXScheItems.size()){
            try{
                // "L" turns both stars off and "N" turns on one. Any other value, including an
                // empty string from a missing element, turns on both.
                importanceLevel = iWOXScheItems.get(position).importantLevel;

                if(importanceLevel.equals("L")){            // Low
                    row.setImageViewResource(R.id.ScheImportantLevel_2, R.drawable.widget_star_off);
                    row.setImageViewResource(R.id.ScheImportantLevel_3, R.drawable.widget_star_off);
                }else if(importanceLevel.equals("N")){      // Normal
                    row.setImageViewResource(R.id.ScheImportantLevel_2, R.drawable.widget_star_on);
                    row.setImageViewResource(R.id.ScheImportantLevel_3, R.drawable.widget_star_off);
                }else{                                      // High
                    row.setImageViewResource(R.id.ScheImportantLevel_2, R.drawable.widget_star_on);
                    row.setImageViewResource(R.id.ScheImportantLevel_3, R.drawable.widget_star_on);
                }

                row.setTextViewText(R.id.ScheAllDay, iWOXScheItems.get(position).allDay);

                type = iWOXScheItems.get(position).type;
                // "P", "W" and "S" each select their own icon and colour; every other value,
                // including empty, falls back to the meeting icon with red text.
                if(type.equals("P")){
                    row.setImageViewResource(R.id.ScheEventTypeIcon, R.drawable.widget_private);
                    row.setTextViewText(R.id.ScheEventTypeTitle, "[\ufffd\ufffd\ufffd\ufffd]");
                    row.setTextColor(R.id.ScheEventTypeTitle, Color.parseColor("#1199ef"));
                }else if(type.equals("W")){
                    row.setImageViewResource(R.id.ScheEventTypeIcon, R.drawable.widget_work);
                    row.setTextViewText(R.id.ScheEventTypeTitle, "[\ufffd\ufffd\ufffd\ufffd]");
                    row.setTextColor(R.id.ScheEventTypeTitle, Color.parseColor("#1eb800"));
                }else if(type.equals("S")){
                    row.setImageViewResource(R.id.ScheEventTypeIcon, R.drawable.widget_share);
                    row.setTextViewText(R.id.ScheEventTypeTitle, "[\ufffd\ufffd\ufffd\ufffd]");
                    row.setTextColor(R.id.ScheEventTypeTitle, Color.parseColor("#ffc000"));
                }else{
                    row.setImageViewResource(R.id.ScheEventTypeIcon, R.drawable.widget_meeting);
                    row.setTextViewText(R.id.ScheEventTypeTitle, "[\u0238\ufffd\ufffd]");
                    row.setTextColor(R.id.ScheEventTypeTitle, Color.parseColor("#ef3511"));
                }

                row.setTextViewText(R.id.ScheSubject,   iWOXScheItems.get(position).subject);
                row.setTextViewText(R.id.ScheTime,      iWOXScheItems.get(position).time);

                // Under the RemoteViews collection model, this fill-in intent is merged into the
                // click template held by the hosting list, adding the entry's command as
                // ITEM_EXTRA.
                Bundle extras = new Bundle();
                extras.putString(ScheWidgetProvider.ITEM_EXTRA, iWOXScheItems.get(position).jsCommand);
                Intent fillInIntent = new Intent();
                fillInIntent.putExtras(extras);
                row.setOnClickFillInIntent(R.id.widget_sche_row_main, fillInIntent);
            }catch(Exception e){
                // Any failure while filling the row is printed, and the row is still returned with
                // whatever was set before it.
                e.printStackTrace();
            }
        }

        return row;
    }

    /**
     * Refreshes the widget header as a side effect and returns null, which makes the host use its
     * default loading view for rows.
     */
    @Override
    public RemoteViews getLoadingView() {
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        RemoteViews partiallyViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_sche);

        // With no entries the list area is hidden and the empty view shows resultMsg. When
        // resultMsg is empty, it shows the no-content string instead.
        if(getCount() <= 0){
            partiallyViews.setViewVisibility(R.id.widget_sche_contents, View.INVISIBLE);
            partiallyViews.setTextViewText(R.id.widget_sche_specific_date_count, "0");
            partiallyViews.setTextViewText(R.id.empty_view,
                    resultMsg.equals("") ? mContext.getResources().getString(R.string.widget_no_content_to_display) : resultMsg);
            partiallyViews.setViewVisibility(R.id.empty_view, View.VISIBLE);
        }else {
            // The badge shows the server's count text rather than the list size, unless more than
            // 999 entries were parsed; for example, 1200 entries show "999+", while 5 entries with
            // count "5" show "5".
            partiallyViews.setTextViewText(R.id.widget_sche_specific_date_count, getCount() > 999 ? "999+" : specificDayRegiScheCount);
            partiallyViews.setViewVisibility(R.id.widget_sche_contents, View.VISIBLE);
            partiallyViews.setViewVisibility(R.id.empty_view, View.INVISIBLE);
        }

        partiallyViews.setTextViewText(R.id.widget_sche_date, mCurrentDate);
        partiallyViews.setViewVisibility(R.id.widget_sche_specific_date_count, View.VISIBLE);
        partiallyViews.setViewVisibility(R.id.widget_sche_count_loading, View.INVISIBLE);
        // partiallyUpdateAppWidget changes only the views set here, leaving the list binding and
        // other header views in place.
        mAppWidgetManager.partiallyUpdateAppWidget(appWidgetId, partiallyViews);
        return null;
    }

    /**
     * Allows every operation that StrictMode would otherwise flag on the thread that calls
     * onCreate.
     */
    @Override
    public void onCreate() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Blocks until the request chain finishes, fails or times out. The host reads getCount and the
     * rows only after this returns, so the list must be complete by then.
     */
    @Override
    public void onDataSetChanged() {
        resultMsg           = "";
        loginResponseReceive = false;
        postResponseReceive = false;
        parseXML            = false;
        enableThreadEnd     = false;

        // The list is cleared before the chain starts, so a failed refresh leaves it empty rather
        // than showing the previous day's entries.
        iWOXScheItems.clear();
        mHandler.sendEmptyMessage(WidgetConst.CODE_REQUEST_INIT);

        // Timing trace: mainWaitTime starts at 1 and is raised before each sleep, and the loop
        // stops when it reaches 100. That gives 98 sleeps of 100 ms, about 9.8 s, before
        // CODE_TIME_OVER is sent.
        mainWaitTime = 1;
        while (mainWaitTime <= maxWaitingTime) {
            try {
                // All three stages must report before the loop counts the refresh as done. Login
                // and post set their flag even on failure, so parseXML is what marks success.
                if(loginResponseReceive){
                    if(postResponseReceive){
                        if(parseXML){
                            break;
                        }
                    }
                }
                mainWaitTime++;
                if(mainWaitTime >= maxWaitingTime){
                    mHandler.sendEmptyMessage(WidgetConst.CODE_TIME_OVER);
                    break;
                }
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Checked after each sleep, so an error from the handler ends the wait within about
            // 100 ms.
            if(enableThreadEnd){
                break;
            }
        }

        // enableThreadEnd and resultMsg are kept, so getLoadingView can still show the error text
        // from this refresh.
        logoutResponseReceive = false;
        loginResponseReceive = false;
        postResponseReceive = false;
        parseXML            = false;
    }

    /**
     * Drops the parsed entries when the host releases this factory.
     */
    @Override
    public void onDestroy() {
        iWOXScheItems.clear();
    }

    /**
     * Counts parsed entries only, so it is 0 after an error, a timeout or an empty day.
     */
    @Override
    public int getCount() {
        return iWOXScheItems.size();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Item ids are list positions, so ids stay unchanged only while the list order does, between
     * refreshes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return null;
    }
}
