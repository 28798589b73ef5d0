package com.lorsalix.backuphelper.Base.CloudStorage.Utils.codec;

/**
 * Thrown by a Encoder when it cannot encode what it is given.
 */
public class EncoderException extends Exception {

    public EncoderException(String message) {
        super(message);
    }
}
