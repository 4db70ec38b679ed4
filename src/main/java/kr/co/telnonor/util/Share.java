/*
 * Process-wide helper held in one eagerly created instance. It offers static checks for text and
 * the platform version, toast shortcuts, and MIME type lookup for files. The toast overloads
 * differ only in taking a string resource or a literal message, and a default or caller-given
 * duration. The public counters isExcute and isDialogExcute are shared by every caller of
 * getInstance.
 */
package kr.co.telnonor.util;

import android.content.Context;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

public class Share {
    private final String TAG = "EXAMPLE_APP";
    private final boolean logUsable = false;
    private final boolean toastUsable = true;

    private static Share share = new Share();

    public int isExcute = 0;
    public final String pushPrefix = "PUSH";
    public int isDialogExcute = 0;

    private Share() { }

    public static Share getInstance() {
        return share;
    }

    // honeyCombUp
    public static boolean buildVersionIsOverHoneycomb() {
        // The comparison is strictly greater, so a device running Honeycomb itself gets false.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isNumber(String text) {
        boolean allDigits = true;
        // An empty string gives false, and null throws on equals. Otherwise every character is
        // checked against ASCII '0' to '9', so "123" is true while "-1", "1.5" and " 1" are false.
        if (text.equals("")) {
            allDigits = false;
        } else {
            int i = 0;
            while (true) {
                if (i < text.length()) {
                    char c = text.charAt(i);
                    if ((c < '0') || (c > '9')) {
                        allDigits = false;
                    }
                } else {
                    return allDigits;
                }
                i++;
            }
        }
        return allDigits;
    }

    public static String trimSpaceAll(String str) {
        // The regex \s removes every whitespace character, not just those at the ends, so " a b\t"
        // becomes "ab".
        return str.replaceAll("\\s", "");
    }

    // ////////////////////////////////////////////////////////////////
    // LOG
    // ////////////////////////////////////////////////////////////////
    public void toLog(String logType, String msg) {
    }
    // ////////////////////////////////////////////////////////////////
    // Toast
    // ////////////////////////////////////////////////////////////////

    public void toToast(Context context, Integer resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public void toToast(Context context, Integer resId, Integer type) {
        Toast.makeText(context, resId, type).show();
    }

    public void toToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public void toToast(Context context, String msg, Integer type) {
        Toast.makeText(context, msg, type).show();
    }

    public void toToast(Context context, String error, int resStringId) {
        // The message is "ERROR : " and the error text, then a blank line, then the resource
        // string.
        Toast.makeText(context, "ERROR : " + error + "\n\n" + context.getResources().getString(resStringId), Toast.LENGTH_LONG).show();
    }

    // Files
    // ////////////////////////////////////////////////////////////////
    public String getMimeType(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if(mimeType != null) {
            return mimeType;
        } else {
            return "*/*";
        }

    }

    public String getMimeType(String file) {
        // Everything after the last dot is lowercased, so "IMG.JPG" looks up "jpg". With no dot,
        // lastIndexOf gives -1, so the whole string is used as the extension.
        String extension = file.substring(file.lastIndexOf(".") + 1, file.length());

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if(mimeType != null) {
            return mimeType;
        } else {
            return "*/*";
        }

    }
}
