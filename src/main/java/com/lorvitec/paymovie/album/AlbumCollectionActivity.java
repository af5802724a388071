/*
 * Shows one user's car or house photo album as a draggable three-column grid whose first adapter
 * item is an empty placeholder, drawn as the add-photo camera cell. Intent extras supply the user
 * id, album type and file names, and the album can be changed only when the id matches the
 * signed-in user. Uploads, drops and deletions each end in updateUserInfo, which sends the current
 * non-empty file names to the server in grid order. The activity and its adapter share the isEdit
 * flag: while it is set, the add cell is hidden and each view position maps to item position plus
 * one.
 */
package com.lorvitec.paymovie.album;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorvitec.album.AlbumGridRow;
import com.lorvitec.album.AlbumPictureObject;
import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.view.SquareImageView;
import com.lorvitec.image.PhotoHelper;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.user.SelfUser;

import java.util.ArrayList;
import java.util.Iterator;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumCollectionActivity extends BaseActivity{
	/**
	 * Shared camera cell built in onCreate; the adapter returns it for position 0 outside delete
	 * mode.
	 */
	static SquareImageView addNewPictureImageView;
	public final static int TYPE_CAR = 1;
	public final static int TYPE_HOUSE = 2;

	public static final int GRID_COL = 3;
	DynamicGridView gridView;
	GridImageAdapter gridImageAdapter;
	/**
	 * True while delete mode is on, toggled from the options menu; the adapter reads it to hide
	 * the add cell.
	 */
	boolean isEdit;
	int userID;
	int type;
	Boolean isSelfAlbum;
	PhotoHelper photoHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_collection);
		Bundle extras = getIntent().getExtras();
		ArrayList<AlbumPictureObject> albumPicturesList = new ArrayList<AlbumPictureObject>();
		if ( extras != null )	{
			userID = extras.getInt("EXTRA_USER_ID", 0);
			// Only the signed-in user's own album allows adding, reordering and deleting.
			isSelfAlbum = (userID == SelfUser.get().getID());
			type = extras.getInt("type");
			ArrayList<String> pictureListArray = extras.getStringArrayList("EXTRA_PICTURE_LIST");
			if ( pictureListArray == null )	pictureListArray = new ArrayList<String>();
			albumPicturesList.add( new AlbumPictureObject("")); // first empty for "add new picture"
			for (int i = 0 ; i < pictureListArray.size() ; ++i )	{
				albumPicturesList.add(new AlbumPictureObject(pictureListArray.get(i)));
			}
		} else	{
			Helper.logE("forget bundle!!");
			finish();
		}
		photoHelper = new PhotoHelper(this);
		photoHelper.setUploadCompleteCallback( new Callback<String>() {

			@Override 
			public void execute(String filePath) {
				AlbumPictureObject albumPicture = new AlbumPictureObject(filePath);
				gridImageAdapter.add(1, albumPicture ); // index 0 is the "add a picture" cell
				// A second refresh runs on the main thread two seconds after the insert.
				Helper.mainUIHandler.postDelayed( new Runnable() {
					@Override
					public void run() {
						gridImageAdapter.notifyDataSetChanged();
					}
				}, 2000);
				// Sends the new list at once, so the upload becomes the first picture on the
				// server too.
				updateUserInfo();
			}	
		});		

		gridView = (DynamicGridView) findViewById(R.id.gridview);
		gridImageAdapter =	new GridImageAdapter(this, GRID_COL);
		gridImageAdapter.set(albumPicturesList);
		gridView.setAdapter(gridImageAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if ( isSelfAlbum ) {
					if ( ! isEdit )		{
						if ( position == 0 ) {
							openPhotoSelectAction();
						} else {
							openPhotoBrowserAction(position-1, view);
						}
					} else {
						// In delete mode the add cell is hidden, so view position p shows item
						// p+1; for example, tapping the first cell toggles item 1.
						AlbumGridRow albumGridRow = (AlbumGridRow)view;
						albumGridRow.changeAndReloadSelectUI( (AlbumPictureObject) gridImageAdapter.getItem(position+1) );
					}
				} else if ( position != 0 ) {	// cell 0 is the add cell here too
					openPhotoBrowserAction(position-1, view);
				}
			}
		});
		
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				boolean result = false;
				// Position 0 never starts a drag, matching canReorder in the adapter; only one's own
				// album is reordered.
				if ( isSelfAlbum && !isEdit && position != 0 ) {
					gridView.startEditMode(position);
					result = true;
				}
				return result;
			}
		});

		gridView.setOnDropListener(new DynamicGridView.OnDropListener() {
			@Override
			public void onActionDrop() {
				// Ends the drag, records that a reorder happened and sends the file names in their
				// new order.
				gridView.stopEditMode();
				Helper.setPreference("has_reorder", true );
				updateUserInfo();
			}
		});
		
		addNewPictureImageView = new SquareImageView(getApplication());
		addNewPictureImageView.setBackgroundResource(R.drawable.camera);
		addNewPictureImageView.setLayoutParams( new AbsListView.LayoutParams( 	AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		addNewPictureImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Toast.makeText(getActivity(), getString(R.string.albumVC_note_hold_to_reorder), Toast.LENGTH_LONG).show();
	}

	@Override 
	protected void onResume()	{
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.normal_menu, menu);
		// The first menu item is the delete toggle; it is hidden on other users' albums.
		menu.getItem(0).setTitle(getString(R.string.system_delete));
		if ( ! isSelfAlbum )	{
			menu.findItem(R.id.action_item0).setVisible(false);
		}
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if ( menuItem.getItemId() == R.id.action_item0 ) {
			// Tapping Done leaves delete mode and removes every selected picture; tapping Delete
			// enters it and redraws the grid without the add cell.
			if ( isEdit ) {
				isEdit = false;
				setTitle(R.string.system_photo);
				menuItem.setTitle(R.string.system_delete);
				deletePictureAction();
			} else {
				isEdit = true;
				menuItem.setTitle(R.string.system_done);
				setTitle(R.string.system_delete);
				gridImageAdapter.notifyDataSetChanged();
			}
		}
		return (super.onOptionsItemSelected(menuItem));
	}

	private void deletePictureAction() {
		try {
			ArrayList<AlbumPictureObject> items = (ArrayList<AlbumPictureObject>) gridImageAdapter.getItems();
			Helper.logD("items length before delete " + items.size());
			// Removal goes through the iterator so that entries can be dropped while the list is
			// being walked.
			for (Iterator<AlbumPictureObject> iterator = items.iterator(); iterator.hasNext();) {
				AlbumPictureObject object =   iterator.next();
				if ( object.isSelected ) {
					Helper.logD("remove " + object.fileName);
					iterator.remove();
				}
			}
			Helper.logD("items length after delete " + items.size());
			gridImageAdapter.notifyDataSetChanged();
			Helper.logD("adapter length after delete " + gridImageAdapter.getCount());
			
		} catch (Exception e)	{
			Helper.logE(e);
		}
		// Runs even after a failure and sends whatever list the adapter then holds.
		updateUserInfo();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks, and results without data (but the camera's, which writes to its
		// output file), never reach photoHelper.
		if ( resultCode != Activity.RESULT_OK ) {
			Helper.logE("result failed at requestCode " + requestCode );
			return;
		}
		if ( data == null && requestCode != PhotoHelper.TAKE_PICTURE_REQUEST ) {
			Helper.logD("null data???");
			return;
		}
		photoHelper.handleOnPhotoPickerResult(requestCode, data);
	}

	@Override 
	public void onBackPressed() {
		// Back first ends a drag in progress; only a second press leaves the activity.
		if ( gridView.isEditMode() ) {
			gridView.stopEditMode();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Builds the photo list in adapter order and skips the empty placeholder, so the server order
	 * matches the grid.
	 */
	private void updateUserInfo() {
		JSONArray photoJSONs = new JSONArray();
		ArrayList<String> newPictureList = new ArrayList<String>();
		for (AlbumPictureObject albumPictureObject : gridImageAdapter.getItems()) {
			if ( ! albumPictureObject.fileName.equals("") ) {
				Helper.logD( "picture  " + albumPictureObject.fileName );
				photoJSONs.put( albumPictureObject.fileName );
				newPictureList.add( albumPictureObject.fileName );
			}
		}
		// Only the car album is copied into the cached self user before it is saved.
		if ( type == AlbumCollectionActivity.TYPE_CAR )	{
			SelfUser.get().carPhotos = newPictureList;
		}
		SelfUser.get().saveSelfUser();
		JSONObject params = new JSONObject();
		try {
			// The JSON key follows the album type: TYPE_CAR sends carPhotos, and any other value
			// sends housePhotos.
			params.put( type == AlbumCollectionActivity.TYPE_CAR? "carPhotos":"housePhotos", photoJSONs );
		} catch (JSONException e) {
			Helper.logE(e);
		}
		Helper.logD( "update user pohotos with " + params );
		APIManager.updateUserInfoAction( params, null ).silence().run( getApplication() );
	}

	/**
	 * Adapter over all album items, including the placeholder at index 0; its count and positions
	 * depend on the activity's isEdit flag.
	 */
	public class GridImageAdapter  extends BaseDynamicGridAdapter<AlbumPictureObject> {
		public GridImageAdapter(Context context, int columnCount) {
			super(context, GRID_COL);
		}
		
		@Override
		public int getCount() {
			if ( isEdit )	{
				// Hides the placeholder in delete mode; for example, a placeholder plus five
				// pictures gives six cells normally and five while deleting.
				return super.getCount() -1;
			}
			return super.getCount();
		}
		
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			if ( !isEdit )	{
				if ( position == 0 ) {		// Make first cell always "Add" button
					return addNewPictureImageView;
				}
			} else {
				// Shifts past the hidden placeholder so that view position 0 draws item 1.
				position +=1;
			}

			// A recycled view of another class, such as the camera cell, is replaced by a new row.
			if ( view == null || ! view.getClass().equals(AlbumGridRow.class)) {
				view = new AlbumGridRow(getContext());
			} 
			AlbumGridRow albumGridRow = (AlbumGridRow) view;
			albumGridRow.reloadUI((AlbumPictureObject) getItem(position) );
			return view;
		}

		@Override
		public void reorderItems(int originalPosition, int newPosition) {
			super.reorderItems(originalPosition, newPosition);
		}

		@Override
		public boolean canReorder(int position) {
			// Keeps the add cell fixed at the front of the grid.
			return position != 0;
		}

	}
	
	private void openPhotoBrowserAction(int position, View view) {
		// Collects every file name after the placeholder; position is already a picture index, so
		// grid cell 3 opens picture 2, which is item 3.
		String[] imageFilePaths = new String[gridImageAdapter.getCount()-1];
		for (int i = 0 ; i < imageFilePaths.length ; ++i )	{
			imageFilePaths[i] = ((AlbumPictureObject)gridImageAdapter.getItem(i+1)).fileName;
		}
		int[] location = new int[2];
		// The tapped cell's screen position and size are passed along with the paths.
		view.getLocationOnScreen(location);
		PhotoHelper.goFullImageActivity(getActivity(), imageFilePaths, position, location[0], location[1], view.getWidth(), view.getHeight() );
	}

	private void openPhotoSelectAction() {
		photoHelper.showPickerOptions(getActivity(), true );
	}
}
