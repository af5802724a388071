// Stand-in for the AWS SDK's S3 TransferManager, because the AWS Android SDK cannot reach S3 here.
// upload() sends the file with one HTTP PUT to http://<bucket>/<key> (HttpURLConnection, so the
// JVM's proxy settings apply) on a background thread and reports progress, completion and failure
// (a non-2xx answer or an IOException) through the returned Upload.
package com.amazonaws.mobileconnectors.s3.transfermanager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class TransferManager {

    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * This is stored but never read, so the PUT carries no signature or credentials.
     */
    private final CognitoCachingCredentialsProvider credentialsProvider;

    public TransferManager(CognitoCachingCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public Upload upload(final PutObjectRequest request) {
        final Upload upload = new Upload(request.getFile().length());
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    put(request, upload);
                    upload.fireEvent(new ProgressEvent(ProgressEvent.COMPLETED_EVENT_CODE));
                } catch (IOException | URISyntaxException e) {
                    upload.fireEvent(new ProgressEvent(ProgressEvent.FAILED_EVENT_CODE));
                }
            }
        }, "TransferManager-upload-" + request.getKey());
        worker.setDaemon(true);
        worker.start();
        return upload;
    }

    private static void put(PutObjectRequest request, Upload upload) throws IOException, URISyntaxException {
        URL url = new URI("http", request.getBucketName(), "/" + request.getKey(), null).toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(request.getFile().length());
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            if (request.getCannedAcl() != null) {
                connection.setRequestProperty("x-amz-acl", request.getCannedAcl().toString());
            }
            InputStream in = new FileInputStream(request.getFile());
            try {
                OutputStream out = connection.getOutputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    upload.addBytesTransferred(read);
                }
                out.close();
            } finally {
                in.close();
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("PUT " + url + " answered HTTP " + code);
            }
        } finally {
            connection.disconnect();
        }
    }
}
