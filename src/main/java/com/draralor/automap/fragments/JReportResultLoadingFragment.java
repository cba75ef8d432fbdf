/*
 * Asks the server over the shared WebSocket to generate a report, follows the task, then downloads
 * the finished PDF and opens it in MuPDFActivity. main() creates the download task and sends
 * GET_REPORT through JReportWSHandler. The handler stores the task id on REPORT_IN_WORK and starts
 * PDFLoadingTask on a successful REPORT_READY. On close it reconnects up to four times in a row
 * before closing the screen. The handler sets mPdfName and the download task reads it, and both
 * the cancel button and onDestroy cancel generation and the download.
 */
package com.draralor.automap.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.models.Token;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.utils.Utils;
import com.draralor.automap.utils.service.Configurations;
import com.draralor.automap.webSocket.WebSocket;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;
import de.tavendo.autobahn.WebSocketException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.mime.TypedByteArray;

public class JReportResultLoadingFragment extends BaseFragment {

    private static final String LOG_TAG = "JReportResultLoading";

    Button cancelBtn;

    /**
     * JSON object text that becomes the data of the GET_REPORT command. Invalid text throws
     * JSONException, which main() logs.
     */
    String mRequestString;

    private JReportWSHandler mReportHandler;
    private FragmentsCallbacks mCallbacks;
    private PDFLoadingTask mPdfLoadingTask;

    private String mPdfName;

    /**
     * The request and title are set on the instance and not put in the arguments.
     */
    public static JReportResultLoadingFragment newInstance(String request, String title) {
        JReportResultLoadingFragment fragment = new JReportResultLoadingFragment_();
        fragment.mRequestString = request;
        fragment.mTitle = title;
        return fragment;
    }

