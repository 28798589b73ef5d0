package com.lorsalix.backuphelper.Base.CloudStorage.Utils.codec;

/**
 * A BinaryEncoder is used for all encoders which output a byte array from
 * input byte[].
 *
 */
public interface BinaryEncoder extends Encoder{

    /**
     * Encodes a whole byte array and returns the encoded bytes in a byte array.
     */
    byte[] encode(byte[] b) throws EncoderException;
}
