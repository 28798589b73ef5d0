/*
 * Converts primitives to and from byte arrays in little-endian order, and byte arrays to and from
 * hex text. Each fixed-size converter needs nSize, the room left from nOffset, to be at least the
 * value's width; besides the AST call, it throws CEDataConvertException when it is not, while
 * nOffset itself is never range-checked here. Float, double and char go through the int, long and
 * short forms, so they all share one byte order. There are two hex formats: bytes2string and
 * string2bytes put the low nibble first, while bytes2HexString puts the high nibble first.
 */
package com.lorsalix.backuphelper.Base.Algo;

import static com.lorsalix.backuphelper.Base.Common.Assert.AST;

import com.lorsalix.backuphelper.Base.Common.CustomExceptions.CEDataConvertException;

public class AlgoConv
{

    public  static  void    boolean2bytes(boolean b, byte[] bytes, int nOffset, int nSize) throws  CEDataConvertException
    {
        AST(nSize>=1);

        if(nSize < 1)
            throw new CEDataConvertException();

        bytes[nOffset] = b ? (byte)1 : (byte)0;
    }

    public  static  void    byte2bytes(byte bt, byte[] bytes, int nOffset, int nSize) throws  CEDataConvertException
    {
        AST(nSize>=1);

        if(nSize < 1)
            throw new CEDataConvertException();

        bytes[nOffset] = bt;
    }

    public  static  void    short2bytes(short x, byte[] bytes, int nOffset, int nSize) throws  CEDataConvertException
    {
        AST(nSize>=2);

        if(nSize < 2)
            throw new CEDataConvertException();

        // Low byte first: 0x1234 writes 0x34, then 0x12.
        bytes[nOffset + 0] = (byte)(x>>0 & 0xFF);
        bytes[nOffset + 1] = (byte)(x>>8 & 0xFF);
    }

    public  static  void    int2bytes(int x, byte[] bytes, int nOffset, int nSize) throws  CEDataConvertException
    {
        AST(nSize>=4);

        if(nSize < 4)
            throw new CEDataConvertException();

        // Little-endian: 0x12345678 becomes 78 56 34 12 at nOffset through nOffset+3.
        bytes[nOffset + 0] = (byte)(x>>0 & 0xFF);
        bytes[nOffset + 1] = (byte)(x>>8 & 0xFF);
        bytes[nOffset + 2] = (byte)(x>>16 & 0xFF);
        bytes[nOffset + 3] = (byte)(x>>24 & 0xFF);
    }

    public  static  void    long2bytes(long x, byte[] bytes, int nOffset, int nSize) throws  CEDataConvertException
    {
        AST(nSize>=8);

        if(nSize < 8)
            throw new CEDataConvertException();

        // Same layout widened to eight bytes; the shifts are on a long, so the upper four bytes
        // carry the value's own high bits.
        bytes[nOffset + 0] = (byte)(x>>0 & 0xFF);
        bytes[nOffset + 1] = (byte)(x>>8 & 0xFF);
        bytes[nOffset + 2] = (byte)(x>>16 & 0xFF);
        bytes[nOffset + 3] = (byte)(x>>24 & 0xFF);
        bytes[nOffset + 4] = (byte)(x>>32 & 0xFF);
        bytes[nOffset + 5] = (byte)(x>>40 & 0xFF);
        bytes[nOffset + 6] = (byte)(x>>48 & 0xFF);
        bytes[nOffset + 7] = (byte)(x>>56 & 0xFF);
    }

    public  static  void    float2bytes(float x, byte[] bytes, int nOffset, int nSize) throws  CEDataConvertException
    {
        AST(nSize >= 4);

        if(nSize < 4)
            throw new CEDataConvertException();

        // Stores the raw IEEE 754 bits; Float.floatToIntBits folds every NaN to one canonical
        // pattern.
        int nTemp = Float.floatToIntBits(x);
        int2bytes(nTemp, bytes, nOffset, nSize);
    }

    public  static  void    double2bytes(double x, byte[] bytes, int nOffset, int nSize) throws  CEDataConvertException
    {
        AST(nSize >= 8);

        if(nSize < 8)
            throw new CEDataConvertException();

        long nTemp = Double.doubleToLongBits(x);
        long2bytes(nTemp, bytes, nOffset, nSize);
    }

    public  static  void    char2bytes(char ch, byte[] bytes, int nOffset, int nSize) throws  CEDataConvertException
    {
        AST(nSize >= 2);

        if(nSize < 2)
            throw new CEDataConvertException();

        // A char is stored as its 16-bit UTF-16 code unit, low byte first.
        short2bytes((short)ch, bytes, nOffset, nSize);
    }

    public  static  void    chars2bytes(char[] sz, int nCharsOffset, int nCharsSize, byte[] bytes, int nOffset, int nSize) throws  CEDataConvertException
    {
        // Needs two bytes per char; for example, 3 chars need nSize of at least 6.
        AST(nSize >= nCharsSize * 2);

        if(nSize < nCharsSize * 2)
            throw new CEDataConvertException();

        for(int x = 0; x < nCharsSize; ++x)
            char2bytes(sz[nCharsOffset + x], bytes, nOffset + x*2, nSize - x*2);
    }

