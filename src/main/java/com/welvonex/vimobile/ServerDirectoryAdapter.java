package com.welvonex.vimobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvonex.vimobile.data.Server;

import java.util.ArrayList;

/**
 * Adapter for the server list, one directory_row per Server. The subtitle tells how the server
 * was reached: on its LAN or WAN address, or not at all.
 */
public class ServerDirectoryAdapter extends BaseAdapter
{
	private final ArrayList<Server> mServers;
	private Context mContext;

	public ServerDirectoryAdapter(Context context, ArrayList<Server> servers)
	{
		mContext = context;
		mServers = servers;
	}

	/**
	 * Text for a connection type: 1 LAN, 2 WAN, anything else not reachable.
	 */
	static String getConnectionText(int connectionType)
	{
		switch (connectionType)
		{
			case 1:
				return "Connected (LAN)";
			case 2:
				return "Connected (WAN)";
			default:
				return "Not reachable";
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(mContext).inflate(R.layout.directory_row, parent, false);

		Server server = mServers.get(position);
		((TextView) v.findViewById(R.id.tv_directory_item_text_title)).setText(server.getName());
		((TextView) v.findViewById(R.id.tv_directory_item_text_subtitle)).setText(
				getConnectionText(server.getConnection() == null ? 0 : server.getConnection().getConnectionType()));
		((ImageView) v.findViewById(R.id.iv_directory_item_icon)).setImageResource(R.drawable.ic_server);
		return v;
	}

	@Override
	public int getCount()
	{
		return mServers.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mServers.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return mServers.get(position).getID();
	}
}
