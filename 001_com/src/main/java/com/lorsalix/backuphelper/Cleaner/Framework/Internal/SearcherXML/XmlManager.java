package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.lorsalix.backuphelper.R;

import java.io.File;

public class XmlManager {
    //Directory file Description
    private static final String DIRECTORY_DESC = "xml";


    //scan scheme
    private static final String FILE_SCAN_SCHEME = "scan_scheme.xml";
    private static final int DEFAULT_SCAN_SCHEME = R.xml.scan_scheme;

    //scan pipeline
    private static final String FILE_SCAN_PIPELINE = "scan_pipeline.xml";

    //clean scheme
    private static final String FILE_CLEAN_SCHEME = "clean_scheme.xml";

    //clean pipeline
    private static final String FILE_CLEAN_PIPELINE = "clean_pipeline.xml";

    /** Is the initialized xml manager? */
    private boolean isInitialized;
    /** Xml directory path */
    private String xmlDirPath;

    /**
     * Get the instance of xml manager
     * @return xml manager
     */
    public static XmlManager instance() {
        // Each call creates a new instance, so initialization state is not shared between callers.
        return new XmlManager();
    }
    //============================================================================================================================
    // Constructor
    //============================================================================================================================


    private XmlManager() {
    }

    /**
     * Initialized the xml configuration
     *
     * @param rootDirectoryPath root directory path
     */
    public void initialize(final String rootDirectoryPath) {
        // initialize must run before loadScanConfig, or xmlDirPath is null and the lookup falls
        // back to the bundled resource.
        xmlDirPath = String.format("%1$s/%2$s", rootDirectoryPath, DIRECTORY_DESC);

        isInitialized = true;
    }

    /**
     * The xml manager whether it is initialized.
     * @return if true is initialized
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    public XmlSearcherConfig loadScanConfig(final Context context) {
        final File file = new File(xmlDirPath, FILE_SCAN_SCHEME);

        final Uri uri;
        // A scheme file in the xml directory overrides the bundled default.
        if(file.exists()) {
            uri = Uri.fromFile(file);
        } else {
            final Uri.Builder builder = new Uri.Builder();
            uri = builder.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .encodedAuthority(context.getPackageName())
                    .encodedPath(Integer.toString(DEFAULT_SCAN_SCHEME))
                    .build();
        }

        //Setup the framework configuration information builder.
        final XmlSearcherConfig.Builder builder = new XmlSearcherConfig.Builder();

        // The uri is set before parsing, so the content parser can read it from the builder.
        builder.setUri(uri);

        //Setup the xml content parser
        XmlParser.parseXml(context, uri, new SimXmlContentParser(), builder);

        // Register the runtime syntax parsers (app data, regex and script file names).
        builder.setAppDataSyntaxParser(new RtAppDataParser());
        // The syntax parsers are attached after the XML is parsed; initialized is not called here.
        builder.setRegexSyntaxParser(new RtRegFileNameParser());
        builder.setScriptSyntaxParser(new RtScriptFileNameParser());

        return builder.build();
    }
}
