/*
 * Turns XML replies from the server into data objects: each public static method builds a private
 * parser instance over one response string, walks the DOM for a fixed element name, and reads
 * child element text through the shared getValue helpers. The helpers search the descendants of a
 * row element, or the whole document when the row is null, and return the first text child of the
 * first match, or "" when nothing matches. The numeric and boolean helpers turn "" into 0 or false
 * but throw on other unparseable text. Most public methods wrap their loop in a catch-all, so a
 * failure mid-list returns the rows built so far instead of throwing. The string-taking variants
 * wrap the text in a NetworkResponse with no exception and delegate.
 */
package com.welvonex.vimobile.tcpchannel;

import com.welvonex.vimobile.data.AlarmLogItem;
import com.welvonex.vimobile.data.Camera;
import com.welvonex.vimobile.data.ConnectionInfoEx;
import com.welvonex.vimobile.data.Door;
import com.welvonex.vimobile.data.DoorState;
import com.welvonex.vimobile.data.EnterpriseObject;
import com.welvonex.vimobile.data.FacilityMap;
import com.welvonex.vimobile.data.FacilityMapItem;
import com.welvonex.vimobile.data.Layout;
import com.welvonex.vimobile.data.PlaybackInfo;
import com.welvonex.vimobile.data.PlaybackInfoEx;
import com.welvonex.vimobile.data.Server;
import com.welvonex.vimobile.data.SystemLogItem;
import com.welvonex.vimobile.data.TaskCondition;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Instances exist only inside the static methods; each one holds a single parsed document and is
 * never shared between responses.
 */
public class XMLParser {
	
	@SuppressWarnings("unused")
	private static final String TAG = XMLParser.class.getSimpleName();
    
	private final String mXml;
	/**
	 * Null when parsing failed; each instance helper checks it first and returns "", 0, 0.0 or
	 * false, while public methods that skip the check hit a NullPointerException on
	 * getElementsByTagName that their catch block absorbs.
	 */
	private final Document mXmlDoc;
	
