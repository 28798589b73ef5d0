/*
 * Writes and reads strings, AlgoUUID values and byte arrays on Java object streams in matching
 * pairs, so a reader must call the Read methods in the same order as the Write methods. Strings
 * and UUIDs travel as serialized String objects, with null sent as the text "null". Buffers travel
 * as an int length followed by raw bytes, with −1 marking null.
 */
package com.lorsalix.backuphelper.CoreLogic.Utils;

import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

public class BinFileHelper
{
    public static void WriteString(ObjectOutputStream oos, String strContent) throws IOException
    {
        // A real string equal to "null" reads back as null, since ReadString cannot tell the two
        // apart.
        oos.writeObject(strContent==null?"null":strContent);
    }

    public static void WriteUUID(ObjectOutputStream oos, AlgoUUID uuid) throws IOException
    {
        oos.writeObject(uuid==null?"null":uuid.toString());
    }

    public static void WriteBuffer(ObjectOutputStream oos, byte[] buffer) throws IOException
    {
        oos.writeInt(buffer==null?-1:buffer.length);

        if (buffer != null)
        {
            oos.write(buffer);
        }
    }

    /**
     * @return 读到"null"标记字符串时返回空引用
     */
    public static String ReadString(ObjectInputStream ois) throws OptionalDataException, ClassNotFoundException, IOException
    {
        // An object that is not a String makes the cast throw ClassCastException.
        String	strContent = (String)ois.readObject();

        if (strContent.equals("null"))
        {
            strContent = null;
        }

        return strContent;
    }

    public static AlgoUUID ReadUUID(ObjectInputStream ois) throws OptionalDataException, ClassNotFoundException, IOException
    {
        String strUuid = (String)ois.readObject();

        AlgoUUID uuid;
        if (strUuid.equals("null"))
        {
            uuid = null;
        }
        else
        {
            uuid = new AlgoUUID();
            uuid.fromString(strUuid);
        }

        return uuid;
    }

    public static byte[] ReadBuffer(ObjectInputStream ois) throws OptionalDataException, ClassNotFoundException, IOException
    {
        // A length of −1 means null; any other negative length is rejected as corrupt.
        int nLength = ois.readInt();

        byte[] buffer;

        if (nLength == -1)
        {
            buffer = null;
        }
        else if (nLength < 0)
        {
            throw new StreamCorruptedException("invalid buffer length: " + nLength);
        }
        else
        {
            // 按块读取，内存随实际读到的数据增长
            int nChunkSize = Math.min(nLength, 8192);
            // The length comes from the stream, so memory grows in chunks of at most 8192 bytes as
            // data arrives instead of allocating nLength bytes up front.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(nChunkSize);
            byte[] chunk = new byte[nChunkSize];
            // read 可能只返回部分数据，循环读满
            int nLengthResult = 0;
            while (nLengthResult < nLength)
            {
                int nRead = ois.read(chunk, 0, Math.min(chunk.length, nLength - nLengthResult));
                // A read returning 0 or −1 means the stream ended early, so the loop stops.
                if (nRead <= 0)
                    break;
                bos.write(chunk, 0, nRead);
                nLengthResult += nRead;
            }
            // A short read returns null rather than a partial buffer, which the caller sees the
            // same as a written null.
            if (nLengthResult != nLength)
            {
                buffer = null;
            }
            else
            {
                buffer = bos.toByteArray();
            }
        }

        return buffer;
    }
}
