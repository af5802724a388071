/*
 * Uploads a list of file names from the external media folder to an S3 bucket, each as its own
 * public-read object keyed by its name, through one TransferManager shared statically by all
 * instances. Names are queued with the chainable add methods, then startUpload starts every upload
 * at once. Progress events from the transfer manager are re-posted through a Handler to the thread
 * that built the uploader. Completion is signalled when the number of completed uploads reaches
 * the list size, and failure at most once per uploader.
 */
package com.lorvitec.core.tool;

import android.content.Context;
import android.os.Handler;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManagerConfiguration;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.lorvitec.core.Helper;

import java.io.File;
import java.util.ArrayList;

public class MultiFileUploader {

    @Deprecated
    public interface MultiFileUploaderCallback{
        void didComplete();
        void didFail();
    }

    public interface FileUploadCallback{
        void uploadCompleted(String filename);
        void uploadFailed(String filename);
        void uploadProgress(String filename, double percent);
    }

    ////////////////////////////////////////////////
    //  FIELDS
    ////////////////////////////////////////////////

    static TransferManager transferManager;

    ArrayList<String> fileNames;
    MultiFileUploaderCallback callback;
    FileUploadCallback uploadCallback;
    /**
     * Guards the single failure callback and is never reset, so an uploader reports failure once
     * even across repeated startUpload calls.
     */
    boolean hasOutputFailMessage = false;
    /**
     * Counts completed uploads across all files and is compared with fileNames.size() to detect
     * the last one; it is not reset between startUpload calls.
     */
    int uploadCompleteCount = 0;
    /**
     * Bound to the constructing thread's looper, which is where every callback below runs.
     */
    Handler handler = new Handler();

    ////////////////////////////////////////////////
    //  LIFECYCLE
    ////////////////////////////////////////////////

    public MultiFileUploader(Context context) {
        fileNames = new ArrayList<String>();
        // Reuses the static manager if one exists, so the context passed by later instances is not
        // used.
        transferManager = initTransferManager(context);
    }

    @Deprecated
    public MultiFileUploader(Context context, ArrayList<String> fileNames) {
        // Keeps the caller's list itself, so later changes by the caller alter what startUpload
        // sends.
        this.fileNames = fileNames;
        transferManager = MultiFileUploader.initTransferManager(context);
    }

    /**
     * Built only on the first call, with Cognito cached credentials for region US_EAST_1; later
     * calls return the cached instance unchanged.
     */
    static TransferManager initTransferManager(Context context) {

        if (transferManager == null) {

            ClientConfiguration conf = new ClientConfiguration();
            conf.setProtocol(Protocol.HTTP);
            conf.setConnectionTimeout(30 * 1000);  // ms
            conf.setMaxErrorRetry(0);
            conf.setMaxConnections(25);
            conf.setSocketTimeout(30 * 1000);          // ms

            CognitoCachingCredentialsProvider cognitoProvider =
                    new CognitoCachingCredentialsProvider(
                            context,
                            "YOUR_IDENTITY_POOL_ID",	// Identity Pool ID
                            Regions.US_EAST_1											// REGION
                    );

            TransferManagerConfiguration transferConfiguration = new TransferManagerConfiguration();
            transferConfiguration.setMinimumUploadPartSize(32 * 1024);
            transferConfiguration.setMultipartUploadThreshold(2 * 1024 * 1024);

            transferManager = new TransferManager(cognitoProvider);
        }


        return transferManager;
    }

    public MultiFileUploader addFileNames(String[] filenames) {
        for (String filename : filenames) {
            addFileName(filename);
        }
        return this;
    }

    /**
     * Appends the given list's elements; the list object itself is not kept.
     */
    public MultiFileUploader addFileNames(ArrayList<String> filenames) {
        this.fileNames.addAll(filenames);
        return this;
    }

    public MultiFileUploader addFileName(String filename) {
        this.fileNames.add(filename);
        return this;
    }

    ////////////////////////////////////////////////
    //  UPLOAD
    ////////////////////////////////////////////////

    public void startUpload(final FileUploadCallback callback) {
        // Each file becomes its own PutObjectRequest whose key equals the file name and whose
        // source is that name under the external media folder.
        for(final String filename : fileNames) {
            Helper.logD("upload file path:" + Helper.getExternalMediaFolderPath() + filename);

            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setCacheControl("public, max-age=2592000"); // 30 days
            PutObjectRequest por = new PutObjectRequest("files.example", filename,
                    new File(Helper.getExternalMediaFolderPath() + filename));
            por.setCannedAcl(CannedAccessControlList.PublicRead);

            // upload returns without waiting; the listener below receives events for this one file
            // from the transfer manager.
            final Upload u = transferManager.upload(por);
            u.addProgressListener(new ProgressListener() {
                @Override
                public void progressChanged(ProgressEvent event) {
                    int code = event.getEventCode();
                    // Every event, not only byte transfers, posts the current percentage, so
                    // uploadProgress may repeat a value.
                    final double progress = u.getProgress().getPercentTransferred();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.uploadProgress(filename, progress);
                        }
                    });
                    if (code == ProgressEvent.COMPLETED_EVENT_CODE) {
                        uploadCompleteCount++;
                        // With three files, the third COMPLETED event brings the count to 3 and
                        // fires uploadCompleted once, carrying the name of whichever file finished
                        // last.
                        if (uploadCompleteCount == fileNames.size()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.uploadCompleted(filename);
                                }
                            });
                        }
                    }
                    if (code == ProgressEvent.FAILED_EVENT_CODE) {
                        // Removing the failed name shrinks the total compared above, so with three
                        // files and one failure arriving first, the two completions still reach
                        // uploadCompleted.
                        fileNames.remove(filename);
                        // Only the first failure is reported; later failed names are still removed
                        // from the list without a callback.
                        if (!hasOutputFailMessage) {
                            hasOutputFailMessage = true;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.uploadFailed(filename);
                                }
                            });
                        }
                    }
                }
            });

        }
    }

    @Deprecated
    public void startUpload(final MultiFileUploaderCallback callback) {

        for(final String filename : fileNames) {
            Helper.logD("upload file path:" + Helper.getExternalMediaFolderPath() + filename);

            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setCacheControl("public, max-age=2592000"); // 30 days
            PutObjectRequest por = new PutObjectRequest("files.example", filename,
                    new File(Helper.getExternalMediaFolderPath() + filename));
            por.setCannedAcl(CannedAccessControlList.PublicRead);

            Upload u = transferManager.upload(por);
            u.addProgressListener(new ProgressListener() {
                @Override
                public void progressChanged(ProgressEvent event) {
                    int code = event.getEventCode();
                    if (code == ProgressEvent.COMPLETED_EVENT_CODE) {
                        uploadCompleteCount++;
                        // didComplete fires when the completion count equals the list size, e.g.
                        // on the second completion of a two-file list.
                        if (uploadCompleteCount == fileNames.size()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.didComplete();
                                }
                            });
                        }
                    }
                    if (code == ProgressEvent.FAILED_EVENT_CODE) {
                        if (!hasOutputFailMessage) {
                            hasOutputFailMessage = true;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.didFail();
                                }
                            });
                        }
                    }
                }
            });

        }
    }

}
