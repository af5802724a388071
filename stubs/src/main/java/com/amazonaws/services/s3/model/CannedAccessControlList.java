// Stand-in for the AWS SDK's S3 canned ACL, because the AWS Android SDK cannot reach S3 here; the
// stand-in transfer manager sends it as the x-amz-acl header of the PUT.
package com.amazonaws.services.s3.model;

public enum CannedAccessControlList {
    PublicRead("public-read");

    private final String headerValue;

    CannedAccessControlList(String headerValue) {
        this.headerValue = headerValue;
    }

    @Override
    public String toString() {
        return headerValue;
    }
}
