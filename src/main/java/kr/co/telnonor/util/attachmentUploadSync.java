/*
 * Uploads one file to a server as a multipart/form-data POST on a worker thread while a horizontal
 * progress dialog shows how far it has got, then closes the hosting activity. The caller runs the
 * task with a position string and a file path. doInBackground builds form fields from
 * HybridView.postVarsHash, adds an AttachKey and the file part, streams the file in small chunks
 * and reads the response code. On HTTP 200 it stores the key, file name and position in the
 * UploadShare singleton; a non-200 reply, an exception or a cancel sets the upload view flag to
 * false. onPostExecute and onCancelled both dismiss the dialog and call threadFinish.
 */
package kr.co.telnonor.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import co.kr.tellerix.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.telnonor.iwoxmobile.webview.HybridView;

class attachmentUploadSync extends AsyncTask<Object, Integer, String> {
	final String logTag = getClass().getName();
	final Share share = Share.getInstance();

	ProgressDialog progressDialog;
	Context context;
	Activity activity = null;

	boolean finished = false;

	String message = "";

	/**
	 * The streams and the connection are kept in fields so that both the finally block of
	 * doInBackground and threadFinish can close whatever is still open.
	 */
	FileInputStream fileStream = null;
	HttpURLConnection connection = null;
	DataOutputStream outputStream = null;
	DataInputStream inputStream = null;

	/**
	 * The context must be an Activity, or the cast throws ClassCastException; the activity is
	 * needed for runOnUiThread and finish.
	 */
	public attachmentUploadSync(Context context) {
		this.context = context;
		activity = (Activity) this.context;
	}

