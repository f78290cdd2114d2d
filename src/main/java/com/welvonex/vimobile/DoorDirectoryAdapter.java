/*
 * Backs the door list. Each row shows the door's name, the name of its camera, and that camera's
 * thumbnail. getView reuses rows through a view holder kept in the row's tag. It takes a cached
 * bitmap when one exists and always starts a ThumbnailTask sized to fit the thumbnail box. Doors
 * whose camera is not found get an empty subtitle and a transparent image, and no task.
 */
package com.welvonex.vimobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvonex.vimobile.data.Camera;
import com.welvonex.vimobile.data.Door;
import com.welvonex.vimobile.data.Server;

import java.util.ArrayList;

public class DoorDirectoryAdapter extends BaseAdapter
{
	private Context mContext;
    private final ArrayList<Door> mDoors;

    private final Dimension mMaxDimension;
    
	public DoorDirectoryAdapter(Context context, ArrayList<Door> doors)
	{
		super();
		mContext = context;
		mDoors = doors;

        // The thumbnail box is read in dp from integer resources and converted to pixels once, so
        // every row uses the same limit.
        int w = Utils.convertDpToPixels(mContext, mContext.getResources().getInteger(R.integer.thumbnail_width));
        int h = Utils.convertDpToPixels(mContext, mContext.getResources().getInteger(R.integer.thumbnail_height));
        mMaxDimension = new Dimension(w, h);
	}    
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			// Recycled rows already carry their holder in the tag, which saves a findViewById call
			// per child on each bind.
			DoorDirectoryViewHolder holder = null;
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// fallback view returned if inflation fails
				convertView = new View(mContext);
				convertView = inflater.inflate(R.layout.camera_row, null);
				holder = new DoorDirectoryViewHolder();
				holder.Title = (TextView) convertView.findViewById(R.id.tv_directory_item_text_title);
				holder.Subtitle = (TextView) convertView.findViewById(R.id.tv_directory_item_text_subtitle);
				holder.Thumbnail = (ImageView) convertView.findViewById(R.id.iv_directory_item_icon);
	
				convertView.setTag(holder);
			}
			else
				holder = (DoorDirectoryViewHolder) convertView.getTag();
	
			//get the camera associated with the door
			int cameraID = mDoors.get(position).getCameraID();
			// Returns null when the camera ID matches no known camera, for example when a door has
			// no camera. The branch below handles that case.
			Camera camera = App.getDataManager().getCamera(cameraID);			
			
			String title = mDoors.get(position).getName();
			holder.Title.setText(title);
			if (camera == null)
			{
				holder.Subtitle.setText("");				
				// A recycled row drops the previous door's thumbnail, and its pending task's too.
				holder.Thumbnail.setTag(position);
				holder.Thumbnail.setImageResource(android.R.color.transparent);
			}
			else
			{
				Server s = App.getDataManager().getServer(camera.getServerID());
				holder.Subtitle.setText(camera == null ? "" :camera.getName());
				holder.Thumbnail.setTag(position);
	            // The camera frame is fitted inside the box and keeps its aspect ratio. For
	            // example, a 1920x1080 frame in a 160x120 box gets width 160 and height
	            // 160*1080/1920 = 90, giving 160x90.
	            Dimension scaled = Dimension.getScaledDimension(new Dimension(camera.getFrameWidth(), camera.getFrameHeight()), mMaxDimension); 
			
				// The cache key is built from the camera ID; camera 7 uses "THUMBNAIL_CACHE_7".
				Bitmap bitmap = App.getMemCache().get("THUMBNAIL_CACHE_" + Integer.toString(camera.getID()));
				if (bitmap != null)
				{
					holder.Thumbnail.setImageBitmap(bitmap);
					holder.Thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				else
					holder.Thumbnail.setImageResource(android.R.color.transparent);
	
				// Runs on the thread pool so several rows can fetch at once. It gets the same
				// position just stored in the thumbnail's tag, and it is started even when a
				// cached bitmap was shown.
				new ThumbnailTask(mContext, s.getConnection(), holder.Thumbnail, position)
		                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, camera.getID(), scaled.width, scaled.height);
			}
		}
		catch (Exception exc) {}
		// An exception during binding is dropped, and the row is returned as far as it was filled.
		return convertView;
	}
	
	@Override
	public int getCount()
	{
		return mDoors.size();
	}

	@Override
	public Object getItem(int index)
	{
		return mDoors.get(index);
	}

	@Override
	public long getItemId(int index)
	{
		// DirectoryFragment's door click handler passes this ID to getDoor, so it must stay the
		// door ID and not the position.
		return mDoors.get(index).getID();
	}
    
    /**
     * Created once per inflated row and stored in that row's tag.
     */
    static class DoorDirectoryViewHolder // hold onto the rows elements
    {
        ImageView Thumbnail;
        TextView Title;
        TextView Subtitle;
    }
}
