/*
 * Static helpers for AV browsing: bounds-checked byte copying, filling buffers and decoding
 * Bitmaps from an AVStream, dp/px conversion, float scaling helpers and H:M:S time formatting.
 * AVInputStream adapts an AVStream to java.io.InputStream so BitmapFactory.decodeStream can read
 * it. The adapter asks the stream only for multiples of 8 bytes, and it stages short requests in
 * an 8-byte buffer whose leftover bytes are served first on later reads. A stream read that
 * returns 0 raises IOException unless the current thread has been interrupted.
 */
package com.lorsalix.backuphelper.Midware.AVBrowser.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Midware.AVBrowser.Stream.AVStream;

import java.io.IOException;
import java.io.InputStream;

public class AVUtil
{
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 字节操作
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean copyBytes( byte[] dst, int nDstOffset, byte[] src, int nSrcOffset, int nLength )
    {
        boolean bOk                             = false;

        // Copies nothing and returns false if either array is null, an offset is negative, or
        // either range runs past its array's end.
        if( dst != null && nDstOffset >= 0 && nDstOffset + nLength <= dst.length &&
            src != null && nSrcOffset >= 0 && nSrcOffset + nLength <= src.length )
        {
            for( int x = 0; x < nLength; x++ )
            {
                dst[x+nDstOffset] = src[x+nSrcOffset];
            }

            bOk                                 = true;
        }

        return bOk;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // bitmap和bitmap创建相关
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static int createBufferFromImageStream( AVStream stm, byte[] buf, int nOffset, int nSize )
    {
        // Fills the buffer only when the whole remaining stream fits in nSize; otherwise nothing
        // is read and 0 is returned.
        if( stm.getRemainSize() <= nSize )
        {
            int nCursor                         = nOffset;

            // Keeps reading until the stream returns 0 or less; the result is the count stored
            // from nOffset. For example, 100 remaining bytes with nSize 4096 return 100 if the
            // stream delivers them all.
            while( true )
            {
                int nReaded                     = stm.read( buf, nCursor, nSize );
                if( nReaded <= 0 )
                    break;
                nCursor                         += nReaded;
            }

            return nCursor - nOffset;
        }
        else
            return 0;
    }

    public static AVInputStream createImageInputStreamFromImageStream( AVStream stm )
    {
        return new AVInputStream( stm );
    }

    public static Bitmap createBitmapFromBuffer( byte[] buf, int nOffset, int size, int nScaleTimes )
    {
        BitmapFactory.Options opt               = new BitmapFactory.Options();
        // inSampleSize shrinks each dimension by that factor; for example, 2 decodes a 2000x1000
        // image as 1000x500.
        opt.inSampleSize                        = nScaleTimes;
        return BitmapFactory.decodeByteArray( buf, nOffset, size, opt );
    }

    public static Bitmap createBitmapFromImageStream( AVStream stm, int nScale )
    {
        AVInputStream iistm                     = createImageInputStreamFromImageStream( stm );

        Bitmap b;

        // A scale of 1 decodes with no options, at full size; BitmapFactory returns null if the
        // data cannot be decoded.
        if( nScale == 1 )
        {
            b                                   = BitmapFactory.decodeStream( iistm, null, null );
        }
        else
        {
            BitmapFactory.Options opt           = new BitmapFactory.Options();
            opt.inSampleSize                    = nScale;
            b                                   = BitmapFactory.decodeStream( iistm, null, opt );
        }

        return b;
    }

    public static Bitmap clipBitmap( Bitmap bmp, int x, int y, int nWidth, int nHeight )
    {
        // Copies the region starting at (x, y) with no matrix; the filter flag is true.
        return Bitmap.createBitmap( bmp, x, y, nWidth, nHeight, null, true );
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 单位转换
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static int dp2px( int dp, Context ctx )
    {
        final float scale                       = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds non-negative results to the nearest pixel; for example, 3 dp at
        // density 1.5 gives 4.5 + 0.5, so 5 px.
        return (int)( dp * scale + 0.5f );
    }

    public static int px2dp( int pixel, Context ctx )
    {
        final float scale                       = ctx.getResources().getDisplayMetrics().density;
        // Same rounding in reverse; for example, 5 px at density 1.5 gives 3.33 + 0.5, so 3 dp.
        return (int)( pixel / scale + 0.5f );
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 浮点数相关辅助函数/////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static float getImageFitToSizeScale( int nImageWidth, int nImageHeight, int nTargetWidth, int nTargetHeight )
    {
        // Each axis gets a shrink ratio of target/image when the image is larger on that axis,
        // otherwise 1.
        float fScaleWidth                       = nImageWidth > nTargetWidth ? ( (float)nTargetWidth ) / nImageWidth : 1.0f;
        float fScaleHeight                      = nImageHeight > nTargetHeight ? ( (float)nTargetHeight ) / nImageHeight : 1.0f;

        // Takes the larger ratio, the axis needing the least shrink, and inverts it into a
        // reduction factor. For example, a 2000x2000 image into 1000x500 gives ratios 0.5 and
        // 0.25, so 0.5, so 2. An image that fits gives 1. A near-zero ratio is left uninverted and
        // then raised to 1, so the result is never below 1.
        float fScale                            = Math.max( fScaleWidth, fScaleHeight );
        if( !almost( fScale ) )
            fScale                              = 1.0f / fScale;

        if( fScale < 1.0f )
            fScale                              = 1.0f;

        return fScale;
    }

    public static boolean almost( float f1, float f2 )
    {
        // Absolute tolerance of 1e-4 for float equality; the single-argument form below compares
        // against zero.
        return Math.abs( f1 - f2 ) < 1e-4f;
    }

    public static boolean almost( float f )
    {
        return Math.abs( f ) < 1e-4f;
    }

    public static float lerp( float f1, float f2, float fWeight )
    {
        // Weight 0 yields f1 and 1 yields f2; for example, lerp(2, 6, 0.25) = 3. Weights outside
        // 0..1 extrapolate.
        return ( f2 - f1 ) * fWeight + f1;
    }

    public static float saturate( float f )
    {
        float fResult                           = f;

        if( fResult < 0.0f )
            fResult                             = 0.0f;
        else if( fResult > 1.0f )
            fResult                             = 1.0f;

        return fResult;
    }

    public static float clamp( float f, float fMin, float fMax )
    {
        float fResult                           = f;

        if( fResult < fMin )
            fResult                             = fMin;
        else if( fResult > fMax )
            fResult                             = fMax;

        return fResult;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 杂项
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static String getTimeStringHMS(long l)
    {
        // l is taken as milliseconds and truncated to whole seconds before being split into hours,
        // minutes and seconds.
        long lTemp							= l/1000;
        long lHour							= lTemp/60/60;
        long lMinute						= (lTemp - lHour*60*60)/60;
        long lSecond						= lTemp - lHour*60*60 - lMinute*60;

        String str							= "";

        // Hours appear only when non-zero, and each field is zero-padded to two digits. For
        // example, 3,725,000 ms gives "01:01:05" and 65,000 ms gives "01:05".
        if( lHour != 0 )
        {
            String strTemp					= String.valueOf( lHour );
            if( strTemp.length() == 1 )
                strTemp						= "0" + strTemp;
            str								+= strTemp;
        }

        String strTemp						= String.valueOf( lMinute );
        if( strTemp.length() == 1 )
            strTemp							= "0" + strTemp;
        if( !str.isEmpty() )
            str								+= ":";
        str									+= strTemp;

        strTemp							    = String.valueOf( lSecond );
        if( strTemp.length() == 1 )
            strTemp							= "0" + strTemp;
        str									+= ":";
        str									+= strTemp;

        return str;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 对AVStream的InputStream包装
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static class AVInputStream extends InputStream
    {
        private AVStream			m_stm	        = null;	                    // 对应的AVStream
        private byte[]				m_alignbuf	    = new byte[8];	            // 对齐缓冲区，从AVStream按8字节读取
        private int					m_alignoffset;                              // 如果数据少于8字节则先读取到对齐缓冲区再进行输出，该变量用于代表对齐缓冲区读取位置
        private int					m_alignsize;                                // 对齐缓冲区中有效数据的长度

        public AVInputStream( AVStream stm )
        {
            m_stm						= stm;
        }

        /**
         * Builds the single-byte read on the buffered read. A byte is masked with 0xFF to give
         * 0..255; end of stream gives -1. A 0-byte read throws unless the thread is interrupted,
         * in which case it returns -1.
         */
        public int read() throws IOException
        {
            int value                   = -1;
            byte[] temp                 = new byte[1];
            int nReaded                 = read( temp, 0, temp.length );
            if( nReaded != -1 )
            {
                if( nReaded == 0 )
                {
                    if( !ThreadEx.currentThread().isInterrupted() )
                        throw new IOException();
                }
                else
                    value				= temp[0] & 0xFF;
            }

            return value;
        }

        public int available() throws IOException
        {
            // Reports the AVStream's remaining size, narrowed to int.
            return (int)m_stm.getRemainSize();
        }

        public boolean markSupported()
        {
            // Mark/reset is not offered, so readers cannot rewind this stream.
            return false;
        }

        public int read(byte[] buffer) throws IOException
        {
            return read( buffer, 0, buffer.length );
        }

        /**
         * For example, a 20-byte request with an empty staging buffer reads 16 bytes straight into
         * the caller's buffer. It then reads up to 8 into m_alignbuf, copies the last 4, and keeps
         * any leftover bytes for the next call.
         */
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
        {
            int nResult                 = -1;
            int nOldOffset				= byteOffset;

            while( byteCount > 0 )
            {
                // Bytes left in the staging buffer from an earlier read are always handed out
                // before the stream is touched again.
                if( m_alignsize - m_alignoffset > 0 )
                {
                    // 优先从对齐缓冲区直接填充
                    int n			    = Math.min( byteCount, m_alignsize - m_alignoffset );
                    copyBytes( buffer, byteOffset, m_alignbuf, m_alignoffset, n );
                    m_alignoffset		+= n;
                    byteOffset			+= n;
                    byteCount			-= n;
                }
                else
                {
                    // 判断如果不在对齐缓冲区中，则检查是否需要从对齐缓冲区读取
                    // 如果剩余的字节数小于8，说明该缓冲区必须用对齐缓冲区进行读取，反之可以直接读入
                    if( byteCount <= 8 )
                    {
                        // The staging read may return fewer than 8 bytes; m_alignsize records how
                        // many are valid.
                        int nReaded		= m_stm.read( m_alignbuf, 0, m_alignbuf.length );
                        // End of stream returns -1 unless earlier passes of this call already
                        // copied bytes into the caller's buffer, in which case that count is returned.
                        if( nReaded == -1 )
                            return byteOffset > nOldOffset ? byteOffset - nOldOffset : nResult;
                        if( nReaded == 0 )
                        {
                            if( !ThreadEx.currentThread().isInterrupted() )
                                throw new IOException();
                            return nResult;
                        }
                        m_alignsize			= nReaded;
                        m_alignoffset		= 0;
                    }
                    else
                    {
                        // Large requests are rounded down to a multiple of 8 and read directly,
                        // leaving the remainder for the staging path.
                        int n				= byteCount / 8 * 8;
                        int nReaded			= m_stm.read( buffer, byteOffset, n );
                        if( nReaded == -1 )
                            return byteOffset > nOldOffset ? byteOffset - nOldOffset : nResult;
                        if( nReaded == 0 )
                        {
                            if( !ThreadEx.currentThread().isInterrupted() )
                                throw new IOException();
                            return nResult;
                        }

                        byteOffset			+= nReaded;
                        byteCount			-= nReaded;

                        // A short direct read ends this call with what was obtained rather than
                        // trying again.
                        if( nReaded < n )
                            break;
                    }
                }
            }

            // Returns the number of bytes written into the caller's buffer; a request of 0 bytes
            // returns 0.
            nResult						= byteOffset - nOldOffset;

            return nResult;
        }
    }
}
