/*
 * Wraps an Android MediaCodec video decoder that takes one compressed frame per call and either
 * renders it to a given Surface or copies it into a reusable byte array. The constructor maps the
 * FOURCC to a MIME type and a fallback codec name, creates the codec, sets the output color
 * format, configures and starts it, and only then sets bIsDecValid. DecodeOneFrame queues input
 * and makes one timed attempt to take an output buffer; GetCurDecFrame returns the last copied
 * image, CleanOutput flushes the codec and Close releases it.
 */
package com.welvonex.vimobile.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

@TargetApi(16)
public class VideoDecoder 
{
    // error code
    public final int noerr = 0;
    /**
     * Status codes returned by DecodeOneFrame in place of noerr; they are instance fields, so
     * callers compare against an instance's values.
     */
    public final int err_NoInValidDecoder = 0x1000;
    public final int err_DecodeFails = 0x1001;
    public final int err_DecodeException = 0x1002;
    public final int err_GetInputBufTimeOut = 0x1003;
    public final int err_NullInputBuf = 0x1004;
    public final int err_InvalidInputParams = 0x1005;
    public final int err_DelayedOutputImage = 0x1006;
    public final int err_InputBufOutofBound = 0x1007;
    public final int err_FailToGetOutputBuf = 0x1008;
    public final int err_FailToGetInputBuf = 0x1009;
    public final int err_NeedSwitchToJPEG = 0x100a;

    // time out constants(microseconds)
    private final long BufTimeout = 10000;

    // variables
    private int m_VideoFcc;
    /**
     * MIME type chosen from the FOURCC; it stays null for an unlisted FOURCC, in which case no
     * codec is created.
     */
    private String m_sType;
    private String m_sCodecNameDef;
    /**
     * For H.264 on API 21 and later, 0 makes the second hardcoded name replace the codec list's
     * match, while 1 keeps the match and falls back to the first hardcoded name; 1 also turns an
     * input-buffer failure into err_NeedSwitchToJPEG.
     */
    private int m_DefCodecH264Level = 0;
    private Surface m_TargetSurface;
    private short m_RecBpp;
    private long m_PresentTimeOffset;
    public int Width;
    public int Height;
    /**
     * 0 requests flexible RGBA output; any other value requests flexible YUV 4:2:0.
     */
    private int m_RecFcc = 0;
    private int m_nFrameReceived;
    private int m_nFrameDecoded;
    /**
     * Reused across frames when no surface is set; it only grows, and GetCurDecFrame hands it out
     * directly.
     */
    private byte[] m_CurDecodedImage;
    private int m_CurDecodedImageSize;
    private MediaCodec m_Dec;
    private ByteBuffer[] m_codecInputBuffers;
    private ByteBuffer[] m_codecOutputBuffers;
    private MediaCodec.BufferInfo m_OutBufInfo;
    private MediaFormat m_MediaFormat;
    private MediaFormat m_OutMediaFormat;
    public boolean bIsDecValid;

