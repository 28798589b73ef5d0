/*
 * Tests TreeSetEx with StringObj elements holding decimal strings. It adds 100/scaler elements,
 * walks the iterator comparing each element with the string of its position, then removes every
 * element through the iterator and expects the set to be empty.
 */
package com.lorsalix.backuphelper.TestCase.Container;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Base.Test.TestTool;

import java.util.Iterator;

public class UT_CtnTreeSetEx
{
    static public void doUnitTest( TestTool tt )
    {
        TreeSetEx<StringObj> ts = new TreeSetEx<StringObj>();

        for ( int x = 0; x < 100 / tt.getTestScaler(); x++ )
        {
            StringObj so = new StringObj();
            so.str = String.valueOf(x);
            ts.add( so );
        }

        // x counts positions, so the n-th element returned must hold String.valueOf(n).
        Iterator<StringObj> it = ts.iterator();
        int x = 0;
        while ( it.hasNext() )
        {
            StringObj so = it.next();
            String str = String.valueOf(x);
            if ( so.str.compareTo(str) != 0 )
            {
                tt.error( "TreeSetEx iterator execute failed!" );
                break;
            }
            x++;
        }

        it = ts.iterator();
        while ( it.hasNext() )
        {
            // Iterator.remove acts on the element last returned by next, so next must be called
            // first on each pass.
            it.next();
            it.remove();
        }

        if ( !ts.isEmpty() )
            tt.error( "Iterator remove failed!" );
	}

    /**
     * Orders elements by their str field using String.compareTo, which compares lexicographically.
     */
    public static class StringObj implements Comparable<StringObj>
    {
        public String str;

        @Override
        public int compareTo(StringObj src)
        {
            Assert.AST( src != null );
            Assert.AST( str != null );
            Assert.AST( src.str != null );
            return str.compareTo(src.str);
        }
    }
}
