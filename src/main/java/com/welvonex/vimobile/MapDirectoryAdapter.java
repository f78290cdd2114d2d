package com.welvonex.vimobile;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvonex.vimobile.data.FacilityMap;
import com.welvonex.vimobile.data.Server;

import java.util.ArrayList;

/**
 * Adapts the map data to the listview
 * 
 *
 */
public class MapDirectoryAdapter extends BaseAdapter {

	private Context mContext;
	
	/**
	 * The list of maps
	 */
	private final ArrayList<FacilityMap> mMaps;

	/**
	 * Contructor
	 * 
	 * @param context 	The context
	 * @param maps		The maps
	 */
    public MapDirectoryAdapter(Context context, ArrayList<FacilityMap> maps) {
		this.mContext   = context;
		this.mMaps = maps;
	}
    
	@Override
	public int getCount() {
		return mMaps.size();
	}

	@Override
	public Object getItem(int position) {
		return mMaps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the map's own id, not the list position.
		return mMaps.get(position).getID();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		/* create a new view of my layout and inflate it in the row */
		try {
			
			// create or reuse view
			if (convertView == null) {

				// get the inflater
				LayoutInflater lInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				// create a view
				View spacer = new View(mContext);
				
				try {
					
					// get the row view
					convertView = lInflater.inflate(R.layout.map_row, null);
					
				} catch (Exception e) {
					// If inflation fails, a bare View with no tag is returned. If it is later
					// recycled as convertView, the holder cast yields null, and the outer catch
					// returns it unchanged.
					return spacer;
				}

				//find the elements and store a reference for quick access later
				// then set it as tag of the row
				MapDirectoryViewHolder viewHolder = new MapDirectoryViewHolder();
				viewHolder.Title       = (TextView)convertView.findViewById(R.id.tv_directory_item_text_title);
				viewHolder.Subtitle    = (TextView)convertView.findViewById(R.id.tv_directory_item_text_subtitle);
				viewHolder.Thumbnail   = (ImageView)convertView.findViewById(R.id.iv_directory_item_icon);
				convertView.setTag(viewHolder);
			}

			//caches should already be stored so simply use them.
			MapDirectoryViewHolder holder = (MapDirectoryViewHolder)convertView.getTag(); 
			
			FacilityMap map = mMaps.get(position);
			Server svr      = App.getDataManager().getServer(map.getServerID());

			holder.Title.setText(map.getName());
			// An unknown server leaves the subtitle empty. Its connection call below then throws, so
			// no thumbnail task starts.
			holder.Subtitle.setText(svr == null ? "" : svr.getName());
			holder.Thumbnail.setTag(position);

			// calculate the size of the thumbnail
			final int ITEM_WIDTH = Utils.convertDpToPixels(mContext, mContext.getResources().getInteger(R.integer.thumbnail_width));
			final int ITEM_HEIGHT = Utils.convertDpToPixels(mContext, mContext.getResources().getInteger(R.integer.thumbnail_height));

			// get the icon from the cache
			holder.Thumbnail.setImageBitmap(App.getMemCache().get("MAP_THUMBNAIL_CACHE_" + Integer.toString(map.getID())));
			MapThumbnailTask loadAndScaleImagesTask =
					new MapThumbnailTask(mContext, svr.getConnection(), holder.Thumbnail, position, ITEM_WIDTH, ITEM_HEIGHT);


			// reload each time
			// execute on a thread
			loadAndScaleImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, map.getID());
		} catch (Exception x) {
		}
		
		// Any failure above still returns the row as it stands rather than null.
		return convertView;
	}
	

	/**
	 * The view holder design pattern
	 */
	static class MapDirectoryViewHolder {
		TextView  Title;
		TextView  Subtitle;
		ImageView Thumbnail;
	}

}
