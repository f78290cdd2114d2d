package com.welvonex.vimobile;

import com.welvonex.vimobile.data.Camera;

import java.util.ArrayList;

/**
 * Shows the cameras of a server as a grid of previews. The server ID is kept in the arguments.
 */
public class ServerFragment extends LayoutFragment
{
	public static ServerFragment newInstance(int id)
	{
		return withID(new ServerFragment(), id);
	}

	/**
	 * The cameras whose server is this server, in the data manager's order.
	 */
	@Override
	ArrayList<Camera> getCameras(int id)
	{
		ArrayList<Camera> cameras = new ArrayList<Camera>();
		for (Camera camera : App.getDataManager().getCameras())
			if (camera.getServerID() == id)
				cameras.add(camera);
		return cameras;
	}
}
