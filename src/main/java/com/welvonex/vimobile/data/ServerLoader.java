package com.welvonex.vimobile.data;

import android.content.Context;

import com.welvonex.vimobile.Cache;
import com.welvonex.vimobile.Utils;
import com.welvonex.vimobile.tcpchannel.CommandChannelCommand;
import com.welvonex.vimobile.tcpchannel.NetworkIO;
import com.welvonex.vimobile.tcpchannel.NetworkResponse;
import com.welvonex.vimobile.tcpchannel.XMLParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Loads server data over the command channel. Most lists are read from a per-server cache first
 * and fetched from the server only when the cache yields nothing. Every public loader returns an
 * empty list rather than null when nothing could be loaded.
 */
public class ServerLoader{

	/**
	 * Cache names. Each one is keyed by server ID, except the log caches, which are keyed by day
	 * and camera.
	 */
	private static final String CAMERA_CACHE = "CAMERA_CACHE";
	private static final String DOOR_CACHE = "DOOR_CACHE";
	private static final String LAYOUT_CACHE = "LAYOUT_CACHE";
	private static final String MAPITEM_CACHE = "MAPITEMS_CACHE";
	private static final String TASK_CACHE = "TASK_CACHE";
	private static final String MAP_CACHE = "MAP_CACHE";
	private static final String MOTION_LOG_CACHE = "MOTION_LOG";
	/**
	 * Filled with the log type, so log type 3 is stored under "LOG_TYPE_3_CACHE" and each type has
	 * its own cache.
	 */
	private static final String LOG_CACHE = "LOG_TYPE_%s_CACHE";
	/**
	 * Version threshold. Servers older than this get the raw SQL fallbacks when the primary
	 * command fails. The video log is only loaded from servers at or above it.
	 */
	private static final String SECURE_VERSION = "5.5.0.22";

