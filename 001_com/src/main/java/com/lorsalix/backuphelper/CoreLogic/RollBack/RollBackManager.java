/*
 * Declares RollBackManager, a class with no fields or methods.
 */
package com.lorsalix.backuphelper.CoreLogic.RollBack;

public class RollBackManager
{
}
