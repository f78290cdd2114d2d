/*
 * Converts between primitive integers and fixed-width byte arrays in either byte order. getBytes
 * writes a new 2-, 4- or 8-byte array, and the to* methods read the same widths back from a
 * position in an existing array. Only FLAG_BIGENDIAN selects big-endian order; every other flag
 * value, FLAG_LITTLEENDIAN included, selects little-endian.
 */
package com.welvonex.vimobile.video;

public class VIBitConverter
{
    public static final int FLAG_BIGENDIAN = 0x10;
    public static final int FLAG_LITTLEENDIAN = 0x11;

    /**
     * Example: 0x1234 gives {0x12, 0x34} with FLAG_BIGENDIAN and {0x34, 0x12} otherwise; the mask
     * and byte cast keep the low eight bits of each shifted value, so negative inputs come out in
     * two's complement.
     */
    public static byte[] getBytes(short dat, int flag)
    {
        byte[] ar = new byte[2];

        if (flag != FLAG_BIGENDIAN)
        {
            ar[1] = (byte) ((dat >> 8) & 0xFF);
            ar[0] = (byte) (dat & 0xFF);
        } else
        {
            ar[0] = (byte) ((dat >> 8) & 0xFF);
            ar[1] = (byte) (dat & 0xFF);
        }
        return ar;
    }

    public static byte[] getBytes(int dat, int flag)
    {
        byte[] ar = new byte[4];

        if (flag != FLAG_BIGENDIAN)
        {
            ar[3] = (byte) ((dat >> 24) & 0xFF);
            ar[2] = (byte) ((dat >> 16) & 0xFF);
            ar[1] = (byte) ((dat >> 8) & 0xFF);
            ar[0] = (byte) (dat & 0xFF);
        } else
        {
            ar[0] = (byte) ((dat >> 24) & 0xFF);
            ar[1] = (byte) ((dat >> 16) & 0xFF);
            ar[2] = (byte) ((dat >> 8) & 0xFF);
            ar[3] = (byte) (dat & 0xFF);
        }
        return ar;
    }

    /**
     * The value is shifted as a long, so the shifts of 32 to 56 reach the upper half instead of
     * wrapping as an int shift would.
     */
    public static byte[] getBytes(long dat, int flag)
    {
        byte[] ar = new byte[8];

        if (flag != FLAG_BIGENDIAN)
        {
            ar[7] = (byte) ((dat >> 56) & 0xFF);
            ar[6] = (byte) ((dat >> 48) & 0xFF);
            ar[5] = (byte) ((dat >> 40) & 0xFF);
            ar[4] = (byte) ((dat >> 32) & 0xFF);
            ar[3] = (byte) ((dat >> 24) & 0xFF);
            ar[2] = (byte) ((dat >> 16) & 0xFF);
            ar[1] = (byte) ((dat >> 8) & 0xFF);
            ar[0] = (byte) ((dat >> 0) & 0xFF);
        } else
        {
            ar[0] = (byte) ((dat >> 56) & 0xFF);
            ar[1] = (byte) ((dat >> 48) & 0xFF);
            ar[2] = (byte) ((dat >> 40) & 0xFF);
            ar[3] = (byte) ((dat >> 32) & 0xFF);
            ar[4] = (byte) ((dat >> 24) & 0xFF);
            ar[5] = (byte) ((dat >> 16) & 0xFF);
            ar[6] = (byte) ((dat >> 8) & 0xFF);
            ar[7] = (byte) ((dat >> 0) & 0xFF);
        }
        return ar;
    }

    /**
     * Reads ar[start] and ar[start + 1], so start must leave room for both bytes or an
     * ArrayIndexOutOfBoundsException is thrown; reading getBytes output with the same flag gives
     * back the original value.
     */
    public static short toShort(byte[] ar, int start, int flag)
    {
        short val;

        if (flag != FLAG_BIGENDIAN)
        {
            // Each byte is masked with 0xFF before shifting because Java bytes are signed: without
            // the mask a byte 0xF0 would widen to 0xFFFFFFF0 and set every upper bit of the
            // result.
            val = (short)((((ar[start + 1]) & 0xFF) << 8) | ((ar[start]) & 0xFF));
        } else
        {
            val = (short)((((ar[start]) & 0xFF) << 8) | ((ar[start + 1]) & 0xFF));
        }

        return val;
    }

    /**
     * Needs four bytes from start; the bytes {0x00, 0x00, 0x01, 0x00} give 256 big-endian and
     * 65536 little-endian.
     */
    public static int toInt(byte[] ar, int start, int flag)
    {
        int val;

        if (flag != FLAG_BIGENDIAN)
        {
            val = ((((ar[start + 3]) & 0xFF) << 24) | (((ar[start + 2]) & 0xFF) << 16) |
                    (((ar[start + 1]) & 0xFF) << 8) | ((ar[start]) & 0xFF));
        } else
        {
            val = ((((ar[start]) & 0xFF) << 24) | (((ar[start + 1]) & 0xFF) << 16) |
                    (((ar[start + 2]) & 0xFF) << 8) | ((ar[start + 3]) & 0xFF));
        }

        return val;
    }

    public static long toLong(byte[] ar, int start, int flag)
    {
        long val;

        if (flag != FLAG_BIGENDIAN)
        {
            // Each byte is widened to long before its shift; an int shift by 56 would use only the
            // low five bits of the distance and shift by 24.
            val = (((long) (ar[start + 7]) & 0xFF) << 56) |
                    (((long) (ar[start + 6]) & 0xFF) << 48) |
                    (((long) (ar[start + 5]) & 0xFF) << 40) |
                    (((long) (ar[start + 4]) & 0xFF) << 32) |
                    (((long) (ar[start + 3]) & 0xFF) << 24) |
                    (((long) (ar[start + 2]) & 0xFF) << 16) |
                    (((long) (ar[start + 1]) & 0xFF) << 8) |
                    (((long) (ar[start]) & 0xFF));
        } else
        {
            val = (((long) (ar[start]) & 0xFF) << 56) |
                    (((long) (ar[start + 1]) & 0xFF) << 48) |
                    (((long) (ar[start + 2]) & 0xFF) << 40) |
                    (((long) (ar[start + 3]) & 0xFF) << 32) |
                    (((long) (ar[start + 4]) & 0xFF) << 24) |
                    (((long) (ar[start + 5]) & 0xFF) << 16) |
                    (((long) (ar[start + 6]) & 0xFF) << 8) |
                    (((long) (ar[start + 7]) & 0xFF));
        }

        return val;
    }
}
