package com.welvonex.vimobile.tcpchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvonex.vimobile.data.AlarmLogItem;
import com.welvonex.vimobile.data.Camera;
import com.welvonex.vimobile.data.DataManager;
import com.welvonex.vimobile.data.Door;
import com.welvonex.vimobile.data.FacilityMap;
import com.welvonex.vimobile.data.FacilityMapItem;
import com.welvonex.vimobile.data.Layout;
import com.welvonex.vimobile.data.Server;
import com.welvonex.vimobile.data.SystemLogItem;
import com.welvonex.vimobile.data.TaskCondition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkResponseTest {
    private static NetworkResponse reply(String xml) {
        // The second argument is the failure, null for a reply that arrived. getBytes uses the
        // default charset, which makes no difference for these ASCII strings.
        return new NetworkResponse(xml.getBytes(), null);
    }

    @Test
    public void resultCodes() {
        // Expected codes: 1 for a bare string, 3 for a Login Error string even when it is wrapped
        // in another element, 2 for a NewDataSet with rows, and -1 for cut-off or empty XML.
        assertEquals(1, reply("<string>OK</string>").getResultCode());
        assertEquals(3, reply("<r><string>Login Error</string></r>").getResultCode());
        assertEquals(2, reply("<NewDataSet><string>rows</string></NewDataSet>").getResultCode());
        assertEquals(-1, reply("<NewDataSet><Table>").getResultCode());
        assertEquals(-1, new NetworkResponse(new byte[0], null).getResultCode());
        // Null bytes with an exception give 0, not -1, so a request that failed stays apart from a
        // reply that could not be read.
        assertEquals(0, new NetworkResponse(null, new IOException("refused")).getResultCode());
    }

    @Test
    public void serverInfo() {
        Server server = reply("<ServerInformation><ID>4</ID><Name>Site A</Name><Version>5.5.20.4</Version>"
                + "<SerialNumber>SN1</SerialNumber><MaxCameras>16</MaxCameras><AvailableCameras>12</AvailableCameras>"
                + "<CPUUsage>3.5</CPUUsage><MemoryUsage>1024</MemoryUsage><MemoryTotal>8192</MemoryTotal>"
                + "<DiskSpace>500000</DiskSpace><LivePort>0</LivePort></ServerInformation>").getServerInfo();
        assertEquals(4, server.getID());
        assertEquals("Site A", server.getName());
        assertEquals("5.5.20.4", server.getVersion());
        assertEquals(12, server.getAvailableCameras());
        // A delta of 0 works because 3.5 is exactly representable as a double.
        assertEquals(3.5, server.getCpuUsage(), 0);
        assertEquals(500000L, server.getDiskSpace());
        // a missing numeric field loses the whole object
        assertNull(reply("<ServerInformation><ID>4</ID><Name>Site A</Name></ServerInformation>").getServerInfo());
    }

    @Test
    public void cameraListSkipsInvalidAndRepeatedIDs() {
        // Four rows go in with IDs 7, 0, 7, 8. ID 0 is dropped as invalid and the second 7 as a
        // repeat, leaving 2. The first of the repeated IDs wins, since the kept name is Lobby, not
        // Again. The argument 3 becomes every camera's server ID.
        ArrayList<Camera> cameras = reply("<NewDataSet>"
                + "<CameraInformation><ID>7</ID><Name>Lobby</Name><FrameWidth>640</FrameWidth><FrameHeight>480</FrameHeight><IsPTZ>1</IsPTZ><Ptz>true</Ptz></CameraInformation>"
                + "<CameraInformation><ID>0</ID><Name>Invalid</Name></CameraInformation>"
                + "<CameraInformation><ID>7</ID><Name>Again</Name></CameraInformation>"
                + "<CameraInformation><ID>8</ID><Name>Yard</Name><IsPTZ>false</IsPTZ></CameraInformation>"
                + "</NewDataSet>").getCameraList(3);
        assertEquals(2, cameras.size());
        assertEquals("Lobby", cameras.get(0).getName());
        assertEquals(3, cameras.get(0).getServerID());
        assertEquals(640, cameras.get(0).getFrameWidth());
        // IsPTZ accepts 1 as true, and the separate Ptz element gives isPtzPermitted.
        assertTrue(cameras.get(0).isPtz() && cameras.get(0).isPtzPermitted());
        // Yard has no frame size yet still parses, unlike the server info, where a missing number
        // loses the whole object.
        assertEquals(8, cameras.get(1).getID());
        assertFalse(cameras.get(1).isPtz());
    }

    @Test
    public void rowsBecomeModelObjects() {
        // LayoutDefault and several other columns are absent, yet the layout parses. CameraList
        // stays the raw string "7,8".
        ArrayList<Layout> layouts = reply("<NewDataSet><Table><LayoutID>100</LayoutID><ServerID>1</ServerID><LayoutType>4</LayoutType>"
                + "<Name>Hall</Name><Description>2x2</Description><CameraList>7,8</CameraList><Priority>3</Priority></Table></NewDataSet>").getLayoutList();
        assertEquals(1, layouts.size());
        assertEquals("Hall", layouts.get(0).getName());
        assertEquals("2x2", layouts.get(0).getLayoutDescription());
        assertEquals(4, layouts.get(0).getLayoutType());
        assertEquals("7,8", layouts.get(0).getCameraList());

        // FaciMapID becomes the ID and Width the image width.
        ArrayList<FacilityMap> maps = reply("<NewDataSet><Table><FaciMapID>3</FaciMapID><FacilityName>Floor 1</FacilityName>"
                + "<Width>1024</Width><Height>768</Height><ServerID>1</ServerID></Table></NewDataSet>").getMapList();
        assertEquals(3, maps.get(0).getID());
        assertEquals(1024, maps.get(0).getImageWidth());
        assertEquals(1, maps.get(0).getServerID());

        // The two items sit on maps 3 and 4. Only map 3 has a map row, which the DataManager
        // checks below.
        ArrayList<FacilityMapItem> items = reply("<NewDataSet>"
                + "<Table><ItemID>1</ItemID><FaciMapID>3</FaciMapID><LinkID>7</LinkID><iLinkType>0</iLinkType><iX>250</iX><iY>500</iY>"
                + "<Active>true</Active><bRange>false</bRange><iDirection>90</iDirection><iLength>0</iLength><strData></strData></Table>"
                + "<Table><ItemID>2</ItemID><FaciMapID>4</FaciMapID><LinkID>0</LinkID><iLinkType>3</iLinkType><iX>10</iX><iY>20</iY>"
                + "<Active>true</Active><bRange>false</bRange><iDirection>0</iDirection><iLength>0</iLength><strData>Front door</strData></Table>"
                + "</NewDataSet>").getMapItems();
        assertEquals(2, items.size());
        assertEquals(250, items.get(0).getXPos());
        assertEquals(90, items.get(0).getDirection());
        assertEquals("Front door", items.get(1).getData());

        // Doors come in DoorItem elements rather than Table.
        ArrayList<Door> doors = reply("<NewDataSet><DoorItem><DoorID>5</DoorID><DoorName>Front door</DoorName><ServerID>1</ServerID>"
                + "<CameraID>7</CameraID></DoorItem></NewDataSet>").getDoorList();
        assertEquals("Front door", doors.get(0).getName());
        assertEquals(7, doors.get(0).getCameraID());

        // The row carries ConditionID 1 and TaskID 2; getID giving 1 shows the task's ID is the
        // ConditionID.
        ArrayList<TaskCondition> tasks = reply("<NewDataSet><Table><ConditionID>1</ConditionID><TaskID>2</TaskID><ServerID>1</ServerID>"
                + "<Name>Night</Name><Type>0</Type><Active>true</Active></Table></NewDataSet>").getTasks();
        assertEquals(1, tasks.get(0).getID());
        assertEquals("Night", tasks.get(0).getName());

        // the data manager finds them by ID, a map's items by map and a door by name
        DataManager manager = new DataManager(new ArrayList<Server>(), new ArrayList<Camera>(), layouts, maps, items, doors, tasks);
        // Map 3 holds item 1; map 9 holds nothing and gives an empty list rather than null.
        assertEquals(1, manager.getMapItems(3).size());
        assertEquals(0, manager.getMapItems(9).size());
        // An exact name gives the door with DoorID 5; an unknown name gives null.
        assertEquals(5, manager.getDoorByName("Front door").getID());
        assertNull(manager.getDoorByName("Back door"));
        assertEquals(layouts.get(0), manager.getLayout(100));
        // Map 4 has an item but no map row, so getMap gives null: items do not create maps.
        assertNull(manager.getMap(4));
    }

    @Test
    public void logsAndChecksum() {
        // LogTime has the unpadded hour "9:05:07" and is expected to parse as hour 9. The title
        // comes from StartTime as written.
        ArrayList<AlarmLogItem> alarms = reply("<NewDataSet><Table><LogID>11</LogID><LogTypeID>1</LogTypeID><FileID>42</FileID>"
                + "<CameraID>7</CameraID><LogTime>2024-03-05 9:05:07</LogTime><StartTime>09:05:07</StartTime><Duration>90</Duration>"
                + "</Table></NewDataSet>").getAlarmLog();
        assertEquals(1, alarms.size());
        assertEquals(7, alarms.get(0).getCameraID());
        assertEquals("09:05:07", alarms.get(0).getTitle());
        Calendar c = Calendar.getInstance();
        c.setTime(alarms.get(0).getDate());
        assertEquals(9, c.get(Calendar.HOUR_OF_DAY));

        ArrayList<SystemLogItem> logs = reply("<NewDataSet><Table><SystemLogID>9</SystemLogID><LogTime>2024-03-05 14:00:01</LogTime>"
                + "<LogMsg>Service started</LogMsg></Table></NewDataSet>").getSystemLog();
        assertEquals(9, logs.get(0).getID());
        assertEquals("Service started", logs.get(0).getTitle());
        c.setTime(logs.get(0).getDate());
        // 14 shows LogTime is read on a 24-hour clock.
        assertEquals(14, c.get(Calendar.HOUR_OF_DAY));

        // With rows 41 and 42, the result is 42: the last row's value, not the first and not the
        // sum 83.
        assertEquals(42, reply("<NewDataSet><Table><CheckSum>41</CheckSum></Table><Table><CheckSum>42</CheckSum></Table></NewDataSet>").getDataChecksum());
        // A checksum that is not a number gives 0 rather than an exception.
        assertEquals(0, reply("<NewDataSet><Table><CheckSum>x</CheckSum></Table></NewDataSet>").getDataChecksum());
    }
}