	/**
	 * This runs after a successful upload and after a cancel, so the hosting activity is finished
	 * either way. Each close is null-checked because the task can end before a stream was opened.
	 */
	private void threadFinish() {
		try {
			if (fileStream != null) {
				fileStream.close();
				fileStream = null;
			}

			if (connection != null)
				connection.disconnect();

			if (outputStream != null) {
				outputStream.flush();
				outputStream.close();
			}

			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		activity.finish();
	}

	// Toasts need the UI thread; doInBackground runs on a worker thread.
	private void toastOnUiThread(final String text) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	protected void finishUpload(String result) {
		progressDialog.dismiss();
		threadFinish();
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context,
				R.style.iWOXThemeAlertDialog);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog
				.setMessage(context
						.getString(R.string.file_is_uploading));
		// The back key cannot close the dialog, so the Cancel button is the only way out;
		// cancel(true) makes isCancelled true, which the copy loop checks before each chunk.
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel(true);
					}
				});
		progressDialog.show();
		super.onPreExecute();
	}

	// this is in ui thread
	protected void updateProgress(Integer... progress) {
		progressDialog.setProgress(progress[0]);
	}

	@Override
	protected String doInBackground(Object... params) {
		// The parameters must be two Strings in this order: the position, then the file path.
		String position = (String) params[0];
		String filePath = (String) params[1];

		share.toLog("d", logTag + " - doInBackground - position: " + position);
		share.toLog("d", logTag + " - doInBackground - fileName: " + filePath);

		URL url;

		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date d = new Date();

		// The key has the form MODEL-yyyyMMddHHmmss, so two uploads from the same model in the
		// same second get the same key.
		String attachKey = Build.MODEL + "-" + sdf.format(d);

		final IwoxPreferenceManager pref = IwoxPreferenceManager
				.getInstance(context);

		share.toLog("d", logTag + " - doInBackground - HybridView.uploadUrl: " + HybridView.uploadUrl);
		
		// The server address and the upload path are joined with no separator added.
		String UPLOADSCRIPT_URL = pref.getServerInfo() + HybridView.uploadUrl;
		
		share.toLog("d", logTag + " - doInBackground - UPLOADSCRIPT_URL: " + UPLOADSCRIPT_URL);

		int maxBufferSize = 1 * 1024;

		try {
			share.toLog("d", logTag + " - doInBackground - 1");
			// The path may arrive URI-encoded, so it is decoded before the file is looked up; the
			// undecoded path is still sent as the filename.
			File sourceFile = new File(Uri.decode(filePath));
			if (sourceFile.exists()) {
				fileStream = new FileInputStream(sourceFile);
				share.toLog("d", logTag + " - doInBackground - 2");
				url = new URL(UPLOADSCRIPT_URL);

				// Open a HTTP connection to the URL
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true); // Allow Inputs
				connection.setDoOutput(true); // Allow Outputs
				connection.setUseCaches(false); // Don't use a Cached Copy

				String mimeStartStr = "";
				String mimeEndStr;
				share.toLog("d", getClass().getName() + " - doInBackground - HybridView.postVarsHash.size(): " + HybridView.postVarsHash.size());
				for (int i = 0; i < HybridView.postVarsHash.size(); i++) {
					// Each entry must read "name,value". An entry with no comma throws
					// ArrayIndexOutOfBoundsException, which the outer catch turns into the "not
					// uploaded" toast. Only the text up to a second comma is sent as the value.
					String[] arrPostVarsHash = HybridView.postVarsHash.get(i).split(",");
					share.toLog("d", getClass().getName() + " - doInBackground - arrPostVarsHash[" + i + "] : " + arrPostVarsHash[1]);

					// Later parts start with CRLF, which also ends the previous part's value; the
					// first part starts directly with the boundary line.
					if (i > 0) {
						mimeStartStr += "\r\n" + "--" + "----WebKitFormBoundaryBMI5PFOvojMQh8FL" + "\r\n";
					} else {
						mimeStartStr += "--" + "----WebKitFormBoundaryBMI5PFOvojMQh8FL" + "\r\n";
					}

					mimeStartStr += "Content-Disposition: form-data; name=\"" + arrPostVarsHash[0] + "\"\r\n";
					mimeStartStr += "\r\n" + arrPostVarsHash[1];
				}

				mimeStartStr += "\r\n--" + "----WebKitFormBoundaryBMI5PFOvojMQh8FL" + "\r\n";
				mimeStartStr += "Content-Disposition: form-data; name=\"AttachKey\"\r\n";
				mimeStartStr += "\r\n" + attachKey;
				mimeStartStr += "\r\n--" + "----WebKitFormBoundaryBMI5PFOvojMQh8FL" + "\r\n";
				mimeStartStr += "Content-Disposition: form-data; name=\"%%File\";filename=\"" + filePath + "\"\r\n";
				mimeStartStr += "\r\n";
				mimeEndStr = "\r\n--" + "----WebKitFormBoundaryBMI5PFOvojMQh8FL" + "--\r\n";

				share.toLog("d", logTag + " - doInBackground - mimeStartStr : " + mimeStartStr + mimeEndStr);

				int sizeOfMime = 0;
				sizeOfMime += mimeStartStr.getBytes().length;
				sizeOfMime += mimeEndStr.getBytes().length;
				sizeOfMime +=(int) sourceFile.length();

				share.toLog("i", " mimeStartStr.getBytes().length : " + mimeStartStr.getBytes().length);
				share.toLog("i", " mimeEndStr.getBytes().length : " + mimeEndStr.getBytes().length);
				share.toLog("i", " (int)file.length() "	+ (int) sourceFile.length());
				share.toLog("i", "SizeOfMime : " + sizeOfMime);

				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Content-Type",
						"multipart/form-data; boundary="
								+ "----WebKitFormBoundaryBMI5PFOvojMQh8FL");

				connection.connect();

				share.toLog("i", "mime : " + mimeStartStr + mimeEndStr);

				// 파일 전송 시작
				outputStream = new DataOutputStream(connection.getOutputStream
						());
				
			   
		        // The header goes out as UTF-8. The closing delimiter is later written with
		        // writeBytes, which keeps only the low byte of each char; that is the same for its
		        // ASCII text.
		        outputStream.write(mimeStartStr.getBytes("UTF-8"));

				share.toLog("i", "mimeStartStr.getBytes() : "
						+ mimeStartStr.getBytes());
				// create a buffer of maximum size
				bytesAvailable = fileStream.available();
				// Each read is capped at 1024 bytes and at what available() reports. For example,
				// with 3000 bytes left the read takes 1024.
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[4096];

				// read file and write it into form...
				bytesRead = fileStream.read(buffer, 0, bufferSize);

				// 파일 전송 처리
				try {
					float tmpBytesRead = 0;
					// The loop ends when read returns -1 or 0, or when the task is cancelled. The
					// closing delimiter is still written after a cancel, but onCancelled drops the
					// result.
					while (bytesRead > 0) {
						if(isCancelled()) break;
						share.toLog("e", getClass().getName() + " - doInBackground - while - bytesRead : " + bytesRead);
						try {
							share.toLog("e", getClass().getName() + " - doInBackground - while - 1");
							
							// tmpBytesRead counts bytes read ahead, so the first chunk reports -1.
							// For a 2048-byte file, the first pass shows -1 and the second shows
							// 49.
							int progress = (int) (( tmpBytesRead/ (float) sourceFile.length() ) * 100 )-1;
						    
							publishProgress(progress);
							
							share.toLog("e", getClass().getName() + " - doInBackground - while - 2");

							outputStream.write(buffer, 0, bytesRead);

							bytesAvailable = fileStream.available();
							bufferSize = Math.min(bytesAvailable, maxBufferSize);
							// Once available() reports 0, bufferSize is 0, read returns 0, and the
							// loop ends.
							bytesRead = fileStream.read(buffer, 0, bufferSize);
							tmpBytesRead += bytesRead;

							share.toLog("e", getClass().getName() + " - doInBackground - while - 3");
						} catch (Exception e) {
							share.toLog("e", getClass().getName() + " - doInBackground - Uploaded - exception 1");
							e.printStackTrace();
							// A failed chunk ends the upload as a cancel does; nothing is recorded.
							cancel(true);
						}
					}
					share.toLog("e", getClass().getName() + " - doInBackground - while end");
				} catch (Exception e) {
					share.toLog("e", getClass().getName() + " - doInBackground - Uploaded - exception 2");
					e.printStackTrace();
				}

				share.toLog("d", getClass().getName() + " - doInBackground - Uploaded - 3");
				// send multipart form data necessary after file data...
				outputStream.writeBytes(mimeEndStr);
				
				
				
				// This finishes the request and blocks until the server's status line arrives.
				int response = connection.getResponseCode();
				share.toLog("d", getClass().getName() + " - doInBackground - response : " + response);

				UploadShare u = UploadShare.getInstance();
				if (response == 200) {
					finished = true;

					// The stored file name is the text after the last '/'; with no slash the index
					// is -1 and the whole path is kept.
					int indexoflastslash = filePath.lastIndexOf('/');

					u.setIsUploadView(true);
					u.setfileKey(attachKey);
					u.setfileName(filePath.substring(indexoflastslash + 1,filePath.length()));
					// The position is handed back so the page can tell which field the upload
					// belongs to.
					u.setReturnVar(position);
				} else {
					finished = true;
					toastOnUiThread(
							context.getString(R.string.file_is_not_uploaded)
									+ "\n" + "respcode="
									+ Integer.toString(response));
					u.setIsUploadView(false);
				}
			} else {
				share.toLog("d", logTag + " - doInBackground - not exist");
				toastOnUiThread(context.getString(R.string.file_is_not_existing));
				cancel(true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			toastOnUiThread(context.getString(R.string.file_is_not_uploaded));
			UploadShare.getInstance().setIsUploadView(false);
		} finally {
			try {
				share.toLog("d", logTag + " - doInBackground - final");
				message = "";
				if (fileStream != null) {
					fileStream.close();
				}

				// fileStream is set to null here so threadFinish skips it. outputStream and
				// connection stay set, so threadFinish flushes, closes and disconnects them again.
				if (fileStream != null) {
					share.toLog("d", getClass().getName() + " - doInBackground - Uploaded - close - 2");
					fileStream.close();
					fileStream = null;
				}

				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
				if (connection != null)
					connection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The task always returns null; onPostExecute passes it on, and finishUpload does not read
		// it.
		return null;
	}

	@Override
	protected void onCancelled() {
		// A cancelled upload hands nothing back to the page, even if the server took the part sent.
		UploadShare.getInstance().setIsUploadView(false);
		// AsyncTask runs onCancelled on the UI thread after doInBackground returns, in place of
		// onPostExecute.
		progressDialog.dismiss();
		threadFinish();
	}

	@Override
	protected void onPostExecute(String result) {
		finishUpload(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Values come from publishProgress in the copy loop and are passed straight to the dialog.
		updateProgress(values);
	}

}