    public  static  boolean bytes2boolean(byte[] bytes, int nOffset, int nSize) throws  CEDataConvertException
    {
        AST(nSize >= 1);

        if(nSize < 1)
            throw new CEDataConvertException();

        // Any non-zero byte reads as true, so 0x02 reads as true and is written back as 1.
        return bytes[nOffset] == 0 ? false : true;
    }

    public  static  byte    bytes2byte(byte[] bytes, int nOffset, int nSize) throws  CEDataConvertException
    {
        AST(nSize >= 1);

        if(nSize < 1)
            throw new CEDataConvertException();

        return bytes[nOffset];
    }

    public  static  short   bytes2short(byte[] bytes, int nOffset, int nSize) throws  CEDataConvertException
    {
        AST(nSize >= 2);

        if(nSize < 2)
            throw new CEDataConvertException();

        short x = 0;
        // The masks undo sign extension: byte 0xFF widens to -1, and the mask keeps only 0x00FF
        // before the OR.
        x |= ((short)bytes[nOffset + 0]<<0)&0x00FF;
        x |= ((short)bytes[nOffset + 1]<<8)&0xFF00;

        return x;
    }

    public  static  int     bytes2int(byte[] bytes, int nOffset, int nSize) throws  CEDataConvertException
    {
        AST(nSize >= 4);

        if(nSize < 4)
            throw new CEDataConvertException();

        int x = 0;
        // Each byte is widened, then masked to its own lane; without the masks a negative byte
        // would set all higher bits, and 0x80 alone would read as 0xFFFFFF80.
        x |= ((int)bytes[nOffset + 0]<<0)&0x000000FF;
        x |= ((int)bytes[nOffset + 1]<<8)&0x0000FF00;
        x |= ((int)bytes[nOffset + 2]<<16)&0x00FF0000;
        x |= ((int)bytes[nOffset + 3]<<24)&0xFF000000;

        return x;
    }

    public  static  long    bytes2long(byte[] bytes, int nOffset, int nSize) throws  CEDataConvertException
    {
        AST(nSize >= 8);

        if(nSize < 8)
            throw new CEDataConvertException();

        long x = 0;
        // Same lane masking; the first three masks are int literals but positive, so widening them
        // to long keeps the upper bits clear.
        x |= ((long)bytes[nOffset + 0]<<0)&0x00000000000000FF;
        x |= ((long)bytes[nOffset + 1]<<8)&0x000000000000FF00;
        x |= ((long)bytes[nOffset + 2]<<16)&0x0000000000FF0000;
        x |= ((long)bytes[nOffset + 3]<<24)&0x00000000FF000000L;
        x |= ((long)bytes[nOffset + 4]<<32)&0x000000FF00000000L;
        x |= ((long)bytes[nOffset + 5]<<40)&0x0000FF0000000000L;
        x |= ((long)bytes[nOffset + 6]<<48)&0x00FF000000000000L;
        x |= ((long)bytes[nOffset + 7]<<56)&0xFF00000000000000L;

        return x;
    }

    public  static  float   bytes2float(byte[] bytes, int nOffset, int nSize) throws  CEDataConvertException
    {
        AST(nSize >= 4);

        if(nSize < 4)
            throw new CEDataConvertException();

        // Reassembles the bits with bytes2int and reinterprets them, reversing float2bytes.
        int nTemp = bytes2int(bytes, nOffset, nSize);
        return  Float.intBitsToFloat(nTemp);
    }

    public  static  double  bytes2double(byte[] bytes, int nOffset, int nSize) throws  CEDataConvertException
    {
        AST(nSize >= 8);

        if(nSize < 8)
            throw new CEDataConvertException();

        long nTemp = bytes2long(bytes, nOffset, nSize);
        return  Double.longBitsToDouble(nTemp);
    }

    public  static  char    bytes2char(byte[] bytes, int nOffset, int nSize) throws  CEDataConvertException
    {
        AST(nSize >= 2);

        if(nSize < 2)
            throw new CEDataConvertException();

        return  (char)bytes2short(bytes, nOffset, nSize);
    }

    public  static  boolean bytes2chars(byte[] bytes, int nOffset, int nSize, char[] sz, int nCharsOffset, int nCharsSize ) throws  CEDataConvertException
    {
        AST(nSize>=2);

        if(nSize < 2)
            throw new CEDataConvertException();

        // nSize bytes yield nSize/2 chars, which must fit in the nCharsSize slots.
        AST(nSize /2 <= nCharsSize);
        if(nSize /2 > nCharsSize)
            throw new CEDataConvertException();

        // An odd nSize fails on the last byte: with nSize 5, the pass at x=4 hands bytes2char only
        // 1 byte, which throws.
        for(int x = 0; x < nSize; x+=2)
            sz[x/2 + nCharsOffset] = bytes2char(bytes, nOffset + x, nSize - x);

        return  true;
    }

