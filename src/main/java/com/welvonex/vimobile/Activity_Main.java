package com.welvonex.vimobile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.welvonex.vimobile.data.DataManager;

/**
 * The main screen: one tab per directory (servers, cameras, maps, layouts, doors, tasks), each
 * showing a DirectoryFragment. A tapped entry opens its screen.
 */
public class Activity_Main extends Activity implements DirectoryFragment.OnItemSelectedListener, ActionBar.TabListener {
    private static final String[] DIRECTORY_NAMES = { "Servers", "Cameras", "Maps", "Layouts", "Doors", "Tasks" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        Utils.initActionBar(actionBar, getResources().getDrawable(R.drawable.header_background), getResources().getString(R.string.oem_app_name));
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The tab's tag is its DIRECTORY_TYPE; DIRECTORY_NAMES is in that order.
        for (int type = 0; type < DIRECTORY_NAMES.length; type++)
            actionBar.addTab(actionBar.newTab().setText(DIRECTORY_NAMES[type]).setTag(type).setTabListener(this));
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        ft.replace(android.R.id.content, DirectoryFragment.newInstance((Integer) tab.getTag()));
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onItemSelected(int directoryType, int index) {
        DataManager data = App.getDataManager();
        Intent intent = null;
        switch (directoryType) {
            case DirectoryFragment.DIRECTORY_TYPE_SERVERS:
                intent = new Intent(this, LayoutActivity.class).putExtra(App.INTENT_EXTRA_ENTERPRISE_ID, data.getServers().get(index).getID());
                break;
            case DirectoryFragment.DIRECTORY_TYPE_CAMERAS:
                intent = new Intent(this, LegacyCameraActivity.class).putExtra(App.INTENT_EXTRA_ENTERPRISE_ID, data.getCameras().get(index).getID());
                break;
            case DirectoryFragment.DIRECTORY_TYPE_MAPS:
                intent = new Intent(this, MapActivity.class).putExtra(App.INTENT_EXTRA_ENTERPRISE_ID, data.getMaps().get(index).getID());
                break;
            case DirectoryFragment.DIRECTORY_TYPE_LAYOUTS:
                intent = new Intent(this, LayoutActivity.class).putExtra(App.INTENT_EXTRA_ENTERPRISE_ID, data.getLayouts().get(index).getID());
                break;
            case DirectoryFragment.DIRECTORY_TYPE_DOORS:
                intent = new Intent(this, FullscreenCameraActivity.class)
                        .putExtra(App.INTENT_EXTRA_ENTERPRISE_ID, data.getDoors().get(index).getCameraID())
                        .putExtra(App.INTENT_EXTRA_DOOR_ID, data.getDoors().get(index).getID());
                break;
            default:
                // a task opens nothing
                break;
        }
        if (intent != null)
            startActivity(intent);
    }

    /**
     * The server list's context menu (registered by DirectoryFragment): server info, system log
     * and alarm log of the pressed server.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.server_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Class<?> screen;
        if (item.getItemId() == R.id.menu_server_info)
            screen = ServerInfoActivity.class;
        else if (item.getItemId() == R.id.menu_system_log)
            screen = ExpandableLogViewerActivity.class;
        else if (item.getItemId() == R.id.menu_alarm_log)
            screen = AlarmLogViewerActivity.class;
        else
            return super.onContextItemSelected(item);
        // The pressed row is the position in the server list the directory shows.
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        startActivity(new Intent(this, screen).putExtra(App.INTENT_EXTRA_ENTERPRISE_ID, App.getDataManager().getServers().get(position).getID()));
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_help) {
            new HelpDialogFragment().show(getFragmentManager(), "HelpDialogFragment");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
