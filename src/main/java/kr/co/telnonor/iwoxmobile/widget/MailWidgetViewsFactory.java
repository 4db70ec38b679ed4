/*
 * Fills the mail widget's list by chaining one server exchange through a Handler: init, login,
 * post, logout, then parsing the returned XML into iWOXMail rows. onDataSetChanged resets shared
 * volatile flags, starts the chain and then polls those flags on its own thread. It stops when the
 * handler has marked login, post and parse done, when an error case sets enableThreadEnd, or after
 * about ten seconds. Each handler step sends the code that its WidgetConst call returns, so that
 * code picks the next case. getViewAt draws the parsed rows, and getLoadingView pushes the unread
 * count or the error text into the widget's header.
 */
package kr.co.telnonor.iwoxmobile.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import co.kr.tellerix.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The mail widget's list: init, login, post, logout and parse through WidgetConst, as the
 * schedule widget's ScheWidgetViewsFactory does, with the server's mails as rows.
 */
public class MailWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private        Context                        mContext;
    public         List<iWOXMail>                 iWOXMailItems = new ArrayList<iWOXMail>();
    private        String                         mailCount = "0";
    private        WidgetConst                    mWidgetConst;
    private        int                            appWidgetId;
    /**
     * Number of 100 ms polls in onDataSetChanged: the loop sends CODE_TIME_OVER on its 100th pass
     * after 99 sleeps, about 9.9 seconds.
     */
    private final  int                            maxWaitingTime = 100;
    /**
     * Written on the handler's thread and read by the polling thread in onDataSetChanged, hence
     * volatile; it and postResponseReceive mean that an answer came back, not that it succeeded.
     */
    private volatile boolean                      loginResponseReceive = false;
    private volatile boolean                      postResponseReceive = false;
    /**
     * Set only when parsing reaches the end or a count of "0"; a parse exception or a non-zero
     * return code leaves it false.
     */
    private volatile boolean                      parseXML = false;
    /**
     * Set by the handler's failure cases, including the post exception case, so the poll stops
     * without waiting for the other flags.
     */
    private volatile boolean                      enableThreadEnd = false;
    /**
     * Error text that getLoadingView shows when there are no rows; empty means show the no-content
     * string instead.
     */
    private        String                         resultMsg = "";
    /**
     * Holds the post's response body from CODE_POST_SUCCESS until logout succeeds and the body is
     * parsed.
     */
    private        String                         widgetMailStr = "";

    public MailWidgetViewsFactory(Context context, Intent intent) {
        mContext     = context;
        // Falls back to INVALID_APPWIDGET_ID when the intent carries no id; getLoadingView passes
        // this id to partiallyUpdateAppWidget.
        appWidgetId  = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        mWidgetConst = WidgetConst.getInstance(context);
    }

    /**
     * Walks the XML with a pull parser, remembering the last start tag so each text event is
     * stored under the field it belongs to. Rows are appended to iWOXMailItems, so the caller must
     * clear the list first.
     */
    public void XMLMailParser(String xml) {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));

            String tag = "";
            String synsToken = "", menuId = "", unid = "", from = "", subject = "", datetime = "", attach = "", important = "", etc1 = "";

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    String text = parser.getText();
                    if (tag.equals(WidgetConst.TAG_RETURN_CODE)) {
                        // A non-numeric code throws here and lands in the catch, leaving parseXML
                        // false, so the poll runs until its timeout.
                        int code = Integer.parseInt(text.trim());
                        if (code != 0) {
                            // 100 to 500 are the server's own errors; anything else is unknown
                            boolean known = code >= 100 && code <= 500 && code % 100 == 0;
                            // For example, 300 is sent as message 300 with widget_error_return,
                            // while 250 or 600 is sent as 999 with widget_error_return_unknown;
                            // the text travels in obj for the handler to show.
                            mHandler.sendMessage(mHandler.obtainMessage(known ? code : 999, mContext.getResources().getString(
                                    known ? R.string.widget_error_return : R.string.widget_error_return_unknown)));
                            // Parsing stops at the first non-zero code, so no rows are added and
                            // parseXML stays false.
                            return;
                        }
                    } else if (tag.equals(WidgetConst.TAG_MAIL_COUNT) || tag.equals(WidgetConst.TAG_COUNT)) {
                        mailCount = text;
                        // An exact "0" ends parsing early and leaves the list empty.
                        if (mailCount.equals("0")) {
                            parseXML = true;
                            return;
                        }
                    }
                    else if (tag.equals(WidgetConst.TAG_APP_ID))    { synsToken = text; }
                    else if (tag.equals(WidgetConst.TAG_MENU_ID))   { menuId    = text; }
                    else if (tag.equals(WidgetConst.TAG_UNID))      { unid      = text; }
                    else if (tag.equals(WidgetConst.TAG_FROM))      { from      = text; }
                    else if (tag.equals(WidgetConst.TAG_SUBJECT))   { subject   = text; }
                    else if (tag.equals(WidgetConst.TAG_DATETIME))  { datetime  = text; }
                    else if (tag.equals(WidgetConst.TAG_ATTACH))    { attach    = text; }
                    else if (tag.equals(WidgetConst.TAG_IMPORTANT)) { important = text; }
                    else if (tag.equals(WidgetConst.TAG_ETC1))      { etc1      = text; }
                } else if (event == XmlPullParser.END_TAG) {
                    // Clearing the tag stops whitespace between elements from overwriting the last
                    // field read.
                    tag = "";
                    if (parser.getName().equals("data")) {
                        // A closing data tag completes one mail. The fields are then reset, so a
                        // record that lacks a tag gets an empty string rather than the previous
                        // mail's value.
                        iWOXMailItems.add(new iWOXMail(synsToken, menuId, unid, from, subject, datetime, attach, important, etc1));
                        synsToken = menuId = unid = from = subject = datetime = attach = important = etc1 = "";
                    }
                }
            }
            // Reached only when the document ends without an error code or a zero count.
            parseXML = true;
        } catch (Exception e) {
            // A failure is only logged; any rows added before it stay in the list.
            e.printStackTrace();
        }
    }

    private String errorText(int code, int resId) {
        // For example, code 7 gives "[CODE : 7] " followed by the resource text.
        return "[CODE : " + code + "] " + mContext.getResources().getString(resId);
    }

    /**
     * Built with no Looper argument, so it runs on the looper of the thread that creates the
     * factory. The blocking WidgetConst calls in its cases run there one message at a time, and
     * each step queues the next.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WidgetConst.CODE_REQUEST_INIT:
                    // init() returns a message code, and that code picks the next case.
                    sendEmptyMessage(mWidgetConst.init());
                    break;
                case WidgetConst.CODE_INIT_SUCCESS:
                    sendEmptyMessage(WidgetConst.CODE_REQUEST_LOGIN);
                    break;
                case WidgetConst.CODE_REQUEST_LOGIN:
                    int loginResult = mWidgetConst.requestLogin();
                    // Set whatever requestLogin returned, so the poll's login flag only means that
                    // an answer arrived.
                    loginResponseReceive = true;
                    sendEmptyMessage(loginResult);
                    break;
                case WidgetConst.CODE_LOGIN_SUCCESS:
                    sendEmptyMessage(WidgetConst.CODE_REQUEST_HTTPPOST);
                    break;
                case WidgetConst.CODE_REQUEST_HTTPPOST:
                    // requestPost returns a whole Message whose obj carries the body on success;
                    // the flag is set before that message is handled.
                    Message postResult = mWidgetConst.requestPost(mHandler, appWidgetId, "0", WidgetConst.WIDGET_APPCODE_MAIL);
                    postResponseReceive = true;
                    sendMessage(postResult);
                    break;
                case WidgetConst.CODE_POST_SUCCESS:
                    widgetMailStr = msg.obj.toString();
                    sendEmptyMessage(WidgetConst.CODE_REQUEST_LOGOUT);
                    break;
                case WidgetConst.CODE_EXCEPTION_OCCUR_FROM_POST:
                    // The logout still goes out, but enableThreadEnd ends the poll in
                    // onDataSetChanged without waiting for the logout or a parse.
                    sendEmptyMessage(WidgetConst.CODE_REQUEST_LOGOUT);
                    resultMsg = errorText(msg.what, R.string.widget_error_occur);
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_REQUEST_LOGOUT:
                    sendEmptyMessage(mWidgetConst.requestLogout());
                    break;
                case WidgetConst.CODE_LOGOUT_SUCCESS:
                    // Parsing waits until logout succeeds, so a failed logout leaves the body
                    // unparsed and the list empty. The body is then dropped so that a later
                    // refresh cannot parse it again.
                    XMLMailParser(widgetMailStr);
                    widgetMailStr = "";
                    break;
                case WidgetConst.CODE_INIT_FAIL:
                    resultMsg = errorText(msg.what, R.string.widget_error_occur_server_setting);
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_LOGIN_FAIL:
                case WidgetConst.CODE_EXCEPTION_OCCUR_FROM_LOGIN:
                case WidgetConst.CODE_POST_FAIL_1:
                case WidgetConst.CODE_POST_FAIL_2:
                case WidgetConst.CODE_LOGOUT_FAIL:
                case WidgetConst.CODE_EXCEPTION_OCCUR_FROM_LOGOUT:
                    resultMsg = errorText(msg.what, R.string.widget_error_occur);
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_RETURN_ACCOUNT_ERROR:
                case WidgetConst.CODE_RETURN_DB_ERROR:
                case WidgetConst.CODE_RETURN_VIEW_ERROR:
                case WidgetConst.CODE_RETURN_PROFILE_ERROR:
                case WidgetConst.CODE_RETURN_AGENT_ERROR:
                    // Uses the text carried in obj rather than a resource string, as the messages
                    // that XMLMailParser sends for a non-zero return code carry.
                    resultMsg = "[CODE : " + msg.what + "] " + msg.obj.toString();
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_TIME_OVER:
                    // Sent by onDataSetChanged after it has already stopped polling, so this case
                    // only records the error text.
                    resultMsg = errorText(msg.what, R.string.widget_error_response_time);
                    enableThreadEnd = true;
                    break;
                case WidgetConst.CODE_EXCEPTION_OCCUR_FROM_DEVICE_NETWORK_STATUS:
                    resultMsg = errorText(msg.what, R.string.widget_error_network);
                    enableThreadEnd = true;
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_mail_row);
        // A position past the list gets a blank row with no click fill-in rather than reading
        // beyond the parsed mails.
        if (position < iWOXMailItems.size()) {
            iWOXMail mail = iWOXMailItems.get(position);
            row.setTextViewText(R.id.MailSubject, mail.subject);
            row.setTextViewText(R.id.MailFrom, mail.from);
            row.setTextViewText(R.id.MailDatetime, mail.datetime);

            // Merged into the list's click template: MAIL_ITEM_TOUCH_ACTION runs this command
            Intent fillInIntent = new Intent();
            fillInIntent.putExtra(MailWidgetProvider.EXTRA_ITEM_KEY, mail.jsCommand);
            row.setOnClickFillInIntent(R.id.widget_mail_row_main, fillInIntent);
        }
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Uses the loading-view callback to partially update the widget's header with the count or
        // the error text. Returning null lets the host use its default loading view.
        RemoteViews partiallyViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_mail);

        // With no rows, the list is hidden and resultMsg is shown, or the no-content string when
        // no error was recorded.
        if (getCount() <= 0) {
            partiallyViews.setViewVisibility(R.id.widget_mail_contents, View.INVISIBLE);
            partiallyViews.setTextViewText(R.id.widget_mail_unread_count, "0");
            partiallyViews.setTextViewText(R.id.empty_view,
                    resultMsg.equals("") ? mContext.getResources().getString(R.string.widget_no_content_to_display) : resultMsg);
            partiallyViews.setViewVisibility(R.id.empty_view, View.VISIBLE);
        } else {
            // The cap tests the row count but shows the server's count: 1200 rows show "999+",
            // while 5 rows with a count of "12" show "12".
            partiallyViews.setTextViewText(R.id.widget_mail_unread_count, getCount() > 999 ? "999+" : mailCount);
            partiallyViews.setViewVisibility(R.id.widget_mail_contents, View.VISIBLE);
            partiallyViews.setViewVisibility(R.id.empty_view, View.INVISIBLE);
        }

        partiallyViews.setViewVisibility(R.id.widget_mail_unread_count, View.VISIBLE);
        partiallyViews.setViewVisibility(R.id.widget_mail_count_loading, View.INVISIBLE);
        // A partial update changes only the views set above and keeps the rest of the widget as it
        // was.
        AppWidgetManager.getInstance(mContext).partiallyUpdateAppWidget(appWidgetId, partiallyViews);
        return null;
    }

    @Override
    public void onCreate() {
        // Lifts all StrictMode thread checks for the thread running onCreate.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    public void onDataSetChanged() {
        // Every flag is reset first, because a true flag left over from the previous refresh would
        // end the poll below at once.
        resultMsg            = "";
        loginResponseReceive = false;
        postResponseReceive  = false;
        parseXML             = false;
        enableThreadEnd      = false;

        // The parser appends, so without this the previous refresh's rows would be shown twice.
        iWOXMailItems.clear();
        // Starts the handler chain; its steps run on the handler's thread while this method polls.
        mHandler.sendEmptyMessage(WidgetConst.CODE_REQUEST_INIT);

        // The handler runs on the main thread; this one polls its flags every 100 ms
        for (int wait = 1; !(loginResponseReceive && postResponseReceive && parseXML) && !enableThreadEnd; wait++) {
            if (wait >= maxWaitingTime) {
                // Breaks right after sending, so this method returns before the handler records
                // the timeout text.
                mHandler.sendEmptyMessage(WidgetConst.CODE_TIME_OVER);
                break;
            }
            try {
                // An interrupt is only logged, and the poll goes on counting.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Empties the rows when the host drops the factory.
        iWOXMailItems.clear();
    }

    @Override
    public int getCount() {
        return iWOXMailItems.size();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
