/*
 * Holds one image's file path, its selection flag (false at start) and its thumbnail bitmap.
 */
package com.lorvitec.album;

import android.graphics.Bitmap;

public class AlbumPictureObject {

	public Boolean isSelected=false;
	public String fileName="";
	public Bitmap thumbnails=null;
	
	public AlbumPictureObject(String _fileName){
		isSelected=false;
		fileName=_fileName;
	}
	
	
}
