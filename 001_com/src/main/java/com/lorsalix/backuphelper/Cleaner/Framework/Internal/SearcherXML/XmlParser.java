/*
 * Opens an XML pull parser for a configuration document and hands it to an XmlContentParser
 * callback that reads the content. A caller-supplied argument is passed along with it. The Uri
 * form of parseXml accepts android.resource Uris, whose path is either a numeric resource id or a
 * type/name pair, and file Uris, which are read as UTF-8. Any other scheme throws
 * IllegalStateException. The InputStream form parses a given stream directly. Both forms rethrow
 * parse and I/O failures as IllegalStateException, and both do nothing when the callback is null.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParser {
    //============================================================================================================================
    // Interface
    //============================================================================================================================

    public static interface XmlContentParser {
        /** The scheme tag name */
        public static final String TAG_SCHEME = "scheme";
        /** The define tag name */
        public static final String TAG_DEFINE = "define";
        /** The data tag name */
        public static final String TAG_DATA = "data";
        /** The item tag name */
        public static final String TAG_ITEM = "item";

        /** The attribute[path] name */
        public static final String ATTR_PATH = "path";
        /** The attribute[name] name */
        public static final String ATTR_NAME = "name";
        /** The attribute[value] name */
        public static final String ATTR_VALUE = "value";
        /** The attribute[desc] name */
        public static final String ATTR_DESC = "desc";
        /** The attribute[version-code] */
        public static final String ATTR_VERSION_CODE = "version-code";
        /** The attribute[version-name] */
        public static final String ATTR_VERSION_NAME = "version-name";
        /** The attribute[package] */
        public static final String ATTR_PACKAGE = "package";
        /** The attribute[position] */
        public static final String ATTR_POSITION = "position";
        /** The attribute[suffix] */
        public static final String ATTR_SUFFIX = "suffix";

        /**
         * Called once per parseXml call with a freshly opened parser. arg is passed through
         * untouched; XmlManager.loadScanConfig passes an XmlSearcherConfig.Builder, which the
         * callback fills as a side effect.
         */
        void onParseXmlContent(final Context context, final XmlPullParser parser, final Object arg) throws XmlPullParserException, IOException;
    }

    //============================================================================================================================
    // Static method
    //============================================================================================================================

    private XmlParser() {
    }

    /**
     * Whatever is opened here is released in the finally block, whether the callback returns or
     * throws. A resource parser is closed, and a file stream is closed with any close error
     * ignored.
     */
    public static void parseXml(final Context context, final Uri uri, final XmlContentParser xmlContentParser, final Object arg) {
        if (null == xmlContentParser) {
            return;
        }

        final String scheme = uri.getScheme();

        //Initialized and create the parser determined by the type.
        XmlPullParser xmlParser;

        //Parse the android resource.
        InputStream inputStream = null;
        // For android.resource Uris the authority is the package name, and the path after its
        // leading slash names the resource. XmlManager builds the path as "/" plus the integer
        // R.xml.scan_scheme, so cellPath is that number's decimal text and is parsed directly.
        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            final Resources resource = context.getResources();

            final String packageName = uri.getEncodedAuthority();
            final String path = uri.getEncodedPath();
            //Splice the cell path, a path with no stub.
            final String cellPath = path.substring(1, path.length());
            //Example the path
            //a and b, splice these two parts according to specific:
            //a.xml directory: res/${a}, such as: /xml
            //b.xml filename: ${file name}
            final int index = cellPath.indexOf(File.separator);
            int resourceId = 0;
            if (-1 == index) {
                try {
                    //The pure digital analysis.
                    resourceId = Integer.parseInt(cellPath);
                } catch (final NumberFormatException e) {
                    throw new IllegalStateException(String.format("The Uri[%1$s] is invalid.", uri.toString()));
                }
            } else {
                //The substring has two parts: resource type and resource file name.

                final String type = cellPath.substring(0, index);
                // For a path such as "/xml/scan_scheme", type is "xml" and the name is
                // "scan_scheme". getIdentifier looks them up in packageName and returns 0 when
                // nothing matches.
                final String number = cellPath.substring(index + 1, cellPath.length());

                resourceId = resource.getIdentifier(number, type, packageName);

                if (0 == resourceId) {
                    throw new IllegalStateException(
                            String.format(Locale.US, "Not found xml[%1$s] in res/%2$s package.", number, type));
                }
            }
            // getXml returns an XmlResourceParser over the compiled resource; the finally block
            // closes it.
            xmlParser = resource.getXml(resourceId);

            //Parse the android file.
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            // For file Uris a new pull parser comes from the factory and reads a buffered stream
            // decoded as UTF-8. A missing file or a parser setup failure becomes
            // IllegalStateException.
            try {
                final String path = uri.getPath();

                final File file = new File(path);

                inputStream = new BufferedInputStream(new FileInputStream(file));
                final XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                xmlParser = parserFactory.newPullParser();

                xmlParser.setInput(inputStream, Xml.Encoding.UTF_8.name());
            } catch (final FileNotFoundException e) {
                throw new IllegalStateException(e);
            } catch (final XmlPullParserException e) {
                throw new IllegalStateException(e);
            }
        } else {
            throw new IllegalStateException(
                    String.format(Locale.US, "The type[scheme:%1$s] can not be parsed. uri[%2$s]", scheme, uri.toString()));
        }

        //Parse the xml content.
        try {
            // Checked exceptions from the callback are wrapped, so callers such as
            // XmlManager.loadScanConfig only ever see an unchecked IllegalStateException.
            xmlContentParser.onParseXmlContent(context, xmlParser, arg);
        } catch (final XmlPullParserException e) {
            throw new IllegalStateException(e);
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        } finally {
            // The plain XmlPullParser interface has no close method, so for file Uris the
            // underlying stream is closed below instead.
            if (null != xmlParser && xmlParser instanceof XmlResourceParser) {
                final XmlResourceParser xmlResParser = (XmlResourceParser) xmlParser;
                xmlResParser.close();
            }

            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (final IOException e) {
                }
            }
        }
    }

    /**
     * Unlike the Uri form, this one neither buffers nor closes the stream; the caller keeps
     * ownership of it and must close it.
     */
    public static void parseXml(final Context context, final InputStream inputStream, final XmlContentParser xmlContentParser, final Object arg) {
        if (null == xmlContentParser) {
            return;
        }

        try {
            // A new factory parser is created on each call.
            final XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();

            xmlParser.setInput(inputStream, Xml.Encoding.UTF_8.name());

            //Parse the xml content.
            xmlContentParser.onParseXmlContent(context, xmlParser, arg);
        } catch (final XmlPullParserException e) {
            throw new IllegalStateException(e);
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
