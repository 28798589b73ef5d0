/*
 * Receives the text result or error message of a dispatched command.
 */
package com.lorsalix.backuphelper.Extern.Command;

public interface CommandSender
{
    void        Result(String strResult);
}
