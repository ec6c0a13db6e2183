/*
 * Runs one pick-and-return round for the Explorer helper classes, which start it with a type extra
 * and listen for its broadcast. onCreate reads the type and openChooser launches the system
 * content picker. onActivityResult then either passes an image to Crop for the crop types, or
 * resolves the picked URI to a path through FileUtils and broadcasts it under the action the
 * matching helper listens for. Crop results come back under Crop.REQUEST_CROP and are broadcast as
 * a URI. A cancelled pick or crop finishes without broadcasting.
 */
package com.norritec.myexplorer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import java.io.File;

/**
 * Shows no UI of its own. The "type" extra picks the mode: image, crop, crop_banner, audio or
 * allfile. The result goes back by package-scoped broadcast, then the activity finishes.
 */
public class ExplorerActivity extends Activity {

	Context mContext;
	/**
	 * Marks the picker result, kept apart from Crop.REQUEST_CROP in onActivityResult.
	 */
	private static final int REQUEST_CODE = 6384;
	/**
	 * Default mode when the intent carries no type extra.
	 */
	String type = "image";

	/**
	 * Used only as the banner crop's maximum size, 600 by 200.
	 */
	int width = 600;
	int height = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.explorer_activity);

		Bundle extras = getIntent().getExtras();
		// The type is replaced only when the extra is present; otherwise image stays.
		if(!extras.isEmpty()){
			if(extras.containsKey("type"))
				type = extras.getString("type");
		}

		openChooser();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		switch (requestCode) {
			case REQUEST_CODE:
				// If the file selection was successful
				if (resultCode == RESULT_OK) {
					if (result != null) {
						// Get the URI of the selected file
						final Uri uri = result.getData();

						// Crop modes skip path resolution and pass the URI straight to Crop.
						if (type.equals("crop")) {
							beginCrop(uri);
						} else if (type.equals("crop_banner")) {
							beginCropBanner(uri);
						} else {
							try {
								// Get the file path from the URI
								final String path = FileUtils.getPath(mContext, uri);
								// TextUtils.isEmpty is true for both null and empty paths; either
								// finishes without broadcasting.
								if (!TextUtils.isEmpty(path)) {
									saveChooser(path);
								} else {
									finish();
								}
							} catch (Exception e) {
								// Any exception from path resolution is logged and the activity
								// finishes.
								Log.i("E", "File select error", e);
								finish();
							}
						}
					}
				} else {
					finish();
				}
				break;
			// Result of the crop screen
			case Crop.REQUEST_CROP:
				if (resultCode == RESULT_OK) {
					// BROADCAST_ACTION_CROP is static and rewritten by ExplorerCrop.open, so this
					// uses the action from the most recent open in this process.
					Intent intent = new Intent(ExplorerCrop.BROADCAST_ACTION_CROP);
					intent.setPackage(getPackageName());
					// Stored under "data", the key ExplorerCropReceiver reads.
					intent.putExtra("data", Crop.getOutput(result));
					sendBroadcast(intent); finish();
				} else {
					finish();
				}
				break;
			default:
				// Any other request code ends the activity.
				finish();
				break;
		}
	}

	private void openChooser() {
		// All three image modes use the same image picker; the type decides later whether to crop.
		if (type.equals("image") || type.equals("crop") || type.equals("crop_banner")) {
			// Create an attach image intent
			final Intent attachIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
			try {
				startActivityForResult(attachIntent, REQUEST_CODE);
			} catch (ActivityNotFoundException anf) {
				// Shown when no app can handle the image picker intent.
				Toast.makeText(this, "ERROR", Toast.LENGTH_SHORT).show();
			}
		} else if (type.equals("audio")) {
			Intent intent = new Intent();
			intent.setType("audio/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Audio and allfile are wrapped in a chooser. A type outside the five listed starts no
			// picker, so no result arrives.
			startActivityForResult(
					Intent.createChooser(intent, "Select Audio"),
					REQUEST_CODE);
		} else if (type.equals("allfile")) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
			startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_CODE);
		}
	}

	/**
	 * Only image, audio and allfile are broadcast. Any other type neither broadcasts nor finishes here.
	 */
	private void saveChooser(String path) {
		if (type.equals("image")) {
			// Static field rewritten by ExplorerImage.open, so the action follows its latest call.
			Intent intent = new Intent(ExplorerImage.BROADCAST_ACTION_IMAGE);
			intent.setPackage(getPackageName());
			// "url" is the key ExplorerImageReceiver reads.
			intent.putExtra("url", path);
			sendBroadcast(intent); finish();
		} else if (type.equals("audio")) {
			Intent intent = new Intent(ExplorerAudio.BROADCAST_ACTION_AUDIO);
			intent.setPackage(getPackageName());
			intent.putExtra(ExplorerAudio.EXTRA_URL, path);
			sendBroadcast(intent); finish();
		} else if (type.equals("allfile")) {
			Intent intent = new Intent(ExplorerSelect.BROADCAST_ACTION_ALLFILE);
			intent.setPackage(getPackageName());
			intent.putExtra(ExplorerSelect.EXTRA_URL, path);
			sendBroadcast(intent); finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// Begin a Crop
	private void beginCrop(Uri source) {
		// Both crop modes write to the same "cropped" file in the cache directory, so each crop
		// overwrites the last.
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
		new Crop(source).output(outputUri).asSquare().start(this);
	}

	// Begin a Crop
	private void beginCropBanner(Uri source) {
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
		// Unlike beginCrop there is no square constraint; the width and height fields are passed
		// as the maximum size.
		new Crop(source).output(outputUri).withMaxSize(width, height).start(this);
	}
}
