package com.welvonex.vimobile;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.welvonex.vimobile.data.EnterpriseObject;
import com.welvonex.vimobile.data.Layout;

import java.util.ArrayList;

/**
 * Lists the layouts by name for the action bar's list navigation; positions are indexes of the
 * list given.
 */
public class LayoutSpinnerAdapter extends ArrayAdapter<String>
{
	public LayoutSpinnerAdapter(Context context, ArrayList<Layout> layouts)
	{
		super(context, android.R.layout.simple_spinner_dropdown_item, getNames(layouts));
	}

	/**
	 * The names of the objects, in the list's order.
	 */
	static ArrayList<String> getNames(ArrayList<? extends EnterpriseObject> objects)
	{
		ArrayList<String> names = new ArrayList<String>();
		for (EnterpriseObject object : objects)
			names.add(object.getName());
		return names;
	}
}
