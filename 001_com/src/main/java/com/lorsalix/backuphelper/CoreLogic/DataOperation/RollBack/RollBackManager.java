/*
 * Declares an empty public class with no fields, constructors or methods, so it carries no state
 * or behavior of its own.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.RollBack;

public class RollBackManager
{
}
