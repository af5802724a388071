// Stand-in for the AWS SDK's S3 ObjectMetadata, because the AWS Android SDK cannot reach S3 here;
// it only keeps the Cache-Control value the app sets.
package com.amazonaws.services.s3.model;

public class ObjectMetadata {

    private String cacheControl;

    public void setCacheControl(String cacheControl) {
        this.cacheControl = cacheControl;
    }
}
