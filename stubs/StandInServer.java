// Stand-in for the video-surveillance server that this app is a client of. It is NOT the real
// server: it was written only from the requests the app sends (its own source) and from
// ../shared/PROTOCOL.md (relative to the project root), to give the app something to talk to
// during development and tests.
//
// Run from the project root:  java stubs/StandInServer.java [data folder] [command port] [data port]
// Defaults: stubs/data, command port 4011, data port 4010; listens on 127.0.0.1 only.
// In tests: new StandInServer(dir, 0, 0).start(), getCommandPort(), getDataPort(), stop(), and the
// list `log` of printed lines ("<code> i1,i2,i3 | s1,s2,s3", "control <word>[,<arg>...]").
//
// Data folder: one tab-separated file per table, first line = column names, lines starting with
// '#' and empty lines ignored. A missing file is an empty table. The files are read again for every
// request, so edits take effect at once. Every reply is computed from these rows.
//   server.tsv      ID Name Version SerialNumber MaxCameras AvailableCameras CPUUsage MemoryUsage
//                   MemoryTotal DiskSpace LivePort                       (first row = this server)
//   cameras.tsv     ID Name FrameWidth FrameHeight VideoFourcc IsPTZ Active FrameRate Description
//                   Live Playback Ptz Color            (Color = RRGGBB hex of the generated frames)
//   presets.tsv     CameraID PresetID PresetName
//   layouts.tsv     LayoutID ServerID LayoutType Name Description CameraList LayoutDefault
//                   SystemDefault EnableSecurity Priority UserID
//   maps.tsv        FaciMapID FacilityName Width Height ServerID Image  (Image = file in the folder)
//   mapitems.tsv    ItemID FaciMapID LinkID iLinkType iX iY Active bRange iDirection iLength strData
//                   DisplayOrder
//   doors.tsv       DoorID DoorName ServerID CameraID DeviceAddressID
//   tasks.tsv       ConditionID TaskID ServerID Name Type Active IntParameter_1 IntParameter_2
//                   IntParameter_3 StrParameter_1 StrParameter_2
//   alarmlog.tsv    LogID LogTypeID CameraID Time Duration ZoneName Triggered ZoneType ZoneIDs
//   events.tsv      same columns; LogTypeID 1 = motion log, > 1 = video log
//   systemlog.tsv   SystemLogID Time LogMsg
//   recordings.tsv  CameraID Span                                  (Span like 08:00-12:00)
//   sharedservers.tsv  ServerID ServerName IPAddress DefaultPort CommandPort WanAddress WanDataPort
//                   WanCommandPort Active
// Times of day (Time, Span) repeat on every day. FileID, StartFrame and FrameCount of log rows are
// computed from the recordings: file ID F = epochDay * 100 + (row of recordings.tsv, from 1), frame
// index = seconds from the span start * camera frame rate (rounded, at least 1).
package stubs;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import javax.imageio.ImageIO;

