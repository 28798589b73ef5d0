package com.lorsalix.backuphelper.host;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ProviderInfo;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stands for the providers Android itself has on a phone (contacts, call log, SMS, MediaStore):
 * registers the stand-ins of this folder with Robolectric's content resolver and fills them with
 * HostData. HostApp calls it before the app starts; tests reach them through the content resolver.
 */
public class HostProviders {

    public static void register(Context context) {
        register(context, new ContactsProvider(), ContactsProvider.AUTHORITY);
        register(context, new CallLogProvider(), CallLogProvider.AUTHORITY);
        register(context, new SmsProvider(), SmsProvider.AUTHORITY);
        register(context, new MediaProvider(), MediaProvider.AUTHORITY);
        HostData.seed(context);
    }

    private static void register(Context context, ContentProvider provider, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(authority, provider);
    }
}
