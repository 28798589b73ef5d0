/*
 * Builds a debug menu screen: a grid with one button for each string resource in ITEM_LIST, where
 * each click starts a diagnostic activity, dumps all thread stacks to a file, or scans the
 * device's pictures and reports counts. GridViewAdapter inflates each cell, labels its button, and
 * stores a Tag holding the cell's position on the cell's root view. The click listener reads that
 * Tag back from the button's parent, looks up the resource id at that position and switches on it.
 * ImageCompress is a standalone static helper that downsamples an image file and re-encodes it to
 * a new file.
 */
package com.lorsalix.backuphelper.Act.DebugAct;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.Policy;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.RemoteControl.UI.RemoteControlActivity;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DebugAct extends ActivityEx {
    /**
     * Array order sets both the grid order and the position stored in each Tag, but the click
     * switch dispatches on the resource id itself, so reordering entries only moves buttons; an id
     * without a matching case produces a button that does nothing, since the switch has no
     * default.
     */
    static int[] ITEM_LIST = {
            R.string.widget_text_debugremotecontrol,
            R.string.widget_text_debugcheckbackupdata,
            R.string.widget_text_debugperfanalyze,
            R.string.widget_text_debugstatistics,
            R.string.widget_text_debugtestcase,
            R.string.widget_text_debugselfcheck,
            R.string.widget_text_debuglog,
            R.string.widget_text_debugsystemInfo,
            R.string.widget_text_debugdumpstack,
            R.string.widget_text_debugtoolsforcleaner,
            R.string.widget_text_debugpfsbrowser,
            R.string.widget_text_debugcheckphotonew,
            R.string.widget_text_debugcheckphotoold,
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.act_debug);

        // 设置列表
        GridView gv = (GridView)findViewById(R.id.gridview);
        // The adapter is a non-static inner class so its views can call this activity's
        // getSystemService and startActivityForResult.
        GridViewAdapter gva = new GridViewAdapter();
        gv.setAdapter(gva);
    }

    /**
     * Reads only the source bounds first, decodes a downsampled bitmap, writes it compressed to
     * strOutFile, then re-reads the output's bounds to confirm it is decodable; returns false if
     * the input is missing, the output already exists, any decode fails or any exception escapes,
     * and true only after the read-back succeeds.
     */
    public static boolean ImageCompress(String strFileName, String strOutFile, float fWidthMulti, float fHeightMulti, int nQuality, Bitmap.CompressFormat format)
    {
        try
        {
            File fileIn = new File(strFileName);
            if(!fileIn.exists())
            {
                Lg.e(String.format("DebugAct::ImageCompress fileIn not exists"));
                return false;
            }
            File fileout = new File(strOutFile);
            // Refusing an existing output path means this method never overwrites a file.
            if(fileout.exists())
            {
                Lg.e("DebugAct::ImageCompress file exist");
                return false;
            }
            BitmapFactory.Options optionsDecode = new BitmapFactory.Options();
            optionsDecode.inJustDecodeBounds = true;

            BitmapFactoryEx.decodeFile(strFileName, optionsDecode);
            // BitmapFactory reports -1 for both dimensions when it cannot parse the image header,
            // so this catches unreadable or non-image input before any pixel memory is allocated.
            if(optionsDecode.outHeight == -1 || optionsDecode.outWidth == -1)
            {
                Lg.e(String.format("DebugAct::ImageCompress optionsDecode failed height is %d,width is %d", optionsDecode.outHeight, optionsDecode.outWidth));
                return false;
            }

            BitmapFactory.Options optionsDecodeDst = new BitmapFactory.Options();
            optionsDecodeDst.outHeight = (int)(optionsDecode.outHeight * fHeightMulti);
            optionsDecodeDst.outWidth = (int)(optionsDecode.outWidth * fWidthMulti);

            // The resulting size comes from inSampleSize, taken from the stronger of the two
            // reductions: with fWidthMulti 0.5 and fHeightMulti 0.25 it is (int)max(4, 2) = 4;
            // multipliers above 1 truncate to 0, which the decoder treats like 1, giving no
            // downsampling.
            optionsDecodeDst.inSampleSize = (int)Math.max(1.0f / fHeightMulti,1.0f / fWidthMulti);
            optionsDecodeDst.inJustDecodeBounds = false;

            Bitmap bitmap = null;
            FileInputStream inputStream = null;
            FileOutputStream outStream = null;

            try
            {
                inputStream= new FileInputStream(fileIn);
                // Decoding through this stream's descriptor lets the finally block below own and
                // close the only open handle on the input file.
                bitmap = BitmapFactoryEx.decodeFileDescriptor(inputStream.getFD(), null, optionsDecodeDst);
                if(bitmap == null)
                {
                    Lg.e(String.format("DebugAct::ImageCompress optionsDecode bitmap is null"));
                    return false;
                }

                try
                {
                    outStream = new FileOutputStream(fileout);
                    // The boolean returned by compress is not consulted; success is judged instead
                    // by the bounds read-back of the written file further down.
                    bitmap.compress(format, nQuality, outStream);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    return false;
                }
                finally
                {
                    if(outStream != null)
                    {
                        try
                        {
                            outStream.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // A bounds-only decode of the written file confirms the encoder produced something
                // readable without loading its pixels.
                BitmapFactory.Options optionsDecodeCompress = new BitmapFactory.Options();
                optionsDecodeCompress.inJustDecodeBounds = true;
                BitmapFactoryEx.decodeFile(strOutFile, optionsDecodeCompress);

                if(optionsDecodeCompress.outHeight == -1 || optionsDecodeCompress.outWidth == -1)
                {
                    Lg.e(String.format("DebugAct::ImageCompress optionsDecodeCompress failed height is %d,width is %d", optionsDecodeCompress.outHeight, optionsDecodeCompress.outWidth));
                    return false;
                }
                else
                {
                    // The success path also logs at error level, as does the rest of this class.
                    Lg.e(String.format("DebugAct::ImageCompress %s", strOutFile));
                }
            }
            catch(Exception e)
            {
                // Covers failures such as getFD throwing; the early returns inside this block
                // still run the finally below, so the input stream is closed on every path.
                return false;
            }
            finally
            {
                if(inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }
        catch(Exception e)
        {
            // Catches anything thrown before the input stream exists, such as a null path passed
            // to the File constructor.
            return false;
        }
    }

    /**
     * One cell per ITEM_LIST entry; getItem and getItemId both return the position itself, since
     * cells carry no other data.
     */
    class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ITEM_LIST.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Only inflates when there is no recycled view; a recycled cell is given a new
                // label, listener and Tag below, so nothing from its previous position survives.
                convertView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_debug_mainitem, parent, false);
            }

            Button btnItem = (Button)convertView.findViewById(R.id.button);
            btnItem.setText(ITEM_LIST[position]);
            btnItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Tag is set on the inflated root, so this lookup requires the button to
                    // be a direct child of that root in widget_debug_mainitem.
                    Tag tag = (Tag) ((View)v.getParent()).getTag();
                    switch( ITEM_LIST[tag.nIndex] ) {
                        case R.string.widget_text_debugremotecontrol:
                            Intent itt = new Intent(DebugAct.this, RemoteControlActivity.class);
                            startActivityForResult(itt, 0);
                            break;

                        case R.string.widget_text_debugcheckbackupdata:
                            Intent itt2 = new Intent(DebugAct.this, DebugBackupDataCheckupAct.class);
                            startActivityForResult(itt2, 0);
                            break;


                        case R.string.widget_text_debugperfanalyze:
                            Intent itt3 = new Intent(DebugAct.this, DebugPerfAct.class);
                            startActivityForResult(itt3, 0);
                            break;

                        case R.string.widget_text_debugstatistics:
                            Intent itt4 = new Intent(DebugAct.this, DebugStatAct.class);
                            startActivityForResult(itt4, 0);
                            break;

                        case R.string.widget_text_debugtestcase:
                            Intent itt5 = new Intent(DebugAct.this, DebugTestCaseAct.class);
                            startActivityForResult(itt5, 0);
                            break;

                        case R.string.widget_text_debugselfcheck:
                            Intent itt6 = new Intent(DebugAct.this, DebugSelfCheckAct.class);
                            startActivityForResult(itt6, 0);
                            break;

                        case R.string.widget_text_debuglog:
                            Intent itt7 = new Intent(DebugAct.this, DebugLogAct.class);
                            startActivityForResult(itt7, 0);
                            break;
                        case R.string.widget_text_debugsystemInfo:
                            Intent itt8 = new Intent(DebugAct.this, DebugSysInfoAct.class);
                            startActivityForResult(itt8, 0);
                            break;
                        case R.string.widget_text_debugdumpstack: {
                            Time time = new Time();
                            time.fillBySystemTime();
                            // The file goes under Common.FILE_ROOT with a name built from the
                            // current time, so dumps taken at different times get distinct names.
                            String strPathFileName = Common.FILE_ROOT + "DumpStack_" + Util.TimeToString(time) + ".txt";
                            // The dialog reports only pass or fail; the stack text itself is in
                            // the written file.
                            if (!Util.DumpAllStack(strPathFileName))
                            {
                                Util.SystemDialog("Dump fail.", null);
                            }
                            else
                            {
                                Util.SystemDialog("Dump success.", null);
                            }
                            break;
                        }

                        case R.string.widget_text_debugtoolsforcleaner:
                            // This tool is opened through its own static launch helper rather than
                            // an Intent built here.
                            DebugCleanupAct.launch(DebugAct.this);
                            break;
                        case R.string.widget_text_debugpfsbrowser:
                            Intent itt10 = new Intent(DebugAct.this, DebugPFSBrowserAct.class);
                            startActivityForResult(itt10, 0);
                            break;
                        case R.string.widget_text_debugcheckphotonew:
                        {
                            // Each picture from Util.GetAllPicture ends up in exactly one of these
                            // four lists, each entry being a formatted report line, and the whole
                            // result is written to the log.
                            ArrayListEx<String> listPhoto = new ArrayListEx<>();
                            ArrayListEx<String> listUnknown = new ArrayListEx<>();
                            ArrayListEx<String> listException = new ArrayListEx<>();
                            ArrayListEx<String> listGetExifFail = new ArrayListEx<>();
                            int nRateCount = 0;
                            // Accumulates bytes per pixel over counted photos, averaged when
                            // logged; if no photo yields bounds, nRateCount stays 0 and the double
                            // division gives NaN.
                            double dbSizeAreaRate = 0.0f;
                            Cursor cursor = Util.GetAllPicture(AppMain.GetApplication(), 0, -1);
                            if(cursor != null)
                            {
                                try
                                {
                                    // Device manufacturer and model are lowercased once outside
                                    // the loop so every comparison with EXIF values below is
                                    // case-insensitive.
                                    String strSystemMake = android.os.Build.MANUFACTURER.toLowerCase();
                                    String strSystemModel = android.os.Build.MODEL.toLowerCase();

                                    while (cursor.moveToNext())
                                    {
                                        // Column 0 of the cursor is read as the picture's file
                                        // path.
                                        String strPathFileName = cursor.getString(0);
                                        boolean bGetExifFail = false;
                                        boolean bException = false;
                                        boolean bIsPhoto = false;
                                        String strPhotoMake = null;
                                        String strPhotoModel = null;
                                        try
                                        {
                                            ExifInterface exifInterface = new ExifInterface(strPathFileName);
                                            strPhotoMake = exifInterface.getAttribute(ExifInterface.TAG_MAKE);
                                            strPhotoModel = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
                                            // A picture missing either the make or model tag is
                                            // filed as an EXIF failure and bIsPhoto stays false.
                                            if(strPhotoMake != null && strPhotoModel != null)
                                            {
                                                strPhotoMake = strPhotoMake.toLowerCase();
                                                strPhotoModel = strPhotoModel.toLowerCase();
                                                // Any substring match in either direction between
                                                // the device strings and the photo tags counts:
                                                // manufacturer "samsung" with photo make "Samsung"
                                                // lowercases to "samsung", which contains itself, so
                                                // the picture is treated as taken on this device.
                                                if(strSystemMake.contains(strPhotoMake) ||
                                                        strSystemMake.contains(strPhotoModel) ||
                                                        strSystemModel.contains(strPhotoMake) ||
                                                        strSystemModel.contains(strPhotoModel) ||
                                                        strPhotoMake.contains(strSystemMake) ||
                                                        strPhotoMake.contains(strSystemModel) ||
                                                        strPhotoModel.contains(strSystemMake) ||
                                                        strPhotoModel.contains(strSystemModel))
                                                {
                                                    bIsPhoto = true;
                                                }
                                                else
                                                {
                                                    bIsPhoto = false;
                                                }
                                            }
                                            else
                                            {
                                                bGetExifFail = true;
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            // A failure to open or parse the file marks it as an
                                            // exception case; the flags are tested below in the
                                            // order exception, EXIF failure, photo, unknown, so an
                                            // exception outranks everything else.
                                            bException = true;
                                        }
                                        // The rate stays -1 for pictures that are not counted as
                                        // photos or whose bounds cannot be read, which is how they
                                        // appear in the report line.
                                        double dbRate = -1.0;
                                        if(bIsPhoto)
                                        {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inJustDecodeBounds = true;
                                            BitmapFactoryEx.decodeFile(strPathFileName, options);

                                            if (options.outHeight == -1 || options.outWidth == -1)
                                            {
                                            }
                                            else
                                            {
                                                File file = new File(strPathFileName);
                                                // Bytes per pixel: a 3,000,000-byte file at 4000 by
                                                // 3000 pixels (12,000,000 pixels) gives 0.25.
                                                dbRate = (double)file.length() / (options.outHeight * options.outWidth);
                                                dbSizeAreaRate += dbRate;
                                                nRateCount++;
                                            }
                                        }

                                        String strInfo = String.format("#DEBUG Exception:%s ExifFail:%s IsPhoto:%s Path:%s PhotoMake:%s PhoteModel:%s, Rate:%f"
                                                , String.valueOf(bException), String.valueOf(bGetExifFail), String.valueOf(bIsPhoto), strPathFileName, strPhotoMake, strPhotoModel, dbRate);
                                        if(bException)
                                            listException.add(strInfo);
                                        else if(bGetExifFail)
                                            listGetExifFail.add(strInfo);
                                        else if(bIsPhoto)
                                            listPhoto.add(strInfo);
                                        else
                                            listUnknown.add(strInfo);
                                    }
                                }
                                finally
                                {
                                    // The cursor is closed even if the loop throws.
                                    cursor.close();
                                }
                            }

                            // The average is the sum of rates divided by the number of photos
                            // whose bounds were read, not by the total picture count.
                            Lg.e(String.format("\n#DEBUG SizeAreaRate:%f", dbSizeAreaRate / nRateCount));
                            Lg.e(String.format("\n#DEBUG PhotoInfo Count:%d>>>>>", listPhoto.size()));
                            for(String temp:listPhoto)
                            {
                                Lg.e(">>" + temp);
                            }

                            Lg.e(String.format("\n#DEBUG UnkonwPicInfo Count:%d>>>>>", listUnknown.size()));
                            for(String temp:listUnknown)
                            {
                                Lg.e(">>" + temp);
                            }

                            Lg.e(String.format("\n#DEBUG ExceptionPicInfo Count:%d>>>>>", listException.size()));
                            for(String temp:listException)
                            {
                                Lg.e(">>" + temp);
                            }

                            Lg.e(String.format("\n#DEBUG GetExifFailPicInfo Count:%d>>>>>", listGetExifFail.size()));
                            for(String temp:listGetExifFail)
                            {
                                Lg.e(">>" + temp);
                            }

                            // The dialog shows only the photo count; per-file details are in the
                            // log lines above.
                            Util.SystemDialog(String.format("PhotoCount new:%d", listPhoto.size()), null);
                            break;
                        }
                        case R.string.widget_text_debugcheckphotoold:
                        {
                            // Counts pictures the Policy.CheckCompress rules classify as
                            // IMAGE_SMART_COMPRESS, so its total can be compared with the
                            // EXIF-based count from the previous case.
                            int nOldCheckPhotoCount = 0;
                            Cursor cursor = Util.GetAllPicture(AppMain.GetApplication(), 0, -1);
                            if(cursor != null)
                            {
                                try
                                {
                                    while (cursor.moveToNext())
                                    {
                                        String strPathFileName = cursor.getString(0);
                                        // A fresh parameter object with default settings is built
                                        // for each file, so no setting carries over between files.
                                        Policy.ImageOptimizeParam param = new Policy.ImageOptimizeParam();
                                        param.DefaultSetting();
                                        Policy.ResultCheckCompress res = Policy.CheckCompress(strPathFileName, param);
                                        if(res.ePictureType == FileGarbageCommon.NODE_TYPE.IMAGE_SMART_COMPRESS)
                                        {
                                            nOldCheckPhotoCount++;
                                        }
                                    }
                                }
                                finally
                                {
                                    cursor.close();
                                }
                            }

                            Util.SystemDialog(String.format("PhotoCount old:%d", nOldCheckPhotoCount), null);
                            break;
                        }
                    }
                }
            });

            // The Tag is replaced on every getView call, so a recycled cell always reports its
            // current position when clicked.
            convertView.setTag(new Tag(position));

            return convertView;
        }
    }

    /**
     * Holds the adapter position of a grid cell so the shared click logic can find which ITEM_LIST
     * entry was pressed.
     */
    private class Tag {
        public int nIndex;
        public Tag(int nIndex) {
            this.nIndex = nIndex;
        }
    }
}
