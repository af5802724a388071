/*
 * Keeps at most one FileDownloadTask per file name by holding active tasks in a static map keyed
 * by name. A repeat request while a task is in the map only attaches the extra callback; the task
 * removes its own entry when it finishes or fails, so the next request downloads again.
 */
package com.lorvitec.core.tool;

import com.lorvitec.core.Helper;

import java.util.HashMap;

public class MultiFileDownloader {

    public static HashMap<String, FileDownloadTask> downloadObjectDict = new HashMap<String, FileDownloadTask>();


    public static void startDownload(String filename, FileDownloadTask.FileDownloadCallback fileDownloadInterface) {
        try {
            FileDownloadTask d = downloadObjectDict.get(filename);

            if (d == null) {
                d = new FileDownloadTask(filename);
                downloadObjectDict.put(filename, d);

                if (fileDownloadInterface != null) {
                    d.addFileDownloadDelegate(fileDownloadInterface);
                }

                d.startDownload();

            } else {
                if (fileDownloadInterface != null) {
                    d.addFileDownloadDelegate(fileDownloadInterface);
                }
            }
        } catch (Exception exception) {
            Helper.logE("DOWNLOAD FILE EXCEPTION: ", exception);
        }
    }
}
