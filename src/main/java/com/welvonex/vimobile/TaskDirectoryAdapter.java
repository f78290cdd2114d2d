/*
 * Binds each task condition to a directory_row view, with its name as title, "Active" or
 * "Inactive" as subtitle and the fixed task icon. The adapter reads the list it was given rather
 * than a copy, so the count and the rows follow that list.
 */
package com.welvonex.vimobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvonex.vimobile.data.TaskCondition;

import java.util.ArrayList;

/**
 * Adapter for the task list, one directory_row per TaskCondition.
 */
public class TaskDirectoryAdapter extends BaseAdapter
{
	private final ArrayList<TaskCondition> mTasks;
	private Context mContext;

	public TaskDirectoryAdapter(Context context, ArrayList<TaskCondition> tasks)
	{
		mContext = context;
		mTasks = tasks;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as it is; every field is set again below, so nothing from its
		// previous task remains.
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(mContext).inflate(R.layout.directory_row, parent, false);

		TaskCondition task = mTasks.get(position);
		((TextView) v.findViewById(R.id.tv_directory_item_text_title)).setText(task.getName());
		((TextView) v.findViewById(R.id.tv_directory_item_text_subtitle)).setText(task.isActive() ? "Active" : "Inactive");
		((ImageView) v.findViewById(R.id.iv_directory_item_icon)).setImageResource(R.drawable.ic_task);
		return v;
	}

	@Override
	public int getCount()
	{
		return mTasks.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mTasks.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row ID is the condition's own ID, not the position.
		return mTasks.get(position).getID();
	}
}