public class StandInServer {
    static final String OK = "<string>ok</string>";
    static final String EMPTY = "<NewDataSet />";
    static final long TICKS_1970 = 621355968000000000L, TICKS_PER_S = 10000000L;
    static final String SRV = "ID Name Version SerialNumber MaxCameras AvailableCameras CPUUsage MemoryUsage MemoryTotal DiskSpace LivePort";
    static final String CAM = "ID Name FrameWidth FrameHeight VideoFourcc IsPTZ Active FrameRate Description Live Playback Ptz";
    static final String LAY = "LayoutID ServerID LayoutType Name Description CameraList LayoutDefault SystemDefault EnableSecurity Priority UserID";
    static final String MAP = "FaciMapID FacilityName Width Height ServerID";
    static final String ITEM = "ItemID FaciMapID LinkID iLinkType iX iY Active bRange iDirection iLength strData DisplayOrder";
    static final String DOOR = "DoorID DoorName ServerID CameraID DeviceAddressID";
    static final String TASK = "ConditionID TaskID ServerID Name Type Active IntParameter_1 IntParameter_2 IntParameter_3 StrParameter_1 StrParameter_2";
    static final String LOG = "LogID LogTypeID FileID CameraID LogTime StartTime StartFrame FrameCount Duration";
    static final String SHARED = "ServerID ServerName IPAddress DefaultPort CommandPort WanAddress WanDataPort WanCommandPort";
    static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /** Every printed line: one per request, one per playback control word. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private final File dataDir;
    private final int cmdPortWanted, dataPortWanted;
    private ServerSocket cmdServer, dataServer;
    private volatile boolean running;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    private final Map<String, byte[]> jpegs = new ConcurrentHashMap<String, byte[]>();

    public StandInServer(File dataDir, int commandPort, int dataPort) {
        this.dataDir = dataDir;
        this.cmdPortWanted = commandPort;
        this.dataPortWanted = dataPort;
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/data");
        StandInServer s = new StandInServer(dir, args.length > 1 ? Integer.parseInt(args[1]) : 4011,
                args.length > 2 ? Integer.parseInt(args[2]) : 4010);
        s.start();
        System.out.println("stand-in server: data " + dir + ", 127.0.0.1 command port " + s.getCommandPort()
                + ", data port " + s.getDataPort());
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        cmdServer = new ServerSocket(cmdPortWanted, 50, lo);
        dataServer = new ServerSocket(dataPortWanted, 50, lo);
        running = true;
        accept(cmdServer, false);
        accept(dataServer, true);
    }

    public int getCommandPort() { return cmdServer.getLocalPort(); }

    public int getDataPort() { return dataServer.getLocalPort(); }

    public void stop() {
        running = false;
        close(cmdServer);
        close(dataServer);
        List<Socket> all;
        synchronized (open) { all = new ArrayList<Socket>(open); }
        for (Socket s : all) close(s);
    }

    private void accept(final ServerSocket ss, final boolean dataPort) {
        daemon(new Runnable() { public void run() {
            while (running) {
                try {
                    final Socket s = ss.accept();
                    open.add(s);
                    daemon(new Runnable() { public void run() { serve(s, dataPort); } });
                } catch (IOException e) {
                    if (!running) return;
                }
            }
        } });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void close(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) { }
    }

    private void note(String line) {
        log.add(line);
        System.out.println(line);
    }

    // ---- one connection: read the request frame, then answer ----

    private void serve(Socket s, boolean dataPort) {
        try {
            s.setSoTimeout(15000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            in.readUnsignedByte();                          // client type: 7 command port, 2 data port
            int len = Integer.reverseBytes(in.readInt());   // counts the 5 header bytes
            if (len < 5 || len > (1 << 20)) return;
            byte[] env = new byte[len - 5];
            in.readFully(env);
            s.setSoTimeout(0);
            String xml = new String(env, StandardCharsets.UTF_8);
            Data d = new Data(dataDir);
            OutputStream out = s.getOutputStream();
            if (dataPort) live(d, xml, out);
            else command(d, xml, in, out);
            out.flush();
        } catch (IOException e) {
            // client gone or bad request: just close
        } catch (Exception e) {
            System.err.println("stand-in server: " + e);
        } finally {
            open.remove(s);
            close(s);
        }
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static int tagInt(String xml, String name) {
        try { return Integer.parseInt(tag(xml, name).trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private void command(Data d, String xml, DataInputStream in, OutputStream out) throws Exception {
        int code = tagInt(xml, "CommandCode");
        int i1 = tagInt(xml, "IntParameter1"), i2 = tagInt(xml, "IntParameter2"), i3 = tagInt(xml, "IntParameter3");
        String s1 = tag(xml, "StrParameter1"), s2 = tag(xml, "StrParameter2"), s3 = tag(xml, "StrParameter3");
        if (code == 50014) s1 = unescape(s1);
        note(code + " " + i1 + "," + i2 + "," + i3 + " | " + s1 + "," + s2 + "," + s3);

        Map<String, String> srv = d.server();
        boolean old = older(get(srv, "Version"), "5.5.0.22");
        String reply;
        switch (code) {
            case 411: reply = OK; break;
            case 50002: reply = table("ServerInformation", Collections.singletonList(srv), SRV); break;
            case 50003: reply = table("CameraInformation", d.rows("cameras"), CAM); break;
            case 50010: reply = table("Table", where(d.rows("layouts"), "ServerID", i1), LAY); break;
            case 50032: reply = old ? OK : table("Table", where(d.rows("maps"), "ServerID", i1), MAP); break;
            case 50033: reply = old ? OK : table("Table", mapItems(d, i1), ITEM); break;
            case 61030: reply = table("DoorItem", d.rows("doors"), DOOR); break;
            case 51100: reply = table("Table", d.rows("tasks"), TASK); break;
            case 50034: reply = old ? OK : table("Table", logRows(d, "alarmlog", day(i1, i2, i3), 0, 0, false),
                    LOG + " ZoneName Triggered ZoneType ZoneIDs"); break;
            case 50035: reply = old ? OK : table("Table", logRows(d, "events", day(s1), i1, -1, false),
                    LOG + " ZoneName Triggered ZoneType ZoneIDs"); break;
            case 50009: reply = table("IPCPreset", where(d.rows("presets"), "CameraID", i1), "PresetID PresetName"); break;
            case 50014: reply = sql(d, s1); break;
            case 1: return;                                 // PTZ / preset recall: logged, no reply
            case 370: out.write(thumbnail(d, i1, i2, i3)); return;
            case 50020: out.write(timeline(d, i1, day(s1))); return;
            case 50037: out.write(locateBytes(d, i1, s1)); return;
            case 50016:
                if (s1.endsWith(":00")) {
                    int[] loc = locate(d, i1, s1);
                    Map<String, String> r = new HashMap<String, String>();
                    r.put("FileID", "" + loc[0]);
                    r.put("FrameIndex", "" + loc[1]);
                    reply = table("Table", Collections.singletonList(r), "FileID FrameIndex");
                } else {
                    out.write(locateBytes(d, i1, s1));
                    return;
                }
                break;
            case 50015: mjpeg(d, s1, out); return;
            case 50017: case 50012: playback(d, code, i1, i2, i3, in, out); return;
            default: reply = OK;
        }
        out.write(reply.getBytes(StandardCharsets.UTF_8));
    }

    // ---- SQL (50014): recognised by the markers of PROTOCOL.md 3.3 ----

    private String sql(Data d, String q) {
        int sid = num(q, "ServerID = (\\d+)");
        boolean ours = sid == num(d.server(), "ID");
        String zone = " ZoneName Triggered ZoneType";
        if (q.contains("AS CheckSum")) {
            Map<String, String> r = new HashMap<String, String>();
            r.put("CheckSum", "" + checksum(d, sid));
            return table("Table", Collections.singletonList(r), "CheckSum");
        }
        if (q.contains("MapData")) {
            Map<String, String> m = first(where(d.rows("maps"), "FaciMapID", num(q, "FaciMapID = (\\d+)")));
            File f = m == null ? null : new File(dataDir, get(m, "Image"));
            if (f == null || !f.isFile()) return EMPTY;
            Map<String, String> r = new HashMap<String, String>();
            r.put("FaciMapID", get(m, "FaciMapID"));
            try { r.put("MapData", Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()))); }
            catch (IOException e) { return EMPTY; }
            return table("Table", Collections.singletonList(r), "FaciMapID MapData");
        }
        if (q.contains("WA_Location_Server")) {
            Matcher m = Pattern.compile("IPAddress <> '((?:[^']|'')*)'").matcher(q);
            String addr = m.find() ? m.group(1).replace("''", "'") : "";
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for (Map<String, String> r : d.rows("sharedservers"))
                if (yes(get(r, "Active")) && !get(r, "IPAddress").equals(addr)) rows.add(r);
            return table("Table", rows, SHARED);
        }
        if (q.contains("FROM System_Log")) {
            LocalDate day = day(q);
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            if (ours && day != null)
                for (Map<String, String> r : d.rows("systemlog")) {
                    Map<String, String> o = new HashMap<String, String>(r);
                    o.put("LogTime", logTime(day, secs(get(r, "Time"))));
                    rows.add(o);
                }
            Collections.sort(rows, byInt("SystemLogID"));
            return table("Table", rows, "SystemLogID LogTime LogMsg");
        }
        int cam = num(q, "CameraID = (\\d+)");
        if (q.contains("ZoneIDs FROM"))                     // Q6 video log
            return table("Table", logRows(d, "events", day(q), cam, Math.max(0, num(q, "LogTypeID = (\\d+)")), true), LOG + " ZoneIDs");
        if (q.contains("ZoneID WHERE dbo.VideoFiles.CameraID"))   // Q7 motion log
            return table("Table", logRows(d, "events", day(q), cam, -1, true), LOG + zone);
        if (q.contains("ZoneID WHERE ServerID"))            // Q5 alarm log
            return table("Table", ours ? logRows(d, "alarmlog", day(q), 0, 0, false)
                    : new ArrayList<Map<String, String>>(), LOG + zone);
        if (q.contains("fm_items.ItemID"))                  // Q2 map items
            return table("Table", mapItems(d, sid), ITEM + " ServerID");
        if (q.contains("FacilityName, Width"))              // Q3 maps
            return table("Table", where(d.rows("maps"), "ServerID", sid), MAP);
        return EMPTY;
    }

    /** Like the app's query: counts of cameras, layouts, maps, map items, enabled tasks, doors, plus name lengths. */
    private static int checksum(Data d, int sid) {
        List<Map<String, String>> layouts = where(d.rows("layouts"), "ServerID", sid);
        int sum = d.rows("cameras").size() + layouts.size() + where(d.rows("maps"), "ServerID", sid).size()
                + mapItems(d, sid).size() + d.rows("doors").size();
        for (Map<String, String> t : d.rows("tasks")) if (yes(get(t, "Active"))) sum++;
        for (Map<String, String> l : layouts) sum += get(l, "Name").length() + get(l, "CameraList").length();
        for (Map<String, String> c : d.rows("cameras")) sum += get(c, "Name").length();
        return sum;
    }

