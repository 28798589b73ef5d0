/*
 * Turns ImageStream data into bitmaps and offers small size and math helpers. Decoding either
 * reads a whole stream into a byte array first or wraps the stream in ImageInputStream, an
 * InputStream adapter that BitmapFactory can consume directly. The adapter hands short reads out
 * of an 8-byte staging buffer and passes long reads to the stream in multiples of 8 bytes.
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorsalix.backuphelper.Base.Algo.AlgoCopy;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStream;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtil
{
    /**
     * Returns 0 without reading when more bytes remain in the stream than nSize. Otherwise it
     * reads until stm.read returns 0 or -1 and returns the number of bytes written starting at
     * nOffset.
     */
    public static int createBufferFromImageStream(ImageStream stm, byte[] buf, int nOffset, int nSize)
    {
        if (stm.getRemainSize() > nSize)
            return 0;

        int nCursor = nOffset;
        int nReaded = 0;
        while ((nReaded = stm.read(buf, nCursor, nSize)) > 0)
            nCursor += nReaded;

        return (nCursor - nOffset);
    }

    public static ImageInputStream createImageInputStreamFromImageStream(ImageStream stm)
    {
        return new ImageInputStream(stm);
    }

    /**
     * inSampleSize subsamples the decoded image; for example, 2 yields half the width and half the
     * height. Returns null if the bytes do not decode.
     */
    public static Bitmap createBitmapFromBuffer(byte[] buf, int nOffset, int size, int nScaleTimes)
    {
        BitmapFactory.Options opt = new BitmapFactory.Options();

        opt.inSampleSize = nScaleTimes;

        return BitmapFactory.decodeByteArray(buf, nOffset, size, opt);
    }

    /**
     * The decoder pulls bytes through ImageInputStream, so the ImageStream is read from its
     * current position onward.
     */
    public static Bitmap createBitmapFromImageStream(ImageStream stm, int nScale)
    {
        ImageInputStream iistm = createImageInputStreamFromImageStream(stm);
        BitmapFactory.Options opt = new BitmapFactory.Options();

        opt.inSampleSize = nScale;

        return BitmapFactory.decodeStream(iistm, null, opt);
    }

    /**
     * The region x..x+nWidth, y..y+nHeight must lie inside bmp; a null matrix means a plain copy
     * of that region.
     */
    public static Bitmap clipBitmap(Bitmap bmp, int x, int y, int nWidth, int nHeight)
    {
        return Bitmap.createBitmap(bmp, x, y, nWidth, nHeight, null, true);
    }

    /**
     * Adding 0.5 before truncating rounds non-negative results to the nearest pixel. Example:
     * density 1.5 and dp 3 gives 4.5 + 0.5, which is 5.
     */
    public static int dp2px(int dp, Context ctx)
    {
        float scale = ctx.getResources().getDisplayMetrics().density;

        return (int)(dp * scale + 0.5f);
    }

    /**
     * Same rounding in reverse. Example: density 1.5 and pixel 5 gives 3.33 + 0.5 = 3.83, which
     * truncates to 3.
     */
    public static int px2dp(int pixel, Context ctx)
    {
        float scale = ctx.getResources().getDisplayMetrics().density;
        return (int)(pixel/scale + 0.5f);
    }

    /**
     * Computes a whole-image reduction factor of at least 1. Each axis ratio is target over image
     * when the image is larger, otherwise 1. The larger ratio is taken and inverted. Example:
     * image 2000x1000 and target 500x500 give ratios 0.25 and 0.5; max is 0.5, so the result is 2.
     */
    public static float getImageFitToSizeScale(int nImageWidth, int nImageHeight, int nTargetWidth, int nTargetHeight)
    {
        float fScaleWidth   = 1.0f;
        float fScaleHeight  = 1.0f;

        if (nImageWidth > nTargetWidth)
            fScaleWidth = (float)nTargetWidth/nImageWidth;

        if (nImageHeight > nTargetHeight)
            fScaleHeight = (float)nTargetHeight/nImageHeight;

        float fScale = Math.max(fScaleWidth, fScaleHeight);

        // Skips the inversion when the ratio is near zero, which avoids dividing by zero.
        if (!almost(fScale))
            fScale = 1.0f/fScale;

        if (fScale < 1.0f)
            fScale = 1.0f;

        return fScale;
    }

    /**
     * Both almost overloads use the same 0.0001 tolerance.
     */
    public static boolean almost(float f1, float f2) { return (Math.abs(f1-f2) < 0.0001f); }
    public static boolean almost(float f) { return (Math.abs(f) < 0.0001f); }
    /**
     * Example: lerp(2, 6, 0.25) = 2 + 4 * 0.25 = 3.
     */
    public static float lerp(float f1, float f2, float fWeight) { return f1+(f2-f1)*fWeight; }
    public static float saturate(float f){ return (f<0.0f)?0.0f:((f>1.0f)?1.0f:f); }
    public static float clamp(float f, float fMin, float fMax) { return (f<fMin)?fMin:((f>fMax)?fMax:f); }

    /**
     * Tracks a staging buffer of 8 bytes: m_alignsize bytes were filled by the last stream read,
     * and m_alignoffset of them have already been handed out.
     */
    public static class ImageInputStream extends InputStream
    {
        private ImageStream                 m_stm;

        private byte[]                      m_alignbuf          = new byte[8];
        private int                         m_alignsize;
        private int                         m_alignoffset;

        public ImageInputStream(ImageStream stm)
        {
            m_stm = stm;
        }

        @Override
        public int read() throws IOException
        {
            // Reads through the three-argument read so staged bytes are served in order. The &
            // 0xFF maps a byte value of -1 to 255, keeping -1 reserved for end of stream.
            byte[] arrTemp = new byte[1];
            int nReaded = read(arrTemp, 0, arrTemp.length);
            if (nReaded <= 0)
                return -1;

            return arrTemp[0] & 0xFF;
        }

        @Override
        public int available() throws IOException
        {
            // Truncates the stream's long remaining size to int.
            return (int)m_stm.getRemainSize();
        }

        @Override
        public boolean markSupported()
        {
            return false;
        }

        @Override
        public int read(byte[] buffer) throws IOException
        {
            return read(buffer, 0, buffer.length);
        }

        // Small reads go through an 8-byte staging buffer, large reads are issued in multiples of 8 bytes
        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount)
        {
            int nResult = -1;

            int nOldOffset = byteOffset;
            while (byteCount > 0)
            {
                // Bytes left in the staging buffer from an earlier fill are handed out first, so
                // no data is skipped between calls.
                if (m_alignsize - m_alignoffset > 0)
                {
                    int n = Math.min(byteCount, m_alignsize - m_alignoffset);
                    AlgoCopy.copyBytes(buffer, byteOffset, m_alignbuf, m_alignoffset, n);

                    m_alignoffset += n;
                    byteOffset += n;
                    byteCount -= n;
                    continue;
                }

                // Requests of 8 bytes or fewer refill the whole staging buffer from the stream.
                // The loop then hands out only what was asked for and keeps the rest for the next
                // call.
                if (byteCount <= 8)
                {
                    int nReaded = m_stm.read(m_alignbuf, 0, m_alignbuf.length);
                    // Returns -1 when the stream fails, unless some bytes were already copied on
                    // this call, in which case that count is returned.
                    if (nReaded <= 0)
                        return byteOffset > nOldOffset ? byteOffset - nOldOffset : nResult;

                    m_alignsize     = nReaded;
                    m_alignoffset   = 0;
                    continue;
                }

                // Example: for byteCount 20 with nothing staged, 16 bytes go straight into buffer.
                // The remaining 4 then take the staging path, which reads 8 and leaves 4 staged.
                int n = (byteCount / 8) * 8;
                int nReaded = m_stm.read(buffer, byteOffset, n);
                if (nReaded <= 0)
                    return byteOffset > nOldOffset ? byteOffset - nOldOffset : nResult;

                byteOffset += nReaded;
                byteCount -= nReaded;

                // A short direct read stops the loop and returns what was collected, instead of
                // asking the stream again.
                if (nReaded < n)
                    break;
            }

            return byteOffset - nOldOffset;
        }
    }
}
