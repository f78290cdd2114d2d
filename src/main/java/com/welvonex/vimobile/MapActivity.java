package com.welvonex.vimobile;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.welvonex.vimobile.data.Camera;
import com.welvonex.vimobile.data.Door;
import com.welvonex.vimobile.data.FacilityMap;
import com.welvonex.vimobile.data.FacilityMapItem;
import com.welvonex.vimobile.data.Server;
import com.welvonex.vimobile.data.ServerConnection;
import com.welvonex.vimobile.tcpchannel.CommandChannelCommand;
import com.welvonex.vimobile.tcpchannel.NetworkIO;
import com.welvonex.vimobile.tcpchannel.NetworkResponse;
import com.welvonex.vimobile.tcpchannel.XMLParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * Shows one facility map image and overlays an icon for each of its cameras, doors and linked
 * maps. The map id arrives in the "ENTERPRISE_ID" intent extra, and -1 means there is no map to
 * show.
 */
public class MapActivity extends Activity {

	/**
	 * Deals with loading the image
	 */
	private class LoadMapTask extends AsyncTask<Integer, Void, Bitmap> {

		/**
		 * The TAG for logging
		 */
		private static final String TAG = "LoadMapTask";
		
		/**
		 * The map cache location
		 */
		private static final String MAP_CACHE = "MAP_CACHE";
		
		/**
		 * The connection
		 */
		private final ServerConnection mConnection;
		
		/**
		 * The map id being loaded
		 */
		private int mMapID;
		
		/**
		 * The actual map image view
		 */
		private ImageView mImageView;
		
		/**
		 * Constructor
		 * 
		 * @param connection	The connection to the server
		 * @param imageView		The imageview to display the layout in
		 */
		public LoadMapTask(ServerConnection connection, ImageView imageView) {
			super();
			mConnection = connection;
			mImageView  = imageView;
		}
		
