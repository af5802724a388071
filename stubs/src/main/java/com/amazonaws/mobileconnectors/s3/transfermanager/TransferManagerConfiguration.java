// Stand-in for the AWS SDK's TransferManagerConfiguration, because the AWS Android SDK cannot reach
// S3 here; the stand-in always sends a file in one PUT, so this only keeps the sizes it is given.
package com.amazonaws.mobileconnectors.s3.transfermanager;

public class TransferManagerConfiguration {

    private long minimumUploadPartSize;
    private long multipartUploadThreshold;

    public void setMinimumUploadPartSize(long minimumUploadPartSize) {
        this.minimumUploadPartSize = minimumUploadPartSize;
    }

    public void setMultipartUploadThreshold(long multipartUploadThreshold) {
        this.multipartUploadThreshold = multipartUploadThreshold;
    }
}
