/*
 * Empty class in the contact browser package; it has no members.
 */
package com.lorsalix.backuphelper.Midware.ContactBrowser;

public class ContactBrowser {
}
