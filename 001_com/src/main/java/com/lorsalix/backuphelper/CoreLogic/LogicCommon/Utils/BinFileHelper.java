/*
 * Writes and reads fields of a binary stream format. Ints, longs and booleans take fixed widths
 * converted by AlgoConv. Strings and byte arrays carry a 4-byte length prefix, where FLAG_NULL
 * stands for null. Each Read must be called in the same order and with the same type as its
 * matching Write, since the stream holds no type markers. UUIDs and MD5 values travel as their
 * string form through WriteString and ReadString, and conversion failures are logged through Lg
 * and rethrown as a bare IOException.
 */
package com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils;

import com.lorsalix.backuphelper.Base.Algo.AlgoConv;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Common.CustomExceptions;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Byte Utils
 *
 */
public class BinFileHelper {

	/**
	 * Byte width of each field; the int width also serves as the length prefix for strings and
	 * arrays.
	 */
	private static final int BUFFER_INT_LENGTH = 4;
	private static final int BUFFER_LONG_LENGTH  = 8;
	private static final int BUFFER_BOOL_LENGTH  = 1;

	/**
	 * Written as the length prefix in place of a real length; an empty value writes 0 instead, so
	 * null and empty round-trip as different values.
	 */
	public static final int FLAG_NULL =  -1; //标识某个字段为Null

	/**
	 * Write a int object
	 * 
	 * @param os
	 * @param nWrite
	 * @return
	 * @throws IOException
	 */
	public static boolean WriteInt( OutputStream os,int nWrite ) throws IOException {
		// Returns true or throws; the boolean carries no other result.
		try
		{
			byte[]	bufferInt;
			bufferInt	=	new byte[BUFFER_INT_LENGTH];
			
			AlgoConv.int2bytes( nWrite, bufferInt, 0, BUFFER_INT_LENGTH );
			os.write( bufferInt );
		}
		catch( CustomExceptions.CEDataConvertException e )
		{
			Lg.e( e );
			throw new IOException();
		}
		return true;
	}

	/**
	 * Read a int object
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static int ReadInt( InputStream is ) throws IOException {
		try
		{
			int			nRet;
			byte[]		bufferInt;
			bufferInt	=	new byte[BUFFER_INT_LENGTH];
			
			// A -1 from read means the stream ended before the value, and is reported as an
			// IOException.
			if( is.read( bufferInt, 0, BUFFER_INT_LENGTH ) == -1 )
				throw new IOException();
			
			nRet	=	AlgoConv.bytes2int( bufferInt, 0, BUFFER_INT_LENGTH );
			return nRet;
		}
		catch( CustomExceptions.CEDataConvertException e )
		{
			Lg.e( e );
			throw new IOException();
		}
	}

	/**
	 * Write a long object
	 * 
	 * @param os
	 * @param lWrite
	 * @return
	 * @throws IOException
	 */
	public static boolean WriteLong( OutputStream os,long lWrite ) throws IOException {
		try
		{
			byte[]	bufferlong;
			bufferlong	=	new byte[BUFFER_LONG_LENGTH];
			
			AlgoConv.long2bytes( lWrite, bufferlong, 0, BUFFER_LONG_LENGTH );
			os.write( bufferlong );
		}
		catch( CustomExceptions.CEDataConvertException e )
		{
			Lg.e( e );
			throw new IOException();
		}
		return true;
	}

	/**
	 * Read a long object
	 * 
	 * @param is
	 * @return 
	 * @throws IOException
	 */
	public static long ReadLong( InputStream is) throws IOException {
		try
		{
			long		lRet;
			byte[]		bufferlong;
			bufferlong	=	new byte[BUFFER_LONG_LENGTH];
			
			if( is.read( bufferlong, 0, BUFFER_LONG_LENGTH ) == -1 )
				throw new IOException();
			
			lRet	=	AlgoConv.bytes2long( bufferlong, 0, BUFFER_LONG_LENGTH );
			return lRet;
		}
		catch( CustomExceptions.CEDataConvertException e )
		{
			Lg.e( e );
			throw new IOException();
		}
	}

	/**
	 * Write a boolean object
	 * 
	 * @param os
	 * @param b
	 * @return
	 * @throws IOException
	 */
	public static boolean WriteBoolean(OutputStream os, boolean b)
			throws IOException {
		try
		{
			byte[]	bufferbool;
			bufferbool	=	new byte[BUFFER_BOOL_LENGTH];
			
			AlgoConv.boolean2bytes( b, bufferbool, 0, BUFFER_BOOL_LENGTH );
			os.write( bufferbool );
		}
		catch( CustomExceptions.CEDataConvertException e )
		{
			Lg.e( e );
			throw new IOException();
		}
		return true; 
		
	}

