package kr.co.telnonor.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Turns a picked document's Uri into a local file path for Upload. A document that lives only in
 * Google Drive has none and gives the marker "GOOGLE_DRIVE".
 */
public class FileManager {

	public String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		String authority = uri.getAuthority();
		if ("com.android.externalstorage.documents".equals(authority)) {
			// The document id is "<volume>:<path under that volume>".
			String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
			return Environment.getExternalStorageDirectory() + "/" + (split.length > 1 ? split[1] : "");
		}
		if (authority != null && authority.startsWith("com.google.android.apps.docs.storage")) {
			return "GOOGLE_DRIVE";
		}
		return ((Upload) context).getDataColumn(context, uri, null, null);
	}
}
