/*
 * Lets the user write a report or feedback message, optionally attach a photo, and send it through
 * APIManager.reportAction. onCreate reads the report category and target id from the launching
 * intent, sets the title, and wires the photo view to PhotoHelper. PhotoHelper's upload-complete
 * callback stores the uploaded picture name in picture and redraws the thumbnail. onActivityResult
 * hands successful picker results back to that same PhotoHelper. Tapping the relabeled first menu
 * item submits the message with the category ordinal, the target id and picture.
 */
package com.lorvitec.paymovie;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.BitmapHelper;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.tool.PhotoHelper;
import com.lorvitec.core.view.LoadingImageView;

public class ReportActivity extends BaseActivity {
	/**
	 * Report categories; each constant's ordinal is both the intent's "type" extra and the value
	 * passed to reportAction, so reordering the constants changes what both mean.
	 */
	public enum REPORT_TYPE {
		EMPTY(R.string.empty),
		USER(R.string.reportType_user),
		POST(R.string.reportType_post),
		DATE(R.string.reportType_date),
		SUGGESTION_OR_BUG(R.string.reportType_suggestion_or_bug),
		REVIEWS(R.string.reportType_reviews);

		int resID;

		private REPORT_TYPE(int res) {
			resID = res;
		}

		public String getTitle() {
			return Helper.getString(resID);
		}

		/**
		 * Looks up by position in values(), so id 2 gives POST; an id outside 0 to 5 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static REPORT_TYPE getType(int id) {
			return values()[id];
		}
	}

	REPORT_TYPE type;
	int typeID;
	/**
	 * Name of the uploaded photo; stays empty until PhotoHelper's upload callback sets it, and is
	 * sent with the report either way.
	 */
	String picture = "";

	TextView titleTextView;
	EditText messageEditText;
	LoadingImageView photoImageView;

	PhotoHelper photoHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			Helper.logD("type " + bundle.getInt("type"));
			// getInt returns 0 when "type" is absent, which maps to EMPTY.
			type = REPORT_TYPE.getType(bundle.getInt("type"));
			Helper.logD("type name " + type.name());

			typeID = bundle.getInt("typeID");

		}

		setContentView(R.layout.report);
		titleTextView = (TextView) findViewById(R.id.reportTitleTextView);
		messageEditText = (EditText) findViewById(R.id.reportMessageEditText);
		photoImageView = (LoadingImageView) findViewById(R.id.reportPhotoImageView);
		photoImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// photoHelper is assigned later in onCreate, but a click can only arrive after
				// onCreate returns, so it is set by then.
				photoHelper.showPickerOptions(getActivity());
			}
		});

		titleTextView.setText(type.getTitle());

		photoHelper = new PhotoHelper(this);
		photoHelper.setUploadCompleteCallback(new Callback<String>() {
			@Override
			public void execute(String success) {
				picture = success;
				reloadPhoto();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.normal_menu, menu);

		// Relabels the first item of normal_menu as the publish action.
		MenuItem item = menu.getItem(0);
		item.setTitle(getString(R.string.system_publish));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_item0) {
			String reason = messageEditText.getText().toString();
			// An empty message is not sent: a notice is shown and false is returned without
			// calling super.
			if(reason.isEmpty()) {
				FaceToast.showNoticeToast(getActivity(), getString(R.string.can_not_be_empty));
				return false;
			} else {
				// Prefixes platform level and app version, so text typed on SDK 23 is sent as
				// "[Android 23] [App x] text", where x is Helper.getVersion().
				reason = "[Android "+ Build.VERSION.SDK_INT +"] [App "+ Helper.getVersion() +"] " + reason;
				Helper.logD("reason: " + reason);
				APIManager.reportAction(type.ordinal(), typeID, reason, picture, new Callback<Boolean>() {
					@Override
					public void execute(Boolean success) {
						// A null result counts as failure, which also avoids unboxing null in the
						// test below.
						if(success == null) {
							success = false;
						}

						if(success) {
							FaceToast.showCompleteToast(getActivity());
							// The screen closes only on success; on failure it stays open with the
							// typed message kept for another try.
							finish();
						} else {
							FaceToast.showNetworkUnstableToast(getActivity());
						}
					}
				}).run(getActivity());
			}
		}

		return super.onOptionsItemSelected(item);
	}

	public void reloadPhoto() {
		// Loads the file named "THUMBNAIL_" plus picture from the external media folder into the
		// photo view.
		photoImageView.setImageBitmap(BitmapHelper.getBitmap(Helper.getExternalMediaFolderPath() + "THUMBNAIL_" + picture, 1));
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled or failed picker results are only logged, leaving picture unchanged.
		if (resultCode == RESULT_OK) {
			photoHelper.handleOnPhotoPickerResult(requestCode, intent);
		} else {
			Helper.logE("result failed at requestCode " + requestCode);
		}
	}
}