    private static List<Map<String, String>> mapItems(Data d, int sid) {
        Set<String> maps = new HashSet<String>();
        for (Map<String, String> m : where(d.rows("maps"), "ServerID", sid)) maps.add(get(m, "FaciMapID"));
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : d.rows("mapitems")) {
            if (!maps.contains(get(r, "FaciMapID"))) continue;
            Map<String, String> o = new HashMap<String, String>(r);
            o.put("ServerID", "" + sid);
            rows.add(o);
        }
        Collections.sort(rows, byInt("DisplayOrder"));
        return rows;
    }

    /** Log rows of one day. type: 0 any, -1 motion (LogTypeID <= 1), else exactly that LogTypeID. */
    private static List<Map<String, String>> logRows(Data d, String file, LocalDate day, int cam, int type, boolean style109) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        if (day == null) return rows;
        for (Map<String, String> r : d.rows(file)) {
            int c = num(r, "CameraID"), t = num(r, "LogTypeID");
            if (cam != 0 && c != cam) continue;
            if (type == -1 ? t > 1 : type != 0 && t != type) continue;
            int sec = secs(get(r, "Time"));
            int[] loc = locate(d, c, day, sec);
            Map<String, String> o = new HashMap<String, String>(r);
            o.put("LogTime", logTime(day, sec));
            o.put("StartTime", style109 ? style109(day, sec) : hms(sec));
            o.put("FileID", "" + loc[0]);
            o.put("StartFrame", "" + loc[1]);
            o.put("FrameCount", "" + num(r, "Duration") * fps(d.camera(c)));
            o.put("_sec", "" + sec);
            rows.add(o);
        }
        Collections.sort(rows, byInt("_sec"));
        return rows;
    }

    // ---- recordings, file IDs, frame indexes, times ----

    /** {F, frame index} of camera cam at second sec of day, or {0, 0} outside its spans. */
    private static int[] locate(Data d, int cam, LocalDate day, int sec) {
        List<Map<String, String>> recs = d.rows("recordings");
        for (int i = 0; i < recs.size() && i < 99 && day != null; i++) {
            int[] sp = span(get(recs.get(i), "Span"));
            if (num(recs.get(i), "CameraID") == cam && sec >= sp[0] && sec < sp[1])
                return new int[] {(int) (day.toEpochDay() * 100 + i + 1), (sec - sp[0]) * fps(d.camera(cam))};
        }
        return new int[] {0, 0};
    }

    private static int[] locate(Data d, int cam, String dateTime) {
        Matcher m = Pattern.compile("(\\d+)/(\\d+)/(\\d{4}) (\\d+):(\\d+):(\\d+)").matcher(dateTime);
        if (!m.find()) return new int[] {0, 0};
        int sec = Integer.parseInt(m.group(4)) * 3600 + Integer.parseInt(m.group(5)) * 60 + Integer.parseInt(m.group(6));
        return locate(d, cam, day(dateTime), sec);
    }

    private static byte[] locateBytes(Data d, int cam, String dateTime) {
        int[] loc = locate(d, cam, dateTime);
        return le(8).putInt(loc[0]).putInt(loc[1]).array();
    }

    private static byte[] timeline(Data d, int cam, LocalDate day) {
        byte[] b = new byte[1440];
        for (Map<String, String> r : where(d.rows("recordings"), "CameraID", cam)) {
            int[] sp = span(get(r, "Span"));
            for (int m = 0; m < 1440 && day != null; m++) if (m * 60 >= sp[0] && m * 60 < sp[1]) b[m] = 1;
        }
        return b;
    }

    static int[] span(String s) {
        String[] p = s.split("-");
        return p.length == 2 ? new int[] {secs(p[0]), secs(p[1])} : new int[] {0, 0};
    }

    /** "H:M[:S]" to seconds of the day. */
    static int secs(String hms) {
        String[] p = hms.trim().split(":");
        int v = 0;
        try { for (int i = 0; i < 3; i++) v = v * 60 + (i < p.length ? Integer.parseInt(p[i].trim()) : 0); }
        catch (NumberFormatException e) { return 0; }
        return v;
    }

    static String hms(int sec) { return String.format("%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60); }

    static String logTime(LocalDate day, int sec) { return day + " " + hms(sec); }

    /** SQL style 109, e.g. "Mar  5 2024  9:05:07:000AM". */
    static String style109(LocalDate day, int sec) {
        int h = sec / 3600 % 24;
        return String.format("%s %2d %d %2d:%02d:%02d:000%s", MONTHS[day.getMonthValue() - 1], day.getDayOfMonth(),
                day.getYear(), h % 12 == 0 ? 12 : h % 12, sec / 60 % 60, sec % 60, h < 12 ? "AM" : "PM");
    }

    /** First M/D/YYYY in the text. */
    static LocalDate day(String s) {
        Matcher m = Pattern.compile("(\\d+)/(\\d+)/(\\d{4})").matcher(s);
        return m.find() ? day(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))) : null;
    }

    static LocalDate day(int y, int m, int d) {
        try { return LocalDate.of(y, m, d); } catch (DateTimeException e) { return null; }
    }

    static int fps(Map<String, String> cam) {
        try { return Math.max(1, (int) Math.round(Double.parseDouble(get(cam, "FrameRate").trim()))); }
        catch (NumberFormatException e) { return 10; }
    }

    // ---- images ----

    static int[] size(Map<String, String> cam) {
        int w = num(cam, "FrameWidth"), h = num(cam, "FrameHeight");
        return w > 0 && h > 0 ? new int[] {w, h} : new int[] {320, 240};
    }

    /** Plain JPEG in the camera's colour; w or h 0 = camera frame size. */
    private byte[] jpeg(Map<String, String> cam, int w, int h) throws IOException {
        if (w <= 0 || h <= 0) { int[] wh = size(cam); w = wh[0]; h = wh[1]; }
        w = Math.min(w, 4096);
        h = Math.min(h, 4096);
        int rgb;
        try { rgb = Integer.parseInt(get(cam, "Color").replace("#", "").trim(), 16); }
        catch (NumberFormatException e) { rgb = 0x808080; }
        String key = rgb + " " + w + "x" + h;
        byte[] b = jpegs.get(key);
        if (b != null) return b;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        Arrays.fill(px, rgb);
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bo);
        b = bo.toByteArray();
        jpegs.put(key, b);
        return b;
    }

    private byte[] thumbnail(Data d, int cam, int w, int h) throws IOException {
        Map<String, String> c = d.camera(cam);
        byte[] j = jpeg(c == null ? new HashMap<String, String>() : c, w, h);
        return le(8 + j.length).putInt(0).putInt(j.length).put(j).array();
    }

    // ---- streams ----

    /** Data port: endless VA frames (StreamingMode 3 = JPEG), one every 200 ms. */
    private void live(Data d, String xml, OutputStream out) throws Exception {
        int cam = tagInt(xml, "item");
        note(tagInt(xml, "CommandCode") + " " + cam + ",0,0 | ,,");
        Map<String, String> c = d.camera(cam);
        if (c == null) return;
        int[] wh = size(c);
        byte[] j = jpeg(c, 0, 0);
        int total = 2 + 16 + j.length + 2;
        byte[] frame = le(total).put((byte) 'V').put((byte) 'A').putInt(total).putInt(cam).put((byte) 3).put((byte) 1)
                .putShort((short) wh[0]).putShort((short) wh[1]).putShort((short) 0).put(j).putShort((short) 0).array();
        while (running) {
            out.write(frame);
            out.flush();
            Thread.sleep(200);
        }
    }

    /** 50015: int32 length, int32 frame number, JPEG; one every 200 ms. */
    private void mjpeg(Data d, String s1, OutputStream out) throws Exception {
        Map<String, String> c;
        try { c = d.camera(Integer.parseInt(s1.trim())); } catch (NumberFormatException e) { return; }
        if (c == null) return;
        byte[] j = jpeg(c, 0, 0);
        for (int n = 0; running; n++) {
            out.write(le(8 + j.length).putInt(j.length).putInt(n).put(j).array());
            out.flush();
            Thread.sleep(200);
        }
    }

    /** Position of one playback stream; guarded by its own lock. */
    private static class Play {
        int fileID, fps, start, n, idx, last, spacing = 1, steps;
        LocalDate day;
        Map<String, String> cam;
        boolean paused, ended, closed;

        boolean open(Data d, int file) {
            List<Map<String, String>> recs = d.rows("recordings");
            int i = file % 100 - 1;
            if (file < 1 || i < 0 || i >= recs.size()) return false;
            Map<String, String> c = d.camera(num(recs.get(i), "CameraID"));
            int[] sp = span(get(recs.get(i), "Span"));
            if (c == null || sp[1] <= sp[0]) return false;
            fileID = file; cam = c; fps = fps(c); start = sp[0]; n = (sp[1] - sp[0]) * fps;
            day = LocalDate.ofEpochDay(file / 100);
            return true;
        }

        /** Jump to the recording holding local time ticks (same camera); false if none. */
        boolean moveTo(Data d, long ticks) {
            LocalDateTime t = LocalDateTime.ofEpochSecond(Math.floorDiv(ticks - TICKS_1970, TICKS_PER_S), 0, ZoneOffset.UTC);
            int[] loc = locate(d, num(cam, "ID"), t.toLocalDate(), t.toLocalTime().toSecondOfDay());
            if (loc[0] <= 0 || !open(d, loc[0])) return false;
            idx = loc[1];
            return true;
        }

        long ticks(int i) { return TICKS_1970 + (day.toEpochDay() * 86400 + start) * TICKS_PER_S + i * TICKS_PER_S / fps; }
    }

    /** 50017 (frames 34+n) and 50012 (frames 28+n), paced at 5 frames a second, with control words. */
    private void playback(final Data d, int code, int file, int startFrame, int dir, final DataInputStream in, OutputStream out) throws Exception {
        final Play p = new Play();
        if (!p.open(d, file)) {
            out.write(le(4).putInt(8).array());             // no recording that day
            return;
        }
        p.idx = p.last = Math.max(0, Math.min(p.n - 1, startFrame));
        if (dir == -1) { p.paused = true; p.steps = 1; }
        daemon(new Runnable() { public void run() { controls(d, in, p); } });
        while (running) {
            byte[] msg = null;
            synchronized (p) {
                while (!p.closed && p.paused && p.steps == 0) p.wait(1000);
                if (p.closed) return;
                if (p.idx < 0 || p.idx >= p.n) {              // end of the span
                    p.idx = Math.max(0, Math.min(p.n - 1, p.idx));
                    p.paused = true;
                    p.steps = 0;
                    if (!p.ended) msg = le(4).putInt(0).array();
                    p.ended = true;
                } else {
                    msg = frame(p, code == 50017);
                    p.last = p.idx;
                    p.ended = false;
                    if (p.steps > 0) p.steps--;
                    else p.idx += p.spacing * Math.max(1, p.fps / 5);
                }
            }
            if (msg != null) {
                out.write(msg);
                out.flush();
            }
            Thread.sleep(200);
        }
    }

    private byte[] frame(Play p, boolean android) throws IOException {
        byte[] j = jpeg(p.cam, 0, 0);
        int[] wh = size(p.cam);
        if (android)
            return le(34 + j.length).putInt(34 + j.length).putInt(p.fileID).putInt(0x47504A4D).putInt(p.n)
                    .putInt(p.idx | 0x01000000).putLong(p.ticks(p.idx)).putShort((short) wh[0]).putShort((short) wh[1])
                    .putShort((short) (p.fps * 10)).put(j).array();
        return le(28 + j.length).putInt(28 + j.length).putInt(28).putLong(p.ticks(p.idx)).putInt(p.fileID)
                .putInt(p.n - 1).putInt(p.idx | 0x01000000).put(j).array();
    }

    /** Reads int32 control words from the client until it closes (PROTOCOL.md 4.7). */
    private void controls(Data d, DataInputStream in, Play p) {
        try {
            while (true) {
                int word = Integer.reverseBytes(in.readInt());
                int[] args = new int[word == 3 ? 1 : word == 7 ? 2 : word == 13 ? 4 : 0];
                StringBuilder line = new StringBuilder("control " + word);
                for (int i = 0; i < args.length; i++) {
                    args[i] = Integer.reverseBytes(in.readInt());
                    line.append(',').append(args[i]);
                }
                note(line.toString());
                synchronized (p) {
                    switch (word) {
                        case 1: p.paused = !p.paused; break;                  // toggle
                        case 8: p.paused = true; break;                       // force pause
                        case 9: p.paused = false; break;                      // force continue
                        case 3: if (args[0] != 0) p.spacing = args[0]; break; // spacing, negative = backward
                        case 14: case 15:                                     // step one frame
                            p.paused = true;
                            p.idx = p.last + (word == 14 ? 1 : -1);
                            p.steps = 1;
                            break;
                        case 7:                                               // peek: show one frame there
                            if (p.moveTo(d, ticks(args[0], args[1]))) { p.paused = true; p.steps = 1; }
                            break;
                        case 13:                                              // seek: go there, paused
                            if (p.moveTo(d, ticks(args[2], args[3]))) { p.paused = true; p.steps = 0; p.last = p.idx; }
                            break;
                        default: break;
                    }
                    p.notifyAll();
                }
            }
        } catch (IOException e) {
            synchronized (p) { p.closed = true; p.notifyAll(); }
        }
    }

    static long ticks(int lo, int hi) { return ((long) hi << 32) | (lo & 0xffffffffL); }

    // ---- rows and XML ----

    /** The tables of the data folder. */
    static class Data {
        final Map<String, List<Map<String, String>>> tables = new HashMap<String, List<Map<String, String>>>();

        Data(File dir) throws IOException {
            File[] files = dir.listFiles();
            if (files == null) throw new FileNotFoundException(dir.toString());
            for (File f : files) {
                if (!f.getName().endsWith(".tsv")) continue;
                List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                String[] head = null;
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    if (line.trim().isEmpty() || line.startsWith("#")) continue;
                    String[] v = line.split("\t", -1);
                    if (head == null) { head = v; continue; }
                    Map<String, String> r = new LinkedHashMap<String, String>();
                    for (int i = 0; i < head.length; i++) r.put(head[i].trim(), i < v.length ? v[i] : "");
                    rows.add(r);
                }
                tables.put(f.getName().substring(0, f.getName().length() - 4), rows);
            }
        }

        List<Map<String, String>> rows(String name) {
            List<Map<String, String>> r = tables.get(name);
            return r == null ? new ArrayList<Map<String, String>>() : r;
        }

        Map<String, String> server() {
            Map<String, String> s = first(rows("server"));
            return s == null ? new HashMap<String, String>() : s;
        }

        Map<String, String> camera(int id) { return first(where(rows("cameras"), "ID", id)); }
    }

    static String get(Map<String, String> r, String k) {
        String v = r == null ? null : r.get(k);
        return v == null ? "" : v;
    }

    static int num(Map<String, String> r, String k) {
        try { return Integer.parseInt(get(r, k).trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** First group of the regex in text as int, -1 if absent. */
    static int num(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    static boolean yes(String v) {
        v = v.trim();
        return v.equalsIgnoreCase("true") || (!v.isEmpty() && !v.equalsIgnoreCase("false") && !v.matches("0+"));
    }

    static Map<String, String> first(List<Map<String, String>> rows) { return rows.isEmpty() ? null : rows.get(0); }

    static List<Map<String, String>> where(List<Map<String, String>> rows, String col, int value) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : rows) if (num(r, col) == value) out.add(r);
        return out;
    }

    static Comparator<Map<String, String>> byInt(final String col) {
        return new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) { return Integer.compare(num(a, col), num(b, col)); }
        };
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    /** <NewDataSet><tag><col>value</col>...</tag>...</NewDataSet> */
    static String table(String tag, List<Map<String, String>> rows, String cols) {
        StringBuilder sb = new StringBuilder("<NewDataSet>");
        for (Map<String, String> r : rows) {
            sb.append('<').append(tag).append('>');
            for (String c : cols.split(" "))
                sb.append('<').append(c).append('>').append(esc(get(r, c))).append("</").append(c).append('>');
            sb.append("</").append(tag).append('>');
        }
        return sb.append("</NewDataSet>").toString();
    }

    static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

    /** Dotted version compare: true if v < min (missing parts = 0, non-numeric = 0). */
    static boolean older(String v, String min) {
        String[] a = v.trim().split("\\."), b = min.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = part(a, i), y = part(b, i);
            if (x != y) return x < y;
        }
        return false;
    }

    private static int part(String[] p, int i) {
        try { return i < p.length ? Integer.parseInt(p[i].trim()) : 0; } catch (NumberFormatException e) { return 0; }
    }
}
