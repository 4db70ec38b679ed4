/*
 * Downloads a file from a URL into the public Downloads directory while a progress dialog is
 * shown, then announces the finished file with a notification and a dialog. doFileDownload derives
 * a file name and MIME type from the URL, then runs a HEAD request in GetFileLengthAsync and waits
 * for its result. It stops with a toast unless the status is 200, and otherwise starts
 * DownloadAsync with the reported length. DownloadAsync streams the body to disk in the
 * background, updates the dialog, deletes the partial file on cancel, and calls createNotification
 * on a 200 result. One shared instance holds the Context from the first getInstance call and the
 * URL set by setUrlToDownload.
 */
package kr.co.telnonor.util;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import co.kr.tellerix.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class Download {

	/**
	 * Later getInstance calls return this instance and ignore their argument, so the first Context
	 * is used for every later toast, dialog and notification.
	 */
	private static Download downloadInstance;
	Context context;
	/**
	 * Keys of the map that GetFileLengthAsync returns and doFileDownload reads.
	 */
	final String responseKey = "RESPONSE";
	final String lengthKey = "LENGTH";

	private Download(Context pContext) {
		context = pContext;
	}

	public static Download getInstance(Context pContext) {
		if (downloadInstance == null) {
			downloadInstance = new Download(pContext);
		}

		return downloadInstance;
	}

	/**
	 * With this empty default, the no-argument doFileDownload only shows the invalid-path toast.
	 */
	private String urlToDownload = "";

	public void setUrlToDownload(String pUrl) {
		urlToDownload = pUrl;
	}

	/**
	 * Call setUrlToDownload first, or this falls through to the invalid-path toast.
	 */
	public void doFileDownload() {
		doFileDownload(urlToDownload);
	}

	public void doFileDownload(String pUrl) {

		if (pUrl != null && !pUrl.isEmpty()) {

			float fileLength = 0;
			HashMap<String, Integer> resHashmap = new HashMap<String, Integer>();
			String fileName = getFileName(pUrl);

			if (fileName.isEmpty()) {
				fileName = context.getString(R.string.unknown);
			}

			String mimeType = getMimeType(fileName);
			String url = pUrl.replace(" ", "%20");

			try {
				// Blocks until the HEAD request has returned the response code and length
				resHashmap = new GetFileLengthAsync().execute(url).get();

				// A HEAD request that threw leaves the code at 0, so every failure there ends in
				// this toast.
				int httpResponseCode = resHashmap.get(responseKey);
				if (httpResponseCode != 200) {
					Toast.makeText(
							context,
							context.getString(R.string.file_path_invalid_contact_admin),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Even with status 200 this can be -1 when the server sends no length, which makes
				// DownloadAsync use a spinner instead of a bar.
				fileLength = resHashmap.get(lengthKey);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Toast.makeText(
						context,
						"[CODE: 1001]"
								+ context
										.getString(R.string.file_download_error_contact_admin),
						Toast.LENGTH_LONG).show();
				return;
			} catch (ExecutionException e) {
				e.printStackTrace();
				Toast.makeText(
						context,
						"[CODE: 1002]"
								+ context
										.getString(R.string.file_download_error_contact_admin),
						Toast.LENGTH_LONG).show();
				return;
			}

			new DownloadAsync(context, fileLength).execute(url, fileName,
					mimeType);
		}

		else {
			Toast.makeText(context,
					context.getString(R.string.file_path_invalid_contact_admin),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends a HEAD request and returns the status code and Content-Length under responseKey and
	 * lengthKey.
	 */
	class GetFileLengthAsync extends AsyncTask<Object, Integer, HashMap<String, Integer>> {

		@Override
		protected HashMap<String, Integer> doInBackground(Object... params) {
			HashMap<String, Integer> res = new HashMap<String, Integer>();
			URL downUrl = null;
			// Stays -99 after a FileNotFoundException or NullPointerException, and becomes -1
			// after any other IOException.
			int fileLength = -99;
			HttpURLConnection urlCon = null;
			// Stays 0 if anything throws before the code is read, which the caller treats as a
			// failure.
			int httpResponseCode = 0;
			try {
				String url = (String) params[0];
				downUrl = new URL(url);
				urlCon = (HttpURLConnection) downUrl.openConnection();
				urlCon.setRequestMethod("HEAD");
				// Forces the request to be sent; an error status makes this throw before the code
				// is read.
				urlCon.getInputStream();
				int contentLength = urlCon.getContentLength();
				httpResponseCode = urlCon.getResponseCode();
				fileLength = contentLength;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				fileLength = -1;
			} catch (NullPointerException e) {
				e.printStackTrace();
			} finally {
				if (urlCon != null) {
					urlCon.disconnect();
				}
			}

			res.put(lengthKey, fileLength);
			res.put(responseKey, httpResponseCode);
			return res;
		}

	}

	private String getFileName(String pUrl) {
		String fileName = "";

		try {
			// Takes the text after the last '/', or the whole string if there is none, and
			// URL-decodes it as UTF-8.
			fileName = URLDecoder.decode(pUrl.substring(pUrl.lastIndexOf("/") + 1, pUrl.length()), "UTF-8");			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Decoding can bring back separators, so "..%2Fx.txt" decodes to "../x.txt" and is cut to
		// "x.txt".
		fileName = fileName.substring(fileName.lastIndexOf(File.separatorChar) + 1);
		// These names would point at a directory, so they are emptied and the caller uses its
		// fallback name.
		if (fileName.equals(".") || fileName.equals("..")) {
			fileName = "";
		}
		

		return fileName;
	}

	class DownloadAsync extends AsyncTask<Object, Integer, Integer> {
		private ProgressDialog mProgress;
		/**
		 * A value above 0 selects a horizontal bar in onPreExecute.
		 */
		private float mFileLength = 0;
		private Context mContext;
		private String mUrl = "";
		private String mFileName = "";
		private String mMimeType = "";

		public DownloadAsync(Context pContext, float pFileLength) {
			mContext = pContext;
			mFileLength = pFileLength;
		}

		@Override
		protected Integer doInBackground(Object... params) {
			return downloadFile(params);
		}

		protected Integer downloadFile(Object... params) {

			HttpURLConnection connection = null;
			FileOutputStream fileOutputStream = null;
			InputStream inputStream = null;

			try {
				mUrl = (String) params[0];
				mFileName = (String) params[1];
				mMimeType = (String) params[2];
				byte[] buffer = new byte[1024];

				URL url = new URL(mUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				int respCode = -1;

				File rootPath = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				// mkdir creates only the last path level, so this needs external storage itself to
				// exist.
				if (!rootPath.exists()) {
					File dirOutput = new File(
							Environment.getExternalStorageDirectory()
									+ "/Download");
					dirOutput.mkdir();
				}

				File fileOutput = new File(rootPath, mFileName);
				// The canonical target must lie strictly inside the Downloads directory, or the
				// IOException gives -1 and toast 1003.
				if (!fileOutput.getCanonicalPath().startsWith(
						rootPath.getCanonicalPath() + File.separator)) {
					throw new IOException("Invalid file name: " + mFileName);
				}

				// The file is written afresh, so a file of the same name is replaced.
				fileOutputStream = new FileOutputStream(fileOutput);
				inputStream = connection.getInputStream();

				float total = 0, count = 0;
				int progress = 0;
				// The loop stops at the end of the stream or on cancel; a cancelled partial file
				// is removed in onCancelled.
				while ((count = inputStream.read(buffer)) != -1
						&& !isCancelled()) {
					total += count;
					fileOutputStream.write(buffer, 0, (int) count);
					// For example, 512 of 1024 bytes gives 50 - 1 = 49, and a complete file gives
					// 99.
					progress = (int) (total / mFileLength * 100) - 1;
					publishProgress(progress);
				}

				// A value of 200 makes showResult post the notification; after a cancel,
				// onCancelled runs instead of onPostExecute.
				respCode = connection.getResponseCode();

				

				return respCode;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fileOutputStream != null) fileOutputStream.close();
					if (inputStream != null) inputStream.close();
					if (connection != null) connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Any exception ends here, and showResult reports it as code 1003.
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {

			showResult(result);
		}

		@Override
		protected void onPreExecute() {

			mProgress = new ProgressDialog(mContext,
					ProgressDialog.THEME_HOLO_DARK);
			if (mFileLength > 0) {
				mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			}

			else {
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			mProgress.setMessage(mContext
					.getString(R.string.label_downloading));
			// Back presses do not dismiss the dialog, so the Cancel button is the only way out; it
			// interrupts the background thread.
			mProgress.setCancelable(false);
			mProgress.setButton(DialogInterface.BUTTON_NEGATIVE,
					mContext.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DownloadAsync.this.cancel(true);
						}
					});

			mProgress.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		protected void updateProgress(Integer... values) {
			mProgress.setProgress(values[0]);
		}

		@Override
		protected void onCancelled() {

			// Rebuilds the same path that downloadFile wrote, from the Downloads directory and
			// mFileName.
			File fileOutput = new File(Environment
					.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DOWNLOADS).toString()
					+ File.separator + mFileName);
			if (fileOutput.isFile()) {
				fileOutput.delete();
			}

			super.onCancelled();
		}

		protected void showResult(Integer pRes) {
			mProgress.dismiss();

			// Any code other than 200, including the -1 from a failed download, shows toast 1003.
			if (pRes != 200) {
				Toast.makeText(
						mContext,
						"[CODE: 1003]"
								+ mContext
										.getString(R.string.file_download_error_contact_admin),
						Toast.LENGTH_LONG).show();
			}

			else {
				createNotification(mFileName);
			}
		}
	}

	public void createNotification(String pFileName) {

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context, context.getString(R.string.notification_channel_id));
		builder.setAutoCancel(true)
				.setSmallIcon(R.drawable.noti)
				.setWhen(System.currentTimeMillis());

		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
				context, android.app.AlertDialog.THEME_HOLO_DARK);

		File file = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).toString()
				+ File.separator + pFileName);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// One intent opens the file with the MIME type guessed from its name; the notification and
		// the Open button both use it.
		intent.setDataAndType(Uri.fromFile(file), getMimeType(pFileName));

		builder.setContentIntent(
				PendingIntent.getActivity(context, 0, intent,
						PendingIntent.FLAG_ONE_SHOT))
				.setContentTitle(pFileName)
				.setContentText(
						context.getString(R.string.label_download_complete_content))
				.setTicker(
						context.getString(R.string.label_download_complete_content));

		alertDialogBuilder
				.setTitle(context.getString(R.string.label_download_complete))
				.setMessage(
						context.getString(R.string.label_downloaded_file_path)
								+ " : " + file.getAbsolutePath())
				.setPositiveButton(context.getString(R.string.btn_open),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								context.startActivity(intent);
							}
						})
				.setNegativeButton(context.getString(R.string.btn_close),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

		// The id is random in 0 to 999, so later downloads usually add a new notification but can
		// replace an earlier one.
		notificationManager.notify((int) ((Math.random()) * 1000),
				builder.build());

		// The dialog built here is discarded; show() builds and shows another one.
		alertDialogBuilder.create();
		alertDialogBuilder.show();

	}

	public String getMimeType(File pImage) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(pImage.getName());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				extension);

		if (mimeType == null) {
			mimeType = "*/*";
		}

		return mimeType;
	}

	public String getMimeType(String pFileName) {
		String extension = pFileName.substring(
				pFileName.lastIndexOf(".") + 1, pFileName.length()).toLowerCase();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				extension);

		if (mimeType == null) {
			mimeType = "*/*";
		}

		return mimeType;
	}

}
