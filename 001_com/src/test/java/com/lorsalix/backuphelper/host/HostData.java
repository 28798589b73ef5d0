package com.lorsalix.backuphelper.host;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Stands for what a user keeps on the phone: two contacts, two calls, two messages, and two
 * pictures, two songs and two videos on an 8 GB SD card (Robolectric's external storage) listed in
 * the MediaStore; the device's media retriever knows the videos (size, length, a frame) and its
 * player plays what the app streams. HostProviders
 * puts them in the stand-in providers when the app starts.
 */
public class HostData {

    public static final String[] CONTACTS = { "Alice Example", "Bob Example" };
    public static final String[] PHONES = { "5550101", "5550102" };
    public static final String[] CALLS = { "5550201", "5550202" };
    public static final String[] SMS = { "Hello from the host", "Second message" };
    public static final String[] PICTURES = { "DCIM/Camera/one.jpg", "DCIM/Camera/two.jpg" };
    public static final String[] MUSIC = { "Music/song.mp3", "Music/tune.mp3" };
    public static final String[] VIDEO = { "Movies/clip.mp4", "Movies/walk.mp4" };

    public static void seed(Context context) {
        // An 8 GB SD card, half of it free (blocks of ShadowStatFs.BLOCK_SIZE, 4 KB).
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 * 1024 * 1024, 1024 * 1024, 1024 * 1024);
        ContentResolver cr = context.getContentResolver();
        for (int i = 0; i < CONTACTS.length; i++) {
            Uri raw = cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
            long id = Long.parseLong(raw.getLastPathSegment());
            ContentValues v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            v.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, CONTACTS[i]);
            cr.insert(ContactsContract.Data.CONTENT_URI, v);
            v.clear();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, PHONES[i]);
            v.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            cr.insert(ContactsContract.Data.CONTENT_URI, v);
        }
        long now = 1700000000000L;
        for (int i = 0; i < CALLS.length; i++) {
            ContentValues v = new ContentValues();
            v.put(CallLog.Calls.NUMBER, CALLS[i]);
            v.put(CallLog.Calls.DATE, now - i * 60000L);
            v.put(CallLog.Calls.DURATION, 30 + i);
            v.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE + i);
            cr.insert(CallLog.Calls.CONTENT_URI, v);
        }
        for (int i = 0; i < SMS.length; i++) {
            ContentValues v = new ContentValues();
            v.put(Telephony.Sms.ADDRESS, PHONES[i]);
            v.put(Telephony.Sms.DATE, now - i * 60000L);
            v.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
            v.put(Telephony.Sms.READ, 1);
            v.put(Telephony.Sms.BODY, SMS[i]);
            cr.insert(Telephony.Sms.CONTENT_URI, v);
        }
        for (String pic : PICTURES) {
            media(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pic, 40 * 1024);
        }
        for (String song : MUSIC) {
            media(cr, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, 300 * 1024);
        }
        for (String video : VIDEO) {
            media(cr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, 500 * 1024);
            // A 2 s clip of 64x48: ThumbnailUtils takes its middle frame (a clip smaller than the
            // thumbnail is not scaled, the one way Robolectric's retriever answers).
            String path = new File(Environment.getExternalStorageDirectory(), video).getAbsolutePath();
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(200, video.length() * 5, 90));
            ShadowMediaMetadataRetriever.addFrame(path, 1000000L, frame);
        }
        // The device's player opens the songs and videos the app streams to it from its own local
        // server (AVService) as 2 s of media; sources registered by name keep their own.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** A file on the SD card (a picture, or else size bytes), and its MediaStore row. */
    private static void media(ContentResolver cr, Uri uri, String path, int size) {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.rgb(path.length() * 7, 120, 200));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                byte[] data = new byte[size];
                for (int i = 0; i < size; i++) {
                    data[i] = (byte) (i * 31 + path.length());
                }
                out.write(data);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        v.put(MediaStore.MediaColumns.SIZE, file.length());
        v.put(MediaStore.MediaColumns.DATE_ADDED, 1700000000L);
        v.put(MediaStore.MediaColumns.WIDTH, 640);
        v.put(MediaStore.MediaColumns.HEIGHT, 480);
        v.put("resolution", "640x480");
        cr.insert(uri, v);
    }
}
