/*
 * Abstract random-access read stream over AV content, with seek, position, bounded reads and total
 * and remaining size queries.
 */
package com.lorsalix.backuphelper.Midware.AVBrowser.Stream;

public abstract class AVStream {

    public abstract boolean seek(long lOffset);

    public abstract long tell();

    public abstract int read(byte[] buf, int nOffset, int nSize);

    public abstract long getTotalSize();

    public abstract long getRemainSize();
}
