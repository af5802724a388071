/*
 * Shows up to four album pictures in one inflated row of square image views. The limit starts at
 * one row of four and can be changed with setAlbumMaxLines. reloadPictures stores the array it is
 * given, marks every slot invisible, then shows the first slots up to that limit. Click handlers
 * read the same stored array, so they report only slots that hold a picture.
 */
package com.lorvitec.paymovie.album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorvitec.image.SquareImageView;
import com.lorvitec.paymovie.R;

import java.util.ArrayList;

public class AlbumRowView extends RelativeLayout {
	public static final int MAX_SHOW_PICTURES_IN_ROW = 4;
	public static final int MAX_SHOW_PICTURES_ROWS = 1;
	private View rootView;
	/**
	 * Fixed at four slots, which init fills in order from the inflated layout.
	 */
	private SquareImageView photoImageViews[] = new SquareImageView[MAX_SHOW_PICTURES_IN_ROW];

	private int maxLines;
	private int maxShowPictures;
	private boolean showDefaultPicture;
	
	public AlbumRowView(Context context) {
		super(context);
		maxLines = MAX_SHOW_PICTURES_ROWS;
		// One row of four gives a default limit of four pictures.
		maxShowPictures = maxLines * MAX_SHOW_PICTURES_IN_ROW;
		showDefaultPicture = false;
		init();
	}

	public AlbumRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxLines = MAX_SHOW_PICTURES_ROWS;
		maxShowPictures = maxLines * MAX_SHOW_PICTURES_IN_ROW;
		showDefaultPicture = false;
		init();
	}

	public AlbumRowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		maxLines = MAX_SHOW_PICTURES_ROWS;
		maxShowPictures = maxLines * MAX_SHOW_PICTURES_IN_ROW;
		showDefaultPicture = false;
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.album_row,this,true);
		rootView = findViewById(R.id.rootView);
		photoImageViews[0] = (SquareImageView) findViewById(R.id.photoImageView1);
		photoImageViews[1] = (SquareImageView) findViewById(R.id.photoImageView2);
		photoImageViews[2] = (SquareImageView) findViewById(R.id.photoImageView3);
		photoImageViews[3] = (SquareImageView) findViewById(R.id.photoImageView4);
		for (int i = 0; i < photoImageViews.length; i++) {
			// Slots start GONE and take no space until the first reload.
			photoImageViews[i].setVisibility( GONE );
		}
		setOnClickListener( null );
	}

	/**
	 * Only four image views exist, so at most four pictures show whatever the lines.
	 */
	public void setAlbumMaxLines( int lines ) {
		maxLines = lines;
		// For example, two lines give min(8, 4) = 4, and zero lines give 0, so later reloads show
		// nothing.
		maxShowPictures = Math.min( maxLines * MAX_SHOW_PICTURES_IN_ROW, photoImageViews.length );
	}
	
	/**
	 * Last non-null array passed to reloadPictures, read by the click handlers.
	 */
	String[] pictures;
	public void reloadPictures(ArrayList<String> pictures) {
		String[] array = new String[pictures.size()];
		pictures.toArray( array );
		reloadPictures(array);
	}
	
	public void reloadPictures(String[] pictures ) {
		if (pictures!=null)	{
			this.pictures = pictures;
			// INVISIBLE rather than GONE keeps unused slots holding their space in the row.
			hideAllPhotoImageView();
			
			// With an empty list and the default flag set, slot 0 is shown without a new file
			// path.
			if( showDefaultPicture && pictures.length == 0 ) {
				setPicture(0, "");
			}
			
			if (pictures.length>0) {
				// For example, six pictures and a limit of four fill slots 0 to 3 with pictures 0
				// to 3.
				int length = Math.min( pictures.length, maxShowPictures );
				
				for (int i = 0 ; i < maxShowPictures ; ++i)	{
					if ( i < length ) {
						setPicture( i, pictures[i] );
					}
				}
			}
		}
	}

	private void hideAllPhotoImageView(){
		for( SquareImageView image : photoImageViews ) {
			image.setVisibility( INVISIBLE );
		}
	}

	private void setPicture(int position, String fileName) {
		SquareImageView pictureImageView = photoImageViews[position];
		pictureImageView.setVisibility(View.VISIBLE);
		// An empty name only makes the slot visible and leaves its current image in place.
		if ( ! fileName.equals("") ) {
			pictureImageView.setImageFilePath( fileName ); 
		}
	}

	public void setOnItemClickListenr(final OnItemClickListener itemClickListener) {
		for (int i = 0; i < photoImageViews.length; i++) {
			// Copied to a final local so that each listener keeps its own slot index.
			final int fi = i;
			photoImageViews[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The bounds check stops the default-picture slot, which is shown for an empty
					// list, from reporting a click.
					if ( photoImageViews[fi].getVisibility() == VISIBLE && pictures != null && fi < pictures.length ) {
						itemClickListener.onItemClick(fi, pictures[fi]);
					}
				}

			});
		}
	}

	public void removeOnItemClickListenr(final OnItemClickListener itemClickListener) {
		// Clears the click listener on every slot.
		for( SquareImageView image : photoImageViews ) {
			image.setOnClickListener(null);
		}
	}

	public void showDefaultPicture() {
		showDefaultPicture=true;
	}

	public interface OnItemClickListener { void onItemClick(int position, String fileName); }

}