		@Override
		protected Bitmap doInBackground(Integer... args) {
			// Arguments are, in order, map id, target width and target height. loadFacilityMap
			// passes 0 for both sizes.
			mMapID               = args[0];
			int widthDensityTo   = args[1];
			int heightDensityTo  = args[2];

			Bitmap bitmap = null;
			
			// Any exception in this block returns whatever bitmap was set so far, or the blank
			// drawable when there is none yet.
			try {

				// The cache key is the map id as a decimal string. A hit skips the server request
				// and is returned without being stored again.
				bitmap = Cache.getBitmap(mContext.getApplicationContext(), MAP_CACHE, Integer.toString(mMapID));
				if (bitmap == null) {
					
					// The id is an int, so only its decimal digits enter the query text.
					StringBuilder builder = new StringBuilder("SELECT FaciMapID, MapData FROM FM_FacilityMap WHERE FaciMapID = "
							+ String.valueOf(mMapID) + " ;");

					NetworkResponse response = NetworkIO.send(new CommandChannelCommand(
							CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH,
							CommandChannelCommand.CMD_CODE_SQL_QUERY, 
							mConnection,
							0, 0, 
							0, 
							builder.toString(), 
							"", 
							"" ), 
							mConnection.getCommandSocketAddress());

					// Only result code 2 is taken as carrying map data. Any other code leaves
					// bitmap null, so the blank drawable is shown.
					if (response.getResultCode() == 2) {

						String data = XMLParser.parseMapImage(response);
						bitmap = scaleMapImage(data, mMapID);
					}

					// if we couldnt get it, then use a 'blank' image.
					if (bitmap != null) {
						// Only a server image is cached. The blank fallback never is, so a later
						// load asks the server again.
						Cache.putBitmap(mContext.getApplicationContext(), MAP_CACHE, Integer.toString(mMapID), bitmap);
					} else {
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blank);
					}
				}

			} catch (Exception e) {
				// A failed request or decode shows the blank image as well.
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blank);
				}
			}
			
			return bitmap;
		}

		@Override
		protected void onCancelled() {
			// AsyncTask calls onCancelled instead of onPostExecute after a cancel, so the dialog
			// has to be dismissed here too.
			mProgress.dismiss();
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			try {
				mProgress.dismiss();

				if (bitmap != null) {
					// The image must be set first, because createMapItems and centerAndScaleMap
					// both read it back from mImageView as a BitmapDrawable to get the map size.
					mImageView.setImageBitmap(bitmap);
					mLayout.setBackgroundColor(getBackgroundColor(bitmap));
					createMapItems();
					centerAndScaleMap();
				}
			} catch (Exception e) {
			}
		}
		
		/**
		 * Reads the background color from the top left pixel of the map image so the background will
		 * match.
		 * 
		 * @param image The bitmap
		 * 
		 * @return The color
		 */
		private int getBackgroundColor(Bitmap image) {
			// Uses the top-left pixel. Color.rgb drops its alpha, so the background is always
			// opaque, e.g. 0x80FF0000 becomes 0xFFFF0000.
			int pixel = image.getPixel(0, 0);
			// get the anchor points color
			int red = Color.red(pixel);
			int blue = Color.blue(pixel);
			int green = Color.green(pixel);
			return Color.rgb(red, green, blue);
		}
		
	}

	/**
	 * The preferences file for the map settings
	 */
	private static final String MAP_SETTINGS = "MAP_SETTINGS";

	/**
	 * The preference key for the label visibility
	 */
	private static final String SHOW_LABELS = "SHOW_LABELS";

	/**
	 * The context
	 */
	private Context mContext;

	/**
	 * Handles the zooming and scrolling
	 */
	private ZoomableRelativeLayout mLayout;
	
	/**
	 * Holds the map image for this activity
	 */
	private ImageView mImageView;	
	
	/**
	 * The map object for this activity
	 */
	private FacilityMap mMap;
	
	/**
	 * The map id 
	 */
	private int mMapID;
	
	/**
	 * The progress dialog 
	 */
	private ProgressDialog mProgress;

	/**
	 * The loadtask
	 */
	private LoadMapTask mLoadMapTask;

	/**
	 * The TAG for logging
	 */
	private static final String TAG = "MapActivity";
	
	/**
	 * Keeps track of all the currently draw label objects
	 */
	private ArrayList<TextView> mLabels = new ArrayList<TextView>();

	/**
	 * Whether the labels are shown
	 */
	private boolean mShowLabels = true;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// get the prefs
		mShowLabels           = Cache.getBoolean(mContext, MAP_SETTINGS, SHOW_LABELS, true);
		
		// setup the relative layout
		mLayout = new ZoomableRelativeLayout(mContext);
		
		LayoutParams relParms = new LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT
				);

		mLayout.setLayoutParams(relParms);
		setContentView(mLayout);
		
		// setup the imageView
		mImageView = new ImageView(mContext);

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		mImageView.setLayoutParams(params);
		
		// put the image in the layout
		mLayout.addView(mImageView);

		Utils.initActionBar(getActionBar(), 
				getResources().getDrawable(R.drawable.header_background), 
				getResources().getString(R.string.oem_app_name));
			    
		ActionBar ab = getActionBar();
		
		// add the up button
		ab.setDisplayHomeAsUpEnabled(true);
			
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// get the data out of the intent
		mMapID  = getIntent().getIntExtra("ENTERPRISE_ID", App.INTENT_MISSING_OR_UNDEFINED);		

		// load the facility map
		if (mMapID != App.INTENT_MISSING_OR_UNDEFINED) {

			mMap = App.getDataManager().getMap(mMapID);

			if (mMap != null) {
				loadFacilityMap(mMap);
			}

			if (mMap != null) {		
				getActionBar().setTitle(mMap.getName());
			}

		}
	}

	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key the intent extra uses.
		outState.putInt("ENTERPRISE_ID", mMapID);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		
		case android.R.id.home:
			finish();
			return true;	
			
		case R.id.toggle_labels:
			// The new state is persisted so the next map opened starts with it. There is no break,
			// so control falls through to default and returns the superclass result.
			mShowLabels = !mShowLabels;
			
			// store the value
			Cache.putBoolean(mContext, MAP_SETTINGS, SHOW_LABELS, mShowLabels);
			
			// apply the value to all of the textviews
			int len = mLabels.size();
			for (int i = 0; i < len; i++) {
				
				TextView textView = mLabels.get(i);
				if (textView != null) {
					// INVISIBLE keeps each label's layout space, so toggling never moves the
					// icons.
					textView.setVisibility(mShowLabels ? TextView.VISIBLE : TextView.INVISIBLE);
				}
			}
			
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	

	/**
	 * Loads the map image from the server
	 * 
	 * @param map					The map
	 *  
	 */
	private void loadFacilityMap(final FacilityMap map) {
		
		// get the server, if not there, then nothing can be shown
		Server server = App.getDataManager().getServer(map.getServerID());
		// Without a server no dialog is shown and no task starts, so the layout stays empty.
		if (server == null) {
			return;
		}

		mProgress = new ProgressDialog(this);
		mProgress.setMessage(getResources().getString(R.string.dlg_loading));
		// Dismissing the dialog with back does not cancel mLoadMapTask. The task still finishes
		// and fills the view.
		mProgress.setCancelable(true);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.show();
		
		int mapID = map.getID();
		mLoadMapTask = new LoadMapTask(server.getConnection(), mImageView);
		// The thread pool executor lets this load run alongside other AsyncTasks instead of
		// queueing behind them on the serial default.
		mLoadMapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mapID, 0, 0);
	}


	/**
	 * Creates the map items (cameras, linked maps and doors)
	 */
	private void createMapItems() {
		
		// Items drawn by an earlier load (before the screen resumed again) are replaced, not
		// stacked: every view after the map image, and their labels.
		mLayout.removeViews(1, mLayout.getChildCount() - 1);
		mLabels.clear();
		ArrayList<FacilityMapItem> mapItems = App.getDataManager().getMapItems(mMapID);
		// Each item gets a fresh ImageView. Items whose link type is not 0, 2 or 3 match no case,
		// so nothing is added for them.
		Iterator<FacilityMapItem> iter = mapItems.iterator();
		 
		while (iter.hasNext()) {
			
			FacilityMapItem mapItem = iter.next();
			ImageView iconImageView = new ImageView(this);
			Random rng = new Random(); 
			// nextInt(MAX_VALUE) + 1 yields 1 to Integer.MAX_VALUE, never 0 or View.NO_ID, so the
			// label's RIGHT_OF and ALIGN_TOP rules can refer to the icon.
			int randomID = rng.nextInt(Integer.MAX_VALUE) + 1; 
			iconImageView.setId(randomID);
			
			// get the map image
			BitmapDrawable bitmapDrawableMap = (BitmapDrawable)mImageView.getDrawable();
			// The drawable must be a BitmapDrawable; setImageBitmap in onPostExecute ensures that.
			FacilityMapSpecs specs = new FacilityMapSpecs(mContext, bitmapDrawableMap.getBitmap());
						
			// draw the item according to its link type (0 = camera, 2 = map, 3 = door)
			switch (mapItem.getLinkType()) {
			case 0:
				drawCameraItem(specs, iconImageView, mapItem);
				break;
				
			case 2:
				drawMapItem(specs, iconImageView, mapItem);
				break;
				
			case 3:
				drawDoorItem(specs, iconImageView, mapItem);
				break;
			}
		}
	}
	
	
	
	/**
	 * Draws a camera icon on the map.  Also has a onclick listener
	 * that will shoot the user to a fullscreeendCameraActivity
	 * 
	 * @param specs			The map image specs
	 * @param iconImageView	The camera icon imageview
	 * @param mapItem		The map item
	 */
	@SuppressLint("NewApi")
	private void drawCameraItem(FacilityMapSpecs specs, ImageView iconImageView, FacilityMapItem mapItem) {

		// setBackground exists only from API 16 (JELLY_BEAN). Older releases need the deprecated
		// setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			iconImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_view));
		} else {
			iconImageView.setBackground(getResources().getDrawable(R.drawable.rounded_view));
		}
		// setRotation takes degrees, so the item's direction is used as an angle in degrees.
		iconImageView.setRotation(mapItem.getDirection());
		iconImageView.setPadding(10, 10, 10, 10);
		
		// add the click listener for the camera image
		String labelText = "";
		Camera cam       = null;
		int cameraID     = 0;
		// If the camera is unknown, the icon is still placed with its background, but it has no
		// image, no click listener and no label.
		cam = App.getDataManager().getCamera(mapItem.getLinkID());
		if (cam != null) {

			cameraID = cam.getID();

			// set click listener
			iconImageView.setOnClickListener(new CameraItemOnClickListener(cameraID));
			labelText = cam.getName();

			// check if cam is ptz
			if (cam.isPtz() && cam.isPtzPermitted()) {
				iconImageView.setImageResource(R.drawable.camera_ptz);
			} else {
				iconImageView.setImageResource(R.drawable.camera);
			}
		}

		/*
		 * It would probably be safer to draw the camera icons if the imageview onMeasure() is called
		 * since this means that we know the size of the imageview
		 */
		final double ICON_OFFSET = 16; 
		// Positions are in thousandths of the map size. For example, xPos 500 on a 1200 px wide
		// map gives 600 - 16 = 584 px.
		double relX = (double)mapItem.getXPos() / 1000;
		double xo   = relX * specs.getMapWidth() - ICON_OFFSET;
		
		double relY = (double)mapItem.getYPos() / 1000;
		double yo   = relY * specs.getMapHeight() - ICON_OFFSET;

		// add the icon to the map
		LayoutParams lparams = new LayoutParams(48, 48);
		// The cast truncates toward zero. A position of 0 gives a margin of -16, so the icon
		// starts partly off the map edge.
		lparams.setMargins((int)xo, (int)yo, 0, 0);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		// add the rect
		mLayout.addView(iconImageView, lparams);
		
		// An empty name means no label is created and nothing is added to mLabels.
		if (labelText.length() > 0) {

			// draw the text
			TextView textView = new TextView(this);
			Random rng = new Random(); 
			int randomID = rng.nextInt(Integer.MAX_VALUE) + 1; 
			textView.setId(randomID);
			textView.setText(labelText);
			textView.setTextColor(getResources().getColor(android.R.color.black));
			textView.setPadding(10, 2, 10, 2);

			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_view));
			} else {
				textView.setBackground(getResources().getDrawable(R.drawable.rounded_view));
			}


			lparams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					48);

			// The label sits right of the icon, top-aligned with it and the same 48 px high, so
			// both move together when the icon moves.
			lparams.addRule(RelativeLayout.ALIGN_TOP, iconImageView.getId());
			lparams.addRule(RelativeLayout.RIGHT_OF, iconImageView.getId());
			lparams.setMargins(0, 0, 0, 0);
			textView.setLayoutParams(lparams);
			textView.setOnClickListener(new CameraItemOnClickListener(cameraID));
			
			// set visibility according to user
			if (!mShowLabels) {
				// Hidden labels are still added to mLabels so the menu toggle can show them later.
				textView.setVisibility(TextView.INVISIBLE);
			}
			mLabels.add(textView);
			mLayout.addView(textView, lparams);

		}
		
		
	}
	
	/**
	 * Draws a door icon on the map.  Also has a onclick listener
	 * that will shoot the user to a FullscreenCameraActivity displaying 
	 * the camera associated with the door
	 * 
	 * @param specs			The map image specs
	 * @param iconImageView	The door icon imageview
	 * @param mapItem		The map item
	 */
	@SuppressLint("NewApi")
	private void drawDoorItem(FacilityMapSpecs specs, ImageView iconImageView, FacilityMapItem mapItem) {
		
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			iconImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_view));
		} else {
			iconImageView.setBackground(getResources().getDrawable(R.drawable.rounded_view));
		}
		
		// add the click listener for the door image
		String labelText        = mapItem.getData();
		// The door is found by the item's data text, which is also used as the label. The link id
		// is not used for doors.
		Door door               = App.getDataManager().getDoorByName(labelText);

		if (door != null) {
			App.getDataManager().getCamera(door.getCameraID());

			// set click listener
			iconImageView.setOnClickListener(new DoorItemOnClickListener(door.getID()));
			
			//TODO set locked/unlocked image
			iconImageView.setImageResource(R.drawable.locked_closed);
		}
		
		/*
		 * It would probably be safer to draw the camera icons if the imageview onMeasure() is called
		 * since this means that we know the size of the imageview
		 */
		final double ICON_OFFSET = 16; 
		double relX = (double)mapItem.getXPos() / 1000;
		double xo   = relX * specs.getMapWidth() - ICON_OFFSET;
		
		double relY = (double)mapItem.getYPos() / 1000;
		double yo   = relY * specs.getMapHeight() - ICON_OFFSET;

		// add the icon to the map
		LayoutParams lparams = new LayoutParams(48, 48);
		lparams.setMargins((int)xo, (int)yo, 0, 0);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mLayout.addView(iconImageView, lparams);
		
		
		if (labelText.length() > 0) {

			// draw the text
			TextView textView = new TextView(this);
			Random rng = new Random(); 
			int randomID = rng.nextInt(Integer.MAX_VALUE) + 1; 
			textView.setId(randomID);
			textView.setText(labelText);
			textView.setTextColor(getResources().getColor(android.R.color.black));
			textView.setPadding(10, 2, 10, 2);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_view));
			} else {
				textView.setBackground(getResources().getDrawable(R.drawable.rounded_view));
			}

			// add the rect
			lparams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					48);

			lparams.addRule(RelativeLayout.ALIGN_TOP, iconImageView.getId());
			lparams.addRule(RelativeLayout.RIGHT_OF, iconImageView.getId());
			textView.setLayoutParams(lparams);
			
			// The label is clickable only when a door matched the name. The text is drawn either
			// way.
			if (door != null) {
				textView.setOnClickListener(new DoorItemOnClickListener(door.getID()));
			}
			
			// set visibility according to user
			if (!mShowLabels) {
				textView.setVisibility(TextView.INVISIBLE);
			}
			
			mLabels.add(textView);
			mLayout.addView(textView, lparams);
		}
		
		
	}
	
	/**
	 * Draws a map marker icon on the map.  Also has a onclick listener
	 * that will open the linked map in a new MapActivity
	 * 
	 * @param specs			The map image specs
	 * @param iconImageView	The map marker imageview
	 * @param mapItem		The map item
	 */
	private void drawMapItem(FacilityMapSpecs specs, ImageView iconImageView, FacilityMapItem mapItem) {
		
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			iconImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_view));
		} else {
			iconImageView.setBackground(getResources().getDrawable(R.drawable.rounded_view));
		}

		// add the click listener for the map marker image

		String labelText   = "";
		int facilityMapID = 0;
		
		// Linked maps are found by the item's link id.
		FacilityMap linkedMap = App.getDataManager().getMap(mapItem.getLinkID());
		if (linkedMap != null) {
		
			facilityMapID     = linkedMap.getID();

			// set click listener
			iconImageView.setOnClickListener(new FacilityMapItemOnClickListener(facilityMapID));
			labelText         = linkedMap.getName();
			iconImageView.setImageResource(R.drawable.mapmarker);
		}
		
		/*
		 * It would probably be safer to draw the camera icons if the imageview onMeasure() is called
		 * since this means that we know the size of the imageview
		 */
		final double ICON_OFFSET = 16; 
		double relX = (double)mapItem.getXPos() / 1000;
		double xo   = relX * specs.getMapWidth() - ICON_OFFSET;
		
		double relY = (double)mapItem.getYPos() / 1000;
		double yo   = relY * specs.getMapHeight() - ICON_OFFSET;

		// add the icon to the map
		LayoutParams lparams = new LayoutParams(48, 48);
		lparams.setMargins((int)xo, (int)yo, 0, 0);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mLayout.addView(iconImageView, lparams);
		
		
		if (labelText.length() > 0) {

			// draw the text
			TextView textView = new TextView(this);
			Random rng = new Random(); 
			int randomID = rng.nextInt(Integer.MAX_VALUE) + 1; 
			textView.setId(randomID);
			textView.setText(labelText);
			textView.setTextColor(getResources().getColor(android.R.color.black));
			textView.setPadding(10, 2, 10, 2);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_view));
			} else {
				textView.setBackground(getResources().getDrawable(R.drawable.rounded_view));
			}

			// add the rect
			lparams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					48);

			lparams.addRule(RelativeLayout.ALIGN_TOP, iconImageView.getId());
			lparams.addRule(RelativeLayout.RIGHT_OF, iconImageView.getId());
			lparams.setMargins(0, 0, 0, 0);
			textView.setLayoutParams(lparams);
			textView.setOnClickListener(new FacilityMapItemOnClickListener(facilityMapID));
			
			// set visibility according to user
			if (!mShowLabels) {
				textView.setVisibility(TextView.INVISIBLE);
			}
			
			// keep the label so we can toggle its visibility
			mLabels.add(textView);
			mLayout.addView(textView, lparams);
		}
	}	


	/**
	 * centers the map image
	 */
	private void centerAndScaleMap() {

		// center the viewport on screen
		DisplayMetrics dm = getResources().getDisplayMetrics();
		BitmapDrawable bitmapDrawableMap = (BitmapDrawable)mImageView.getDrawable();
		Bitmap bmap = bitmapDrawableMap.getBitmap();

		// The subtraction is integer division, done before the float conversion. For a 1080 px
		// wide screen and a 2048 px bitmap, (1080 - 2048) / -2 = 484, so the view scrolls right by
		// 484 px and the bitmap centre meets the screen centre.
		float cxo = (dm.widthPixels  - bmap.getWidth()) / -2;
		// The action bar height is removed so vertical centring uses only the visible content
		// area.
		float cyo = (dm.heightPixels - Utils.getActionBarHeight(mContext)  - bmap.getHeight()) / -2;

		mLayout.scrollTo((int)cxo, (int)cyo);

	}
	
	/**
	 * Transforms a base64 encoded jpeg image into a bitmap
	 * 
	 * @param data The base64 encoded data
	 * @param mapID The map id
	 * 
	 * @return The bitmap image
	 */
	private Bitmap scaleMapImage(String data, int mapID) {

		// TODO use bitmap factory decode stream, it is more efficient)
		byte[] decodedData = Base64.decode(data, Base64.DEFAULT);
		final int MAX_WIDTH  = 2048;
		final int MAX_HEIGHT = 2048;
		// A null map here throws inside doInBackground, which then returns the blank drawable.
		FacilityMap map = App.getDataManager().getMap(mapID);

		// work out the map size scaled to fit within the maximum bounds
		Dimension originMap  = new Dimension(map.getImageWidth(), map.getImageHeight());
		Dimension boundary   = new Dimension(MAX_WIDTH, MAX_HEIGHT);
		Dimension destiny    = Dimension.getScaledDimension(originMap, boundary);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = true;
		// The decoder shrinks only by the whole factor inSampleSize, e.g. 2 for a 5000 px wide
		// map, so it never holds the full size; the rest is scaled to fit below.
		options.inSampleSize = Math.max(1, originMap.width / Math.max(1, destiny.width));

		Bitmap bitmap = null;

		// Its possible the decode operation can fail but most of the time it works
		try {
			// decodeByteArray returns null for bytes it cannot decode. The caller treats null as
			// failure and shows the blank drawable.
			bitmap = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length, options);
			if (bitmap != null && (bitmap.getWidth() > MAX_WIDTH || bitmap.getHeight() > MAX_HEIGHT)) {
				bitmap = Bitmap.createScaledBitmap(bitmap, destiny.width, destiny.height, true);
			}
		} catch(Exception e) {
		}

		return bitmap;
	}

	/**
	 * Basic data structure to hold map dimencsions
	 * 
	 *
	 */
	public class FacilityMapSpecs {

		/** The TAG for logging */
		private static final String TAG = "FacilityMapSpecs";

		/** The container data */
		private final double mContainerWidth;
		private final double mContainerHeight;
		private final float   mDensity;

		/** The icon data */
		private final BitmapFactory.Options mCameraIconDimensions;
		private final Bitmap                mCameraIcon;
		private final BitmapFactory.Options mMapIconDimensions;
		private final Bitmap                mMapIcon;

		/** The map data */
		private final int mMapWidth;
		private final int mMapHeight;

		/**
		 * Constructor
		 * 
		 * @param c				The context
		 * @param imageMap		The actual map in its bitmap form
		 */
		public FacilityMapSpecs(Context c, Bitmap imageMap) {

			// get the container dimensions
			Activity activity = (Activity)c;
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			mContainerWidth   = dm.widthPixels;
			mContainerHeight  = dm.heightPixels;
			mDensity          = activity.getResources().getDisplayMetrics().density;

			// get the icon dimensions
			mCameraIconDimensions = new BitmapFactory.Options();
			mCameraIconDimensions.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, decodeResource returns null and only fills in the
			// options' outWidth and outHeight. mCameraIcon is therefore always null.
			mCameraIcon = BitmapFactory.decodeResource(getResources(), R.drawable.camera, mCameraIconDimensions);

			// get the facilitymap icon dimensions
			mMapIconDimensions = new BitmapFactory.Options();
			mMapIconDimensions.inJustDecodeBounds = true;
			// Same as above: mMapIcon is always null, and only mMapIconDimensions carries the
			// size.
			mMapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_map_marker, mMapIconDimensions);

			// if the map image is available, use that, its more accurate
			if (imageMap != null) {
				this.mMapWidth  = imageMap.getWidth();
				this.mMapHeight = imageMap.getHeight();
			} else {
				// With no image the size is 0 x 0, so every item lands at (-16, -16).
				this.mMapWidth  = 0;
				this.mMapHeight = 0;
			}
		}

		/**
		 * Getter for the camera icon dimensions
		 * 
		 * @return the dimendsions
		 */
		public BitmapFactory.Options getCameraIconDimensions() {
			return mCameraIconDimensions;
		}

		/**
		 * Getter for the map icon dimensions
		 * 
		 * @return the dimendsions
		 */
		public BitmapFactory.Options getFacilityIconDimensions() {
			return mMapIconDimensions;
		}

		public int getMapWidth() {
			return this.mMapWidth;
		}

		public int getMapHeight() {
			return this.mMapHeight;
		}
	}
	
	/**
	 * Camera item onetouch handler
	 *  
	 */
    public class CameraItemOnClickListener implements View.OnClickListener {
		
		private int mCameraID = 0;
		
	    public CameraItemOnClickListener(int cameraID) {
	        mCameraID = cameraID;
	    }

	    @Override
	    public void onClick (View view) {
	    	
	        // The camera is looked up again at click time. If it has since disappeared, the click
	        // does nothing.
	        Camera cam = App.getDataManager().getCamera(mCameraID);
	        
	        if (cam != null) {
	        	
	        	Server svr = App.getDataManager().getServer(cam.getServerID());
	        	
	    		// launch camera in full screen mode
	    		Intent intent = new Intent(mContext, FullscreenCameraActivity.class);			
	    		// FullscreenCameraActivity receives the camera id under the same "ENTERPRISE_ID"
	    		// key this activity reads for its map id.
	    		intent.putExtra("ENTERPRISE_ID",  mCameraID);		
	    		startActivity(intent);
	        }
	    }
		
	}
    
	/**
	 * Door item onetouch handler
	 *  
	 */
    public class DoorItemOnClickListener implements View.OnClickListener {
		
		private int mDoorID = 0;
		
	    public DoorItemOnClickListener(int doorID) {
	        mDoorID = doorID;
	    }

	    @Override
	    public void onClick (View view) {
	    	
	        // The door is looked up by id at click time.
	        Door door = App.getDataManager().getDoor(mDoorID);
	        // If the door has since disappeared, the click does nothing, as for a camera.
	        Camera cam = door == null ? null : App.getDataManager().getCamera(door.getCameraID());
	        
	        if (cam != null) {
	        	
	        	Server svr = App.getDataManager().getServer(cam.getServerID());
	        	
	    		// launch camera in full screen mode
	    		Intent intent = new Intent(mContext, FullscreenCameraActivity.class);			
	    		// The camera id is passed under "ENTERPRISE_ID", with the door id added under
	    		// "DOOR_ID".
	    		intent.putExtra("ENTERPRISE_ID",  cam.getID());
	    		intent.putExtra("DOOR_ID",  door.getID());		
	    		startActivity(intent);
	        }
	    }
		
	}
    
    
	/**
	 * FacilityMapItem item onetouch handler
	 *  
	 */
    public class FacilityMapItemOnClickListener implements View.OnClickListener {
		
		private int mFacilityMapID = 0;
		
	    public FacilityMapItemOnClickListener(int mapID) {
	        mFacilityMapID = mapID;
	    }

	    @Override
	    public void onClick (View view) {
	    	
	        FacilityMap map = App.getDataManager().getMap(mFacilityMapID);
        
	        if (map != null) {
	        	
	    		// open the linked map
	    		Intent intent = new Intent(mContext, MapActivity.class);			
	    		// Opens the linked map as a new MapActivity stacked on this one. Its up button
	    		// finishes it and returns here.
	    		intent.putExtra("ENTERPRISE_ID",  mFacilityMapID);		
	    		startActivity(intent);
	        }
	    }
		
	}
}