    public  static  String  bytes2string(byte[] bytes, int nOffset, int nSize)
    {
        // Two hex characters per input byte, written from index 0 regardless of nOffset.
        byte[] sz = new byte[nSize*2];
        // The loop runs from nOffset to nOffset+nSize, and the output index is taken relative to
        // nOffset.
        for(int x = nOffset; x < nOffset + nSize; ++x)
        {
            // The low nibble is emitted before the high one, so 0x3A becomes "A3", in uppercase.
            byte c1 = (byte)(bytes[x]>>0&0x0F);
            byte c2 = (byte)(bytes[x]>>4&0x0F);

            if (c1 >= 0 && c1 <= 9)
            {
                c1 += '0';
            }
            else // 0xA - 0xF
            {
                c1 = (byte)((c1-10) + 'A');
            }

            if (c2 >= 0 && c2 <= 9)
            {
                c2 += '0';
            }
            else // 0xA - 0xF
            {
                c2 = (byte)((c2-10) + 'A');
            }

            sz[(x - nOffset)*2 + 0] = c1;
            sz[(x - nOffset)*2 + 1] = c2;
        }
        return  new String(sz);
    }

    public  static  byte[]  string2bytes(String str)
    {
        // Null or empty text, as judged by AlgoString.isEmpty, or an odd length gives null.
        if(AlgoString.isEmpty(str))
            return  null;

        if(str.length()%2 != 0)
            return  null ;

        byte[]  bytes   = new byte[str.length()/2];
        for(int x = 0; x < str.length(); x +=2 )
        {
            char    c1  = str.charAt(x+0);
            char    c2  = str.charAt(x+1);

            // Accepts 0-9, A-F and a-f; any other character ends the parse with null.
            if(c1 >= '0' && c1 <= '9')
            {
                c1 = (char)(c1-'0');
            }
            else if(c1 >= 'A' && c1 <= 'F')
            {
                c1 = (char)(c1-'A' + 10);
            }
            else if(c1 >= 'a' && c1 <= 'f')
            {
                c1 = (char)(c1-'a' + 10);
            }
            else {
                AST(false);
                return null;
            }

            if(c2 >= '0' && c2 <= '9')
            {
                c2 = (char)(c2-'0');
            }
            else if(c2 >= 'A' && c2 <= 'F')
            {
                c2 = (char)(c2-'A' + 10);
            }
            else if(c2 >= 'a' && c2 <= 'f')
            {
                c2 = (char)(c2-'a' + 10);
            }
            else {
                AST(false);
                return null;
            }

            // The first character is the low nibble and the second the high one, so "A3" gives
            // 0x3A, the inverse of bytes2string; text from bytes2HexString would come back with
            // its nibbles swapped.
            bytes[x/2]  = (byte)((c1<<0&0x0F)|(c2<<4&0xF0));
        }

        return  bytes;
    }


    public  static boolean     string2bytes(String str, byte[] bytes)
    {
        // The target must already hold exactly str.length()/2 bytes; nothing is allocated here.
        if(     AlgoString.isEmpty(str)
            ||  (str.length() % 2 != 0)
            ||  (bytes == null)
            ||  (bytes.length != str.length() / 2) )
            return  false ;

        for(int x = 0; x < str.length(); x +=2 )
        {
            char    c1  = str.charAt(x+0);
            char    c2  = str.charAt(x+1);

            if(c1 >= '0' && c1 <= '9')
            {
                c1 = (char)(c1-'0');
            }
            else if(c1 >= 'A' && c1 <= 'F')
            {
                c1 = (char)(c1-'A' + 10);
            }
            else if(c1 >= 'a' && c1 <= 'f')
            {
                c1 = (char)(c1-'a' + 10);
            }
            else {
                // On a bad character the method returns false, but the bytes for earlier pairs are
                // already written into the target.
                AST(false);
                return false;
            }

            if(c2 >= '0' && c2 <= '9')
            {
                c2 = (char)(c2-'0');
            }
            else if(c2 >= 'A' && c2 <= 'F')
            {
                c2 = (char)(c2-'A' + 10);
            }
            else if(c2 >= 'a' && c2 <= 'f')
            {
                c2 = (char)(c2-'a' + 10);
            }
            else {
                AST(false);
                return false;
            }

            bytes[x/2]  = (byte)((c1<<0&0x0F)|(c2<<4&0xF0));
        }

        return  true;
    }


    public  static  String  bytes2HexString(byte[] src)
    {
        StringBuilder stringBuilder = new StringBuilder();
        // Null or empty input gives an empty string rather than null.
        if (src == null || src.length == 0)
        {
            return "";
        }

        for (int i = 0; i < src.length; i++)
        {
            String strHex = Integer.toHexString(src[i]&0xFF);
            // Pads one-digit values with a leading zero so each byte takes two characters: 0x0A
            // gives "0A", with the high nibble first, unlike bytes2string.
            if (strHex.length() == 1)
            {
                stringBuilder.append(0);
            }

            stringBuilder.append(strHex.toUpperCase());
        }

        return stringBuilder.toString();
    }

}
