/*
 * Generic encoding contract: any object in, an encoded object out, possibly throwing
 * EncoderException.
 */
package com.lorsalix.backuphelper.Base.CloudStorage.Utils.codec;

public interface Encoder{

    Object encode(Object pObject) throws EncoderException;
}
