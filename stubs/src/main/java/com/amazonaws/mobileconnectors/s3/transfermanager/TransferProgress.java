// Stand-in for the AWS SDK's TransferProgress, because the AWS Android SDK cannot reach S3 here:
// bytes sent so far against the file's size.
package com.amazonaws.mobileconnectors.s3.transfermanager;

public class TransferProgress {

    private final long totalBytes;
    private long bytesTransferred;
    private boolean completed;

    TransferProgress(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    synchronized void add(long bytes) {
        bytesTransferred += bytes;
    }

    synchronized void complete() {
        completed = true;
    }

    public synchronized double getPercentTransferred() {
        if (totalBytes <= 0) {
            return completed ? 100.0 : 0.0;
        }
        return bytesTransferred * 100.0 / totalBytes;
    }
}
