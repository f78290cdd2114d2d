/*
 * Shares FOURCC codes, playback status enums and a YUV-to-ARGB helper across the video code;
 * ProcessData chooses its decoder format from these codes and falls back to FOURCC_RGB, which is
 * 0, for unlisted modes.
 */
package com.welvonex.vimobile.video;

public class MediaShare {
    public static final int FOURCC_RGB = 0, FOURCC_MJPG = 0x47504A4D, FOURCC_XVID = 0x44495658, FOURCC_DIVX = 0x58564944;
    public static final int FOURCC_YV12 = 0x32315659, FOURCC_YUY2 = 0x32595559;
    public static final int FOURCC_I420 = 0x30323449, FOURCC_H264 = 0x34363248;
    public static final int FOURCC_UYVY = 0x59565955;
    public static final int FOURCC_H263 = 0x33363248;


    public enum PlaybackFileListStatus {
        InFileListRange, NoMoreOldFiles, NoMoreNewFiles, ConnectionBroken, Unknown
    }

    public enum PlayStatus {
        unknown, play, pause, stop, fastforward, fastbackward, stepforward, stepbackward, peek
    }

    /**
     * Integer BT.601 conversion from limited-range Y, Cb and Cr, with each channel clamped to
     * 0..255 so the shifts cannot spill into a neighbouring channel. Example: y=16 with cb=cr=128
     * gives 0xFF000000 (black), and y=235 gives 0xFFFFFFFF (white).
     */
    public static int GetARGBFromYUV(int y, int cb, int cr) {
        int ret = 0xFF000000; // opaque alpha
        int c, d, e;

        c = y - 16;
        d = cb - 128;
        e = cr - 128;

        int ired = Math.max(0, Math.min(255, ((((298 * c + 409 * e + 128) >> (8)))))); //R
        int ngrn = Math.max(0, Math.min(255, (((298 * c - 100 * d - 208 * e + 128) >> (8)))));//G
        int iblu = Math.max(0, Math.min(255, (((298 * c + 516 * d + 128) >> (8)))));//B

        ret += (ired << 16) + (ngrn << 8) + iblu;


        return ret;
    }
}
