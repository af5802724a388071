/*
 * Shared constants used across the app: storage bucket and URL settings, sticker-set strings,
 * network type codes 0 to 2, a download timeout, and two pixel counts, where the thumbnail count
 * is a tenth of the picture count.
 */
package com.lorvitec.core;

public class Constants {

	public static final String AWS_BUCKET_NAME = "files.sample.example";
	public static final String AWS_COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";
	public static final String AWS_S3_URL = "http://files.sample.example/";
	
    public static final String STICKER_SET = "STICKER_SET";
    public static final String DEFAULT_STICKER_SET = "[]";
    public static final String PURCHASED_STICKER_SET = "PCDSKS";
    
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_3G = 1;
    public static final int NETWORK_WIFI = 2;

    public static final int FILE_DOWNLOAD_TIMEOUT = 10;
    
    public static final int PICTURE_PIXELS = 480000;
    public static final int PICTURE_THUMBNAIL_PIXELS = 48000;
    
    public static final String THUMBNAIL_PREFIX = "THUMBNAIL_";
}
