/*
 * Supplies grid cells for each whole day from a start date toward an end date, labelling each with
 * its day of month and shading alternate months differently. The nested PreviewTask loads a
 * thumbnail for one camera and day. It checks the app's memory cache first, then the disk cache in
 * Cache, then requests the image over a TCP socket and saves any decoded result to both caches. A
 * CameraPreview is updated only while its tag still equals the task's position.
 */
package com.welvonex.vimobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvonex.vimobile.data.ServerConnection;
import com.welvonex.vimobile.tcpchannel.CommandChannelCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CalendarAdapter extends BaseAdapter
{

    private Context mContext;
    private final Date mStartDate;
    private final Date mEndDate;

    /**
     * The dates are stored as given; getCount and getCalendarItem read them on every call.
     */
    public CalendarAdapter(Context context, Date startDate, Date endDate)
    {
        mContext = context;
        mStartDate = startDate;
        mEndDate = endDate;    
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View grid;
        LayoutInflater inflater = (LayoutInflater)mContext
        		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
        try
        {
            // A recycled view already carries its ViewHolder tag, so only a freshly inflated cell
            // needs the lookup of its label.
            if (convertView == null)
            {
	            grid = inflater.inflate(R.layout.calendar_item, null);
	            convertView = grid;
	    
	            ViewHolder vh = new ViewHolder();
	            vh.text = (TextView)grid.findViewById(R.id.item_label);        
	    
	            grid.setTag(vh);
	        }
        
            ViewHolder vh = (ViewHolder)convertView.getTag();        
            Calendar day = getCalendarItem(position);
        
            String daytOfMonth = String.valueOf(day.get(Calendar.DATE));
        
            vh.text.setText(daytOfMonth);
        
            String strColor = "#80323232";
              
            // Calendar.MONTH is zero-based, so January (0) keeps the first colour and February (1)
            // takes the second, giving alternating bands of months.
            if (day.get(Calendar.MONTH) % 2 != 0)
            {
            	strColor = "#80000000";
            }
            
            int color = Color.parseColor(strColor);
            vh.text.setBackgroundColor(color);
        
            // Any exception in the steps above is swallowed and the view is returned as it stands.
            vh.position = position;
        } 
        catch (Exception ex)
        {
        }
        
        return convertView;		    
    }

	@Override
	public int getCount()
	{
		// TimeUnit.convert truncates, so a start of 1 Jan 00:00 and an end of 11 Jan 12:00 give
		// 10.5 days, counted as 10 cells (1 Jan to 10 Jan).
		return (int)getDateDiff(mStartDate, mEndDate, TimeUnit.DAYS);
	}

	@Override
	public Object getItem(int position)
	{
		return getCalendarItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every item reports the same id.
		return 0;
	}
  
	/**
	 * Compute difference between two dates.
	 * 
	 * @param date1
	 * 	First date.
	 * @param date2
	 * 	Second date.
	 * @param timeUnit
	 *  Time unit.
	 * @return
	 *  A long value representing the difference between the two dates.
	 */
	private long getDateDiff(Date date1, Date date2, TimeUnit timeUnit)
	{
		long diffInMillisecs = date2.getTime() - date1.getTime();
	
		return timeUnit.convert(diffInMillisecs, TimeUnit.MILLISECONDS);
	}

	/**
	 * Get the calendar entry for a given day.
	 * 
	 * @param position
	 * The grid position.
	 * @return
	 * Calendar entry corresponding to the day selected.
	 */
	private Calendar getCalendarItem(int position)
	{
		// set() replaces only year, month and day, so the time of day from getInstance is kept.
		Calendar day = Calendar.getInstance();
		// Date.getYear() counts from 1900
		day.set(mStartDate.getYear() + 1900, mStartDate.getMonth(), mStartDate.getDate());
    
		// add rolls over month and year boundaries, so a start of 30 Jan with position 3 gives 2
		// Feb.
		day.add(Calendar.DATE, position);
    
		return day;
	}
  
	static class ViewHolder
	{
		/**
		 * Written in getView, but nothing shown here reads it.
		 */
		public int position;
    
		public TextView text;
	}
  
	private class PreviewTask extends AsyncTask<Integer, Bitmap, Bitmap>
	{
	
		private static final String TAG = "PreviewTask";
	
		public final static String THUMBNAIL_CACHE = "THUMBNAIL_CACHE";    
    
		private final ServerConnection mConnection;
		private CameraPreview mCameraPreview;
		private int mPosition;

		public PreviewTask(ServerConnection connection, CameraPreview cameraPreview, int position)
		{
			mConnection = connection;
			mCameraPreview = cameraPreview;
			mPosition = position;
		}
    
		@Override
		protected void onPreExecute()
		{    
		}

		@Override
		protected Bitmap doInBackground(Integer... params)
		{
			Bitmap background = null;
      
			// Callers must pass three integers in this order: camera index, year, day of year.
			int cameraIndex = params[0];
			int year = params[1];
			int dayOfYear = params[2];
			Socket socket = null;
		
			try
			{
			    // The key holds the camera index, the year and the day of year, so each day of a
			    // camera has its own memory and disk entry.
			    String dayKey = Integer.toString(cameraIndex) + "_" + year + "_" + dayOfYear;
			    String memCacheKey = THUMBNAIL_CACHE + "_" + dayKey;
			    background = App.getMemCache().get(memCacheKey);

			    // A memory hit ends the task at once, skipping the disk lookup and the network
			    // request.
			    if (background != null)
			        return background;
			    
			    // The disk copy, or null if there is none, is shown before the network request. A
			    // null tells onProgressUpdate to show the progress bar.
			    publishProgress(Cache.getBitmap(mContext, THUMBNAIL_CACHE, dayKey));
			    	  
			    CommandChannelCommand command = new CommandChannelCommand(
			    	CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH,
			        CommandChannelCommand.CMD_CODE_GET_THUMBNAIL,
			        mConnection,
			        cameraIndex,
			        year, 
			        dayOfYear, 
			        "", 
			        "",
			        ""
			        );		
       
			    socket = new Socket();
		        // Waits at most 5000 ms for the connection; a timeout lands in the catch below.
		        socket.connect(mConnection.getCommandSocketAddress(), 5000);
   
		        DataOutputStream socketOutputStream = new DataOutputStream(socket.getOutputStream());
		        DataInputStream socketInputStream = new DataInputStream(socket.getInputStream());
      
		        String soapEnvelope = command.getSoapEnvelope();
        
		        if (soapEnvelope != null)
		        {
		        	// Frame layout: one leading byte, a 4-byte length counting the 5 header bytes
		        	// plus the envelope, then the UTF-8 envelope. A 100-byte UTF-8 envelope gives a
		        	// length of 105. ByteBuffer.putInt writes big-endian, so the length is passed
		        	// through Utils.bigToLittleEndian first.
		        	ByteBuffer byteBuffer = ByteBuffer.allocate(5 + soapEnvelope.getBytes("UTF-8").length);
		        	byteBuffer.put((byte)CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH);
		        	byteBuffer.putInt(Utils.bigToLittleEndian(5 + soapEnvelope.getBytes("UTF-8").length));
		        	byteBuffer.put(soapEnvelope.getBytes("UTF-8"));

		        	socketOutputStream.write(byteBuffer.array());
		        }
      
		        byte[] headerBuffer = new byte[4];
		        byte[] readBuffer = new byte[4*1024];
        
		        // The reply is read only after the request frame has been written.
		        if (socket.isConnected())
		        {
		        	ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();
   
		        	int numBytesRead = 0;
		        	int totalBytesRead = 0;
   
		        	// skip the two 4-byte header fields of the reply
		        	socketInputStream.read(headerBuffer, 0, headerBuffer.length);
		        	socketInputStream.read(headerBuffer, 0, headerBuffer.length);
            
		        	do
		        	{	
		        		// Reads until read returns 0 or -1, so the whole thumbnail is collected
		        		// only once the server closes its end of the stream.
		        		numBytesRead = socketInputStream.read(readBuffer, 0, readBuffer.length);
   
		        		if (numBytesRead > 0)
		        		{
		        			writeBuffer.write(readBuffer, 0, numBytesRead);                
		        			totalBytesRead += numBytesRead;
		        		}
		        	} 
		        	while (numBytesRead > 0);
        
		        	writeBuffer.flush();
       
		        	byte[] thumbnailData = writeBuffer.toByteArray();

		        	// totalBytesRead equals the collected array's length, so the whole reply body
		        	// is decoded.
		        	background = BitmapFactory.decodeByteArray(
		        		thumbnailData, 
		        		0, 
		        		totalBytesRead
		        		);
       	
    		        // Only a decodable image is cached, so a failed decode is fetched again next
    		        // time.
    		        if (background != null)
    		        {
    		        	App.getMemCache().save(memCacheKey, background);
    		        	Cache.putBitmap(mContext, THUMBNAIL_CACHE, dayKey, background);
    		        }
		        	writeBuffer.close();
		        }
        
		        // The streams are closed before the socket.
		        socketOutputStream.close();
		        socketInputStream.close();
		        
		        if (socket.isConnected())
		        {
		            socket.close();
		        }
			}
      		catch (Exception ex)
      		{
      			// Any failure, including a connect timeout, closes the socket and yields null, and
      			// onPostExecute then leaves the preview untouched.
      			try { if (socket != null) socket.close(); } catch (Exception closeEx) { }
      			return null;
			}
      
			return background;
		}

		@Override
		protected void onProgressUpdate(Bitmap... value)
		{
			if (value != null)
			{
				// Views are recycled, so a tag that no longer matches this task's position means
				// the preview now shows another day, and the update is dropped.
				if (Integer.valueOf(mCameraPreview.getTag().toString()) != mPosition)
			 		return;
	
				// No disk copy exists, so the preview is hidden behind the progress bar until the
				// network result arrives.
				if (value[0] == null){
					mCameraPreview.getProgressBar().setVisibility(View.VISIBLE);
					mCameraPreview.setVisibility(View.INVISIBLE);
				}
				else {
					mCameraPreview.setImageBitmap(value[0]);
				}
			}
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			// A null result leaves the view exactly as onProgressUpdate left it.
			if (result != null)
			{
				if (Integer.valueOf(mCameraPreview.getTag().toString()) != mPosition)
					return;
	    	
				mCameraPreview.setImageBitmap(result);

	    	
				// A preview already filled from the disk cache is visible and is swapped in place.
				// A hidden one fades in.
				boolean isPreviewVisible = mCameraPreview.getVisibility() == View.VISIBLE;
	    	
				if (!isPreviewVisible){
					Animation fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
					mCameraPreview.startAnimation(fadeIn);
					mCameraPreview.setVisibility(View.VISIBLE);    	
				}
	    	
				mCameraPreview.getProgressBar().setVisibility(View.INVISIBLE);
			}
		}
  }
}
