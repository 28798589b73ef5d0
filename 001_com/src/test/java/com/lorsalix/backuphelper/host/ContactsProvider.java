package com.lorsalix.backuphelper.host;

import android.net.Uri;

/**
 * Stands for Android's contacts provider (authority com.android.contacts): raw contacts, their
 * data rows (name, phone, email, organisation, photo in data1..data15 as ContactsContract names
 * them) and the contacts, phones and emails views. Each raw contact is its own contact; deleting
 * a raw contact deletes its data.
 */
public class ContactsProvider extends HostProvider {

    public static final String AUTHORITY = "com.android.contacts";

    @Override
    protected String[] GetSchema() {
        return new String[] {
            "create table raw_contacts (_id integer primary key autoincrement, contact_id integer,"
                + " account_type text, account_name text, deleted integer default 0)",
            "create table data (_id integer primary key autoincrement, raw_contact_id integer, mimetype text,"
                + " data1 text, data2 text, data3 text, data4 text, data5 text, data15 blob)",
            "create trigger raw_contact_id after insert on raw_contacts when new.contact_id is null"
                + " begin update raw_contacts set contact_id = new._id where _id = new._id; end",
            "create trigger raw_contact_data after delete on raw_contacts"
                + " begin delete from data where raw_contact_id = old._id; end",
            "create view data_view as select data.*, raw_contacts.contact_id as contact_id"
                + " from data join raw_contacts on data.raw_contact_id = raw_contacts._id",
            "create view contacts as select contact_id as _id, (select data1 from data where raw_contact_id = raw_contacts._id"
                + " and mimetype = 'vnd.android.cursor.item/name') as display_name from raw_contacts",
            "create view phones as select * from data_view where mimetype = 'vnd.android.cursor.item/phone_v2'",
            "create view emails as select * from data_view where mimetype = 'vnd.android.cursor.item/email_v2'",
        };
    }

    @Override
    protected String GetReadTable(Uri uri) {
        String first = uri.getPathSegments().get(0);
        if (first.equals("data")) {
            String second = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
            return second.equals("phones") || second.equals("emails") ? second : "data_view";
        }
        return first;
    }

    @Override
    protected String GetWriteTable(Uri uri) {
        String first = uri.getPathSegments().get(0);
        return first.equals("data") ? "data" : first;
    }
}
