package com.lorsalix.backuphelper.Base.CloudStorage.Utils.codec;

/**
 * Provides the highest level of abstraction for Decoders.
 * <p>
 * This is the sister interface of {@link Encoder}.  All Decoders implement
 * this common generic interface.  Allows a user to pass a generic Object
 * to any Decoder implementation in the codec package.
 * <p>
 * One of the two interfaces at the center of the codec package.
 *
 */
public interface Decoder{

    /**
     * Generic entry point; implementations decide which object types they accept and throw
     * DecoderException otherwise.
     */
    Object decode(Object pObject) throws DecoderException;
}