	/**
	 * Read a boolean object
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static boolean ReadBoolean( InputStream is ) throws IOException {
		try
		{
			boolean		bRet;
			byte[]		bufferbool;
			bufferbool	=	new byte[BUFFER_BOOL_LENGTH];
			
			if( is.read( bufferbool, 0, BUFFER_BOOL_LENGTH ) == -1 )
					throw new IOException();
			
			bRet	=	AlgoConv.bytes2boolean( bufferbool, 0, BUFFER_BOOL_LENGTH );
			return bRet;
		}
		catch( CustomExceptions.CEDataConvertException e )
		{
			Lg.e( e );
			throw new IOException();
		}
	}
	
	/**
	 * Write a String object
	 * 
	 * @param os
	 * @param strContent
	 * @return
	 * @throws IOException
	 */
	public static boolean WriteString( OutputStream os,String strContent ) throws IOException {
		try {
			byte[] bufferInt;

			bufferInt = new byte[BUFFER_INT_LENGTH];
			// A null string writes only the 4-byte FLAG_NULL prefix, with no payload.
			if( strContent == null )
			{
				AlgoConv.int2bytes( FLAG_NULL, bufferInt, 0, BUFFER_INT_LENGTH );
				os.write( bufferInt );
			}
			else
			{
				byte[]	btWrite;
				// The prefix counts UTF-8 bytes, not characters. "ab" is written as length 2 plus
				// 2 bytes, six bytes in all, while any non-ASCII character takes two or more
				// bytes.
				btWrite =	strContent.getBytes( "utf-8" );

				AlgoConv.int2bytes( btWrite.length, bufferInt, 0, BUFFER_INT_LENGTH );
				os.write( bufferInt );
				os.write( btWrite );
			}
		} 
		catch (Exception e) {
			// Every exception is caught here, including stream write failures and the encoding
			// lookup, and each one is logged and rethrown as a plain IOException.
			Lg.e(e);
			throw new IOException();
		}
		return true;
	}
	
	/**
	 * Loops because one read may return fewer bytes than asked. Returns false if the stream ends
	 * before nLength bytes arrive, and true at once when nLength is 0.
	 */
	private static boolean readFully( InputStream is, byte[] buf, int nLength ) throws IOException {
		int nOff = 0;
		while( nOff < nLength )
		{
			int nRead = is.read( buf, nOff, nLength - nOff );
			if( nRead == -1 )
				return false;
			nOff += nRead;
		}
		return true;
	}

	/**
	 * Reads what WriteBytes or WriteBuffer produce: a 4-byte length, then that many bytes.
	 * FLAG_NULL yields null and 0 yields an empty array. Any other negative length makes the
	 * allocation throw NegativeArraySizeException, which the catch here does not convert.
	 */
	public static byte[] ReadBytes( InputStream is ) throws IOException {
		try
		{
			byte[]		bufferInt;
			bufferInt	=	new byte[BUFFER_INT_LENGTH];
	
			if( is.read( bufferInt, 0, BUFFER_INT_LENGTH ) == -1 )
				throw new IOException();
	
			int			nStrLength;
			byte[]		btStr;
			nStrLength	=	AlgoConv.bytes2int( bufferInt, 0, BUFFER_INT_LENGTH );
			if( nStrLength == FLAG_NULL )
				btStr	=	null;
			else
			{
				btStr		=	new byte[nStrLength];
				// readFully keeps reading until the whole payload is in, so a payload split across
				// several reads still arrives complete.
				if( !readFully( is, btStr, nStrLength ) )
					throw new IOException();
			}
			return btStr;
		}
		catch( CustomExceptions.CEDataConvertException e )
		{
			Lg.e( e );
			throw new IOException();
		}
	}
	
	/**
	 * Same layout as WriteBuffer: FLAG_NULL alone for null, otherwise the array length followed by
	 * the bytes unchanged.
	 */
	public static boolean WriteBytes( OutputStream os,byte[] bt ) throws IOException {

		try 
		{
			byte[]	bufferInt;
			
			bufferInt	=	new byte[BUFFER_INT_LENGTH];
			if( bt == null )
			{
				AlgoConv.int2bytes( FLAG_NULL, bufferInt, 0, BUFFER_INT_LENGTH );
				os.write( bufferInt );
			}
			else
			{
				AlgoConv.int2bytes( bt.length, bufferInt, 0, BUFFER_INT_LENGTH );
				os.write( bufferInt );
				os.write( bt );
			}
		}
		catch (Exception e) 
		{
			Lg.e(e);
			throw new IOException();
		}
		return true;
	}
	
