/*
 * Shows one directory list (servers, cameras, maps, layouts, doors or tasks), chosen by the type
 * stored in the arguments by newInstance and read back in onCreate. onAttach requires the host
 * activity to implement OnItemSelectedListener. onCreateView then builds an adapter over the
 * matching list from App.getDataManager() and a click handler that reports (type, row index) to
 * the host. Only the server list is tagged and registered for a context menu. Door clicks are
 * reported only for doors that have a camera; other doors show a toast. updateListView rebuilds
 * the adapter so the list picks up current data.
 */
package com.welvonex.vimobile;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.welvonex.vimobile.data.Door;

public class DirectoryFragment extends Fragment
{
    /**
     * These values are what newInstance stores and what the host receives as the first argument of
     * onItemSelected. applyAdapter and applyListeners switch on them, so any other value leaves
     * the list with no adapter and no click handling.
     */
    public final static int DIRECTORY_TYPE_SERVERS = 0;
    public final static int DIRECTORY_TYPE_CAMERAS = 1;
    public final static int DIRECTORY_TYPE_MAPS = 2;
    public final static int DIRECTORY_TYPE_LAYOUTS = 3;
    public final static int DIRECTORY_TYPE_DOORS = 4;
    public final static int DIRECTORY_TYPE_TASKS = 5;
	
    /**
     * Bundle key that holds the directory type, despite its name.
     */
    private final static String ARG_POSITION = "position";

	private int mDirectoryType;
    /**
     * Implemented by the host activity. It receives the directory type and the clicked row's
     * position in the list.
     */
    public interface OnItemSelectedListener
    {
        public void onItemSelected(int directoryType, int index);
    }
	
    private OnItemSelectedListener mListener;
	private ListView mListView;
	/**
	 * Creates a new directory fragment of the specified type.
	 * @param type The directory type (see the DIRECTORY_TYPE statics in this class) the fragment represents.
	 */
    public static DirectoryFragment newInstance(int type)
    {
        // Keeping the type in the arguments bundle rather than a field lets the framework restore
        // it when it recreates the fragment through the empty constructor.
        DirectoryFragment fragment = new DirectoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, type);
        fragment.setArguments(args);
        return fragment;
    }
    
    public DirectoryFragment()
    {
    }
    
    @Override
    public void onCreate(Bundle savedInstance)
    {
    	super.onCreate(savedInstance);
    	// Needs a fragment made by newInstance; one built with only the empty constructor has no
    	// arguments bundle to read.
    	mDirectoryType = getArguments().getInt(ARG_POSITION);
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Keeping the host as the listener means every click in applyListeners goes straight
            // to the activity.
            mListener = (OnItemSelectedListener) activity;
        }
        catch (ClassCastException e)
        {        	
            // Rethrown with a message naming the host activity, so a wrong host fails at attach
            // time rather than on the first click.
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout's root must itself be a ListView for the cast below to succeed. attachToRoot
        // is false because the framework adds the returned view to the container.
        View rootView = inflater.inflate(R.layout.directory, container, false);

        mListView = (ListView) rootView;
        applyAdapter();
        applyListeners();
        return rootView;
    }
    
    private void applyAdapter()
    {
    	// Each case builds a fresh adapter over the list the data manager holds at that moment.
    	// updateListView relies on this to show changes.
    	switch (mDirectoryType)
        {
            case DIRECTORY_TYPE_SERVERS:
                mListView.setAdapter(new ServerDirectoryAdapter(getActivity(), App.getDataManager().getServers()));
                break;
            case DIRECTORY_TYPE_CAMERAS:
                mListView.setAdapter(new CameraDirectoryAdapter(getActivity(), App.getDataManager().getCameras()));
                break; 
            case DIRECTORY_TYPE_MAPS:
                mListView.setAdapter(new MapDirectoryAdapter(getActivity(), App.getDataManager().getMaps()));
                break; 
            case DIRECTORY_TYPE_LAYOUTS:
                mListView.setAdapter(new LayoutDirectoryAdapter(getActivity(), App.getDataManager().getLayouts()));
                break; 
            case DIRECTORY_TYPE_DOORS:
                mListView.setAdapter(new DoorDirectoryAdapter(getActivity(), App.getDataManager().getDoors()));
                break; 
            case DIRECTORY_TYPE_TASKS:
                mListView.setAdapter(new TaskDirectoryAdapter(getActivity(), App.getDataManager().getTasks()));
                break; 
            
        }
    }

    private void applyListeners()
    {
    	
        switch (mDirectoryType)
        {
            case DIRECTORY_TYPE_SERVERS:
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                        mListener.onItemSelected(DIRECTORY_TYPE_SERVERS, index);
                    }
                });
                // Tagging the list with its type and registering it lets a long press open a
                // context menu; no other directory type does this.
                mListView.setTag(DIRECTORY_TYPE_SERVERS);
                registerForContextMenu(mListView);
                
                break;
            case DIRECTORY_TYPE_CAMERAS:
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                        mListener.onItemSelected(DIRECTORY_TYPE_CAMERAS, index);
                    }
                });
                break;
            case DIRECTORY_TYPE_MAPS:
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                        mListener.onItemSelected(DIRECTORY_TYPE_MAPS, index);
                    }
                });
                break;
            case DIRECTORY_TYPE_LAYOUTS:
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                        mListener.onItemSelected(DIRECTORY_TYPE_LAYOUTS, index);
                    }
                });
                break;
            case DIRECTORY_TYPE_DOORS:
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                    	// The row id is the door's ID, because DoorDirectoryAdapter.getItemId
                    	// returns it, so the door is found by ID rather than by position.
                    	Door d = App.getDataManager().getDoor((int) id);
                    	// A door that is no longer found is ignored silently. A camera ID of zero
                    	// or below means no camera, and only the toast is shown.
                    	if (d != null)
                    		if (d.getCameraID() > 0)
                    			mListener.onItemSelected(DIRECTORY_TYPE_DOORS, index);
                    		else
                    		    Toast.makeText(getActivity().getApplicationContext(), "No camera associated with this door", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case DIRECTORY_TYPE_TASKS:
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                        mListener.onItemSelected(DIRECTORY_TYPE_TASKS, index);
                    }
                });
                break;
            
        }
    }

    /**
     * Returns the directory type (see the DIRECTORY_TYPE statics in this class)
     */
    public int getDirectoryType()
    {
    	return mDirectoryType;
    }
    
    /**
     * Refreshes the list view by re-applying its adapter
     */
    public void updateListView()
    {
    	// Only the adapter is replaced. The click listener set in onCreateView stays attached
    	// because it reads nothing from the adapter.
    	applyAdapter();
    }
}
