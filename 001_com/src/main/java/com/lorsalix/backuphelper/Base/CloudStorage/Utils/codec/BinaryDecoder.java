package com.lorsalix.backuphelper.Base.CloudStorage.Utils.codec;

/**
 * A decoder which can decode the byte[] corresponding to the passed in object.
 *
 */
public interface BinaryDecoder extends Decoder{

    /**
     * Decodes a whole byte array and returns the decoded bytes as a new array result.
     */
    byte[] decode(byte[] b) throws DecoderException;
}
