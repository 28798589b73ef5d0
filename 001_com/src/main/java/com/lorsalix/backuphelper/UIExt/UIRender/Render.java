/*
 * Declares Render, an empty class with no fields or methods.
 */
package com.lorsalix.backuphelper.UIExt.UIRender;

public class Render {
}
