/*
 * One grid cell of the image picker: a square image with a selection mark laid over it, inflated
 * from album_grid_row. The row reads and flips the isSelected flag of an AlbumPictureObject the
 * caller passes in, so the mark and the caller's object stay in step.
 */
package com.lorvitec.album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvitec.core.R;
import com.lorvitec.core.view.LoadingImageView;
import com.lorvitec.core.view.SquareImageView;

public class AlbumGridRow extends  RelativeLayout{

    public SquareImageView pictureMyImageView;
    public ImageView selectImageView;
    
    /**
     * Only this constructor inflates the layout and binds both view fields. After either of the
     * other two constructors the fields stay null, so the methods below need a row built this way.
     */
    public AlbumGridRow(Context context) {
		super(context);
		LayoutInflater inflater=LayoutInflater.from(context);
		inflater.inflate(R.layout.album_grid_row, this);
		pictureMyImageView=(SquareImageView)findViewById(R.id.picturnMyImageView);
		selectImageView=(ImageView)findViewById(R.id.selectImageView);
	}

	public AlbumGridRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlbumGridRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Writes the new flag into the object itself, not only into the view, so anything else holding
	 * the same object sees the change.
	 */
	public void changeAndReloadSelectUI(AlbumPictureObject _albumPictureObject){
		if(_albumPictureObject.isSelected){
			_albumPictureObject.isSelected=false;
			selectImageView.setVisibility(View.GONE);
		}else{
			_albumPictureObject.isSelected=true;
			selectImageView.setVisibility(View.VISIBLE);			
		}
	}
	
	/**
	 * An empty file name shows the camera drawable instead of loading a file.
	 */
	public void reloadUI(AlbumPictureObject _albumPictureObject){
		pictureMyImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if(!_albumPictureObject.fileName.equals("")){
			pictureMyImageView.loadImage(_albumPictureObject.fileName, LoadingImageView.LOADING_MODE.NO_THUMB);
		}else{
			pictureMyImageView.setImageResource(R.drawable.camera);
		}
		
		if(_albumPictureObject.isSelected){
			selectImageView.setVisibility(View.VISIBLE);			
		}else{
			selectImageView.setVisibility(View.GONE);
		}
	}
	
}
