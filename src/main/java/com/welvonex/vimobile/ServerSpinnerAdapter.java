/*
 * Shows server names in the platform's spinner dropdown row; the names come from
 * LayoutSpinnerAdapter.getNames over the servers list, so a selected position is also an index
 * into that list.
 */
package com.welvonex.vimobile;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.welvonex.vimobile.data.Server;

import java.util.ArrayList;

/**
 * Lists the servers by name for the action bar's list navigation; positions are indexes of the
 * list given.
 */
public class ServerSpinnerAdapter extends ArrayAdapter<String>
{
	public ServerSpinnerAdapter(Context context, ArrayList<Server> servers)
	{
		super(context, android.R.layout.simple_spinner_dropdown_item, LayoutSpinnerAdapter.getNames(servers));
	}
}
