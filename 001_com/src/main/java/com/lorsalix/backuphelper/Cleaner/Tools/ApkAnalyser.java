/*
 * Reads the package identity and version code of an APK file by parsing the binary
 * AndroidManifest.xml inside its zip archive with AXmlResourceParser. analyse drives the work: it
 * parses the manifest entry's stream directly. If that stream ends early with EOFException, it
 * copies the entry to a temporary file and parses the copy instead. Only the root manifest tag's
 * attributes are read. The summary is filled only on success, and each failure becomes a false
 * result.
 */
package com.lorsalix.backuphelper.Cleaner.Tools;

import android.content.Context;
import android.os.Environment;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnPkgInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.Midware.AXML.AXmlResourceParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ApkAnalyser
{
    private static final String                         TAG                         = ApkAnalyser.class.getSimpleName();

    private static final String                         MANIFEST                    = "AndroidManifest.xml";

    
    /**
     * Returns false when the archive cannot be opened, has no manifest entry, or its manifest
     * cannot be parsed or closed; in each such case the summary is left untouched.
     */
    public static boolean analyse(File file, AppCommon.ApkFileSummary summary)
    {
        ZipFile zipFile = null;
        try
        {
            zipFile     = new ZipFile(file);
            ZipEntry manifestEntry = zipFile.getEntry(MANIFEST);
            if(manifestEntry == null)
            {
                return false;
            }
            ClnPkgInfo info = null;
            InputStream input = new BufferedInputStream(zipFile.getInputStream(manifestEntry));
            try
            {
                try
                {
                    info = analyzeManifest(input);
                }
                catch (XmlPullParserException e)
                {
                    return false;
                }
                catch(EOFException e)
                {
                	// The context is used only for its package name, which names the temporary
                	// directory.
                	Context context = AppMain.GetApplication().getApplicationContext();
                	try
                	{
            			// The partly read stream is closed and the entry opened again, because the
            			// copy must start from the manifest's first byte.
            			input.close();
                		input = new BufferedInputStream(zipFile.getInputStream(zipFile.getEntry(MANIFEST)));
                		// The reopened stream is closed by the finally below, since input now
                		// refers to it.
                		info = analyzeManifestWithCopy(context, input);
                	}
                	catch(XmlPullParserException ex)
                	{
                        return false;
                	}
                } 
            }
            finally
            {
                if(input != null)
                {
                    input.close();
                }
            }
            if(info == null)
            {
                return false;
            }
            // Any field the manifest tag did not supply keeps whatever value the new ClnPkgInfo
            // started with.
            summary.nVersionCode        = info.versionCode;
            summary.strPackageName      = info.packageName;
            summary.strAppName          = info.appName;
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            if(zipFile != null)
            {
                try
                {
                    zipFile.close();
                }
                catch(IOException e)
                {
                }
            }
        }
        return true;
    }


    /**
     * The copy lives under lorsalix/<package name> on external storage. If that directory cannot
     * be made, createNewFile throws IOException, and analyse turns it into false.
     */
    private static ClnPkgInfo analyzeManifestWithCopy(Context context, InputStream input) throws XmlPullParserException, IOException
    {
    	// Copy the manifest to a temporary file and parse that copy instead.
    	File tmpDir = new File(Environment.getExternalStorageDirectory(), "lorsalix/" + context.getPackageName());
    	if(!tmpDir.exists())
    	{
    		tmpDir.mkdirs();
    	}
    	// The millisecond prefix keeps this copy apart from files left by earlier calls; a
    	// leftover with the same name is deleted first.
    	File manifest = new File(tmpDir, System.currentTimeMillis() + "_" + MANIFEST);
    	if(manifest.exists())
    	{
    		manifest.delete();
    	}
    	manifest.createNewFile();
    	InputStream inputStream = null;
    	OutputStream outputStream = null;
    	try
    	{
    		outputStream = new BufferedOutputStream(new FileOutputStream(manifest));
    		// A 16 KiB buffer (1024 << 4 = 16384).
    		byte[] buffer = new byte[1024 << 4];
    		int length = 0;
    		while(-1 != (length = input.read(buffer)))
    		{
    			outputStream.write(buffer, 0, length);
    		}
    		outputStream.flush();
    		// Closed and nulled before the file is read back, so every byte is written first and
    		// the finally does not close it a second time.
    		outputStream.close();
    		outputStream = null;
    		inputStream = new BufferedInputStream(new FileInputStream(manifest));
    		return analyzeManifest(inputStream);
    	}
    	finally
    	{
    		if(inputStream != null)
    		{
    			try
    			{
    				inputStream.close();
    			}
    			catch(IOException e)
    			{
    			}
    		}
    		if(outputStream != null)
    		{
    			try
    			{
    				outputStream.close();
    			}
    			catch(IOException e)
    			{
    			}
    		}
    		// Runs whether parsing returned or threw; deleteOnExit is the fallback when the file
    		// cannot be removed now.
    		if(!manifest.delete())
    		{
    			manifest.deleteOnExit();
    		}
    	}
    }
    
    private static ClnPkgInfo analyzeManifest(InputStream input) throws XmlPullParserException, IOException
    {
        ClnPkgInfo info = new ClnPkgInfo();
        AXmlResourceParser manifestXpp = null;
        try
        {
            manifestXpp = new AXmlResourceParser();
            manifestXpp.open(input);
            // Walks events toward END_DOCUMENT, but the break below leaves after the first
            // manifest start tag, so later elements are never read.
            for(int eventType = manifestXpp.getEventType(); XmlPullParser.END_DOCUMENT != eventType; eventType = manifestXpp.next())
            {
                if(XmlPullParser.START_TAG == eventType)
                {
                    String tag = manifestXpp.getName();
                    if(tag == null)
                    {
                        continue;
                    }
                    if("manifest".equals(tag))
                    {
                        int count = manifestXpp.getAttributeCount();
                        for(int i = 0; i != count; ++i)
                        {
                            String name = manifestXpp.getAttributeName(i);
                            if("package".equals(name))
                            {
                                info.packageName = manifestXpp.getAttributeValue(i);
                            }
                            else if("versionCode".equals(name))
                            {
                                info.versionCode = manifestXpp.getAttributeIntValue(i, 0);
                            }
                            else if("versionName".equals(name))
                            {
                                info.versionName = manifestXpp.getAttributeValue(i);
                            }
                        }
                        break;
                    }
                }
            }
        }
        finally
        {
            if(manifestXpp != null)
            {
                // The caller still closes the stream it passed in.
                manifestXpp.close();
            }
        }
        return info;
    }
}
