/*
 * Declares a stream-style interface: values of each primitive type, byte ranges and UTF-8 strings
 * are fed through update methods that return a boolean, while length and getResult read back a
 * byte result and setResult writes one.
 */
package com.lorsalix.backuphelper.Base.Algo;

public interface AlgoHashStream
{
    boolean isValid();
    void    reset();

    boolean updateBoolean (boolean  data  );
    boolean updateByte    (byte     data  );
    boolean updateShort   (short    data  );
    boolean updateInt     (int      data  );
    boolean updateLong    (long     data  );
    boolean updateFloat   (float    data  );
    boolean updateDouble  (double   data  );
    boolean updateChar    (char     data  );


    boolean update        (byte[]   data, int nOffset, int nSize);
    boolean updateStringUTF8 (String   data);

    boolean setResult     (byte[]   data, int nOffset, int nSize);

    int     length        ();
    byte[]  getResult     ();
}
