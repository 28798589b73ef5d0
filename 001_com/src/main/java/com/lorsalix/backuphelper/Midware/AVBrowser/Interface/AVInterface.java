/*
 * Abstract serializable pairing of an AV loader and a UI callback, so the browser can get both
 * from one passed object.
 */
package com.lorsalix.backuphelper.Midware.AVBrowser.Interface;

import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;
import com.lorsalix.backuphelper.Midware.AVBrowser.UICallBack.AVUICallBack;

import java.io.Serializable;

public abstract class AVInterface implements Serializable {

    public abstract AVLoader getAVLoader();
    public abstract AVUICallBack getAVCallBack();
}
