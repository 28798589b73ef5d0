/*
 * One shown performance line: its text and the color it is drawn in.
 */
package com.lorsalix.backuphelper.Act.DebugAct;

class PerfLog
{
    int     nLogColor;
    String  strLog;
}
