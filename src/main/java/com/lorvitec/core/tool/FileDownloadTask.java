/*
 * Downloads one named file over HTTP on an AsyncTask thread, writing it first to the internal temp
 * folder and, on success, copying it into the external media folder. Registered
 * FileDownloadCallback objects receive progress percentages, completion or failure on the UI
 * thread. A Timer watches the time since the last received chunk and cancels the task once it
 * reaches Constants.FILE_DOWNLOAD_TIMEOUT, which routes to onCancelled. Either ending clears the
 * callbacks and removes the task from MultiFileDownloader.downloadObjectDict, which is how that
 * class knows a new download may start.
 */
package com.lorvitec.core.tool;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.lorvitec.core.Constants;
import com.lorvitec.core.Helper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FileDownloadTask extends AsyncTask<String, Integer, String>{

    ////////////////////////////////////////////////
    //  INTERFACE
    ////////////////////////////////////////////////

    public interface FileDownloadCallback{
        void downloadCompleted(String filename);
        void downloadFailed(String filename, boolean fileNotExist);
        void downloadProgressChange(String filename, double percent);
    }

    ////////////////////////////////////////////////
    //  FIELDS
    ////////////////////////////////////////////////

    private int lastServerResponseTime = 0;
    private String filename;
    /**
     * Set to true whenever doInBackground catches an exception, and handed to every downloadFailed
     * call.
     */
    private boolean fileNotExist = false;

    private String tmpFilePath;
    private String targetFilePath;

    private Timer downloadTimeoutTimer;
    /**
     * Callbacks are notified in list order; because each loop sits inside one try, a throwing
     * callback stops the rest for that event.
     */
    private ArrayList<FileDownloadCallback> fileDownloadDelegateArray = new ArrayList<FileDownloadCallback>();


    ////////////////////////////////////////////////
    //  LIFECYCLE
    ////////////////////////////////////////////////


    public FileDownloadTask(String filename) {
        this.filename = filename;
    }

    public void addFileDownloadDelegate(FileDownloadCallback fileDownloadDelegate){
        fileDownloadDelegateArray.add(fileDownloadDelegate);
    }

    /**
     * On Honeycomb and later the task runs on the thread pool so several downloads proceed in
     * parallel instead of queueing on the serial executor; exceptions such as starting the same
     * task twice are only logged.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startDownload() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename);
            } else {
                execute(filename);
            }
        } catch (Exception exception) {
            Helper.logE(exception);
        }
    }


    ////////////////////////////////////////////////
    //  ASYNCTASK
    ////////////////////////////////////////////////

    @Override
    protected String doInBackground(String... args) {
        try {
            filename = args[0];

            // Both paths are built from the raw name, so a name like ../x would resolve outside
            // its folder; the check below throws for that and ends in the failure path.
            tmpFilePath = Helper.INTERNAL_TEMP_PATH + filename;
            targetFilePath = Helper.getExternalMediaFolderPath() + filename;

            if (!isInsideFolder(Helper.INTERNAL_TEMP_PATH, tmpFilePath)
                    || !isInsideFolder(Helper.getExternalMediaFolderPath(), targetFilePath)) {
                throw new IOException("Invalid file name: " + filename);
            }

            URL url = new URL("http://files.example/" + filename);
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            startDownloadTimeoutTimer();
            // The data stream is opened again from the URL, separate from the connection used only
            // for the content length; the timeout clock starts just before.
            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = new FileOutputStream(tmpFilePath);

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            // Each chunk refreshes the timeout clock. With fileLength 2048 and total 512, progress
            // is 512*100/2048 = 25; an unknown length (-1) skips progress entirely.
            while ((count = input.read(data)) != -1) {
                try {
                    if (!isCancelled()) {
                        updateServerResponseTime();
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) {
                            publishProgress((int) (total * 100 / fileLength));
                        }

                        output.write(data, 0, count);
                    } else {
                        // Breaking on cancel still flushes and closes the streams below;
                        // onCancelled then reports failure instead of onPostExecute copying the
                        // file.
                        break;
                    }
                } catch (Exception error) {
                    Helper.logE(error);
                    throw error;
                }
            }
            output.flush();
            output.close();
            input.close();

        } catch (Exception e) {
            // Cancelling here makes AsyncTask call onCancelled rather than onPostExecute, so any
            // exception becomes a downloadFailed with fileNotExist true.
            fileNotExist = true;
            if (!(isCancelled())) {
                cancel(true);
            }
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        notifyDownloadProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Only reached when the task was not cancelled, so the temp file holds the full download;
        // it is copied into place and then removed.
        File tmpFile = new File(tmpFilePath);
        File targetFile = new File(targetFilePath);

        Helper.copyFile(tmpFile, targetFile);
        tmpFile.delete();

        notifyDownloadSuccess();

        // Cleanup comes after notification so the callbacks still run before the list is cleared.
        cleanUp();
    }

    @Override
    protected void onCancelled(){
        super.onCancelled();
        notifyDownloadFail();
        cleanUp();
    }


    ////////////////////////////////////////////////
    //  UTIL
    ////////////////////////////////////////////////


    private static boolean isInsideFolder(String basePath, String filePath) throws IOException {
        // For a basePath ending in a separator, e.g. /data/tmp/, appending _ and taking the parent
        // gives /data/tmp; the trailing separator added to the canonical folder rejects siblings
        // such as /data/tmpX/f.
        File baseFolder = new File(basePath + "_").getAbsoluteFile().getParentFile();
        String folder = baseFolder.getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        return target.startsWith(folder.endsWith(File.separator) ? folder : folder + File.separator);
    }

    private void cleanUp(){
        stopDownloadTimeoutTimer();
        fileDownloadDelegateArray.clear();
        // Removing the map entry lets a later MultiFileDownloader.startDownload for the same name
        // create a fresh task.
        MultiFileDownloader.downloadObjectDict.remove(filename);
    }

    private void startDownloadTimeoutTimer() {
        if (downloadTimeoutTimer == null) {
            // Resetting the clock before scheduling keeps the first check from comparing against
            // the initial zero.
            updateServerResponseTime();
            downloadTimeoutTimer = new Timer();
            // Checks every second after a one-second delay; cancel(true) from the timer thread
            // interrupts the worker and leads to onCancelled.
            downloadTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    int currentTimestamp = Helper.getCurrentTimestamp();
                    if (currentTimestamp - lastServerResponseTime >= Constants.FILE_DOWNLOAD_TIMEOUT) {
                        FileDownloadTask.this.cancel(true);
                    }
                }
            }, 1000, 1000);
        }
    }

    private void stopDownloadTimeoutTimer() {
        if (downloadTimeoutTimer != null) {
            downloadTimeoutTimer.cancel();
            downloadTimeoutTimer = null;
        }
    }

    private void updateServerResponseTime() {
        lastServerResponseTime = Helper.getCurrentTimestamp();
    }

    private void notifyDownloadFail() {
        try {
            for (FileDownloadCallback fileDownloadInterface : fileDownloadDelegateArray) {
                fileDownloadInterface.downloadFailed(filename, fileNotExist);
            }
        } catch (Exception exception) {
            Helper.logE(exception);
        }
    }

    private void notifyDownloadProgress(int percent) {
        try {
            for (FileDownloadCallback fileDownloadInterface : fileDownloadDelegateArray) {
                fileDownloadInterface.downloadProgressChange(filename, percent);
            }
        } catch (Exception exception) {
            Helper.logE(exception);
        }
    }

    private void notifyDownloadSuccess() {
        try {
            for (FileDownloadCallback fileDownloadInterface : fileDownloadDelegateArray) {
                fileDownloadInterface.downloadCompleted(filename);
            }
        } catch (Exception exception) {
            Helper.logE(exception);
        }
    }
}
