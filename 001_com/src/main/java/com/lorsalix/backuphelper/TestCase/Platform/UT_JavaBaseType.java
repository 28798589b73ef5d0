/*
 * Checks the bit widths the JDK reports for the primitive types against fixed values, reporting
 * each mismatch through tt.error.
 */
package com.lorsalix.backuphelper.TestCase.Platform;

import com.lorsalix.backuphelper.Base.Test.TestTool;

public class UT_JavaBaseType
{
	static public void doUnitTest( TestTool tt )
	{
		// Java 基本数据类型测试
		long l;

		// The SIZE constants are ints and widen to long for the comparison, so one long variable
		// serves every check.
		l = 8;
		if( Byte.SIZE != l ) 	tt.error( "Byte size it not 8 bit!" );

		l = 16;
		if( Short.SIZE != l ) 	tt.error( "Short size it not 16 bit!" );

		l = 32;
		if( Integer.SIZE != l ) tt.error( "Integer size it not 32 bit!" );

		l = 64;
		if( Long.SIZE != l ) 	tt.error( "Long size it not 64 bit!" );

		l = 32;
		if( Float.SIZE != l ) 	tt.error( "Float size it not 32 bit!" );

		l = 64;
		if( Double.SIZE != l ) 	tt.error( "Double size it not 64 bit!" );

		// A Java char is an unsigned 16-bit UTF-16 code unit.
		l = 16;
		if( Character.SIZE != l ) tt.error( "Char size it not 16 bit!" );



	}
}
