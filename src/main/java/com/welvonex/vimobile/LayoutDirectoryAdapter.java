/*
 * Lists layouts as rows with a name, a description and an icon chosen by layout type. getView
 * inflates a directory_row on first use, caches its three child views in a holder set as the row's
 * tag, and refills them for the layout at each position. Rows are read from the list by position,
 * and item IDs come from each layout's own ID.
 */
package com.welvonex.vimobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvonex.vimobile.data.Layout;

import java.util.ArrayList;

public class LayoutDirectoryAdapter extends BaseAdapter
{
	private final ArrayList<Layout> mLayouts;
	private Context mContext;
	
	public LayoutDirectoryAdapter(Context context, ArrayList<Layout> layouts)
	{
		mContext = context;
		mLayouts = layouts;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		try
		{
			// If inflation throws, a bare View with no tag is returned; when reused later it
			// yields a null holder and is left blank.
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = new View(mContext);
				try
				{
					v = vi.inflate(R.layout.directory_row, null);
				}
				catch(Exception e) { return v; }
				LayoutDirectoryViewHolder holder = new LayoutDirectoryViewHolder();
				holder.Title = (TextView) v.findViewById(R.id.tv_directory_item_text_title);
				holder.Subtitle = (TextView) v.findViewById(R.id.tv_directory_item_text_subtitle);
				holder.Thumbnail = (ImageView) v.findViewById(R.id.iv_directory_item_icon);
				v.setTag(holder);
			}
	
			LayoutDirectoryViewHolder holder = (LayoutDirectoryViewHolder) v.getTag();

			if (holder != null)
			{
				Layout layout = mLayouts.get(position);

				holder.Title.setText(layout.getName());
				holder.Subtitle.setText(layout.getLayoutDescription());
				// The icon view is tagged with its row position.
				holder.Thumbnail.setTag(Integer.valueOf(position));
				
				// Types 0 to 10 pick the icon with the same number, and type 14 uses ic_layout_11.
				// Any other type sets no icon, so a recycled row keeps the icon it showed before.
				switch(layout.getLayoutType())
				{
					case 0:
						holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_0));
						break;
					case 1:
						holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_1));
						break;
					case 2:
						holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_2));
						break;
					case 3:
						holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_3));
						break;
					case 4:
						holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_4));
						break;
					case 5:
						holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_5));
						break;
					case 6:
						holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_6));
						break;
					case 7:
						holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_7));
						break;
					case 8:
						holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_8));
						break;
					case 9:
						holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_9));
						break;
					case 10:
						holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_10));
						break;
					case 14:
						holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_layout_11));
						break;
					default:
						break;
				}
			}
		}
		catch(Exception e){}

		// Any exception while filling the row is swallowed, and the row is returned as it stands.
		return v;
	}

	static class LayoutDirectoryViewHolder 
	{
		TextView Title;
		TextView Subtitle;
		ImageView Thumbnail;
	}

	@Override
	public int getCount() 
	{
		return mLayouts.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mLayouts.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The item ID is the layout's own ID, not its position.
		return mLayouts.get(position).getID();
	}
}