    public void main() {
        mCallbacks = (FragmentsCallbacks) getActivity();
        showTitle();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelReportGeneration();
                mCallbacks.getNavigationHelper().removeFragment();
            }
        });
        // The task is created before the request is sent, so the handler can start it on
        // REPORT_READY. An AsyncTask runs only once.
        mPdfLoadingTask = new PDFLoadingTask(mCallbacks);
        try {
            loadReport();
        } catch (WebSocketException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Cancels the server task, if it is running, and the download; a null task means it has
     * already been cancelled, a null handler that the request was never sent.
     */
    private void cancelReportGeneration() {
        if (mReportHandler != null) {
            mReportHandler.cancelGeneration();
        }
        if (mPdfLoadingTask != null) {
            // cancel(false) does not interrupt a download in progress. doInBackground checks
            // isCancelled after writing, to skip the copy and the viewer.
            mPdfLoadingTask.cancel(false);
            // Setting the task to null also stops a later REPORT_READY from starting it.
            mPdfLoadingTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelReportGeneration();
    }

    private void loadReport() throws JSONException,
            WebSocketException {

        // The message has a command key and a data key that holds the parsed request object.
        JSONObject request = new JSONObject();
        request.put(WebSocket.WS_COMMAND, "GET_REPORT");
        request.put(WebSocket.WS_DATA, new JSONObject(mRequestString));
        String url = Configurations.getInstance().getWsUri();
        mReportHandler = new JReportWSHandler(request.toString(), mCallbacks);
        // The handler gets this connection's open, message and close events.
        WebSocket.createConnection(url, mReportHandler);
    }

    /**
     * Copies the downloaded file from internal storage to the app's external files directory,
     * after clearing that directory through Utils. The file is named after the title, or after the
     * automap_report string when the title holds a reserved character, plus ".pdf". For example,
     * "Trips 3/4" contains "/" and so takes the fallback name. Returns null on IOException.
     */
    private File writeToExternal(String name) {
        File file = null;
        File dst = getActivity().getExternalFilesDir(null);

        Utils.clearDirectory(dst, false);

        String fileName = validFileName(mTitle) ? mTitle : getResources().getString(R.string.automap_report);
        fileName += ".pdf";

        file = new File(dst, fileName);
        try (InputStream in = new FileInputStream(getActivity().getFilesDir() + File.separator + name);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buff = new byte[in.available()];
            in.read(buff);
            out.write(buff);
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return null;
        }
        return file;
    }

    /**
     * Rejects names that resolve outside dir. For example, "../x.pdf" becomes a canonical path
     * outside the files directory and throws IOException. Adding the separator stops a sibling
     * such as "files2" from matching the prefix "files".
     */
    private File fileInsideDirectory(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String dirPath = dir.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(dirPath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Returns false as soon as the name contains any of the nine reserved characters.
     */
    private boolean validFileName(String name) {
        String[] reserved = new String[]{"*", "\\", "/", "\"", ":", "?", "|", "<", ">"};
        for (String str : reserved) {
            if (name.contains(str)) {
                return false;
            }
        }

        return true;
    }

    public class JReportWSHandler extends WebSocketConnectionHandler {
        private static final String NAME = "name";
        private static final String STATUS = "status";
        private static final String REPORT_INFO = "alias";
        private static final String REPORT_IN_WORK = "REPORT_IN_WORK";
        private static final String REPORT_READY = "REPORT_READY";
        private static final String REPORT_CANCELED = "REPORT_CANCELED";
        private static final String LOG_TAG = "JReportWSHandler";
        private static final int STATUS_SUCCESS = 1;
        private static final int STATUS_ERROR = 0;
        private String mRequest;
        private FragmentsCallbacks mCallbacks;
        /**
         * Reset on every successful open, so the limit counts only closes in a row.
         */
        private int mNumberOfReconnect = 0;
        private String mTaskId;
        /**
         * True from REPORT_IN_WORK until REPORT_READY, REPORT_CANCELED or closeFragment. It
         * decides whether cancelGeneration sends anything and whether REPORT_READY is accepted.
         */
        private boolean reportGeneration = false;

        public JReportWSHandler(String request, FragmentsCallbacks callback) {
            mRequest = request;
            mCallbacks = callback;
        }

        @Override
        public void onOpen() {
            WebSocketConnection connection = WebSocket.getConnection();
            if (connection != null && connection.isConnected()) {
                try {
                    connection.sendTextMessage(mRequest);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                // A connection that is not usable on open takes the same reconnect path as a real
                // close.
                onClose(0, "cannot connect");
            }
            mNumberOfReconnect = 0;
        }

        @Override
        public void onTextMessage(final String message) {
            try {
                JSONObject response = new JSONObject(message);
                // A message that is not the report's, e.g. the cars' positions (data is a list) the
                // map subscribed on this shared connection, has no data object and is left.
                JSONObject data = response.optJSONObject(WebSocket.WS_DATA);
                String command = response.getString(WebSocket.WS_COMMAND);
                switch (command) {
                    case REPORT_CANCELED:
                        WebSocket.disconnect();
                        reportGeneration = false;
                        break;
                    case REPORT_IN_WORK:
                        reportGeneration = true;
                        mTaskId = data.getString("taskId");
                        break;
                    case REPORT_READY:
                        // REPORT_READY is ignored while this handler has no running task.
                        if (!reportGeneration) {
                            return;
                        }
                        WebSocket.disconnect();
                        reportGeneration = false;
                        // A missing status counts as 0, which equals STATUS_ERROR, so the server's
                        // alias text is shown and the screen closes.
                        final int status = data.optInt(STATUS, 0);
                        if (status == STATUS_SUCCESS) {
                            mPdfName = data.getString(NAME);
                            // The task starts only while it is pending, so it will not start after
                            // cancelReportGeneration or a second REPORT_READY.
                            if (mPdfLoadingTask != null && (mPdfLoadingTask.getStatus() == AsyncTask.Status.PENDING)) {
                                mPdfLoadingTask.execute();
                            }
                        } else {
                            Toast.makeText(getActivity(), data.getString(REPORT_INFO), Toast.LENGTH_LONG).show();
                            mCallbacks.getNavigationHelper().removeFragment();
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_answer_from_server), Toast.LENGTH_LONG).show();
                mCallbacks.getNavigationHelper().removeFragment();
            }
        }

        @Override
        public void onClose(int code, String reason) {
            // A connection that the WebSocket helper reports as killed is not reconnected.
            if (WebSocket.isKilled()) {
                return;
            }
            // retry a few times before giving up
            if (mNumberOfReconnect < 4) {
                // With counts 0 to 3 this reconnects, so the fifth close in a row goes to
                // closeFragment.
                mNumberOfReconnect++;
                tryReconnect();
            } else {
                closeFragment();
            }
        }

        public void tryReconnect() {
            // The reconnect runs on the UI thread, and its WebSocketException is dropped without
            // logging.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        WebSocket.reconnect();
                    } catch (WebSocketException e) {
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public void closeFragment() {
            reportGeneration = false;
            Activity activity = getActivity();
            // When the fragment is already detached, no message is shown and nothing is removed.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.server_is_not_available, Toast.LENGTH_LONG).show();
                        mCallbacks.getNavigationHelper().removeFragment();
                    }
                });
            }
        }

        public void cancelGeneration() {
            // CANCEL_REPORT is sent only after REPORT_IN_WORK has supplied mTaskId.
            if (reportGeneration) {
                try {
                    JSONObject request = new JSONObject();
                    request.put(WebSocket.WS_COMMAND, "CANCEL_REPORT");
                    request.put(WebSocket.WS_DATA, new JSONObject().put("taskId", mTaskId));
                    WebSocket.getConnection().sendTextMessage(request.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Downloads and opens the PDF off the main thread. Its progress type is Exception, so errors
     * reach the UI thread through publishProgress.
     */
    class PDFLoadingTask extends AsyncTask<Void, Exception, Void> {

        private FragmentsCallbacks mCallbacks;

        PDFLoadingTask(FragmentsCallbacks callbacks) {
            this.mCallbacks = callbacks;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Token token = TokenManager.getToken();
            byte[] response = null;
            try {
                // The PDF bytes are read from the Retrofit response body, which is cast to
                // TypedByteArray.
                response = ((TypedByteArray) Api.getService().getJReportPDF(mPdfName, token.getValue()).getBody()).getBytes();
                // The server supplies mPdfName, so the name is checked to stay inside the internal
                // files directory.
                File f = fileInsideDirectory(getActivity().getFilesDir(), mPdfName);
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f))) {
                    bos.write(response);
                    bos.flush();
                }
                if (isCancelled()) {
                    return null;
                }
                Uri uri = Uri.fromFile(writeToExternal(mPdfName));
                startMuPDF(uri);
            } catch (Exception e) {
                // Every failure, including a rejected file name, is handed to onProgressUpdate on
                // the UI thread.
                publishProgress(e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Exception... values) {
            Exception e = values[0];

            if (e instanceof NoConnectionException) {
                Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            } else if (e instanceof NoHttpResponseException) {
                Toast.makeText(getActivity(), getString(R.string.server_is_not_available), Toast.LENGTH_LONG).show();
            } else if (e instanceof IOException) {
                Toast.makeText(getActivity(), getString(R.string.pdf_creation_problem), Toast.LENGTH_LONG).show();
            }
            // Null and interruption errors stop here without closing the screen. Other errors
            // close it unless the task was cancelled, including errors that got no message above.
            if (e == null || e instanceof InterruptedException || e instanceof InterruptedIOException) {
                return;
            }
            if (isCancelled()) {
                return;
            }
            e.printStackTrace();
            mCallbacks.getNavigationHelper().removeFragment();
        }

        private void startMuPDF(Uri uri) {
            Intent intent = new Intent(getActivity(), MuPDFActivity.class);
            intent.setData(uri);
            intent.putExtra("fileUrl",mPdfName);
            intent.putExtra("title",mTitle);
            MuPDFActivity.RECREATED_WITH_PROCESS = false;
            // The result goes to the activity with request code 0, not to this fragment.
            getActivity().startActivityForResult(intent, 0);
        }
    }

}
