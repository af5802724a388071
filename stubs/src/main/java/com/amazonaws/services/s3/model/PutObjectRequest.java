// Stand-in for the AWS SDK's S3 PutObjectRequest, because the AWS Android SDK cannot reach S3 here:
// which local file goes to which bucket (a host name) and key (the path), with which ACL.
package com.amazonaws.services.s3.model;

import java.io.File;

public class PutObjectRequest {

    private final String bucketName;
    private final String key;
    private final File file;
    private CannedAccessControlList cannedAcl;

    public PutObjectRequest(String bucketName, String key, File file) {
        this.bucketName = bucketName;
        this.key = key;
        this.file = file;
    }

    public void setCannedAcl(CannedAccessControlList cannedAcl) {
        this.cannedAcl = cannedAcl;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public File getFile() {
        return file;
    }

    public CannedAccessControlList getCannedAcl() {
        return cannedAcl;
    }
}
