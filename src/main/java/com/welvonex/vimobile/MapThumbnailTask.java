package com.welvonex.vimobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.ImageView;

import com.welvonex.vimobile.data.ServerConnection;
import com.welvonex.vimobile.tcpchannel.CommandChannelCommand;
import com.welvonex.vimobile.tcpchannel.NetworkIO;
import com.welvonex.vimobile.tcpchannel.NetworkResponse;
import com.welvonex.vimobile.tcpchannel.XMLParser;

/**
 * Fetches a map's image by the same query as the map screen, scales it to the thumbnail size and
 * keeps it in the memory cache under "MAP_THUMBNAIL_CACHE_" and the map ID. The image is set on
 * the view only while the view still shows the same row. Parameter: the map ID.
 */
public class MapThumbnailTask extends AsyncTask<Integer, Void, Bitmap> {
    private final Context mContext;
    private final ServerConnection mConnection;
    private final ImageView mImageView;
    private final int mPosition;
    private final int mWidth;
    private final int mHeight;

    public MapThumbnailTask(Context context, ServerConnection connection, ImageView imageView, int position, int width, int height) {
        mContext = context;
        mConnection = connection;
        mImageView = imageView;
        mPosition = position;
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        int mapID = params[0];
        String sql = "SELECT FaciMapID, MapData FROM FM_FacilityMap WHERE FaciMapID = " + mapID + " ;";
        NetworkResponse response = NetworkIO.send(new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_SQL_QUERY, mConnection, 0, 0, 0, sql, "", ""),
                mConnection.getCommandSocketAddress());
        if (response.getResultCode() != 2)
            return null;
        try {
            byte[] data = Base64.decode(XMLParser.parseMapImage(response), Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (image == null)
                return null;
            Dimension size = Dimension.getScaledDimension(new Dimension(image.getWidth(), image.getHeight()),
                    new Dimension(mWidth, mHeight));
            Bitmap thumbnail = Bitmap.createScaledBitmap(image, Math.max(1, size.width), Math.max(1, size.height), true);
            App.getMemCache().save("MAP_THUMBNAIL_CACHE_" + mapID, thumbnail);
            return thumbnail;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        if (image != null && Integer.valueOf(mPosition).equals(mImageView.getTag()))
            mImageView.setImageBitmap(image);
    }
}
