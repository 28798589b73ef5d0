package com.lorsalix.backuphelper.Base.CloudStorage.Utils.codec;

/**
 * Thrown by a Decoder when it cannot decode what it is given.
 */
public class DecoderException extends Exception {

    public DecoderException(String message) {
        super(message);
    }
}
