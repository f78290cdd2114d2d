/*
 * Feeds a grid of camera tiles, each showing the camera name and a preview thumbnail fetched from
 * its server. getView draws a thumbnail from the in-memory cache when present. Otherwise it
 * registers the cell's preview view in mImageRefs, shows a progress bar and starts one PreviewTask
 * per camera, with mActiveRequests blocking duplicate fetches while one runs. The task first
 * publishes any disk-cached image, then requests a fresh thumbnail over a socket, stores it in
 * both caches and hands it to updateImage, which draws only into a view still tagged with that
 * camera. onPostExecute clears both per-camera entries so a later getView can fetch again.
 */
package com.welvonex.vimobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvonex.vimobile.data.Camera;
import com.welvonex.vimobile.data.Server;
import com.welvonex.vimobile.data.ServerConnection;
import com.welvonex.vimobile.tcpchannel.CommandChannelCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LayoutAdapter extends BaseAdapter
{
	/**
	 * Backing list, read by position; the constructor keeps the passed list itself rather than a
	 * copy.
	 */
	private final ArrayList<Camera> mCameras;
	private Context mContext;
	private int mWidth;
	private int mHeight;
	private final int mNumColumns;
	private final int mItemWidth;
	private final int mItemHeight;
	
	/**
	 * Camera IDs with a fetch in flight. They are added in getView and removed in onPostExecute.
	 */
	private final CopyOnWriteArrayList<Integer> mActiveRequests = new CopyOnWriteArrayList<Integer>();
	/**
	 * Maps a camera ID to the preview view that should receive its thumbnail. A newer getView for
	 * the same camera overwrites the entry, so the result goes to the latest view.
	 */
	private final ConcurrentHashMap<Integer, ImageRef> mImageRefs = new ConcurrentHashMap<Integer, ImageRef>();
	
	public LayoutAdapter(Context context, ArrayList<Camera> cameras, int w, int h, int numColumns)
	{
		mContext = context;
		mCameras = cameras;
		mWidth = w;
		mHeight = h;
		mNumColumns = numColumns;
		// A numColumns of zero throws here. Example: w=1080 with 3 columns gives cells of 360 by
		// 270 (360 * .75).
		int iw = (w/numColumns);
		mItemWidth = iw;
		mItemHeight = (int) (iw * .75);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		try
		{
			// A fresh row is inflated and its child views cached in a ViewHolder tag; recycled
			// rows reuse that holder. If inflation fails, a bare untagged View is returned and is
			// later skipped by the null-holder check.
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = new View(mContext);
				try
				{
					v = vi.inflate(R.layout.grid_item, null);
				}
				catch(Exception e) { return v; }
				ViewHolder holder = new ViewHolder();
				holder.Title = (TextView) v.findViewById(R.id.grid_item_label);
				holder.Preview = (CameraPreview) v.findViewById(R.id.grid_item_image);
				holder.Preview.setProgressBar((ProgressBar)v.findViewById(R.id.image_progressbar));
				v.setTag(holder);
			}
	
			ViewHolder holder = (ViewHolder) v.getTag();

			if (holder != null)
			{
				Camera cam = mCameras.get(position);
				
				Dimension r = new Dimension(mItemWidth, mItemHeight);
				Dimension dr = new Dimension(cam.getFrameWidth(), cam.getFrameHeight());
				// The camera's frame size, fitted against the cell box, becomes the width and
				// height requested from the server.
				dr = Dimension.getScaledDimension(dr, r);

				Server server = App.getDataManager().getServer(cam.getServerID());
				ServerConnection connection = null;
				// Without a known server the task gets a null connection; the socket step then
				// throws and the task ends with no image.
				if(server != null)
					connection = server.getConnection();
	
				String label = mCameras.get(position).getName();
				holder.Title.setText(label);
	
				// PreviewTask reads this tag back to draw only while the view still shows its camera.
				holder.Preview.setTag(cam.getID());
				
				Bitmap bitmap = App.getMemCache().get(PreviewTask.PREVIEW_CACHE + "_" + Integer.toString(cam.getID()));
				if(bitmap != null)
				{
					holder.Preview.setImageBitmap(bitmap);
					boolean showing = (holder.Preview.getVisibility() == View.VISIBLE);
					if(!showing)
					{
						Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
						holder.Preview.startAnimation(animation);
						holder.Preview.setVisibility(View.VISIBLE);
					}

					holder.Preview.getProgressBar().setVisibility(View.INVISIBLE);
				}	
				else
				{
					// cache a reference to this object
					ImageRef ref = new ImageRef(cam.getID(), holder.Preview);
					// Keeps one ref per camera, pointing at the latest view shown for it.
					if(mImageRefs.containsKey(cam.getID()))
						mImageRefs.replace(cam.getID(), ref);
					else
						mImageRefs.putIfAbsent(cam.getID(), ref);

					holder.Preview.setImageResource(android.R.color.transparent);
					holder.Preview.setVisibility(View.INVISIBLE);
					holder.Preview.getProgressBar().setVisibility(View.VISIBLE);

					// A second getView for a camera with a fetch in flight only re-registers its
					// view; the running task will draw into that view.
					if(!mActiveRequests.contains(cam.getID()))
					{
						mActiveRequests.add(cam.getID());
						PreviewTask task = this.new PreviewTask(connection, holder.Preview, cam.getID(), position);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dr.width, dr.height);
					}
				}
			}
		}
		catch(Exception e){}

		return v;
	}
	
	private class PreviewTask extends AsyncTask<Integer, Bitmap, Bitmap>
	{
		public final static String PREVIEW_CACHE = "PREVIEW_CACHE";
		
		private static final String TAG = "PreviewTask";
		
		private final ServerConnection mConnection;
		private final int mCameraID;
		private CameraPreview mCameraPreview;
		private int mPosition;
	
		public PreviewTask(ServerConnection config, CameraPreview preview, int id, int position)
		{
			mConnection = config;
			mCameraPreview = preview;
			mPosition = position;
			mCameraID = id;
		}
		
		@Override
		protected Bitmap doInBackground(Integer... params) 
		{
			final int width;
			final int height;
			// Missing or non-positive sizes fall back to 800 by 600.
			if(params.length < 2 || params[0] <= 0 || params[1] <= 0)
			{
				width = 800;
				height = 600;
			}
			else
			{
				width = params[0];
				height = params[1];
			}
			
			Bitmap bitmap = null;
			Socket sock = null;
			
			try
			{
				String itemTag = PREVIEW_CACHE + "_" + Integer.toString(mCameraID);
				
				// A disk-cached image is shown at once through publishProgress while the fresh one
				// loads.
				Bitmap cached = Cache.getBitmap(mContext, PREVIEW_CACHE, Integer.toString(mCameraID));
				if(cached != null)
					publishProgress(cached);
	
				CommandChannelCommand command = new CommandChannelCommand(
					CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH,
					CommandChannelCommand.CMD_CODE_GET_THUMBNAIL,
					mConnection, 
					mCameraID, 
					width, 
					height,
					"",
					"",
					"");
	
				sock = new Socket();
				// Connect timeout of 5000 ms; a failure lands in the catch and returns null.
				sock.connect(mConnection.getCommandSocketAddress(), 5000);
				
				DataOutputStream out = new DataOutputStream(sock.getOutputStream());
				DataInputStream in   = new DataInputStream(sock.getInputStream());
	
				String command_buffer = command.getSoapEnvelope();
				if (command_buffer != null)
				{
	    	    	// Frame: one type byte (7), a 4-byte length counting these 5 header bytes plus
	    	    	// the envelope, then the UTF-8 envelope. A 200-byte envelope gives 205.
	    	    	ByteBuffer txBuf = ByteBuffer.allocate(command_buffer.getBytes("UTF-8").length+5);
	        		txBuf.put((byte)CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH);
	                txBuf.putInt( Utils.bigToLittleEndian( command_buffer.getBytes("UTF-8").length + 5 ) );
	    	    	txBuf.put( command_buffer.getBytes("UTF-8") );
	    	    	out.write(txBuf.array());
				}
				
				byte [] packet_bytes = new byte[4];
				byte[] rxBuf = new byte[4096];
				
				if(sock.isConnected())
				{
					// Read Message Header
					ByteArrayOutputStream bao = new ByteArrayOutputStream();
					
					// Two 4-byte header words are read into the same buffer and discarded;
					// everything after them is treated as image bytes.
					in.read(packet_bytes, 0, 4);
					in.read(packet_bytes, 0, 4);
					
					int nRxCnt = 0;
					
					// Reads until end of stream, so the image ends only when the server closes the
					// connection.
					do 
					{
						int bytesRead;
						bytesRead = in.read(rxBuf, 0, rxBuf.length);
						if(bytesRead > 0)
						{
							bao.write(rxBuf, 0, bytesRead);
							nRxCnt += bytesRead;
						}
						if(bytesRead <= 0)
							break;
					} while(true);
					
					bao.flush();
					
					if(nRxCnt > 0)
					{
						bitmap = BitmapFactory.decodeByteArray(bao.toByteArray(), 0, nRxCnt);
					}
					
					if(bitmap != null)
					{
						try
						{
							ByteArrayOutputStream o = new ByteArrayOutputStream();
							// Re-encodes as JPEG at quality 50 and decodes the result, so both
							// caches hold the smaller image. If compress fails, the first decoded
							// bitmap is kept.
							if(bitmap.compress(Bitmap.CompressFormat.JPEG, 50, o))
								bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(o.toByteArray()));
							o.close();
						}
						catch(Exception e) { }
					}
					
					if(bitmap != null)
					{
						// Stored under the same key getView looks up, PREVIEW_CACHE_ plus the
						// camera ID, so the next getView draws it without a fetch.
						App.getMemCache().save(itemTag, bitmap);
						Cache.putBitmap(mContext, PREVIEW_CACHE, Integer.toString(mCameraID), bitmap);
					}
		        	
					bao.close();
				}
				
				out.close();
				in.close();
				
				if(sock.isConnected())
					sock.close();
			}
			catch(Exception e)
			{
				// Any error, including a null connection, closes the socket and yields null.
				try { if(sock != null) sock.close(); } catch(Exception x) { }
				return null;
			}
			
			return bitmap;
		}

		@Override
		protected void onProgressUpdate(Bitmap... args)
		{
			if(args[0] != null)
				updateImage(args[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			updateImage(bitmap);
			// Runs even when the result is null, so the camera can be requested again on its next
			// getView.
			mImageRefs.remove(mCameraID);
			
			int cameraId = mCameraID;
			if(mActiveRequests.contains(cameraId))
			{
				int index = mActiveRequests.indexOf(cameraId);
				// Removes by index. Passing the int ID itself would also call remove(int) and drop
				// whatever element sits at that position.
				mActiveRequests.remove(index);
			}
		}
		
		private void updateImage(Bitmap bitmap)
		{
			int cameraId = mCameraID;
			if(bitmap != null)
			{
				CameraPreview preview = null;
				// Only draws when an ImageRef is registered for the ID and its view still shows that
				// camera; onPostExecute drops the ref.
				if(mImageRefs.containsKey(cameraId))
				{
					ImageRef ref = mImageRefs.get(cameraId);
					if(ref != null)
						preview = ref.getCameraPreview();
					if(preview != null && Integer.valueOf(cameraId).equals(preview.getTag()))
					{
						preview.setImageBitmap(bitmap);
						boolean showing = (preview.getVisibility() == View.VISIBLE);
						if(!showing)
						{
							Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
							preview.startAnimation(animation);
							preview.setVisibility(View.VISIBLE);
						}

						preview.getProgressBar().setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}
	
	private class ImageRef
	{
		private int mCameraID;
		private CameraPreview mCameraPreview;
		
		public ImageRef(int camID, CameraPreview preview)
		{
			mCameraID = camID;
			mCameraPreview = preview;
		}
		
		public CameraPreview getCameraPreview()
		{
			return mCameraPreview;
		}

		public int getCameraID()
		{
			return mCameraID;
		}
	}

	/**
	 * Cached child views, stored as the row's tag so findViewById runs once per inflated row.
	 */
	static class ViewHolder 
	{
		public TextView Title;
		public CameraPreview Preview;
	}
	    
	@Override
	public int getCount()
	{
		return mCameras.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mCameras.get(position);
	}
		
	@Override
	public long getItemId(int position) 
	{
		// The item ID is the camera ID, not the position.
		return mCameras.get(position).getID();
	}

}
