/*
 * Binds a list of cameras to rows that show the camera name, its server's name and a thumbnail,
 * and loads missing thumbnails in the background. getView stores each row's views in mImageRefs,
 * keyed by camera ID. It then starts a CameraThumbnailTask for that camera unless mActiveRequests
 * shows one is already running. The task first publishes any bitmap already in the memory or disk
 * cache. It then asks the server for a fresh thumbnail over a socket, caches the result, and
 * clears both shared entries when it finishes. A bitmap reaches a row only while that row's
 * ImageView tag still holds the task's camera ID.
 */
package com.welvonex.vimobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvonex.vimobile.data.Camera;
import com.welvonex.vimobile.data.Server;
import com.welvonex.vimobile.data.ServerConnection;
import com.welvonex.vimobile.tcpchannel.CommandChannelCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraDirectoryAdapter extends BaseAdapter {
	private Context mContext;
	private final ArrayList<Camera> mCameras;
	/**
	 * Holds the IDs of cameras whose download is still running. getView adds an ID before it
	 * starts a task, and onPostExecute removes it, so scrolling past a camera many times triggers
	 * only one request at a time.
	 */
	private final CopyOnWriteArrayList<Integer> mActiveRequests = new CopyOnWriteArrayList<Integer>();
	/**
	 * Pixel bound for thumbnails, converted from the dp values in resources; combined with each
	 * camera's frame size to choose the requested image size.
	 */
	private final Dimension mMaxDimension;
	
	/**
	 * Camera ID mapped to the views most recently bound to it while its thumbnail is pending. The
	 * entry is dropped once the download has ended.
	 */
	private final ConcurrentHashMap<Integer, CameraDirectoryViewHolder> mImageRefs = new ConcurrentHashMap<Integer, CameraDirectoryViewHolder>();
	
	public CameraDirectoryAdapter(Context context, ArrayList<Camera> cameras) {
		mContext = context;
		// The caller's list is held as is, so getCount and getItem see any changes made to it
		// later.
		mCameras = cameras;

		int width = Utils.convertDpToPixels(mContext, mContext.getResources().getInteger(R.integer.thumbnail_width));
		int height = Utils.convertDpToPixels(mContext, mContext.getResources().getInteger(R.integer.thumbnail_height));
		mMaxDimension = new Dimension(width, height);
	}
	
	/**
	 * Cached in each row's tag. Only the copies stored in mImageRefs set CameraID.
	 */
	static class CameraDirectoryViewHolder {
		int CameraID;
		TextView Title;
		TextView Subtitle;
		ImageView Thumbnail;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CameraDirectoryViewHolder holder = null;
		
		try {
			// A new row is inflated only when no recycled view is offered. If inflation fails, a
			// blank View with no holder tag is returned instead.
			if (convertView == null) {
				holder = new CameraDirectoryViewHolder();
				
	            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View emptyView = new View(mContext);
		        
		        try {
		        	convertView = inflater.inflate(R.layout.camera_row, null);
		        } catch (Exception e) {
		        	convertView = emptyView;
		        	return convertView;
		        }
		        
	            holder.Title = (TextView) convertView.findViewById(R.id.tv_directory_item_text_title);
	            holder.Subtitle = (TextView) convertView.findViewById(R.id.tv_directory_item_text_subtitle);
	            holder.Thumbnail = (ImageView) convertView.findViewById(R.id.iv_directory_item_icon);
	            
	            convertView.setTag(holder);
	        }
	        else {
	        	holder = (CameraDirectoryViewHolder) convertView.getTag();
	        }
	        
	        final Camera camera = mCameras.get(position);
	        final Server server = App.getDataManager().getServer(camera.getServerID());
	        
	        String cameraName = mCameras.get(position).getName();
	        holder.Title.setText(cameraName);
	        holder.Subtitle.setText(server.getName());

	        // Marks which camera this ImageView currently shows. updateImage compares against this
	        // tag, so a late download for a recycled row is dropped.
	        holder.Thumbnail.setTag(camera.getID());

        	final Dimension cameraDimension = new Dimension(camera.getFrameWidth(), camera.getFrameHeight());
        	// The width and height sent to the server come from the camera's frame size bounded by
        	// mMaxDimension.
        	final Dimension imageDimension = Dimension.getScaledDimension(cameraDimension, mMaxDimension);
        	Bitmap bitmap = App.getMemCache().get("THUMBNAIL_CACHE_" + Integer.toString(camera.getID()));
        	if (bitmap != null) {
        		holder.Thumbnail.setImageBitmap(bitmap);
        		holder.Thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        	}

        	bitmap = App.getMemCache().get("THUMBNAIL_CACHE_" + Integer.toString(camera.getID()));
        	if (bitmap != null) {
        		holder.Thumbnail.setImageBitmap(bitmap);
        	}
        	else {
            	// Copy of the row's views for this camera. If the camera is bound again before its
            	// download ends, the newer row replaces the older one here, so the result goes to
            	// the latest row.
            	CameraDirectoryViewHolder imageRef = new CameraDirectoryViewHolder();
            	imageRef.CameraID = camera.getID();
            	imageRef.Title = holder.Title;
            	imageRef.Subtitle = holder.Subtitle;
            	imageRef.Thumbnail = holder.Thumbnail;
	        	if (mImageRefs.containsKey(camera.getID())) {
	        		mImageRefs.replace(camera.getID(), imageRef);
	        	}
	        	else {
	        		mImageRefs.putIfAbsent(camera.getID(), imageRef);
	        	}
	        	
	        	// reset the current image
	        	holder.Thumbnail.setImageResource(android.R.color.transparent);
	        	
	        	// Only one task runs per camera ID. Other rows showing the same camera rely on the
	        	// mImageRefs entry to receive the result.
	        	if (!mActiveRequests.contains(camera.getID())) {
	        		// setup the next image request
	        		mActiveRequests.add(camera.getID());
	        		CameraThumbnailTask task = new CameraThumbnailTask(server.getConnection(), holder.Thumbnail, camera.getID(), position);
	        		// The thread pool executor lets several thumbnails download in parallel. The
	        		// parameters (camera ID, width, height) are read in that order at indexes 0 to
	        		// 2 by doInBackground.
	        		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, camera.getID(), imageDimension.width, imageDimension.height);
	        	}
        	}

		} catch (Exception e) {
		}
		
        return convertView;
	}

	@Override
	public int getCount() {
		return mCameras.size();
	}

	@Override
	public Object getItem(int position) {
		return mCameras.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mCameras.get(position).getID();
	}
	
	private class CameraThumbnailTask extends AsyncTask<Integer, Bitmap, Bitmap> {
		private static final String TAG = "CameraThumbnailTask";
        private ImageView mImageView;
        private final ServerConnection mConnection;
        private final int mCameraID;
        private int mPosition;
        public static final String THUMBNAIL_CACHE = "THUMBNAIL_CACHE";
        
        public CameraThumbnailTask(ServerConnection connection, ImageView imageView, int cameraID, int position) {
            this.mConnection = connection;
            this.mImageView = imageView;
            this.mCameraID = cameraID;
            this.mPosition = position;
        }

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			int cameraID = params[0];
			int width = params[1];
			int height = params[2];
			Bitmap image = null;
        	DataOutputStream out = null;
        	DataInputStream in = null;
        	Socket s = null;
			try {
				// Uses the same memory-cache key that getView checks, so a saved download is found
				// by later getView calls without a new request.
				String key = "THUMBNAIL_CACHE_" + Integer.toString(cameraID);
				image = App.getMemCache().get(key);
				if (image == null) {
					image = Cache.getBitmap(mContext, THUMBNAIL_CACHE, Integer.toString(cameraID));
				}
				
				// Show any cached image right away, before the fresh one is downloaded
				if (image != null) {
					publishProgress(image);
				}
				
				InetSocketAddress endpoint = new InetSocketAddress(this.mConnection.getAddress(), this.mConnection.getCommandPort());
				CommandChannelCommand command = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_THUMBNAIL, this.mConnection, cameraID, width, height, "", "", "");
				s = new Socket();
				// Connection attempts give up after 5000 ms, which throws and leads to a null
				// result.
				s.connect(endpoint, 5000);
				
				out = new DataOutputStream(s.getOutputStream());
				in = new DataInputStream(s.getInputStream());

				String soap = command.getSoapEnvelope();
				if (soap != null) {
        			// Frame layout is one type byte, a 4-byte length, then the envelope. The
        			// length counts the whole frame, so a 100-byte UTF-8 envelope gives a 105-byte
        			// frame with length 105.
        			ByteBuffer buffer = ByteBuffer.allocate(soap.getBytes("UTF-8").length + 5);
        			buffer.put((byte) CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH);
        			// ByteBuffer writes integers big-endian by default; the length passes through
        			// Utils.bigToLittleEndian before it is written.
        			buffer.putInt(Utils.bigToLittleEndian(soap.getBytes("UTF-8").length + 5));
        			buffer.put(soap.getBytes("UTF-8"));
					out.write(buffer.array());
				}
				
        		int len = 0;
				int total = 0;
				byte[] headerBuffer = new byte[4];
				byte[] payloadBuffer = new byte[4096];
				Bitmap downloaded;
    			// The reply starts with two 4-byte fields, both read into headerBuffer and not
    			// used. Everything after them is treated as the image.
    			if (s.isConnected()) {
    				// read header
    				in.read(headerBuffer, 0, 4);
    				
    				// read image header
    				in.read(headerBuffer, 0, 4);
    				ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// read on a 4096-byte buffer returns at least one byte or -1, so the loop ends
					// only when the server closes the stream.
					do {
						len = in.read(payloadBuffer, 0, payloadBuffer.length);
						if (len > 0) {
							baos.write(payloadBuffer, 0, len);
							total += len;
						}
					} while (len > 0);
					baos.flush();
					
					byte[] jpeg = baos.toByteArray();
					// decodeByteArray gives null for bytes that are not an image, and then nothing
					// is cached.
					downloaded = BitmapFactory.decodeByteArray(jpeg, 0, total);
					if (downloaded != null) {
						App.getMemCache().save(key, downloaded);
						Cache.putBitmap(mContext, THUMBNAIL_CACHE, Integer.toString(cameraID), downloaded);
					}

	    			baos.close();
				}
    			else {
    				downloaded = null;
    			}
				
        		out.close();
        		in.close();
				if (s.isConnected()) {
					s.close();
				}
				
				return downloaded;
        	}
			catch (Exception e) {
				try { if (s != null) s.close(); } catch (Exception x) { }
        	}
			
			return null;
		}

	    @Override
	    protected void onProgressUpdate(Bitmap... bitmap) {
	        // Shows the cached bitmap published at the start of doInBackground while the download
	        // goes on.
	        if(bitmap[0] != null) {
	    		updateImage(bitmap[0]);
	        }
	    }

	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	    	// updateImage must run before the mImageRefs entry is removed, because it finds the
	    	// target views through that entry. Removing the ID afterwards lets a later getView
	    	// request this camera again.
	    	updateImage(bitmap);
	    	mImageRefs.remove(mCameraID);

    		final int key = mCameraID;
			if (mActiveRequests.contains(key)) {
				// Removal goes by index because remove with an int argument would treat the camera
				// ID as a position.
				int index = mActiveRequests.indexOf(key);
				mActiveRequests.remove(index);
			}
	    }
	    
	    /**
	     * A bitmap is shown in the views mImageRefs holds for this task's camera, and only while
	     * they still show that camera. onPostExecute removes that entry.
	     */
	    private void updateImage(Bitmap bitmap) {
    		CameraDirectoryViewHolder imageRef = null;
    		final int key = mCameraID;
			if (mImageRefs.containsKey(key)) {
			   	imageRef = mImageRefs.get(key);
			}
			
			if (bitmap != null) {
				// Check if the imageView still shows this camera
	    		if (imageRef != null && imageRef.Thumbnail != null && Integer.valueOf(key).equals(imageRef.Thumbnail.getTag())) {
	        		imageRef.Thumbnail.setImageBitmap(bitmap);
	    		}
			}
	    }
	}
}
