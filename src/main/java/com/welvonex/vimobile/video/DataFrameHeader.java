/*
 * Holds the 16-byte header that comes before every video frame on the stream, as typed fields plus
 * helpers that read and change single bits of KeyFlag. The receive thread copies the little-endian
 * header bytes into these fields in declaration order. It then reads IsKey() to decide when a
 * decoder may start.
 */
package com.welvonex.vimobile.video;

//##################################################
//DataFrame.DataFrameHeader strcuture
//##############################################
//Data Type 	Description
//int    	TotalLength  //includes payload And Header, including  Packet.Header.StructSize
//int    	CameraID		//Starting by 0
//byte   	    StreamingMode   //0: Unknown, 1: Local 2: Remote, 3: MJPEG, DisplayN.MJPEG or Remote, 4: MP4V or DisplayN.MmPeg4 or Remote, 5: H263 or DisplayN.H263, 6: DisplayN.MP4V_NEON or DisplayN.MpEG4_NEON, 7: FlashVideo, 8: H.264 DisplayN.H264, 9 H263 Remote, 12 MPEG4 Remote
//byte      	KeyFlag			//bit0: IsKeyFrame
//                                //bit1: IsTrue[1] true if bit0 = 0, bit1 = 1 indicates a missed frame just before current frame
//                                //bit2: IsTrue[2] used by iPhone to determine whether to make screenshot
//                                //bit3: IsTrue[3] true if the P-Frame mostly covers the "keyframe", (which means the True iFrame for it needs to be reloaded according to the "keyframe").
//                                //bit7: satisfy the "dynamic frame" requirement (use a fast reaction setting)
//short    	        FrameWidth   // set during the first frame
//short    	        FrameHeight     // set during the first frame
//short    		MotionTime	//IP Encoding 10= 1.0sec
public class DataFrameHeader {
    /**
     * Sum of the field sizes below: 4 + 4 + 1 + 1 + 2 + 2 + 2 = 16 bytes, the exact count the
     * receiver copies after the two-byte sign.
     */
    public final int HeaderSize = 16; //sizeof(DataFrameHeader)

    public int TotalLength;  //includes payload And Header, including  Packet.Header.StructSize
    public int CameraID;		//Starting by 0
    public byte StreamingMode;    //0: Unknown, 1: Local 2: Remote, 3: MJPEG, DisplayN.MJPEG or Remote, 4: MP4V or DisplayN.MmPeg4 or Remote, 5: H263 or DisplayN.H263, 6: DisplayN.MP4V_NEON or DisplayN.MpEG4_NEON, 7: FlashVideo, 8: H.264 DisplayN.H264, 9 H263 Remote,12: Mpeg4
    public byte KeyFlag;		//bit0: IsKeyFrame
                                //bit1: IsTrue[1] true if bit0 = 0, bit1 = 1 indicates a missed frame just before current frame
                                //bit2: IsTrue[2] used by iPhone to determine whether to make screenshot
                                //bit3: IsTrue[3] true if the P-Frame mostly covers the "keyframe", (which means the True iFrame for it needs to be reloaded according to the "keyframe").
                                //bit7: satisfy the "dynamic frame" requirement (use a fast reaction setting)
    public short FrameWidth;  // set during the first frame
    public short FrameHeight;   // set during the first frame
    public short MotionTime;    //IP Encoding 10= 1.0sec

    //to determine if it is an I-Frame
    public boolean IsKey()//bit0
    {
        // Only bit 0 counts, so a KeyFlag of 0x09 gives true and 0x08 gives false.
        return (1 == (KeyFlag & 0x1));
    }

    public void SetKey(boolean value)//bit0
    {
        if (value)
            KeyFlag |= 0x1;
        else
            KeyFlag &= ~0x1;
    }

    public boolean IsTrue(int pos)//pos 0 to 7
    {
        // The shift sign-extends a negative byte, but the 0x1 mask keeps only the wanted bit, so
        // pos 7 still reads correctly: KeyFlag 0x80 shifted by 7 gives -1, and -1 & 1 is 1.
        return (1 == ((KeyFlag >> pos) & 0x1));
    }

    public void SetTrue(int pos, boolean setOrClear)//pos 0 to 7
    {
        // Builds the single-bit mask, so pos 3 gives 0x08; when clearing, this mask is 0 and is
        // not used.
        byte setOrClearMask = (byte) ((((byte) (setOrClear ? 1 : 0)) << pos));
        // Clearing applies the inverted bit cast back to a byte, so pos 7 gives ~0x80, which as a
        // byte is 0x7F, and the other seven bits survive.
        if (setOrClear)
            KeyFlag |= setOrClearMask;
        else
            KeyFlag &= (byte) ~(1 << pos);
    }
}
