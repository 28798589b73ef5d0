/*
 * Presents one file from the pack session as an image stream, decrypting its bytes with the
 * supplied RC4 crypter as they are read. PictureLoader opens the file, calls Initialize and sets
 * the display size. The browser then calls read repeatedly, while getRemainSize tracks how many
 * bytes have been delivered. Release only clears the flag. Closing the file is left to the
 * loader's session.
 */
package com.lorsalix.backuphelper.CoreLogic.Backup.Browser.Picture;

import com.lorsalix.backuphelper.Base.Algo.AlgoCopy;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStream;

////////////////////////////////////////////////////////////////////////////////
public class PictureStream extends ImageStream
{
    private boolean         m_bInitialized = false;

    private PFSFile         m_File;
    private BakRC4Crypter   m_Crypter;

    private int             m_nReadedSize;

    private int 			m_nWidth;
    private int 			m_nHeight;

	public PictureStream()
	{

	}
	
	/**
	 * Resetting the crypter makes decryption start at the beginning of the keystream, matching a
	 * file read from its first byte.
	 */
	synchronized public boolean Initialize(PFSFile file, BakRC4Crypter crypter)
	{
		boolean bResult = false;
		if(m_bInitialized == false)
		{
			m_File = file;
			m_Crypter = crypter;
			m_Crypter.Reset();
			
			m_nReadedSize = 0;
			
			m_bInitialized = true;
			bResult = true;
		}
		return bResult;
	}
	
	/**
	 * Does not close m_File. The loader closes it through its session.
	 */
	synchronized public boolean Release()
	{
		boolean bResult = false;
		if(m_bInitialized == true)
		{
			m_bInitialized = false;
			bResult = true;
		}
		return bResult;
	}
	
	public boolean IsInitialized()
	{
		return m_bInitialized;
	}
	
	PFSFile GetFile()
	{
		return m_File;
	}

		
	@Override
	synchronized public int read(byte[] buf, int nOffset, int nSize) 
	{
		if(m_bInitialized == false)
		{
            return 0;
		}

		int nReadSize = 0;
        byte[] tempbuf = new byte[ nSize ];
        // Reads into a scratch buffer first so it can be decrypted before being copied to the
        // caller's offset.
        nReadSize = (int)m_File.read(tempbuf, 0L, nSize);
        // The file's -1 is reported as 0, while a read of 0 bytes is reported as -1.
        if (nReadSize == -1)
            return 0;
        else if (nReadSize == 0)
        {
            nReadSize = -1;
        }
        else
        {
            // Decrypts in place and counts only the bytes actually read. For example, asking for
            // 4096 bytes when 1000 remain decrypts and copies 1000 and adds 1000 to m_nReadedSize.
            m_Crypter.Update(tempbuf, tempbuf, nReadSize);
            AlgoCopy.copyBytes(buf, nOffset, tempbuf, 0, nReadSize);
            m_nReadedSize += nReadSize;
        }


        return nReadSize;
	}

	@Override
	synchronized public long getTotalSize()
	{
		return m_bInitialized==false ? -1 : m_File.getSize();
	}

	@Override
	synchronized public long getRemainSize()
	{
        // Size minus bytes delivered so far. It returns -1 before Initialize or after Release.
        return m_bInitialized==false ? -1 : m_File.getSize() - m_nReadedSize;
    }

	@Override
	public int getWidth() {
		return m_nWidth;
	}

	@Override
	public int getHeight() {
		return m_nHeight;
	}

	public void setWidth(int nWidth)
    {
        m_nWidth = nWidth;
    }

    public void setHeight(int nHeight)
    {
        m_nHeight = nHeight;
    }
}
