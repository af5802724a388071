/*
 * Full-screen picker where the user ticks several device images and gets back their file paths.
 * onCreate reads every row of the external MediaStore images table, ordered by _ID, into
 * pictureObjects with one micro thumbnail each, then shows that array in a grid through
 * ImageAdapter. A tap flips that image's isSelected flag in the shared array, which both getView
 * and the select button read. The button returns the ticked paths to the caller under the
 * selectImages extra.
 */
package com.lorvitec.album;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.lorvitec.core.R;
import com.lorvitec.core.activity.BaseActivity;

import java.util.ArrayList;

public class MultiPickerGalleryActivity extends BaseActivity {
    private final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
    private final String orderBy = MediaStore.Images.Media._ID;
    private int count;
    private AlbumPictureObject pictureObjects[];
    private ImageAdapter imageAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // Any exception from hiding the action bar is ignored, so the screen still opens.
        try {
        	actionBar.hide();
		} catch (Exception e) {
		}
        
        Cursor imageCursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null,
                null, orderBy);

        int image_column_index = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
        // count must be set before the adapter is attached, since getCount returns it. For
        // example, a cursor of 3 rows gives three cells at positions 0 to 2.
        count=imageCursor.getCount();
        
        pictureObjects=new AlbumPictureObject[count];
        
        for (int i = 0; i < count; i++) {
        	imageCursor.moveToPosition(i);
            int id = imageCursor.getInt(image_column_index);
            
            int dataColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            pictureObjects[i]=new AlbumPictureObject(imageCursor.getString(dataColumnIndex));
            
            // Each thumbnail is fetched here, one call per image on the thread running onCreate,
            // before the layout is set.
            pictureObjects[i].thumbnails = MediaStore.Images.Thumbnails.getThumbnail(
                    getApplicationContext().getContentResolver(), id,
                    MediaStore.Images.Thumbnails.MICRO_KIND, null);
        }
        setContentView(R.layout.custom_gallery);        
        GridView imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
        imageAdapter = new ImageAdapter();
        imagegrid.setAdapter(imageAdapter);

        imagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
        	/**
        	 * change and reload select UI of selected item
        	 */
        	@Override
            public void onItemClick(AdapterView<?> parent, View v,int position, long rowId) {
                // The cast holds because getView only returns AlbumGridRow instances.
                AlbumGridRow albumGridRow=(AlbumGridRow)v;
                albumGridRow.changeAndReloadSelectUI(pictureObjects[position]);
            }
       });
        imageCursor.close();
        
        final Button selectBtn = (Button) findViewById(R.id.selectBtn);
        selectBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View _view) {
            	// This local count shadows the field and counts only ticked images; the field
            	// still holds the total.
            	int count=0;
            	ArrayList<String> selectImages=new ArrayList<String>();
            	for(AlbumPictureObject pictureObject : pictureObjects) {
            		if(pictureObject.isSelected) {
            			count++;
            			selectImages.add(pictureObject.fileName);
            		}
            	}
            	// With nothing ticked the activity stays open and only shows a toast.
            	if(count==0) {
            		Toast.makeText(getApplicationContext(), "Please select at least one image", Toast.LENGTH_LONG).show();
            	} else {
            		// Paths come in grid order, which follows the _ID order of the query.
            		final Intent data = new Intent().putStringArrayListExtra("selectImages", selectImages);
            		setResult(RESULT_OK, data);
            		finish();
            	}
            }
        });
    }

    class ImageAdapter extends BaseAdapter {
    	
        public int getCount() {
            return count;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View rowView, ViewGroup parent) {
        	// A recycled view is reused only if its class is exactly AlbumGridRow. Otherwise a new
        	// row is built with the inflating constructor.
        	if(rowView == null || !rowView.getClass().equals(AlbumGridRow.class)) {
        		rowView = new AlbumGridRow(getActivity());
        	}
        	
        	AlbumGridRow albumGridRow=(AlbumGridRow)rowView;
        	// The thumbnail and the mark are both set from the object at this position, so a
        	// recycled row never keeps the image or selection of another cell.
        	albumGridRow.pictureMyImageView.setImageBitmap(pictureObjects[position].thumbnails);
        	
        	if(pictureObjects[position].isSelected){
				albumGridRow.selectImageView.setVisibility(View.VISIBLE);			
    		}else{
    			albumGridRow.selectImageView.setVisibility(View.GONE);
    		}
        	
            return rowView;
        }
    }
}
