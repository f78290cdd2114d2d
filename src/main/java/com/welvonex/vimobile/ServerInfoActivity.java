/*
 * Looks up one server by the ID in the starting intent, turns its reported figures and its
 * connection into label and value rows, and shows them in a two-line list that fills the screen.
 * onCreate fills mRows through addRow before the SimpleAdapter is built over that same list, so
 * the rows appear in the order of the addRow calls.
 */
package com.welvonex.vimobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.welvonex.vimobile.data.Server;
import com.welvonex.vimobile.data.ServerConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows what a server reports about itself and how it was reached, one labelled row per value.
 * The server ID comes in ENTERPRISE_ID; an unknown ID shows no rows.
 */
public class ServerInfoActivity extends Activity
{
	/**
	 * One map per row, each with the keys "label" and "value" that the adapter binds to text1 and
	 * text2.
	 */
	private final ArrayList<Map<String, String>> mRows = new ArrayList<Map<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Utils.initActionBar(getActionBar(), getResources().getDrawable(R.drawable.header_background), getResources().getString(R.string.oem_app_name));

		// A missing extra falls back to App.INTENT_MISSING_OR_UNDEFINED, which is looked up like
		// any other ID; no match leaves mRows empty and the list blank.
		Server server = App.getDataManager().getServer(getIntent().getIntExtra(App.INTENT_EXTRA_ENTERPRISE_ID, App.INTENT_MISSING_OR_UNDEFINED));
		if (server != null)
		{
			ServerConnection connection = server.getConnection();
			addRow("Name", server.getName());
			addRow("Version", server.getVersion());
			addRow("Serial number", server.getSerialNumber());
			// Numbers are joined into one text, so 16 and 4 give "16 maximum, 4 available".
			addRow("Cameras", server.getMaxCameras() + " maximum, " + server.getAvailableCameras() + " available");
			addRow("CPU use", String.valueOf(server.getCpuUsage()));
			addRow("Memory", server.getMemoryUsage() + " used of " + server.getMemoryTotal());
			addRow("Disk space", String.valueOf(server.getDiskSpace()));
			addRow("Address", connection.getAddress());
			addRow("Ports", "command " + connection.getCommandPort() + ", data " + connection.getDataPort());
			addRow("Connection", ServerDirectoryAdapter.getConnectionText(connection.getConnectionType()));
		}

		ListView list = new ListView(this);
		list.setAdapter(new SimpleAdapter(this, mRows, android.R.layout.simple_list_item_2,
				new String[] { "label", "value" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		setContentView(list);
	}

	private void addRow(String label, String value)
	{
		Map<String, String> row = new HashMap<String, String>();
		row.put("label", label);
		row.put("value", value);
		mRows.add(row);
	}
}
