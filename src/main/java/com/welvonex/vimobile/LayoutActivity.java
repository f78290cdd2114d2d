/*
 * Hosts either a server view or a layout view for the ID passed in the ENTERPRISE_ID extra, and
 * lets the user switch between items through an action-bar drop-down. onCreate asks the data
 * manager whether the ID names a server or a layout, adds the matching fragment only on a fresh
 * start, and fills the drop-down with all servers or all layouts, preselecting the current one.
 * onNavigationItemSelected then swaps the fragment for the picked entry. The options menu, shown
 * for servers only, opens info and log screens for the current ID.
 */
package com.welvonex.vimobile;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import com.welvonex.vimobile.data.Camera;
import com.welvonex.vimobile.data.Layout;
import com.welvonex.vimobile.data.Server;

import java.util.ArrayList;

public class LayoutActivity extends Activity implements ActionBar.OnNavigationListener
{
	@SuppressWarnings("unused")
	private static final String TAG = "LayoutActivity";

	private Context mContext;
	/**
	 * True when the ID matches a server. It is checked before mIsLayout everywhere, so a server
	 * match wins if both match.
	 */
	private boolean mIsServer;
	private boolean mIsLayout;
	/**
	 * ID of the shown item, or -1 when the extra is absent. The server drop-down updates it on
	 * each pick, and the menu passes it on to the screens it opens.
	 */
	private int mItemID;
	
	// -------------------------------------------------------------------------------------
    // onCreate
    // -------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		mContext = this;
		
        // get intent extras (passed in layout or device id's)
        mItemID = getIntent().getIntExtra("ENTERPRISE_ID", MISSING_OR_UNDEFINED);
        
        // check whether the ID belongs to a device or a layout
        mIsServer = (App.getDataManager().getServer(mItemID) != null);
        mIsLayout = (App.getDataManager().getLayout(mItemID) != null);

		// Only on a fresh start: after recreation the framework restores the earlier fragment, and
		// adding again would stack a second one. An ID matching neither list still gets a
		// LayoutFragment.
		if(savedInstanceState == null)
		{
			// show the server view for a device, otherwise the layout view
			if(mIsServer)
				getFragmentManager().beginTransaction().add(android.R.id.content, ServerFragment.newInstance(mItemID)).commit();
			else
				getFragmentManager().beginTransaction().add(android.R.id.content, LayoutFragment.newInstance(mItemID)).commit();
		}

		final ActionBar actionBar = getActionBar();

		Utils.initActionBar(actionBar, getResources().getDrawable(R.drawable.header_background), getResources().getString(R.string.oem_app_name));

		actionBar.setDisplayHomeAsUpEnabled(true);		
		actionBar.setDisplayShowTitleEnabled(false);
		// List navigation shows the adapter below as a drop-down in place of the title, which is
		// hidden above.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		if(mIsServer)
		{
			actionBar.setListNavigationCallbacks(new ServerSpinnerAdapter(mContext, App.getDataManager().getServers()), this);
			// indexOf on the full server list gives the drop-down position of the current server,
			// because the spinner adapter was built from that same list.
			Server server = App.getDataManager().getServer(mItemID);
			if(server != null)
				actionBar.setSelectedNavigationItem(App.getDataManager().getServers().indexOf(server));
		}
		else if(mIsLayout)
		{
			actionBar.setListNavigationCallbacks(new LayoutSpinnerAdapter(mContext, App.getDataManager().getLayouts()), this);

			Layout layout = App.getDataManager().getLayout(mItemID);
			if(layout != null)
				actionBar.setSelectedNavigationItem(App.getDataManager().getLayouts().indexOf(layout));
		}
	}
	
    // -------------------------------------------------------------------------------------
    // onCreateOptionsMenu
    // -------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Only servers get the info and log menu; layouts get an empty menu.
		if(mIsServer)
			getMenuInflater().inflate(R.menu.server, menu);  	
		return true;
	}
	
    // -------------------------------------------------------------------------------------
    // onMenuItemSelected
    // -------------------------------------------------------------------------------------
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		int itemId = item.getItemId();
		if(itemId == android.R.id.home)
		{
			if(mContext == null)
				return true;
			
			// Any failure starting the main screen is swallowed so that finish() still runs.
			try
			{
				Intent intent = new Intent(mContext, Activity_Main.class);
				startActivity(intent);
			}
			catch(Exception e) { }
			
			finish();
		}
		else if (itemId == R.id.menu_server_info)
		{
            Intent intent = new Intent(mContext, ServerInfoActivity.class);
            intent.putExtra("ENTERPRISE_ID", mItemID);
            startActivity(intent);
		}
		else if (itemId == R.id.menu_system_log)
		{
            Intent intent = new Intent(mContext, ExpandableLogViewerActivity.class);
            intent.putExtra("ENTERPRISE_ID", mItemID);
            startActivity(intent);
		}
		return true;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) 
	{
		if(mIsServer)
		{
			// The position indexes straight into the same list given to the spinner adapter.
			Server server = App.getDataManager().getServers().get(itemPosition);
			if(server != null)
				getFragmentManager().beginTransaction().replace(android.R.id.content, ServerFragment.newInstance(mItemID = server.getID())).commit();
		}
		else if(mIsLayout)
		{
			Layout layout = App.getDataManager().getLayouts().get(itemPosition);
			if(layout != null)
				getFragmentManager().beginTransaction().replace(android.R.id.content, LayoutFragment.newInstance(layout.getID())).commit();
		}

		// Returns false after the fragment swap, reporting the event as not handled.
		return false;
	}
	
    // -------------------------------------------------------------------------------------
    //
    // Instance data members
    //
    // -------------------------------------------------------------------------------------
    private GridView gridView;
    private ArrayList<Camera> mCameras;
    
    
    // -------------------------------------------------------------------------------------
    //
    // Static
    //
    // -------------------------------------------------------------------------------------
	private static int height; 
	private static int width;
	private static final int MISSING_OR_UNDEFINED = -1;

}
