package com.lorsalix.backuphelper.host;

import android.net.Uri;

/**
 * Stands for Android's MediaStore (authority media): images, audio and video of the external
 * volume, and image thumbnails, each row naming a file on Robolectric's external storage in _data.
 */
public class MediaProvider extends HostProvider {

    public static final String AUTHORITY = "media";

    private static final String COLUMNS = "_id integer primary key autoincrement, _data text, _display_name text,"
        + " title text, mime_type text, _size integer, date_added integer, date_modified integer,"
        + " width integer, height integer, resolution text, duration integer, is_music integer default 1";

    @Override
    protected String[] GetSchema() {
        return new String[] {
            "create table images (" + COLUMNS + ")",
            "create table audio (" + COLUMNS + ")",
            "create table video (" + COLUMNS + ")",
            "create table thumbnails (_id integer primary key autoincrement, _data text, image_id integer)",
        };
    }

    /** content://media/external/images/media, .../audio/media, .../video/media, .../images/thumbnails */
    @Override
    protected String GetReadTable(Uri uri) {
        String kind = uri.getPathSegments().get(1);
        return uri.getPathSegments().size() > 2 && uri.getPathSegments().get(2).equals("thumbnails") ? "thumbnails" : kind;
    }
}