    public VideoDecoder(int Width, int Height, int VideoFcc, int nTargetType, short BitsPerPixel, Surface TargetSurface, int DecoderH264Level)
    {
        this.m_DefCodecH264Level = 0;
        this.m_DefCodecH264Level = DecoderH264Level;

        // init variables
        m_PresentTimeOffset = 0;
        m_RecFcc = 0;
        m_RecBpp = 0;
        m_nFrameReceived = m_nFrameDecoded = 0;
        m_CurDecodedImage = null;
        m_CurDecodedImageSize = 0;
        m_codecInputBuffers = null;
        m_codecOutputBuffers = null;
        m_OutBufInfo = null;
        m_Dec = null;
        m_sType = null;
        bIsDecValid = false;

        // Both incoming heights are multiples of 16; 1920x1088 becomes 1920x1080 and 800x608
        // becomes 800x600, and the adjusted height is what goes into the media format and the
        // image-size math.
        if((1920 == Width) && (1088 == Height))
        {
            // adjust to 1080
            Height = 1080;
        }
        else if((800 == Width) && (608 == Height))
        {
            // adjust to 600
            Height = 600;
        }

        this.Width = Width;
		this.Height = Height;
        m_RecFcc = nTargetType;
        m_RecBpp = BitsPerPixel;
        m_TargetSurface = TargetSurface;
        m_VideoFcc = VideoFcc;

        switch (m_VideoFcc) {
            case MediaShare.FOURCC_H264: // "H264"
                m_sType = "video/avc";
                if (1 == m_DefCodecH264Level)
                    m_sCodecNameDef = "OMX.qcom.video.decoder.avc";
                else
                    m_sCodecNameDef = "OMX.google.h264.decoder";
                break;
			case MediaShare.FOURCC_H263: // "H263"
                m_sType = "video/3gpp";
                m_sCodecNameDef = "OMX.google.h263.decoder";
                break;
            case MediaShare.FOURCC_XVID: // "XVID"
            case MediaShare.FOURCC_DIVX: // "DIVX"
                m_sType = "video/mp4v-es";
                m_sCodecNameDef = "OMX.qcom.video.decoder.mpeg4";
                break;
            // An unlisted FOURCC returns here with m_Dec null and bIsDecValid false, so
            // DecodeOneFrame returns err_NoInValidDecoder.
            default:
                return;
        }
        // From API 21 the codec list is asked for a decoder matching the format and its name is
        // used, unless the H.264 level is 0; with no match the hardcoded name is used. Earlier
        // APIs create a decoder by MIME type instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try {
                String requiredInfo;
                m_MediaFormat = MediaFormat.createVideoFormat(m_sType, Width, Height);
                MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
                requiredInfo = mcl.findDecoderForFormat(m_MediaFormat);
                if (null != requiredInfo && requiredInfo.length() > 0) {
                    if ((MediaShare.FOURCC_H264 == m_VideoFcc) && (0 == m_DefCodecH264Level)) {
                        requiredInfo = m_sCodecNameDef;
                    }
                    m_Dec = MediaCodec.createByCodecName(requiredInfo);
                }
                else
                    m_Dec = MediaCodec.createByCodecName(m_sCodecNameDef);
            } catch (Exception e) {
                // A creation failure is logged and leaves m_Dec null, which skips the start block
                // below.
                Log.e("VideoDecoder", e.getMessage());
            }
        }
        else
        {
            try {
                m_Dec = MediaCodec.createDecoderByType(m_sType);
                m_MediaFormat = MediaFormat.createVideoFormat(m_sType, Width, Height);
            } catch (Exception e) {
                m_Dec = null;
            }
        }

        if(null != m_Dec)
        {
            // start
            try {
                if (0 == m_RecFcc)
                    m_MediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatRGBAFlexible);
                else
                    m_MediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                // check if it has one valid target surface for decoded data
                if (null != m_TargetSurface) {
                    // An invalid surface releases the codec before configure, leaving bIsDecValid false.
                    if (!m_TargetSurface.isValid()) {
                        m_Dec.release();
                        m_Dec = null;
                        return;
                    }
                }
                // With a non-null surface the codec renders output there and DecodeOneFrame copies
                // no bytes; with null, output is read through the cached buffer arrays.
                m_Dec.configure(m_MediaFormat, m_TargetSurface, null, 0);
                m_Dec.start();
                m_codecInputBuffers = m_Dec.getInputBuffers();
                m_codecOutputBuffers = m_Dec.getOutputBuffers();
                bIsDecValid = true;
            } catch (Exception e) {
                // Any configure or start failure releases the codec and leaves bIsDecValid false.
                m_Dec.release();
                m_Dec = null;
            }
        }
    }

    /**
     * A second call is harmless because a null m_Dec skips stop and release. If stop throws,
     * release still runs, and fields are cleared. Later decodes return err_NoInValidDecoder.
     */
    public void Close()
    {
        // free current decoded image
        try
        {
            if (null != m_CurDecodedImage)
            {
                m_CurDecodedImage = null;
            }
            m_CurDecodedImageSize = 0;
        } catch (Exception e) { }

        try {
            // stop and release codec
            if (null != m_Dec)
            {
                m_Dec.stop();
                m_Dec.release();
            }
        } catch (Exception e) {
            m_Dec.release();
            m_Dec = null;
        }

        // free variable
        m_Dec = null;
        m_codecInputBuffers = null;
        m_codecOutputBuffers = null;
        m_OutBufInfo = null;
        m_MediaFormat = null;
    }

    // OneFrame could be all codec data in one buffer(pSrc , then DataLen)
    // Return value: 0 -- no error
    public int DecodeOneFrame(byte pSrc[], int iStart, int DataLen, long TimeOffset)
    {
        int nRet = noerr;
        int outIndex = -1;

        // Rejects calls after a failed construction or after Close, and calls with no data; iStart
        // is not checked here, and a bad value surfaces as err_InputBufOutofBound.
        if ((null == m_Dec) || (!bIsDecValid))
            return err_NoInValidDecoder;
        if ((null == pSrc) || (DataLen <= 0))
            return err_InvalidInputParams;

        // get one input buffer
        int inIndex;
        try {
            // Waits up to BufTimeout, 10000 microseconds, for a free input buffer; a negative
            // index means none came free and gives err_GetInputBufTimeOut.
            inIndex = m_Dec.dequeueInputBuffer(BufTimeout);
        } catch (Exception e) {
            Log.e("VideoDecoder", "dequeueInputBuffer fails");
            // The failure is reported as err_NeedSwitchToJPEG when m_DefCodecH264Level is 1,
            // otherwise as err_FailToGetInputBuf.
            System.gc();
            if (1 == m_DefCodecH264Level)
                return err_NeedSwitchToJPEG;
            else
                return err_FailToGetInputBuf;
        }

        if (inIndex >= 0) {
            // fill input data into input buffer
            if (null == m_codecInputBuffers[inIndex])
                return err_NullInputBuf;
            ByteBuffer buffer = m_codecInputBuffers[inIndex];
            try {
                // rewind puts the data at offset 0, matching the offset passed to
                // queueInputBuffer; put throws when DataLen exceeds the buffer's remaining space
                // or pSrc holds fewer than iStart + DataLen bytes.
                buffer.rewind();
                buffer.put(pSrc, iStart, DataLen);
            } catch (Exception e) {
                return err_InputBufOutofBound;
            }
            m_nFrameReceived++;
        } else {
            return err_GetInputBufTimeOut;
        }

        // queue input buffer
        try {
            m_PresentTimeOffset = TimeOffset;
            m_Dec.queueInputBuffer(inIndex, 0, DataLen, m_PresentTimeOffset, 0);
        } catch (Exception e) {
            return err_DecodeException;
        }

        // check if there is OutBufInfo
        if (null == m_OutBufInfo)
            m_OutBufInfo = new MediaCodec.BufferInfo();

        // dequeue output buffer, and wait
        try {
            int GetImage = 0;
            // The loop runs once, so each call makes a single output attempt of up to 10 ms, and a
            // frame queued now may come out on a later call. Any negative index, including a
            // buffers or format change, leaves GetImage at 0 and returns err_FailToGetOutputBuf.
            for (int i = 0; i < 1; i++)
            {
                // find one output buffer
                GetImage = 1;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                outIndex = m_Dec.dequeueOutputBuffer(info, BufTimeout);

                if (outIndex >= 0)
                {
                    // no need to check it again
                    break;
                }
                else
                {
                    GetImage = 0;
                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            // Refreshes the cached array so later output indices point at the
                            // codec's current buffers.
                            m_codecOutputBuffers = m_Dec.getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            m_OutMediaFormat = m_Dec.getOutputFormat();
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            break;
                    }
                }
            }

            if (0 != GetImage)
            {
                // get final image
                m_nFrameDecoded++;
                // Bytes are copied only when no surface was given; with a surface the frame is
                // counted and then rendered when it is released.
                if ((outIndex >= 0) && (null == m_TargetSurface)) {
                    ByteBuffer buffer = m_codecOutputBuffers[outIndex];
                    if (null != buffer) {
                        int ImgSize = buffer.remaining();
                        if (ImgSize > 0) {
                            if (null == m_CurDecodedImage) {
                                // The first allocation takes the larger of the output size and
                                // Width * Height * m_RecBpp / 8; for 640x480 at 12 bits that is
                                // 460800 bytes, so a 460800-byte output is copied.
                                m_CurDecodedImageSize = Math.max(ImgSize, (int) (Width * Height * m_RecBpp / 8.0));
                                m_CurDecodedImage = new byte[m_CurDecodedImageSize];
                            }
                            else if (m_CurDecodedImageSize < ImgSize) {
                                m_CurDecodedImage = null;
                                m_CurDecodedImageSize = ImgSize;
                                m_CurDecodedImage = new byte[m_CurDecodedImageSize];
                            }
                            // The copy happens only when the output size equals the array size
                            // exactly; if a 460800-byte array meets a 460000-byte output, nothing
                            // is copied and the array keeps its earlier contents.
                            if ((null != m_CurDecodedImage) && (ImgSize == m_CurDecodedImageSize)) {
                                m_codecOutputBuffers[outIndex].get(m_CurDecodedImage);
                            }
                        }
                    }
                }
            }
            else
            {
                nRet = err_FailToGetOutputBuf;
            }

        } catch (Exception e) {
            nRet = err_DecodeException;
        } finally {
            // Runs on every path that obtained an output index and hands the buffer back to the
            // codec for reuse; render true draws it to the surface when one is configured.
            if(outIndex >= 0)
                m_Dec.releaseOutputBuffer(outIndex, true);
        }
        
        return nRet;
    }

    // flush pending codec buffers
    public void CleanOutput() {
        // Discards queued input and pending output; any exception, such as one from a codec that
        // is not executing, is ignored.
        try {
            if (m_Dec != null)
                m_Dec.flush();
        }
        catch (Exception e) {
        }
    }

    // return current decoded image
    public byte[] GetCurDecFrame()
    {
        // Returns the internal array itself, not a copy, so the next DecodeOneFrame can overwrite
        // it; the result is null until the first copy and after Close.
        if(null != m_CurDecodedImage)
            return m_CurDecodedImage;
        else
            return null;
    }
}