	private XMLParser(String xml) {
		mXml = xml;
		
		Document doc = null;
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // The features must be set on the factory before newDocumentBuilder, since a builder takes
        // the factory's settings at the moment it is created.
        disableExternalEntities(docBuilderFactory);
        try {
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(xml));
            doc = docBuilder.parse(inputSource);
        } catch (Exception e) {
            // Malformed or empty input lands here; leaving the document null is how the rest of
            // the class detects a parse failure.
            doc = null;
        } finally {
        	// Assigned in finally so the final field gets its value on both the success and the
        	// failure path.
        	mXmlDoc = doc;
        }

	}
	
	// Turns off resolving of external entities and DTDs where the parser supports it
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd"
		};
		for (String feature : features) {
			try {
				// A parser that rejects a feature name throws here; the loop carries on with the
				// next name, and parsing proceeds with that feature at its default.
				factory.setFeature(feature, false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
		}
	}
	
	/**
	 * Looks up tag str among all descendants of item, at any depth and in document order, and
	 * returns the text of the first match; a null item widens the search to the whole document,
	 * and a missing tag gives "". Because the search is not limited to direct children, a
	 * same-named element nested inside an earlier child is found first.
	 */
	private String getValue(Element item, String str) {
		if (mXmlDoc == null) {
			return "";
		}
		
        NodeList n = (item == null) ? (mXmlDoc.getElementsByTagName(str)) : (item.getElementsByTagName(str));
        return this.getElementValue(n.item(0));
    }
	
	/**
	 * Returns the value of the first text child only, so <Name>abc</Name> gives "abc" and <Name/>
	 * gives "". Text held in a CDATA section is a different node type and is skipped, and text
	 * that follows a nested child element is not joined to the first run.
	 */
	private final String getElementValue(Node elem) {
		if (mXmlDoc == null) {
			return "";
		}
		
        Node child;
        if (elem != null) {
            if (elem.hasChildNodes()) {
                for (child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                }
            }
        }
        return "";
    }
	
	/**
	 * Maps a reply to a status code: 0 when the transport reported an exception, 1 when the first
	 * string element reads "ok", 3 for "login error" (both case-insensitive), 2 for any other
	 * parsed document, and -1 when the XML could not be parsed. The exception check comes first,
	 * so the body of a failed request is never parsed.
	 */
	public static int parseResultCode(NetworkResponse response) {
		if (response.getException() != null) {
			return 0;
		}
		
		XMLParser parser = new XMLParser(response.getString());
		String xmlStr = parser.getValue(null, "string");
        if (xmlStr.equalsIgnoreCase("ok")) {
            return 1;
        } else if (xmlStr.equalsIgnoreCase("login error")) {
            return 3;
        }
        // An unparsed document also reaches this point, because getValue returns "" for it, so
        // this null check is what separates 2 from -1.
        if (parser.mXmlDoc != null) {
            return 2;
        } else { //  parse error
        	return -1;
        }
    }
	
	/**
	 * Builds one Camera per CameraInformation element and stamps each with the given serverID.
	 * Rows whose ID is missing or not positive are skipped, and a repeated ID keeps only its first
	 * row. A malformed numeric field, or a boolean field holding text other than true, false or an
	 * integer, throws and ends the loop, returning the cameras added before that row.
	 */
	public static ArrayList<Camera> parseCameraList(NetworkResponse response, int serverID) {
		ArrayList<Camera> cameraList = new ArrayList<Camera>();
        XMLParser parser = new XMLParser(response.getString());
        try {
        	// Used only for membership tests, giving a constant-time duplicate check per row.
        	Set<Integer> idSet = new LinkedHashSet<Integer>();
        	NodeList camList = parser.mXmlDoc.getElementsByTagName("CameraInformation"); /** return XML of camera info **/
            for (int i = 0; i < camList.getLength(); ++i) {
                Element item = (Element) camList.item(i);
                int camID = parser.getIntValue(item, "ID");
                // getIntValue returns 0 for an absent ID tag, so this test also drops rows that
                // have no ID.
                if (camID <= 0) {
                    continue;
                }
                
                String camName = parser.getValue(item, "Name");
                int camFrameWidth = parser.getIntValue(item, "FrameWidth");
                int camFrameHeight = parser.getIntValue(item, "FrameHeight");
                String camVideoFourcc = parser.getValue(item, "VideoFourcc");
                boolean camIsPtz = parser.getBooleanValue(item, "IsPTZ");
                boolean camActive = parser.getBooleanValue(item, "Active");
                double camFrameRate = parser.getDoubleValue(item, "FrameRate");
                String camDesc = parser.getValue(item, "Description");
                boolean camLive = parser.getBooleanValue(item, "Live");
                boolean camPlayback = parser.getBooleanValue(item, "Playback");
                boolean camPtz = parser.getBooleanValue(item, "Ptz");
                Camera camera = new Camera(camID, camName, serverID, camDesc, camIsPtz, camLive, camPlayback, camPtz, camActive, camFrameWidth, camFrameHeight);
                // Example: IDs 3, 5, 3 yield two cameras, and the second row with ID 3 is
                // discarded even if its other fields differ.
                if (!idSet.contains(camID)) {
                	idSet.add(camID);
                	cameraList.add(camera);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
		return cameraList;
	}
	
	/**
	 * Wraps the text in a response with no exception so it takes the same path as a network reply;
	 * getBytes uses the platform default charset.
	 */
	public static ArrayList<Camera> parseCameraData(String xmlData, int serverID) {
		NetworkResponse response = new NetworkResponse(xmlData.getBytes(), null);
		return XMLParser.parseCameraList(response, serverID);
	}
	
	/**
	 * Only the last DoorItem decides the result, because each row overwrites doorState; with no
	 * rows or an unparsed document, the initial DoorState(-1) is returned.
	 */
	public static DoorState parseDoorState(NetworkResponse response) {
		XMLParser parser = new XMLParser(response.getString());
		DoorState doorState = new DoorState(-1);
		try {
			NodeList doorList = parser.mXmlDoc.getElementsByTagName("DoorItem"); /** return XML of door info **/
			for (int i = 0; i < doorList.getLength(); ++i) {
                Element item = (Element) doorList.item(i);
                int doorID = parser.getIntValue(item, "DoorID");
                String doorName = parser.getValue(item, "DoorName");
                int serverID = parser.getIntValue(item, "ServerID");
                int cameraID = parser.getIntValue(item, "CameraID");
                String deviceAddressID = parser.getValue(item, "DeviceAddressID");
                // getBooleanValue accepts true or false in any case, or an integer, so "1" maps to
                // 1 and "0" to 0.
                int doorOpen = parser.getBooleanValue(item, "DoorOpen") ? 1 : 0;
                int doorLocked = parser.getBooleanValue(item, "DoorLocked") ? 1 : 0;
                int doorAlarmed = parser.getBooleanValue(item, "DoorAlarmed") ? 1 : 0;
                
                doorState = new DoorState(doorOpen, doorLocked, doorAlarmed);
			}
		} catch (Exception e) {
            e.printStackTrace();
        }
		return doorState;
	}
	
	/**
	 * One Door per DoorItem element, in document order; a non-numeric DoorID, ServerID or CameraID
	 * throws and returns the doors built so far.
	 */
	public static ArrayList<Door> parseDoorList(NetworkResponse response) {
        ArrayList<Door> doorList = new ArrayList<Door>();
        XMLParser parser = new XMLParser(response.getString());
        try {
        	NodeList list = parser.mXmlDoc.getElementsByTagName("DoorItem"); /** return XML of door info **/
            for (int i = 0; i < list.getLength(); ++i) {
                Element item = (Element) list.item(i);
                int doorID = parser.getIntValue(item, "DoorID");
                String doorName = parser.getValue(item, "DoorName");
                int serverID = parser.getIntValue(item, "ServerID");
                int cameraID = parser.getIntValue(item, "CameraID");
                String deviceAddressID = parser.getValue(item, "DeviceAddressID");
                Door door = new Door(doorID, doorName, serverID, cameraID, deviceAddressID);
                doorList.add(door);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return doorList;
    }
	
	/**
	 * Delegates to parseDoorList, where each Door takes its ServerID from its own row.
	 */
	public static ArrayList<Door> parseDoorData(String xmlData, int serverID) {
		NetworkResponse response = new NetworkResponse(xmlData.getBytes(), null);
		return XMLParser.parseDoorList(response);
	}
	
    /**
     * One Layout per Table row; absent numeric fields become 0 and absent flags false, while
     * malformed ones end the list at that row. CameraList is kept as raw text and is not split
     * here.
     */
    public static ArrayList<Layout> parseLayoutList(NetworkResponse response) {
        ArrayList<Layout> layoutList = new ArrayList<Layout>();
        XMLParser parser = new XMLParser(response.getString());
        try {
        	NodeList list = parser.mXmlDoc.getElementsByTagName("Table");
            for (int i = 0; i < list.getLength(); ++i) {
                Element item = (Element) list.item(i);
                int lid = parser.getIntValue(item, "LayoutID");
                int sid = parser.getIntValue(item, "ServerID");
                int lctype = parser.getIntValue(item, "LayoutType");
                String lname = parser.getValue(item, "Name");
                String ltdesc = parser.getValue(item, "Description");
                String lclist = parser.getValue(item, "CameraList");
                boolean ldefault = parser.getBooleanValue(item, "LayoutDefault");
                boolean lsdefault = parser.getBooleanValue(item, "SystemDefault");
                boolean lsecurity = parser.getBooleanValue(item, "EnableSecurity");
                int lpriority = parser.getIntValue(item, "Priority");
                int luserid = parser.getIntValue(item, "UserID");
                Layout layout = new Layout(lid, lname, sid, ltdesc, lctype, lclist, ldefault, lsdefault, lsecurity, lpriority, luserid);
                layoutList.add(layout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layoutList;
    }
    
    public static ArrayList<Layout> parseLayoutData(String xmlData) {
		NetworkResponse response = new NetworkResponse(xmlData.getBytes(), null);
		return XMLParser.parseLayoutList(response);
	}
    
    /**
     * One FacilityMap per Table row, with the same absent-as-zero rule; an unparsed document ends
     * in a caught NullPointerException and an empty list.
     */
    public static ArrayList<FacilityMap> parseMapList(NetworkResponse response) {
        ArrayList<FacilityMap> mapList = new ArrayList<FacilityMap>();
        XMLParser parser = new XMLParser(response.getString());
        try {
        	NodeList list = parser.mXmlDoc.getElementsByTagName("Table");
            for (int i = 0; i < list.getLength(); ++i) {
                Element map = (Element) list.item(i);
                int facimapID = parser.getIntValue(map, "FaciMapID");
                String facilityName = parser.getValue(map, "FacilityName");
                int width = parser.getIntValue(map, "Width");
                int height = parser.getIntValue(map, "Height");
                int serverID = parser.getIntValue(map, "ServerID");
                FacilityMap fmap = new FacilityMap(facimapID, facilityName, serverID, width, height);
                mapList.add(fmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapList;
    }
    
    public static ArrayList<FacilityMap> parseMapData(String xmlData) {
		NetworkResponse response = new NetworkResponse(xmlData.getBytes(), null);
		return XMLParser.parseMapList(response);
	}
    
	/**
	 * String entry point for parseTaskList, wrapping the text as a response that carries no
	 * exception.
	 */
	public static ArrayList<TaskCondition> parseTaskData(String xmlData) {
		NetworkResponse response = new NetworkResponse(xmlData.getBytes(), null);
		return XMLParser.parseTaskList(response);
	}
	
    /**
     * One TaskCondition per Table row; the three integer and two string parameters are handed to
     * the constructor as read, and Active is boxed to Boolean for it.
     */
    public static ArrayList<TaskCondition> parseTaskList(NetworkResponse response) {
        ArrayList<TaskCondition> taskList = new ArrayList<TaskCondition>();
        XMLParser parser = new XMLParser(response.getString());
        try {
        	NodeList list = parser.mXmlDoc.getElementsByTagName("Table");
            for (int i = 0; i < list.getLength(); ++i) {
                Element item = (Element) list.item(i);
                int conditionID = parser.getIntValue(item, "ConditionID");
                int taskID = parser.getIntValue(item, "TaskID");
                int serverID = parser.getIntValue(item, "ServerID");
                String name = parser.getValue(item, "Name");
                int type = parser.getIntValue(item, "Type");
                Boolean active = parser.getBooleanValue(item, "Active");
                int int1 = parser.getIntValue(item, "IntParameter_1");
                int int2 = parser.getIntValue(item, "IntParameter_2");
                int int3 = parser.getIntValue(item, "IntParameter_3");
                String str1 = parser.getValue(item, "StrParameter_1");
                String str2 = parser.getValue(item, "StrParameter_2");
                TaskCondition task = new TaskCondition(conditionID, taskID, serverID, name, type, active, int1, int2, int3, str1, str2);
                taskList.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskList;
    }
		
	/**
	 * Returns null only when the XML failed to parse, "" when it parsed but had no Table rows, and
	 * otherwise the MapData text of the last row.
	 */
	public static String parseMapImage(NetworkResponse response) {
		String mapData = "";
		XMLParser parser = new XMLParser(response.getString());
		if (parser.mXmlDoc == null) {
			return null;
		}	//  return null if parse error
		
		try {
			NodeList list = parser.mXmlDoc.getElementsByTagName("Table");
			for (int i = 0; i < list.getLength(); ++i) {
				Element facimap = (Element) list.item(i);
				// Unlike getIntValue, Integer.parseInt throws on "", so a row with a missing or
				// non-numeric FaciMapID ends the loop before its MapData is read, leaving mapData
				// at the previous row's value.
				int facimapID = Integer.parseInt(parser.getValue(facimap, "FaciMapID"));
				mapData = parser.getValue(facimap, "MapData");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mapData;
	}
	
	/**
	 * Every numeric field except DisplayOrder is read with Integer.parseInt, so any one of them
	 * missing or malformed throws, and the list stops at that row; DisplayOrder alone may be
	 * absent.
	 */
	public static ArrayList<FacilityMapItem> parseMapItems(NetworkResponse response) {
		ArrayList<FacilityMapItem> mapItems = new ArrayList<FacilityMapItem>();
		XMLParser parser = new XMLParser(response.getString());
		if (parser.mXmlDoc == null) {
			return mapItems;
		}
		
		try {
			NodeList list = parser.mXmlDoc.getElementsByTagName("Table");
			for (int i = 0; i < list.getLength(); ++i) {
				Element item = (Element) list.item(i);
				int itemID = Integer.parseInt(parser.getValue(item, "ItemID"));
				int facimapID = Integer.parseInt(parser.getValue(item, "FaciMapID"));
				int linkID = Integer.parseInt(parser.getValue(item, "LinkID"));
				int iLinkType = Integer.parseInt(parser.getValue(item, "iLinkType"));
				int iX = Integer.parseInt(parser.getValue(item, "iX"));
				int iY = Integer.parseInt(parser.getValue(item, "iY"));
				boolean active = parser.getBooleanValue(item, "Active");
				boolean bRange = parser.getBooleanValue(item, "bRange");
				int iDirection = Integer.parseInt(parser.getValue(item, "iDirection"));
				int iLength = Integer.parseInt(parser.getValue(item, "iLength"));
				String strData = parser.getValue(item, "strData");
				String DisplayOrderStr = parser.getValue(item, "DisplayOrder");
				// An empty DisplayOrder becomes 0, so "" gives 0 and "7" gives 7; a non-numeric
				// value still throws.
				int DisplayOrder = (DisplayOrderStr != null && !DisplayOrderStr.equals("")) ? Integer.parseInt(DisplayOrderStr) : 0;
				FacilityMapItem mapItem = new FacilityMapItem(itemID, facimapID, linkID, iLinkType, iX, iY, active, bRange, iDirection, iLength, strData, DisplayOrder);
				mapItems.add(mapItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mapItems;
	}
	
	public static ArrayList<FacilityMapItem> parseMapItemData(String xmlData) {
		NetworkResponse response = new NetworkResponse(xmlData.getBytes(), null);
		return XMLParser.parseMapItems(response);
	}
	
	/**
	 * Each Table row becomes an address built from IPAddress and CommandPort. An empty or
	 * non-numeric port throws in parseInt, and InetSocketAddress rejects a port outside 0 to 65535
	 * with IllegalArgumentException; either one ends the list with the addresses gathered so far.
	 */
	public static ArrayList<InetSocketAddress> parseServerAddresses(NetworkResponse response) {
		ArrayList<InetSocketAddress> addresses = new ArrayList<InetSocketAddress>();
		XMLParser parser = new XMLParser(response.getString());
		if (parser.mXmlDoc == null) {
			return addresses;
		}
		
		try {
			NodeList list = parser.mXmlDoc.getElementsByTagName("Table");
			for (int i = 0; i < list.getLength(); ++i) {
				Element item = (Element) list.item(i);
				String ipAddress = parser.getValue(item, "IPAddress");
				int commandPortNo = Integer.parseInt(parser.getValue(item, "CommandPort"));
				// This constructor tries to resolve the host name, so a name rather than a literal
				// address can trigger a DNS lookup here; a name that does not resolve yields an
				// unresolved address, not an exception.
				addresses.add(new InetSocketAddress(ipAddress, commandPortNo));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return addresses;
	}
	
	/**
	 * Reads the first ServerInformation element and returns null if the document failed to parse
	 * or if any numeric field, LivePort included, is missing or malformed.
	 */
	public static Server parseServerInfo(NetworkResponse response) {
		Server server = null;
		XMLParser parser = new XMLParser(response.getString());
		try {
			// If no ServerInformation element exists, item is null and getValue falls back to
			// searching the whole document, so same-named tags elsewhere can still fill the
			// fields.
			Element item = (Element) parser.mXmlDoc.getElementsByTagName("ServerInformation").item(0);
			int id = Integer.parseInt(parser.getValue(item, "ID"));
			String name = parser.getValue(item, "Name");
			String version = parser.getValue(item, "Version");
			String serialNumber = parser.getValue(item, "SerialNumber");
			int maxCameras = Integer.parseInt(parser.getValue(item, "MaxCameras"));
			int availableCameras = Integer.parseInt(parser.getValue(item, "AvailableCameras"));
			double cpuUsage = Double.parseDouble(parser.getValue(item, "CPUUsage"));
			long memoryUsage = Long.parseLong(parser.getValue(item, "MemoryUsage"));
			long memoryTotal = Long.parseLong(parser.getValue(item, "MemoryTotal"));
			long diskSpace = Long.parseLong(parser.getValue(item, "DiskSpace"));
			int livePort = Integer.parseInt(parser.getValue(item, "LivePort"));
			server = new Server(id, name, version, maxCameras, availableCameras, cpuUsage, memoryUsage, memoryTotal, diskSpace, serialNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return server;
	}
	
	/**
	 * Same all-or-null rule as parseServerInfo, reading the first ServerInformation element. Flag
	 * uses Boolean.parseBoolean, which is true only for "true" in any case, so "1" reads as false
	 * here, although getBooleanValue would read it as true.
	 */
	public static PlaybackInfo parsePlaybackInfo(NetworkResponse response) {
		PlaybackInfo info = null;
		XMLParser parser = new XMLParser(response.getString());
		try {
			Element item = (Element) parser.mXmlDoc.getElementsByTagName("ServerInformation").item(0);
			int ordinal = Integer.parseInt(parser.getValue(item, "Ordinal"));
			int fileID = Integer.parseInt(parser.getValue(item, "FileID"));
			String fileName = parser.getValue(item, "FileName");
			int serverID = Integer.parseInt(parser.getValue(item, "ServerID"));
			int cameraID = Integer.parseInt(parser.getValue(item, "CameraID"));
			int totalFrames = Integer.parseInt(parser.getValue(item, "TotalFrames"));
			String startTime = parser.getValue(item, "StartTime");
			String endTime = parser.getValue(item, "EndTime");
			int recordingType = Integer.parseInt(parser.getValue(item, "RecordingType"));
			boolean flag = Boolean.parseBoolean(parser.getValue(item, "Flag"));
			int fileManipulationStatus = Integer.parseInt(parser.getValue(item, "FileManipulationStatus"));
			info = new PlaybackInfo(ordinal, fileID, fileName, serverID, cameraID, totalFrames, startTime, endTime, recordingType, flag, fileManipulationStatus);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return info;
	}
	
	/**
	 * Thin wrapper that passes the response text to parseAlarmLogData.
	 */
	public static ArrayList<AlarmLogItem> parseAlarmLog(NetworkResponse response) {
		return XMLParser.parseAlarmLogData(response.getString());
	}
	
	/**
	 * One AlarmLogItem per Table row. Numeric fields follow the getIntValue rule (absent gives 0,
	 * malformed ends the list), while a LogTime that does not parse falls back to the current time
	 * instead of failing the row. StartTime is kept as the raw string.
	 */
	public static ArrayList<AlarmLogItem> parseAlarmLogData(String xmlData) {
		XMLParser parser = new XMLParser(xmlData);
		ArrayList<AlarmLogItem> alarms = new ArrayList<AlarmLogItem>();
		try {
			NodeList list = parser.mXmlDoc.getElementsByTagName("Table");
			for (int i = 0, size = list.getLength(); i < size; ++i) {
				Element item = (Element) list.item(i);
				int id = parser.getIntValue(item, "LogID");
				int typeID = parser.getIntValue(item, "LogTypeID");
				int fileID = parser.getIntValue(item, "FileID");
				int cameraID = parser.getIntValue(item, "CameraID");
				String logTimeString = parser.getValue(item, "LogTime");
				// The single H accepts hours written with one or two digits. Parsing uses the
				// default time zone and is lenient, and parse(String) ignores any text after the
				// matched pattern, so trailing fractional seconds are dropped.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
				Date logTime;
				try {
					 logTime = simpleDateFormat.parse(logTimeString);
				} catch (Exception e) {
					// An empty or badly formatted LogTime lands here; stamping the current time
					// keeps the row instead of dropping it.
					logTime = new Date();
				}
				int startFrame = parser.getIntValue(item, "StartFrame");
				int frameCount = parser.getIntValue(item, "FrameCount");
				int duration = parser.getIntValue(item, "Duration");
				int triggered = parser.getIntValue(item, "Triggered");
				int zoneType = parser.getIntValue(item, "ZoneType");
				String zoneName = parser.getValue(item, "ZoneName");
				String startTime = parser.getValue(item, "StartTime");
				String zoneIDs = parser.getValue(item, "ZoneIDs");
				AlarmLogItem alarm = new AlarmLogItem(id, typeID, fileID, cameraID, logTime, 
						startTime, startFrame, frameCount, duration, zoneName, triggered, zoneType, zoneIDs);
				alarms.add(alarm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return alarms;
	}
	
	public static ArrayList<SystemLogItem> parseSystemLog(NetworkResponse response) {
		return XMLParser.parseSystemLogData(response.getString());
	}
	
	/**
	 * One SystemLogItem per Table row, with the same LogTime fallback as the alarm log; the
	 * LogTime text is passed alongside the parsed Date, so a row that fell back to the current
	 * time still carries the server's string.
	 */
	public static ArrayList<SystemLogItem> parseSystemLogData(String xmlData) {
		XMLParser parser = new XMLParser(xmlData);
		ArrayList<SystemLogItem> logs = new ArrayList<SystemLogItem>();
		try {
			NodeList list = parser.mXmlDoc.getElementsByTagName("Table");
			for (int i = 0, size = list.getLength(); i < size; ++i) {
				Element item = (Element) list.item(i);
				int id = parser.getIntValue(item, "SystemLogID");
				String logTimeString = parser.getValue(item, "LogTime");
				String logMsg = parser.getValue(item, "LogMsg");
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
				Date logDate;
				try {
					logDate = simpleDateFormat.parse(logTimeString);
				} catch (Exception e) {
					logDate = new Date();
				}
				SystemLogItem log = new SystemLogItem(id, logDate, logMsg, logTimeString);
				logs.add(log);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return logs;
	}

	/**
	 * Reads FileID and FrameIndex from the first Table element; a parse failure, or either field
	 * missing or malformed, returns null. With no Table element, the lookup widens to the whole
	 * document, as in parseServerInfo.
	 */
	public static PlaybackInfoEx parsePlaybackInfoEx(NetworkResponse response) {
		PlaybackInfoEx info = null;
		XMLParser parser = new XMLParser(response.getString());
		try {
			Element item = (Element) parser.mXmlDoc.getElementsByTagName("Table").item(0);
			int fileID = Integer.parseInt(parser.getValue(item, "FileID"));
			int frameIndex = Integer.parseInt(parser.getValue(item, "FrameIndex"));
			info = new PlaybackInfoEx(fileID, frameIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}
	
	/**
	 * One EnterpriseObject per IPCPreset element, built from id and name; PresetID is parsed
	 * strictly, so a missing one ends the list there. An unparsed document returns the empty list
	 * at once.
	 */
	public static ArrayList<EnterpriseObject> parseCameraPresets(NetworkResponse response) {
		ArrayList<EnterpriseObject> presets = new ArrayList<EnterpriseObject>();
		XMLParser parser = new XMLParser(response.getString());
		if (parser.mXmlDoc == null) {
			return presets;
		}
		
		try {
			NodeList list = parser.mXmlDoc.getElementsByTagName("IPCPreset");
			for (int i = 0; i < list.getLength(); ++i) {
				Element item = (Element) list.item(i);
				int id = Integer.parseInt(parser.getValue(item, "PresetID"));
				String name = parser.getValue(item, "PresetName");
				EnterpriseObject preset = new EnterpriseObject(id, name);
				presets.add(preset);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return presets;
	}
	
	/**
	 * One ConnectionInfoEx per Table row; serverName fills both the name argument and the last
	 * argument of the constructor.
	 */
	public static ArrayList<ConnectionInfoEx> parseNetworkAddresses(NetworkResponse response, String userName, String password) {
		ArrayList<ConnectionInfoEx> connections = new ArrayList<ConnectionInfoEx>();
		XMLParser parser = new XMLParser(response.getString());
		if (parser.mXmlDoc == null) {
			return connections;
		}
		
		try {
			NodeList list = parser.mXmlDoc.getElementsByTagName("Table");
			for (int i = 0; i < list.getLength(); ++i) {
				Element item = (Element) list.item(i);
				int serverID = parser.getIntValue(item, "ServerID");
				String serverName = parser.getValue(item, "ServerName");
				String ipAddress = parser.getValue(item, "IPAddress");
				// Missing ports read as 0. The user name and password are passed through unchanged for
				// every row.
				int defaultPort = parser.getIntValue(item, "DefaultPort");
				int commandPort = parser.getIntValue(item, "CommandPort");
				String wanAddress = parser.getValue(item, "WanAddress");
				int wanDataPort = parser.getIntValue(item, "WanDataPort");
				int wanCommandPort = parser.getIntValue(item, "WanCommandPort");
				ConnectionInfoEx connection = new ConnectionInfoEx(serverID, serverName, ipAddress, defaultPort, commandPort, wanAddress, 
						wanDataPort, wanCommandPort, userName, password, serverName);
				connections.add(connection);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return connections;
	}
	
	/**
	 * Returns the CheckSum of the last Table row, since each row overwrites the value. With no
	 * rows, an unparsed document or an absent tag, the result is 0, and a malformed value in a
	 * later row leaves the earlier row's value.
	 */
	public static int parseDataChecksum(NetworkResponse response) {
		int checksum = 0;
		XMLParser parser = new XMLParser(response.getString());
		try {
			NodeList list = parser.mXmlDoc.getElementsByTagName("Table");
			for (int i = 0; i < list.getLength(); ++i) {
				Element item = (Element) list.item(i);
				checksum = parser.getIntValue(item, "CheckSum");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return checksum;
	}
	
	/**
	 * Example: "12" gives 12 and "" gives 0, but "abc" or " 12" with a leading space throws
	 * NumberFormatException, which the calling parse method catches.
	 */
	private int getIntValue(Element item, String str) {
		if (mXmlDoc == null) {
			return 0;
		}
		
		String value = this.getValue(item, str);
		return  (value.equals("")) ? 0 : Integer.parseInt(value);
    }

	/**
	 * Accepts "true" or "false" in any case, then falls back to reading the text as an integer,
	 * where nonzero means true: "1" and "-2" give true, "0" and "" give false, and "yes" throws
	 * NumberFormatException. The fallback runs the same tag lookup a second time through
	 * getIntValue.
	 */
	private boolean getBooleanValue(Element item, String str) {
		if (mXmlDoc == null) {
			return false;
		}
		
        String value = this.getValue(item, str);
        // An absent tag arrives as "" and reads as false without reaching the integer fallback.
        if ((value == null) || value.isEmpty()) {
            return false;
        }
        
        if (value.equalsIgnoreCase("true")) {
            return true;
        } else {
            return value.equalsIgnoreCase("false") ? false : (this.getIntValue(item, str) != 0);
        }
    }
	
	/**
	 * "" gives 0.0 and "29.97" gives 29.97; Double.parseDouble trims surrounding whitespace but
	 * throws on other text such as "n/a".
	 */
	private double getDoubleValue(Element item, String str) {
		if (mXmlDoc == null) {
			return 0.0;
		}
		
        String value = this.getValue(item, str);
        return ((value != null) && !value.isEmpty()) ? Double.parseDouble(value) : 0.0;
    }
    
}
