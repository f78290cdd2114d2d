package com.welvonex.vimobile;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.welvonex.vimobile.data.Camera;
import com.welvonex.vimobile.data.Layout;

import java.util.ArrayList;

/**
 * Shows the cameras of a layout as a grid of previews, in the order of its camera list. The
 * layout ID is kept in the arguments; an ID that names no layout gives an empty grid.
 */
public class LayoutFragment extends Fragment
{
	private final static String ARG_ID = "id";

	public static LayoutFragment newInstance(int id)
	{
		return withID(new LayoutFragment(), id);
	}

	/**
	 * Stores the ID in the fragment's arguments, so it survives the framework recreating the
	 * fragment.
	 */
	static <T extends Fragment> T withID(T fragment, int id)
	{
		Bundle args = new Bundle();
		args.putInt(ARG_ID, id);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The cameras of the grid: those named in the layout's camera list (IDs separated by commas).
	 * IDs that name no camera are left out.
	 */
	ArrayList<Camera> getCameras(int id)
	{
		ArrayList<Camera> cameras = new ArrayList<Camera>();
		Layout layout = App.getDataManager().getLayout(id);
		if (layout == null || layout.getCameraList() == null)
			return cameras;
		for (String cameraID : layout.getCameraList().split(","))
		{
			try
			{
				Camera camera = App.getDataManager().getCamera(Integer.parseInt(cameraID.trim()));
				if (camera != null)
					cameras.add(camera);
			}
			catch (NumberFormatException e) { }
		}
		return cameras;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final ArrayList<Camera> cameras = getCameras(getArguments().getInt(ARG_ID));
		// As many columns as rows: 1 camera takes 1 column, 2 to 4 take 2, 5 to 9 take 3.
		int numColumns = Math.max(1, (int) Math.ceil(Math.sqrt(cameras.size())));
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		GridView gridView = new GridView(getActivity());
		gridView.setNumColumns(numColumns);
		gridView.setAdapter(new LayoutAdapter(getActivity(), cameras, metrics.widthPixels, metrics.heightPixels, numColumns));
		// A tapped cell opens the camera screen for that camera.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(getActivity(), FullscreenCameraActivity.class)
						.putExtra(App.INTENT_EXTRA_ENTERPRISE_ID, cameras.get(position).getID()));
			}
		});
		return gridView;
	}
}
