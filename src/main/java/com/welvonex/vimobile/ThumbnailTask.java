/*
 * Runs one thumbnail request off the main thread. doInBackground builds the command, readImage
 * does the network exchange, the image then goes to the memory and disk caches, and onPostExecute
 * shows it. mPosition must equal the view's tag as an Integer when the result arrives, so a view
 * that has meanwhile been given another row keeps its new image.
 */
package com.welvonex.vimobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.welvonex.vimobile.data.ServerConnection;
import com.welvonex.vimobile.tcpchannel.CommandChannelCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Fetches a camera's thumbnail (command 370) and caches it in memory and on disk under the
 * camera's ID. The image is set on the view only while the view still shows the same row.
 * Parameters: camera ID, width, height.
 */
public class ThumbnailTask extends AsyncTask<Integer, Void, Bitmap> {
    public static final String THUMBNAIL_CACHE = "THUMBNAIL_CACHE";
    private final Context mContext;
    private final ServerConnection mConnection;
    private final ImageView mImageView;
    private final int mPosition;

    public ThumbnailTask(Context context, ServerConnection connection, ImageView imageView, int position) {
        mContext = context;
        mConnection = connection;
        mImageView = imageView;
        mPosition = position;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        int cameraID = params[0];
        CommandChannelCommand command = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_THUMBNAIL, mConnection, cameraID, params[1], params[2], "", "", "");
        try {
            Bitmap image = readImage(mConnection, command);
            if (image != null) {
                // Both caches are keyed by camera ID only, so a later fetch at another size
                // replaces the earlier image.
                App.getMemCache().save("THUMBNAIL_CACHE_" + cameraID, image);
                Cache.putBitmap(mContext, THUMBNAIL_CACHE, Integer.toString(cameraID), image);
            }
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends the command on its own connection and reads the reply: two ints, then the image until
     * the server closes.
     */
    static Bitmap readImage(ServerConnection connection, CommandChannelCommand command) throws Exception {
        // A new socket for each call; the finally block closes it on success and on every
        // exception.
        Socket socket = new Socket();
        try {
            // Only the connect has a 5000 ms limit; no read timeout is set, so the reads below
            // wait as long as the server keeps the socket open.
            socket.connect(connection.getCommandSocketAddress(), 5000);
            byte[] soap = command.getSoapEnvelope().getBytes("UTF-8");
            OutputStream out = socket.getOutputStream();
            // Frame: one client-type byte, then a four-byte length that counts these five bytes
            // too, passed through Utils.bigToLittleEndian before ByteBuffer's big-endian putInt; a
            // 300-byte envelope gives a length of 305.
            out.write(ByteBuffer.allocate(soap.length + 5).put((byte) CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH)
                    .putInt(Utils.bigToLittleEndian(soap.length + 5)).put(soap).array());
            InputStream in = socket.getInputStream();
            // The eight-byte head is read and dropped; readFully throws if the server closes
            // sooner.
            new DataInputStream(in).readFully(new byte[8]);
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Everything up to the end of the stream is the image; BitmapFactory returns null for
            // bytes it cannot decode, and doInBackground then caches nothing.
            for (int len; (len = in.read(buffer)) > 0; )
                image.write(buffer, 0, len);
            return BitmapFactory.decodeByteArray(image.toByteArray(), 0, image.size());
        } finally {
            socket.close();
        }
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        // The tag must be an Integer equal to the row position; a null or different tag leaves the
        // view unchanged.
        if (image != null && Integer.valueOf(mPosition).equals(mImageView.getTag()))
            mImageView.setImageBitmap(image);
    }
}