	/** Connect/Retrieve information from the server
	 * @param info Info object for the server
	 * @return The server object
	 */
	public static Server newInstance(ConnectionInfo info)
	{
		// The default object built from the info is returned whenever no connection is reachable
		// or the info request fails.
		Server server = new Server(info);
		ServerConnection connection = connectToServer(info);
		//connection type 0 means no reachable connection
		if (connection.getConnectionType() != 0){
			// Only result code 2 is treated as success in this class, except for the reachability
			// probe.
			NetworkResponse response = NetworkIO.send(new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_SERVER_INFO, connection, 0, 0, 0, "", "", ""), connection.getCommandSocketAddress());
			if (response.getResultCode() == 2){
				// Replaces the local object entirely, so the connection info and connection set
				// below must be applied after this point.
				server = response.getServerInfo();
			}
		}
		//set the connection info in the server object
		server.setConnectionInfo(info);
		//set the connection object in the server object
		server.setConnection(connection);
		// Whichever object is returned, it always carries the caller's info and the chosen
		// connection.
		return server;
	}

	/**
	 * Connects to the server and returns the result
	 * @param info The connection info for the server to connect to
	 * @return The connection to the server
	 */
	private static ServerConnection connectToServer(ConnectionInfo info){
		//create the server connection object
		ServerConnection connection;
		//if the LAN address is valid...
		if (isValidAddress(info.getAddress(), info.getDataPort(), info.getCommandPort())){
			//create a connection for the LAN (type 1)
			connection = new ServerConnection(info.getAddress(), info.getDataPort(), info.getCommandPort(), info.getUserName(), info.getPassword(), 1);
			//if the connection can be established...
			if (isReachable(connection)){
				//return it
				return connection;
			}
		}
		//if the WAN address is valid...
		if (isValidAddress(info.getWanAddress(), info.getWanDataPort(), info.getWanCommandPort())){
			//create a connection for the WAN (type 2)
			connection = new ServerConnection(info.getWanAddress(), info.getWanDataPort(), info.getWanCommandPort(), info.getUserName(), info.getPassword(), 2);
			//if the connection can be established...
			if (isReachable(connection)){
				//return it
				return connection;
			}
		}
		//return the connection information even if we can't get a connection
		return new ServerConnection(info.getAddress(), info.getDataPort(), info.getCommandPort(), info.getUserName(), info.getPassword(), 0);
	}

	//TASKS---------------------------------------------------------------------------------------------------------
	/** Loads tasks from the cache, falling back to the server
	 * @param server The server
	 * @param context The context
	 * @return A task array
	 */
	public static ArrayList<TaskCondition> getTasks(Server server, Context context){
		// An empty list from the cache counts as a miss. A server that has no tasks is therefore
		// queried on every call.
		ArrayList<TaskCondition> tasks = new ArrayList<TaskCondition>();
		tasks = getTasksFromCache(server, context);
		if (tasks.size() == 0){
			tasks = getTasksFromServer(server, context);
		}
		return tasks;
	}
	/** Loads tasks from the cache
	 * @param server The server
	 * @param context The context
	 * @return A task array
	 */
	public static ArrayList<TaskCondition> getTasksFromCache(Server server, Context context){
		// Cache key is the server ID as text, the same key the server loader writes under.
		String id = String.valueOf(server.getID());
		ArrayList<TaskCondition> tasks = new ArrayList<TaskCondition>();
		// The cache holds the raw response text, not parsed objects. Cached data and fresh
		// responses must be parseable by the same XML format.
		String taskData = Cache.getString(context, TASK_CACHE, id, "");
		if (taskData.length() > 0){
			tasks = XMLParser.parseTaskData(taskData);
		}
		return tasks;
	}
	/** Loads tasks from the server
	 * @param server The server
	 * @param context The context
	 * @return A task array
	 */
	public static ArrayList<TaskCondition> getTasksFromServer(Server server, Context context){
		ArrayList<TaskCondition> tasks = new ArrayList<TaskCondition>();
		// The connection must already be set on the server, as done in newInstance, or this
		// dereference fails.
		NetworkResponse response = NetworkIO.send(new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_TASKS, server.getConnection(), 0, 0, 0, "", "", ""), server.getConnection().getCommandSocketAddress());
		if (response.getResultCode() == 2){
			tasks = response.getTasks();
			// Caching only happens on success, so a failed request leaves any earlier cache entry
			// untouched.
			Cache.putString(context, TASK_CACHE, String.valueOf(server.getID()), response.getString());
		}
		return tasks;
	}

	//CAMERAS---------------------------------------------------------------------------------------------------------
	/** Loads cameras
	 * @param server The server
	 * @param context The context
	 * @return A camera array
	 */
	public static ArrayList<Camera> getCameras(Server server, Context context){
		ArrayList<Camera> cameras = new ArrayList<Camera>();
		cameras = getCamerasFromCache(server, context);
		if (cameras.size() == 0){
			cameras = getCamerasFromServer(server, context);
		}
		return cameras;
	}
	/** Loads cameras from the cache
	 * @param server The server
	 * @param context The context
	 * @return A camera array
	 */
	public static ArrayList<Camera> getCamerasFromCache(Server server, Context context){
		String id = String.valueOf(server.getID());
		ArrayList<Camera> cameras = new ArrayList<Camera>();
		String cameraData = Cache.getString(context, CAMERA_CACHE, id, "");
		if (cameraData.length() > 0){
			cameras = XMLParser.parseCameraData(cameraData, server.getID());
		}
		return cameras;
	}
	/** Loads cameras from the server
	 * @param server The server
	 * @param context The context
	 * @return A camera array
	 */
	public static ArrayList<Camera> getCamerasFromServer(Server server, Context context){
		ArrayList<Camera> cameras = new ArrayList<Camera>();
		// Passes the server ID to the response so each camera is tagged with its owning server.
		NetworkResponse response = NetworkIO.send(new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_CAMERA_LIST, server.getConnection(), 0, 0, 0, "", "", ""), server.getConnection().getCommandSocketAddress());
		if (response.getResultCode() == 2){
			cameras = response.getCameraList(server.getID());
			Cache.putString(context, CAMERA_CACHE, String.valueOf(server.getID()), response.getString());
		}
		return cameras;
	}

	//DOORS---------------------------------------------------------------------------------------------------------
	/** Loads doors
	 * @param server The server
	 * @param context The context
	 * @return A door array
	 */
	public static ArrayList<Door> getDoors(Server server, Context context){
		ArrayList<Door> doors = new ArrayList<Door>();
		doors = getDoorsFromCache(server, context);
		if (doors.size() == 0){
			doors = getDoorsFromServer(server, context);
		}
		return doors;
	}
	/** Loads doors from the cache
	 * @param server The server
	 * @param context The context
	 * @return A door array
	 */
	public static ArrayList<Door> getDoorsFromCache(Server server, Context context){
		String id = String.valueOf(server.getID());
		ArrayList<Door> doors = new ArrayList<Door>();
		String doorData = Cache.getString(context, DOOR_CACHE, id, "");
		if (doorData.length() > 0){
			doors = XMLParser.parseDoorData(doorData, server.getID());
		}
		return doors;
	}
	/** Loads doors from the server
	 * @param server The server
	 * @param context The context
	 * @return A door array
	 */
	public static ArrayList<Door> getDoorsFromServer(Server server, Context context){
		ArrayList<Door> doors = new ArrayList<Door>();
		// Returns an empty list on failure. Unlike maps and map items, doors have no SQL fallback.
		NetworkResponse response = NetworkIO.send(new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_PERMITTED_DOOR_ITEMS, server.getConnection(), 0, 0, 0, "", "", ""), server.getConnection().getCommandSocketAddress());
		if (response.getResultCode() == 2){
			doors = response.getDoorList();
			Cache.putString(context, DOOR_CACHE, String.valueOf(server.getID()), response.getString());
		}
		return doors;
	}

	//LAYOUTS---------------------------------------------------------------------------------------------------------
	/** Loads layouts
	 * @param server The server
	 * @param context The context
	 * @return A layout array
	 */
	public static ArrayList<Layout> getLayouts(Server server, Context context){
		ArrayList<Layout> layouts = new ArrayList<Layout>();
		layouts = getLayoutsFromCache(server, context);
		if (layouts.size() == 0){
			layouts = getLayoutsFromServer(server, context);
		}
		return layouts;
	}
	/** Loads layouts from the cache
	 * @param server The server
	 * @param context The context
	 * @return A layout array
	 */
	public static ArrayList<Layout> getLayoutsFromCache(Server server, Context context){
		String id = String.valueOf(server.getID());
		ArrayList<Layout> layouts = new ArrayList<Layout>();
		String layoutData = Cache.getString(context, LAYOUT_CACHE, id, "");
		if (layoutData.length() > 0){
			layouts = XMLParser.parseLayoutData(layoutData);
		}
		Collections.sort(layouts, new PriorityComparator());
		return layouts;
	}
	/** Loads layouts from the server
	 * @param server The server
	 * @param context The context
	 * @return A layout array
	 */
	public static ArrayList<Layout> getLayoutsFromServer(Server server, Context context){
		ArrayList<Layout> layouts = new ArrayList<Layout>();
		// The server ID is sent as the first numeric argument here, while cameras, doors and tasks
		// send 0.
		NetworkResponse response = NetworkIO.send(new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_LAYOUTS, server.getConnection(), server.getID(), 0, 0, "", "", ""), server.getConnection().getCommandSocketAddress());
		if (response.getResultCode() == 2){
			layouts = response.getLayoutList();
			Cache.putString(context, LAYOUT_CACHE, String.valueOf(server.getID()), response.getString());
		}
		// Sorted ascending by priority, as getLayoutsFromCache sorts too. Sorting also runs on the
		// empty list returned after a failed request.
		Collections.sort(layouts, new PriorityComparator());
		return layouts;
	}


	//MAP ITEMS---------------------------------------------------------------------------------------------------------
	/** Loads map items
	 * @param server The server
	 * @param context The context
	 * @return A map item array
	 */
	public static ArrayList<FacilityMapItem> getMapItems(Server server, Context context){
		// Same cache-then-server pattern as the other loaders. An empty cached list always
		// triggers a server request.
		ArrayList<FacilityMapItem> mapitems = new ArrayList<FacilityMapItem>();
		mapitems = getMapItemsFromCache(server, context);
		if (mapitems.size() == 0){
			mapitems = getMapItemsFromServer(server, context);
		}
		return mapitems;
	}
	/** Loads map items from the cache
	 * @param server The server
	 * @param context The context
	 * @return A map item array
	 */
	public static ArrayList<FacilityMapItem> getMapItemsFromCache(Server server, Context context){
		String id = String.valueOf(server.getID());
		ArrayList<FacilityMapItem> mapItems = new ArrayList<FacilityMapItem>();
		String mapItemData = Cache.getString(context, MAPITEM_CACHE, id, "");
		if (mapItemData.length() > 0){
			mapItems = XMLParser.parseMapItemData(mapItemData);
		}
		return mapItems;
	}
	/** Loads map items from the server, falling back to a SQL query on older servers
	 * @param server The server
	 * @param context The context
	 * @return A map item array
	 */
	public static ArrayList<FacilityMapItem> getMapItemsFromServer(Server server, Context context){
		ArrayList<FacilityMapItem> maptiems = new ArrayList<FacilityMapItem>();
		// The primary map item command; its response is cached under the server ID.
		NetworkResponse response = NetworkIO.send(new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_SERVER_MAP_ITEMS, server.getConnection(), server.getID(), 0, 0, "", "", ""), server.getConnection().getCommandSocketAddress());
		if (response.getResultCode() == 2){
			maptiems = response.getMapItems();
			Cache.putString(context, MAPITEM_CACHE, String.valueOf(server.getID()), response.getString());
		}else{
			// The SQL fallback runs only for servers below SECURE_VERSION. Newer servers that fail
			// the primary command get an empty list.
			if (!Utils.isAtLeastVersion(server.getVersion(), SECURE_VERSION)){
				// Restricts the joined query to map items whose facility map belongs to this
				// server.
				String oldQuery = "WHERE (s.ServerID = " + String.valueOf(server.getID()) + ") ";
				String querymaptitems = "SELECT TOP (100) PERCENT fm_items.ItemID, fm_items.FaciMapID, fm_items.LinkID, fm_items.iLinkType, fm_items.iX, fm_items.iY, fm_items.Active, " +
					"fm_items.bRange, fm_items.iDirection, fm_items.iLength, fm_items.strData, fm_items.DisplayOrder, s.ServerID " +
					"FROM dbo.Servers AS s INNER JOIN " +
					"dbo.FM_FacilityMap AS fm ON s.ServerID = fm.ServerID INNER JOIN " +
					"dbo.FM_FacilityMapItems AS fm_items ON fm.FaciMapID = fm_items.FaciMapID " + oldQuery +
					"ORDER BY fm_items.DisplayOrder";
				CommandChannelCommand command2 = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_SQL_QUERY, server.getConnection(), 0, 0, 0, querymaptitems, "", "");
				NetworkResponse response2 = NetworkIO.send(command2, server.getConnection().getCommandSocketAddress());
				if (response2.getResultCode() == 2){
					maptiems = response2.getMapItems();
					// The fallback response is cached under the same key as the primary one, so
					// getMapItemsFromCache must parse both shapes.
					Cache.putString(context, MAPITEM_CACHE, String.valueOf(server.getID()), response2.getString());
				}
			}
		}
		return maptiems;
	}

	//MAPS---------------------------------------------------------------------------------------------------------
	/** Loads maps
	 * @param server The server
	 * @param context The context
	 * @return A map array
	 */
	public static ArrayList<FacilityMap> getMaps(Server server, Context context){
		ArrayList<FacilityMap> maps = new ArrayList<FacilityMap>();
		maps = getMapsFromCache(server, context);
		if (maps.size() == 0){
			maps = getMapsFromServer(server, context);
		}
		return maps;
	}
	/** Loads maps from the cache
	 * @param server The server
	 * @param context The context
	 * @return A map array
	 */
	public static ArrayList<FacilityMap> getMapsFromCache(Server server, Context context){
		String id = String.valueOf(server.getID());
		ArrayList<FacilityMap> maps = new ArrayList<FacilityMap>();
		String mapData = Cache.getString(context, MAP_CACHE, id, "");
		if (mapData.length() > 0){
			maps = XMLParser.parseMapData(mapData);
		}
		return maps;
	}
	/** Loads maps from the server, falling back to a SQL query on older servers
	 * @param server The server
	 * @param context The context
	 * @return A map array
	 */
	public static ArrayList<FacilityMap> getMapsFromServer(Server server, Context context){
		ArrayList<FacilityMap> maps = new ArrayList<FacilityMap>();
		// The same primary-then-SQL pattern as map items. Both responses are cached under
		// MAP_CACHE.
		NetworkResponse response = NetworkIO.send(new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_SERVER_MAPS, server.getConnection(), server.getID(), 0, 0, "", "", ""), server.getConnection().getCommandSocketAddress());
		if (response.getResultCode() == 2){
			maps = response.getMapList();
			Cache.putString(context, MAP_CACHE, String.valueOf(server.getID()), response.getString());
		}else{
			// The fallback is skipped for servers at or above SECURE_VERSION, leaving the list
			// empty.
			if (!Utils.isAtLeastVersion(server.getVersion(), SECURE_VERSION)){
				StringBuilder querymaps = new StringBuilder();
				querymaps.append("SELECT FaciMapID, FacilityName, Width, Height, ServerID FROM FM_FacilityMap");
				querymaps.append(" WHERE ServerID = " + String.valueOf(server.getID()) + " ;");
				CommandChannelCommand command2 = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_SQL_QUERY, server.getConnection(), 0, 0, 0, querymaps.toString(), "", "");
				NetworkResponse response2 = NetworkIO.send(command2, server.getConnection().getCommandSocketAddress());
				if (response2.getResultCode() == 2)
				{
					maps = response2.getMapList();
					Cache.putString(context, MAP_CACHE, String.valueOf(server.getID()), response2.getString());
				}
			}
		}
		return maps;
	}


	/**
	 * Finds system log items belonging to the given day
	 * @param server The server that the log items belong to
	 * @param date The day for which the logs should be retrieved
	 * @return The log items
	 */
	public static ArrayList<SystemLogItem> getSystemLog(Server server, Calendar date){
		// Calendar.MONTH is zero-based, so one is added. March becomes 3 and the date reads
		// "3/5/<year>" for the fifth, without zero padding.
		int year = date.get(Calendar.YEAR);
		int month = date.get(Calendar.MONTH) + 1;
		int day = date.get(Calendar.DAY_OF_MONTH);
		//get the SQL for the system log items
		String querySystemLog = "SELECT SystemLogID, convert(varchar, LogTime, 120) AS [LogTime], LogMsg " +
			"FROM System_Log WHERE ServerID = " + String.valueOf(server.getID()) + " AND LogTime BETWEEN '" +
			String.valueOf(month) + "/" + String.valueOf(day) + "/" + String.valueOf(year) + " 00:00:00 AM' " +
			"AND '" + String.valueOf(month) + "/" + String.valueOf(day) + "/" + String.valueOf(year) + " 11:59:59 PM' " +
			"ORDER BY SystemLogID;";
		// System log results are never cached and have no version-dependent path. Each call goes
		// to the server.
		NetworkResponse response = NetworkIO.send(new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_SQL_QUERY, server.getConnection(), 0, 0, 0, querySystemLog.toString(), "", ""), server.getConnection().getCommandSocketAddress());
		ArrayList<SystemLogItem> items = new ArrayList<SystemLogItem>();
		if (response.getResultCode() == 2){
			items = response.getSystemLog();
		}
		return items;
	}

	/**
	 * Finds all log events
	 * @param server The server
	 * @param date The calendar
	 * @return An array list of items
	 */
	public static ArrayList<AlarmLogItem> getAlarmLog(Server server, Calendar date){
		// Not cached. The primary command takes the date as three numbers, with the month already
		// shifted to 1 to 12.
		ArrayList<AlarmLogItem> items = new ArrayList<AlarmLogItem>();
		int year = date.get(Calendar.YEAR);
		int month = date.get(Calendar.MONTH) + 1;
		int day = date.get(Calendar.DATE);
		// Year, month and day fill the three numeric arguments that other commands leave at 0.
		NetworkResponse response = NetworkIO.send(new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_DAILY_ALARM_LOG_BY_USER, server.getConnection(), year, month, day, "", "", ""), server.getConnection().getCommandSocketAddress());
		if (response.getResultCode() == 2){
			items = response.getAlarmLog();
		}else{
			// Older servers only. The SQL covers the whole day from 00:00:00 AM to 11:59:59 PM in
			// month/day/year form.
			if (!Utils.isAtLeastVersion(server.getVersion(), SECURE_VERSION)){
				String whereClause = "WHERE ServerID = " + String.valueOf(server.getID()) + " AND dbo.VideoFilesLog.StartTime BETWEEN '" + String.valueOf(month) + "/" + String.valueOf(day) +
					"/" + String.valueOf(year) + " 00:00:00 AM' AND '" + String.valueOf(month) + "/" + String.valueOf(day) + "/" + String.valueOf(year) + " 11:59:59 PM' ";
				CommandChannelCommand command = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_SQL_QUERY, server.getConnection(), 0, 0, 0,
						"SELECT TOP (100) PERCENT dbo.VideoFilesLog.LogID, dbo.VideoFilesLog.LogTypeID, dbo.VideoFilesLog.FileID, dbo.VideoFiles.CameraID, convert(varchar, dbo.VideoFilesLog.StartTime, 120) AS [LogTime], " +
							"CONVERT(varchar, dbo.VideoFilesLog.StartTime, 108) AS StartTime, dbo.VideoFilesLog.StartFrame, " +
							"dbo.VideoFilesLog.EndFrame - dbo.VideoFilesLog.StartFrame AS FrameCount, " +
							"DATEDIFF(second, dbo.VideoFilesLog.StartTime, dbo.VideoFilesLog.EndTime) AS Duration, " +
							"dbo.CameraZones.Name AS ZoneName, dbo.CameraZones.Triggered, dbo.CameraZones.ZoneType " +
							"FROM dbo.VideoFilesLog RIGHT OUTER JOIN " +
							"dbo.VideoFiles ON dbo.VideoFilesLog.FileID = dbo.VideoFiles.FileID " +
							"LEFT OUTER JOIN dbo.CameraZones ON dbo.VideoFilesLog.ZoneIDs = dbo.CameraZones.ZoneID " +
							whereClause + "ORDER BY dbo.VideoFilesLog.StartTime;", "", "");
				NetworkResponse response2 = NetworkIO.send(command, server.getConnection().getCommandSocketAddress());
				if (response2.getResultCode() == 2){
					items = response2.getAlarmLog();
				}
			}
		}
		return items;
	}

	/**
	 * Loads video log items
	 * @param server The server that the video belongs to
	 * @param camera The camera that the video belongs to
	 * @param day The day for which to retrieve videos
	 * @param context The context
	 * @param log The log type
	 * @return An array list of video log items
	 */
	public static ArrayList<AlarmLogItem> getVideoLog(Server server, Camera camera, Calendar day, Context context, int log){
		// The log type is part of the cache name, so each type is cached separately for the same
		// camera and day.
		ArrayList<AlarmLogItem> logs = new ArrayList<AlarmLogItem>();
		//read cache file
		logs = getVideoLogFromCache(server, camera, day, context, log);
		//if data is not previously cached...
		if (logs.size() == 0){
			// Also reached when a day truly has no entries, so empty days are requested again on
			// every call.
			logs = getVideoLogFromServer(server, camera, day, context, log);
		}
		return logs;
	}

	/**
	 * Reads a video log from the cache
	 * @param server The server
	 * @param camera The camera
	 * @param day The day
	 * @param context The context
	 * @param log The log type
	 * @return A log of videos
	 */
	public static ArrayList<AlarmLogItem> getVideoLogFromCache(Server server, Camera camera, Calendar day, Context context, int log){
		// Key is the year, "_", the day of the year, "_", then the camera ID. Day 45 with camera 7
		// gives "<year>_45_7". Writers must build the key exactly this way.
		String key = String.valueOf(String.valueOf(day.get(Calendar.YEAR)) + "_" + String.valueOf(day.get(Calendar.DAY_OF_YEAR))) + "_" + String.valueOf(camera.getID());
		ArrayList<AlarmLogItem> items = new ArrayList<AlarmLogItem>();
		//read cache file
		String logData = Cache.getString(context, String.format(LOG_CACHE, String.valueOf(log)), key, "");
		//if data is previously cached...
		if (logData.length() > 0){
			//parse the data
			items = XMLParser.parseAlarmLogData(logData);
		}
		return items;
	}

	/**
	 * Reads video log from server
	 * @param server The server
	 * @param camera The camera
	 * @param day The day
	 * @param context The context (for caching)
	 * @param log The log type
	 * @return An array list of video log items
	 */
	public static ArrayList<AlarmLogItem> getVideoLogFromServer(Server server, Camera camera, Calendar day, Context context, int log){
		// Servers below SECURE_VERSION skip the request and always get an empty list here.
		ArrayList<AlarmLogItem> logs = new ArrayList<AlarmLogItem>();
		int year = day.get(Calendar.YEAR);
		// Zero-based Calendar.MONTH is shifted to 1 to 12 for the month/day/year literals below.
		int month = day.get(Calendar.MONTH) + 1;
		int date = day.get(Calendar.DATE);
		String d = String.valueOf(month) + "/" + String.valueOf(date) +	"/" + String.valueOf(year);
		if (Utils.isAtLeastVersion(server.getVersion(), SECURE_VERSION)){
			StringBuilder query = new StringBuilder();
			query.append("SELECT TOP (100) PERCENT dbo.VideoFilesLog.LogID, dbo.VideoFilesLog.LogTypeID, dbo.VideoFilesLog.FileID, dbo.VideoFiles.CameraID, " +
				"convert(varchar, dbo.VideoFilesLog.StartTime, 120) AS [LogTime], CONVERT(varchar, dbo.VideoFilesLog.StartTime, 109) ");
			query.append("AS StartTime, dbo.VideoFilesLog.StartFrame, ");
			query.append("dbo.VideoFilesLog.EndFrame - dbo.VideoFilesLog.StartFrame AS FrameCount, ");
			query.append("DATEDIFF(second, dbo.VideoFilesLog.StartTime, dbo.VideoFilesLog.EndTime) AS Duration, dbo.VideoFilesLog.ZoneIDs ");
			query.append("FROM dbo.VideoFilesLog RIGHT OUTER JOIN ");
			query.append("dbo.VideoFiles ON dbo.VideoFilesLog.FileID = dbo.VideoFiles.FileID ");
			query.append("WHERE dbo.VideoFiles.CameraID = " + String.valueOf(camera.getID()) + " AND dbo.VideoFilesLog.StartTime BETWEEN " + "'" +
				String.valueOf(month) + "/" + String.valueOf(date)+ "/" + String.valueOf(year) + " 00:00:00 AM' AND " + "'" +
				String.valueOf(month) + "/" + String.valueOf(date)+ "/" + String.valueOf(year) + " 11:59:59 PM' ");
			// A log type of 1 or less adds no type filter, so every log type for the camera and
			// day is returned.
			if (log > 1) {
				query.append("AND dbo.VideoFilesLog.LogTypeID = " + String.valueOf(log) + " ");
			}
			query.append("ORDER BY dbo.VideoFilesLog.StartTime;");
			// The query travels as the string argument of the command. The numeric arguments stay
			// 0.
			CommandChannelCommand command = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_SQL_QUERY, server.getConnection(), 0, 0, 0, query.toString(), "", "");
			NetworkResponse response = NetworkIO.send(command, server.getConnection().getCommandSocketAddress());
			if (response.getResultCode() == 2){
				logs = response.getAlarmLog();
				//if the day for the request is not the current day...
				if (!(day.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR))){
					//cache the logs
					String key = String.valueOf(String.valueOf(day.get(Calendar.YEAR)) + "_" + String.valueOf(day.get(Calendar.DAY_OF_YEAR))) + "_" + String.valueOf(camera.getID());
					// Today's results are never cached, so later calls for today fetch again. The
					// check compares only the day of the year.
					Cache.putString(context, String.format(LOG_CACHE, String.valueOf(log)), key, response.getString());
				}
			}
		}
		return logs;
	}

	/**
	 * Finds motion log items belonging to the given day
	 * @param server The server that the log items belong to
	 * @param camera The camera that the log items belong to
	 * @param day The day for which the logs should be retrieved
	 * @param context The context used to load/save cache data
	 * @return The alarm log items
	 */
	public static ArrayList<AlarmLogItem> getMotionLog(Server server, Camera camera, Calendar day, Context context){
		// Today's log bypasses the cache entirely. Other days try the cache first.
		ArrayList<AlarmLogItem> items = new ArrayList<AlarmLogItem>();
		//if the day is not the current day...
		if (!(day.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR))){
			//get data from the cache
			items = getMotionLogFromCache(camera, day, context);
		}
		//if data was not available from the cache...
		if (items.size() <= 0){
			// Also runs when the cache read returned nothing, including days that were cached as
			// empty.
			items = getMotionLogFromServer(server, camera, day, context);
		}
		return items;
	}

	/**
	 * Gets motion log data from server
	 * @param server The server to retrieve the log data from
	 * @param camera The camera to retrieve the log data from
	 * @param day The day to use for the log data retrieval
	 * @param context The context (used for caching the data)
	 * @return The alarm log data retrieved from the server
	 */
	public static ArrayList<AlarmLogItem> getMotionLogFromServer(Server server, Camera camera, Calendar day, Context context){
		ArrayList<AlarmLogItem> alarmlog = new ArrayList<AlarmLogItem>();
		int year = day.get(Calendar.YEAR);
		int month = day.get(Calendar.MONTH) + 1;
		int date = day.get(Calendar.DATE);
		// Month/day/year string without zero padding, passed as the command's text argument. March
		// 5 gives "3/5/<year>".
		String d = String.valueOf(month) + "/" + String.valueOf(date) +	"/" + String.valueOf(year);
		//request the motion log from the server and wait for the response
		NetworkResponse response = NetworkIO.send(new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_GET_DAILY_MOTION_LOG_BY_USER, server.getConnection(), camera.getID(), 0, 0, d, "", ""), server.getConnection().getCommandSocketAddress());
		//if the request was successful...
		if (response.getResultCode() == 2){
			// Cached under the same day-and-camera key format that getMotionLogFromCache reads.
			alarmlog = response.getAlarmLog();
			//if the day for the request is not the current day...
			if (!(day.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR))){
				//cache the motion log
				Cache.putString(context, MOTION_LOG_CACHE, String.valueOf(String.valueOf(day.get(Calendar.YEAR)) + "_" + String.valueOf(day.get(Calendar.DAY_OF_YEAR))) + "_" + String.valueOf(camera.getID()), response.getString());
			}
		}else{
			//SQL version...
			if (!Utils.isAtLeastVersion(server.getVersion(), SECURE_VERSION)){
				//get the SQL for the motion log
				String sql = "WHERE dbo.VideoFiles.CameraID = " + String.valueOf(camera.getID()) +
					" AND dbo.VideoFilesLog.StartTime BETWEEN " + "'" + String.valueOf(month) + "/" + String.valueOf(date)+ "/" + String.valueOf(year) + " 00:00:00 AM' AND " +
					"'" + String.valueOf(month) + "/" + String.valueOf(date)+ "/" + String.valueOf(year) + " 11:59:59 PM' ";
				CommandChannelCommand command = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_SQL_QUERY, server.getConnection(), 0, 0, 0,
					"SELECT TOP (100) PERCENT dbo.VideoFilesLog.LogID, dbo.VideoFilesLog.LogTypeID, dbo.VideoFilesLog.FileID, dbo.VideoFiles.CameraID, " +
						"convert(varchar, dbo.VideoFilesLog.StartTime, 120) AS [LogTime], CONVERT(varchar, dbo.VideoFilesLog.StartTime, 109) AS StartTime, dbo.VideoFilesLog.StartFrame, " +
						"dbo.VideoFilesLog.EndFrame - dbo.VideoFilesLog.StartFrame AS FrameCount, " +
						"DATEDIFF(second, dbo.VideoFilesLog.StartTime, dbo.VideoFilesLog.EndTime) AS Duration, " +
						"dbo.CameraZones.Name AS ZoneName, dbo.CameraZones.Triggered, dbo.CameraZones.ZoneType " +
						"FROM dbo.VideoFilesLog RIGHT OUTER JOIN " +
						"dbo.VideoFiles ON dbo.VideoFilesLog.FileID = dbo.VideoFiles.FileID LEFT OUTER JOIN " +
						"dbo.CameraZones ON dbo.VideoFilesLog.ZoneIDs = dbo.CameraZones.ZoneID " +
						sql + "ORDER BY dbo.VideoFilesLog.StartTime;", "", "");
				//get a response for the motionlog request
				NetworkResponse motionLogResponse = NetworkIO.send(command, server.getConnection().getCommandSocketAddress());
				//if the request was successful...
				if (motionLogResponse.getResultCode() == 2){
					//parse the response
					alarmlog = motionLogResponse.getAlarmLog();
					//if the day for the request is not the current day...
					if (!(day.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR))){
						//cache the motion log
						Cache.putString(context, MOTION_LOG_CACHE, String.valueOf(String.valueOf(day.get(Calendar.YEAR)) + "_" + String.valueOf(day.get(Calendar.DAY_OF_YEAR))) + "_" + String.valueOf(camera.getID()), motionLogResponse.getString());
					}
				}
			}
		}
		// Both the primary and fallback responses are cached under MOTION_LOG_CACHE, so the cache
		// parser must accept either.
		return alarmlog;
	}

	/**
	 * Gets motion log data from cache
	 * @param camera The camera to retrieve the log data from
	 * @param day The day to use to retrieve the log data
	 * @param context The context to use to retrieve the log data
	 * @return The alarm log items retrieved from cache
	 */
	public static ArrayList<AlarmLogItem> getMotionLogFromCache(Camera camera, Calendar day, Context context){
		// Must match the key built in getMotionLogFromServer. The format is year, "_", day of the
		// year, "_", then camera ID.
		String key = String.valueOf(String.valueOf(day.get(Calendar.YEAR)) + "_" + String.valueOf(day.get(Calendar.DAY_OF_YEAR))) + "_" + String.valueOf(camera.getID());
		ArrayList<AlarmLogItem> items = new ArrayList<AlarmLogItem>();
		//read cache file
		String logData = Cache.getString(context, MOTION_LOG_CACHE, key, "");
		//if data is previously cached...
		if (logData.length() > 0){
			//parse the data
			items = XMLParser.parseAlarmLogData(logData);
		}
		return items;
	}

	/**
	 * Finds all active servers other than the currently connected one
	 * @param server The server that is sharing to other servers
	 * @return The array of servers that can be connected to
	 */
	public static ArrayList<ConnectionInfoEx> getSharedServers(Server server){
		// Not cached. Each call queries the server.
		ArrayList<ConnectionInfoEx> servers = new ArrayList<ConnectionInfoEx>();
		//escape quotes so the address stays a single SQL literal
		String excludedServer = "dbo.Servers.IPAddress <> '" + server.getConnection().getAddress().replace("'", "''") + "';";
		CommandChannelCommand command = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_SQL_QUERY, server.getConnection(), 0, 0, 0,
			"SELECT dbo.Servers.ServerID, dbo.Servers.ServerName, dbo.Servers.IPAddress, dbo.Servers.DefaultPort, dbo.Servers.CommandPort, dbo.WA_Location_Server.WA_IP AS WanAddress, " +
				"dbo.WA_Location_Server.DefaultPort AS WanDataPort, dbo.WA_Location_Server.CommandPort AS WanCommandPort " +
				"FROM dbo.Servers LEFT OUTER JOIN " +
				"dbo.WA_Location_Server ON dbo.Servers.ServerID = dbo.WA_Location_Server.ServerID " +
				"WHERE dbo.Servers.Active = 1 AND " + excludedServer, "", "");
		// Only active servers whose address differs from the current connection's are returned.
		NetworkResponse response = NetworkIO.send(command, server.getConnection().getCommandSocketAddress());
		if (response.getResultCode() == 2)
		{
			// The current connection's user name and password are handed over for every listed
			// server.
			servers = response.getSharedServerAddresses(server.getConnection().getUserName(), server.getConnection().getPassword());
		}
		return servers;
	}

	//SERVER HELPERS---------------------------------------------------------------------------------------------------------
	/**
	 * Determines if the address and command port are usable
	 * @param address The address
	 * @param dataPort The data port
	 * @param commandPort The command port
	 * @return True if the address is valid and false if not
	 */
	private static boolean isValidAddress(String address, int dataPort, int commandPort){
		// The data port is accepted but not checked; only a non-empty address and a positive
		// command port are required. A null address throws.
		return ((address.length() > 0) && (commandPort > 0));
	}

	/**
	 * Determines if the specified connection can be contacted with the username and password
	 * @param connection The connection
	 * @return True if the connection is reachable and false if not
	 */
	private static boolean isReachable(ServerConnection connection){
		// Any exception during the probe counts as unreachable, so callers never see it.
		boolean reachable = false;
		try {
			NetworkResponse response = NetworkIO.send(new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_SERVER_CONNECTION_TEST, connection, 0, 0, 0, "", "", ""), connection.getCommandSocketAddress());
			// This probe treats result code 1 as success, unlike the code 2 used by the data
			// requests.
			if (response.getResultCode() == 1) {
				reachable = true;
			}
		} catch(Exception ex){}
		return reachable;
	}

	/**
	 * Orders layouts by ascending priority. Equal priorities compare as 0, and Collections.sort is
	 * stable, so tied layouts keep the server's order.
	 */
	private static class PriorityComparator implements Comparator<Layout>{
		@Override
		public int compare(Layout one, Layout two){
			return (one.getPriority() < two.getPriority()) ? -1 : (one.getPriority() > two.getPriority()) ? 1 : 0;
		}
	}
}
