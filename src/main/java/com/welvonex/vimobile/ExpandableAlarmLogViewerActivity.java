/*
 * Shows a camera's alarm log one day per ViewPager page, covering MAX_DAYS days that end today.
 * Each page holds a 24-group expandable list, one group per hour, and each page starts a
 * LoadExpandableAlarmLogTask to fetch that day's motion or video log. The tasks share mLoadCounter
 * and mProgress: the first load to start opens a spinner, and it closes when the count of
 * unfinished loads falls back to zero. Cancelling the spinner cancels every tracked task. Tapping
 * an entry returns its time as SELECTED_DATE with RESULT_OK, provided the camera's server version
 * is at least 5.5.14.1.
 */
package com.welvonex.vimobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.welvonex.vimobile.data.AlarmLogItem;
import com.welvonex.vimobile.data.Camera;
import com.welvonex.vimobile.data.Server;
import com.welvonex.vimobile.data.ServerLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class ExpandableAlarmLogViewerActivity extends FragmentActivity
{
    private Context mContext;

    /**
     * Number of pages. Page 89 is today and page 0 is 89 days earlier.
     */
    private static final int MAX_DAYS = 90;
    /**
     * Group labels indexed by Calendar.HOUR_OF_DAY, so index 0 is midnight and index 13 is 1pm.
     */
    static final String[] HOURS = {"12am", "1am", "2am", "3am", "4am", "5am", "6am", "7am",
    								"8am", "9am", "10am", "11am", "12pm", "1pm", "2pm", "3pm",
    								"4pm", "5pm", "6pm", "7pm", "8pm", "9pm", "10pm", "11pm"};
    
    private LogViewPagerAdapter mAdapter;
    private ViewPager mPager;
    /**
     * Counts loads that have started but not finished or been cancelled. It decides when the
     * shared dialog opens and closes.
     */
    private AtomicInteger mLoadCounter = new AtomicInteger(0);
    private Camera mCamera;
    private ProgressDialog mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_expandable_log);
    	
    	mContext = this;
    	
    	// The same extra is sent to every page's task as the camera to load.
    	int cameraID = getIntent().getIntExtra("ENTERPRISE_ID", 0);

    	Utils.initActionBar(getActionBar(), getResources().getDrawable(R.drawable.header_background), getResources().getString(R.string.oem_app_name));
    	getActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	mAdapter = new LogViewPagerAdapter(cameraID, mContext);
    	
    	mPager = (ViewPager)findViewById(R.id.log_pager);
    	mPager.setAdapter(mAdapter);
    	mPager.setOffscreenPageLimit(0);
    	// MAX_DAYS is one past the last page (89), and ViewPager clamps it, so the pager opens on
    	// today.
    	mPager.setCurrentItem(MAX_DAYS);
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// A page still loading would otherwise leave its dialog on the destroyed window
    	if (mProgress != null)
    		mProgress.dismiss();
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
			// Going up reports a cancel with no date, and the tap is still passed to the
			// superclass.
			setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Gets the camera from the intent 
     * @return cached camera 
     */
    private Camera getCamera()
    {
    	// The lookup only runs for a positive ID. With none the result stays null and the lookup
    	// is tried again on the next call.
    	if (mCamera == null)
    	{
	    	int cameraID = getIntent().getIntExtra("ENTERPRISE_ID", 0);
	    	if (cameraID > 0)
	    		mCamera = App.getDataManager().getCamera(cameraID);
    	}
    	
		return mCamera;
    }
    
    private int getLogType()
    {
    	// Defaults to 1. A value of 1 or less selects the motion log, and higher values are passed
    	// to the video log query.
    	return getIntent().getIntExtra("LOG_TYPE", 1);
    }

    /**
     * Returns the item at the hour and offset of the list passed in
     * @param items Items to scan for the right item
     * @param hour Hour to scan for in the list of items
     * @param offset Offset from the beginning to the hour
     */
    private AlarmLogItem getItemAtPosition(ArrayList<AlarmLogItem> items, int hour, int offset)
    {
    	// Finds the first item in the given hour, then steps offset entries forward. The result
    	// matches a group's child index only when that hour's entries sit together in the list. If
    	// items is empty the result is null.
    	Calendar c = Calendar.getInstance();
    	AlarmLogItem item = null;
    	for (int x = 0; x < items.size(); x++)
    	{
    	    item = items.get(x);
    		c.setTime(item.getDate());
    		if (c.get(Calendar.HOUR_OF_DAY) == hour)
    		{
    			item = items.get(x + offset);
    			break;
    		}
    	}
    	return item;
    }
    
    private class LogViewPagerAdapter extends PagerAdapter
    {
    	private Context mContext;
    	private int mCameraID;
    	/**
    	 * Every task started for a page is kept here so the dialog's cancel can stop them all.
    	 */
    	private ArrayList<LoadExpandableAlarmLogTask> mTasks = new ArrayList<LoadExpandableAlarmLogTask>();
    	
    	LogViewPagerAdapter(int cameraID, Context context)
    	{
    		super();
    		mCameraID = cameraID;
    		mContext = context;
    	}
    	
		@Override
		public int getCount()
		{
			return MAX_DAYS;
		}
		
		@Override
		public boolean isViewFromObject(View v, Object obj) 
		{
			// Pages are keyed by their root view, which instantiateItem returns as its object.
			return v == (View)obj;
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			LayoutInflater inflator = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflator.inflate(R.layout.expander, null, false);
			ExpandableListView listView = (ExpandableListView)v.findViewById(R.id.elv1);
			// The position tag is what the task checks before it builds its adapter.
			listView.setTag(Integer.valueOf(position));
			((ViewPager) container).addView(v, 0);
			
			// Only the load that finds the counter at zero opens the dialog. Pages instantiated
			// while loads are running reuse the open one.
			if (mLoadCounter.getAndIncrement() <= 0)
			{
				mProgress = new ProgressDialog(mContext);
				mProgress.setMessage(getResources().getString(R.string.dlg_loading));
				mProgress.setCancelable(true);
				mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the dialog stops every tracked load, including pages loaded
						// earlier.
						cancelRunningTasks();
					}
				});
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgress.show();
			}
			
			// Each page load is a separate AsyncTask; execute uses the default executor.
			LoadExpandableAlarmLogTask task = new LoadExpandableAlarmLogTask(listView, position);
			mTasks.add(task);
			task.execute(mCameraID);
			
			return v;
		}
		
		@Override
		public CharSequence getPageTitle(int position)
		{
			Calendar c = Calendar.getInstance();
			// Converts a page to an offset from today. Page 87 gives -2, two days before today.
			int day = (position-89);
			c.add(Calendar.DATE, day);
			SimpleDateFormat df = new SimpleDateFormat("EEEE, MMM dd");
			df.setCalendar(c);
			return df.format(c.getTime());
		}

		@Override
		public void destroyItem(View container, int position, Object obj)
		{
			((ViewPager) container).removeView((View) obj);
		}
		
		/**
		 * Cancel is requested with interrupt on each tracked task. Tasks that already finished
		 * ignore it. The list is then replaced so those tasks are no longer tracked.
		 */
		private synchronized void cancelRunningTasks()
		{
			int size = mTasks.size();
			for (int x = 0; x < size; x++)
			{
				try
				{
					LoadExpandableAlarmLogTask task = mTasks.get(x);
					if (task != null)
						task.cancel(true);
				} catch (Exception exc) {}
			}
			mTasks = new ArrayList<LoadExpandableAlarmLogTask>();
		}
		
		/**
		 * Loads one day's log in the background and fills mItemsPerHour. That array is what the
		 * inner ArrayAdapter uses for its child counts, so each page's adapter reads its own
		 * task's counts.
		 */
		private class LoadExpandableAlarmLogTask extends AsyncTask<Integer, Void, BaseExpandableListAdapter> 
		{
			private ExpandableListView mListView;
			private final int mPosition;

			private int[] mItemsPerHour = new int[24];
			private ExpandableListView.OnChildClickListener mChildClickListener;
			
			public LoadExpandableAlarmLogTask(ExpandableListView listView, int position)
			{
				mListView = listView;
				mPosition = position;
			}

	        @Override
	        protected BaseExpandableListAdapter doInBackground(Integer... params)
	        {		        	
	        	// Get camera and server info
	        	Calendar c = Calendar.getInstance();
	        	// Uses the same day offset as getPageTitle, so each page loads the day named in
	        	// its title.
	        	int day = (mPosition-89);
	        	c.add(Calendar.DATE, day);
        		Camera camera = App.getDataManager().getCamera(params[0]);
        		Server server = camera == null ? null : App.getDataManager().getServer(camera.getServerID());	            
            	ArrayList<AlarmLogItem> items;
            	// Read from the activity's intent for every page, so all pages show the same kind
            	// of log.
            	int type = getLogType();
            	if (camera == null) // no camera ID given, or the camera no longer exists: a day without entries
            		items = new ArrayList<AlarmLogItem>();
            	else if (type <= 1)
            		items = ServerLoader.getMotionLog(server, camera, c, mContext);
            	else
            		items = ServerLoader.getVideoLog(server, camera, c, mContext, type);

            	// Extract the hours count
            	mItemsPerHour = getItemsPerHour(items);

            	// Construct the expandable data
            	BaseExpandableListAdapter adapter = null;
            	// When the check fails, the adapter stays null and onPostExecute keeps the list's
            	// current adapter.
            	if (mPosition == ((Integer)mListView.getTag()).intValue()) // make sure we are the same day as bound to listview after task is complete before actually setting the adapter
                    adapter = new ArrayAdapter(items);
            	
	        	// Installed by onPostExecute, on the UI thread that owns the list
	        	mChildClickListener = new ExpandableListView.OnChildClickListener() {
					
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
					{
						// Uses the same hour-and-offset lookup that getChildView used to draw the
						// row, so the tap maps to the entry shown.
						AlarmLogItem item = getItemAtPosition(items, groupPosition, childPosition);
						int enterpriseID = item.getCameraID();
						if (enterpriseID > 0)
						{
							Camera c = App.getDataManager().getCamera(enterpriseID);
							
							if (c != null)
							{
								// Make sure server version is correct
					        	Server s = App.getDataManager().getServer(c.getServerID());
					            // A missing server is treated the same as one that is too old.
					            if (s == null || !Utils.isAtLeastVersion(s.getVersion(), "5.5.14.1"))
					            {
					            	Utils.MessageBox(mContext, "Server Update Required", "This app requires Video Insight server version 5.5.14.1 or higher in order to view recorded video.", null);
					            	return false;
					            }

					        	if (item != null)
					        	{
						        	Intent intent = new Intent();
						        	// The entry's time is sent back to the caller in epoch
						        	// milliseconds.
						        	intent.putExtra("SELECTED_DATE", item.getDate().getTime());
					        		setResult(Activity.RESULT_OK, intent);
						            finish();					        		
					        	}
					        	else
					        		Utils.MessageBox((Activity)mContext, "No Details", "There are no more details for this alarm.", null);
							}
						}
						
						// Returns false so the tap is not marked as consumed.
						return false;
					}
				};
	        	
	        	return adapter;
	        }

	        /**
	         * Counts entries per hour of the local day. Entries at 9:05 and 9:40 give hours[9] =
	         * 2.
	         */
	        private int[] getItemsPerHour(ArrayList<AlarmLogItem> items)
	        {
	        	int[] hours = new int[24];	        	
	        	Calendar c = Calendar.getInstance();
	        	for (int x = 0; x < items.size(); x++)
	        	{
	        		AlarmLogItem i = items.get(x);
	        		c.setTime(i.getDate());
	        		hours[c.get(Calendar.HOUR_OF_DAY)]++;
	        	}
	        	return hours;
	        }
	        
	        @Override
	        protected void onPostExecute(BaseExpandableListAdapter adapter)
	        {
	        	// Decrementing here, on the UI thread, pairs each finished load with the increment
	        	// made in instantiateItem.
	        	int count = mLoadCounter.decrementAndGet();
	        	if (mProgress != null && count <= 0)
	        		mProgress.dismiss();

	        	// The click listener is installed even when no adapter was built.
	        	mListView.setOnChildClickListener(mChildClickListener);
	        	if (adapter != null)
	        		mListView.setAdapter(adapter);
	        }
	        
	        @Override
	        protected void onCancelled(BaseExpandableListAdapter adapter)
	        {
	        	// A cancelled page no longer loads, so the next page to load opens the dialog again
	        	mLoadCounter.decrementAndGet();
	        }
	        
	        /**
	         * Has 24 groups, one per hour. Groups and children carry no objects or IDs; views find
	         * entries by hour and child position directly.
	         */
	        private class ArrayAdapter extends BaseExpandableListAdapter
	        {
	        	private ArrayList<AlarmLogItem> mItems;
	        	
	        	public ArrayAdapter(ArrayList<AlarmLogItem> items)
	        	{
	        		mItems = items;
	        	}

				@Override
				public Object getChild(int groupPosition, int childPosition) {
					return null;
				}

				@Override
				public long getChildId(int groupPosition, int childPosition) {
					return 0;
				}

				@Override
				public int getChildrenCount(int groupPosition) {
					// Reads the enclosing task's per-hour counts, so this adapter must only be
					// used after doInBackground has filled them.
					return mItemsPerHour[groupPosition];
				}

				@Override
				public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
				{
					LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View v = inflater.inflate(R.layout.twolinelistitem, null, false);
					
					TextView text1 = (TextView) v.findViewById(R.id.simple_expandable_list_item_2_text1);
					TextView text2 = (TextView) v.findViewById(R.id.simple_expandable_list_item_2_text2);

					AlarmLogItem item = getItemAtPosition(mItems, groupPosition, childPosition);
					
					if (item != null)
					{
						text1.setText(item.getTitle());
						text2.setText(item.getDescription());
					}
					return v;
				}

				@Override
				public Object getGroup(int groupPosition) {
					return null;
				}
				
				@Override
				public int getGroupCount() {
					return 24;
				}

				@Override
				public long getGroupId(int groupPosition) {
					return 0;
				}

				@Override
				public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
				{
					LayoutInflater inflater = (LayoutInflater) parent.getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Group 14 with 3 entries shows HOURS[14] with the count 3 and the plural text
					// the resource gives for 3. A group with no entries shows only the hour.
					View v = inflater.inflate(R.layout.twolinelistitem, parent, false);
					
					TextView text1 = (TextView) v.findViewById(R.id.simple_expandable_list_item_2_text1);
					
					int itemCount = getChildrenCount(groupPosition);
					String numberOfEntries = mContext.getResources().getQuantityString(R.plurals.numberOfEntries, itemCount, itemCount);
					
					if (itemCount == 0)
						text1.setText(HOURS[groupPosition]);
					else
						text1.setText(HOURS[groupPosition] + " (" + String.valueOf(itemCount) + " " + numberOfEntries + ")");

					return v;
				}

				@Override
				public boolean hasStableIds() {
					return false;
				}

				@Override
				public boolean isChildSelectable(int groupPosition, int childPosition) {
					// Children must be selectable for the child click listener to receive taps.
					return true;
				}	        	
	        }
	    }
    }
}