	/**
	 * Read a string object
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static String ReadString( InputStream is ) throws IOException {
		// Mirror of WriteString: FLAG_NULL gives null, 0 gives an empty string, and otherwise the
		// payload is decoded as UTF-8. Only conversion errors are caught; an IOException from the
		// stream itself propagates as thrown.
		try
		{
			byte[]		bufferInt;
			bufferInt	=	new byte[BUFFER_INT_LENGTH];
	
			if( is.read( bufferInt, 0, BUFFER_INT_LENGTH ) == -1 )
				throw new IOException();
	
			int			nStrLength;
			String		strContent;
			nStrLength	=	AlgoConv.bytes2int( bufferInt, 0, BUFFER_INT_LENGTH );
			if( nStrLength == FLAG_NULL )
				strContent	=	null;
			else
			{
				byte[]		btStr;
				
				btStr		=	new byte[nStrLength];
				if( !readFully( is, btStr, nStrLength ) )
					throw new IOException();
				strContent	=	new String(btStr, "utf-8");
			}
			return strContent;
		}
		catch( CustomExceptions.CEDataConvertException e )
		{
			Lg.e( e );
			throw new IOException();
		}
	}				/**
	 * Write a uuid object
	 *
	 * @param oos
	 * @param uuid
	 * @return
	 * @throws IOException
	 */
	public static boolean WriteUUID( OutputStream oos, AlgoUUID uuid ) throws IOException{
		// A null uuid is written as a null string, so ReadUUID returns null for it rather than an
		// AlgoUUID.
		String	strUUID		=	null;

		if( uuid != null )
			strUUID	=	uuid.toString();
		return WriteString( oos, strUUID );
	}

	/**
	 * Read a uuid object
	 *
	 * @param ois
	 * @return
	 * @throws IOException
	 */
	public static AlgoUUID ReadUUID( InputStream ois ) throws IOException {
		String		strIn;
		AlgoUUID	uuid;

		strIn	=	ReadString( ois );

		if( strIn == null )
			uuid	=	null;
		else
		{
			// Builds a new AlgoUUID and fills it from the text WriteUUID stored.
			uuid	=	new AlgoUUID();
			uuid.fromString( strIn );
		}
		return uuid;
	}

	/**
	 * Stores the MD5 as its toString text through WriteString; ReadMD5 rebuilds it with
	 * fromString, and null round-trips as null.
	 */
	public static boolean WriteMD5( OutputStream oos,AlgoMD5 md5 ) throws IOException
	{
		String	strIn;
		if( md5 == null )
			strIn	=	null;
		else
			strIn	=	md5.toString();
		return WriteString( oos, strIn );
	}
	public static AlgoMD5 ReadMD5( InputStream ois ) throws IOException
	{
		String	str;
		AlgoMD5	md5;

		str	=	ReadString( ois );

		if( str == null )
			md5		=	null;
		else
		{
			md5		=	new AlgoMD5();
			md5.fromString( str );
		}
		return md5;
	}
	
	/**
	 * Writes the same bytes as WriteBytes for the same input, so either ReadBuffer or ReadBytes
	 * can read the result.
	 */
	public static boolean WriteBuffer( OutputStream os,byte[] buffer ) throws IOException {
		try {
			byte[] bufferInt;

			bufferInt = new byte[BUFFER_INT_LENGTH];
			if( buffer == null )
			{
				AlgoConv.int2bytes( FLAG_NULL, bufferInt, 0, BUFFER_INT_LENGTH );
				os.write( bufferInt );
			}
			else
			{
				AlgoConv.int2bytes( buffer.length, bufferInt, 0, BUFFER_INT_LENGTH );
				os.write( bufferInt );
				os.write( buffer );
			}
		} 
		catch (Exception e) {
			Lg.e(e);
			throw new IOException();
		}
		return true;
	}
	
	/**
	 * Decodes exactly like ReadBytes: a 4-byte length, FLAG_NULL becomes null, and otherwise
	 * exactly that many bytes are read through readFully, with an IOException if the stream ends
	 * early.
	 */
	public static byte[] ReadBuffer( InputStream is ) throws IOException {
		try
		{
			byte[]		bufferInt;
			bufferInt	=	new byte[BUFFER_INT_LENGTH];
	
			if( is.read( bufferInt, 0, BUFFER_INT_LENGTH ) == -1 )
				throw new IOException();
	
			int			nStrLength;
			byte[]		btRead;
			nStrLength	=	AlgoConv.bytes2int( bufferInt, 0, BUFFER_INT_LENGTH );
			if( nStrLength == FLAG_NULL )
				btRead	=	null;
			else
			{				
				btRead		=	new byte[nStrLength];
				if( !readFully( is, btRead, nStrLength ) )
					throw new IOException();
			}
			return btRead;
		}
		catch( CustomExceptions.CEDataConvertException e )
		{
			Lg.e( e );
			throw new IOException();
		}
	}

}
