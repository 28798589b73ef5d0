/*
 * Turns an AppIconStream into a decoded Bitmap: createBitmapFromAppStream wraps the stream in
 * AppInputStream and hands it to BitmapFactory with a sample size. AppInputStream only ever asks
 * the underlying stream for byte counts that are multiples of 8. Large requests are cut down to
 * whole 8-byte blocks read straight into the caller's buffer. Small tails are served from an
 * 8-byte holding buffer that persists between calls. copyBytes is the bounds-checked copy used to
 * drain that buffer.
 */
package com.lorsalix.backuphelper.Midware.AppBrowser.Common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Midware.AppBrowser.Stream.AppIconStream;

import java.io.IOException;
import java.io.InputStream;

public class AppBrowserUtil {
	/////////////////////////////////////////////////////////////////////////////
	///	Name:		copyBytes
	///	Action:		从源数据按字节拷贝
	///	Param：
	///		byte[] dst,				///< 输出参数：需要拷贝到的目标缓冲
	///		int nDstOffset,			///< 目标缓冲的偏移
	///		byte[] src,				///< 需要拷贝的数据缓冲区
	///		int nSrcOffset,			///< 需要拷贝的缓冲偏移
	///		int nLength				///< 需要拷贝的字节数
	///	Return:
	///		bool					///< 拷贝是否成功
	/////////////////////////////////////////////////////////////////////////////
	public static boolean copyBytes( byte[] dst, int nDstOffset, byte[] src, int nSrcOffset, int nLength )
	{
		boolean bResult = false;

		// Both ranges must fit inside their arrays, or nothing is copied and false is returned;
		// e.g. dst length 8, offset 6, length 3 gives 9 > 8.
		if( dst != null && nDstOffset >= 0 && (nDstOffset + nLength) <= dst.length &&
				src != null && nSrcOffset >= 0 && (nSrcOffset + nLength) <= src.length )
		{
			for( int x=0; x<nLength; x++)
			{
				dst[x + nDstOffset] = src[x + nSrcOffset];
			}
			bResult = true;
		}

		return bResult;
	}


	///////////////////////////////////////////////////////////////////////////
	//	Name:		createImageInputStreamFromImageStream
	//	Action:		把AppIconStream包装成InputStream
	//	Param：
	//		AppIconStream stm		///< 输入参数：需要转换的stream
	//	Return:
	//		AppInputStream
	///////////////////////////////////////////////////////////////////////////
	public static AppInputStream createImageInputStreamFromImageStream(AppIconStream stm)
	{
		return new AppInputStream( stm );
	}


	///////////////////////////////////////////////////////////////////////////
	//	Name:		createBitmapFromAppStream
	//	Action:		将一个AppIconStream转换成Bitmap
	//	Param：
	//		AppIconStream stm		///< 输入参数：需要转Bitmap的stream
	//		int nScale				///< 输入参数：比例
	//	Return:
	//		Bitmap					///< 返回参数：解码后的图片
	///////////////////////////////////////////////////////////////////////////
	public static Bitmap createBitmapFromAppStream(AppIconStream stm, int nScale)
	{
		AppInputStream iistm = AppBrowserUtil.createImageInputStreamFromImageStream(stm);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// inSampleSize is a BitmapFactory decode option; 2 decodes at half width and half height.
		opt.inSampleSize = nScale;
		// The wrapper is not closed here; the AppIconStream stays open for its creator to release.
		return BitmapFactory.decodeStream(iistm, null, opt);
	}


	///////////////////////////////////////////////////////////////////////////
	//	Name:		AppInputStream
	//	Action:		以8字节对齐方式读取AppIconStream的输入流类
	//	Param：
	//		N/A
	//	Return:
	//		N/A
	///////////////////////////////////////////////////////////////////////////
	public static class AppInputStream extends InputStream
	{
		/**
		 * Holds the last 8-byte block fetched for small reads; bytes from m_alignoffset up to
		 * m_alignsize are not yet handed out. Both start at 0, meaning empty.
		 */
		private byte[]				m_alignbuf = new byte[ 8 ];
		private int					m_alignoffset;
		private int 				m_alignsize;
		private AppIconStream 		m_stm;


		public AppInputStream( AppIconStream stm )
		{
			m_stm = stm;
		}


		@Override
		public int read() throws IOException
		{
			int b = -1;
			byte[] temp = new byte[ 1 ];
			// Goes through the block-aligned read so single-byte reads share the holding buffer
			// with bulk reads.
			int nReaded = read( temp, 0, temp.length );

			if( nReaded != -1 )
			{
				if( nReaded == 0 )
				{
					if( !ThreadEx.currentThread().isInterrupted())
						throw new IOException();
				}
				else
					b = temp[0] & 0xFF;
			}

			return b;
		}


		@Override
		public int available() throws IOException
		{
			// This relies on getRemainSize(), which shrinks as data is read.
			return (int)m_stm.getRemainSize();
		}


		@Override
		 public boolean markSupported ()
		 {
			 // 不能支持mark和reset
			 return false;
		 }


		 @Override
		public int read( byte[] buffer ) throws IOException
		 {
			return read( buffer, 0, buffer.length );
		 }


		 @Override
		public int read( byte[] buffer, int byteOffset, int byteCount ) throws IOException
		 {
			 int nResult = -1;
			 int nReaded = 0;
			 int nOldOffset = byteOffset;

			 // Example: 21 bytes requested with an empty holding buffer. The last branch reads 16
			 // bytes directly, leaving 5. The middle branch then fetches 8 bytes, the first branch
			 // copies 5, and 3 bytes stay buffered for the next call; 21 is returned.
			 while( byteCount > 0 )
			 {
				 // Leftover bytes from an earlier block are handed out first, so data keeps its
				 // order.
				 if( m_alignsize - m_alignoffset > 0 )
				 {
					 int n = Math.min( byteCount, m_alignsize - m_alignoffset) ;

					 copyBytes( buffer, byteOffset, m_alignbuf, m_alignoffset, n );

					 m_alignoffset += n;
					 byteOffset += n;
					 byteCount -= n;
				 }
				 else if( byteCount <= 8 )
				 {
					 nReaded = m_stm.read( m_alignbuf, 0, m_alignbuf.length );

					 // At end of stream, returns the bytes copied so far in this call, or -1 if
					 // none were.
					 if( nReaded == -1 )
						 return byteOffset > nOldOffset ? byteOffset - nOldOffset : nResult;

					 if( nReaded == 0 )
					 {
						 // A zero-byte read gives -1 when the current thread is interrupted;
						 // otherwise it throws IOException.
						 if( ThreadEx.currentThread().isInterrupted())
							 return nResult;

						 throw new IOException();
					 }

					 m_alignsize = nReaded;
					 m_alignoffset = 0;
				 }
				 else
				 {
					 int n = byteCount / 8;
					 // Rounds down to a multiple of 8, e.g. 21 gives 16; the remainder is served
					 // from the holding buffer.
					 n *= 8;

					 nReaded = m_stm.read( buffer, byteOffset, n );


					 if( nReaded == -1 )
						 return byteOffset > nOldOffset ? byteOffset - nOldOffset : nResult;

					 if( nReaded == 0 )
					 {
						 if( ThreadEx.currentThread().isInterrupted())
							 return nResult;
						 throw new IOException();
					 }

					 byteOffset += nReaded;
					 byteCount -= nReaded;

					 // A short direct read ends the call with a partial count rather than a second
					 // read attempt.
					 if( nReaded < n )
						 break;
				 }
			 }

			 nResult = byteOffset - nOldOffset;

			 return nResult;
		 }
	}
}
