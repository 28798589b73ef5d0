/*
 * Reads a cleaner configuration XML through an XmlPullParser and fills the
 * XmlSearcherConfig.Builder passed as the parse parameter. onParseXmlContent walks the event
 * stream and sends each recognised element (scheme, define, file-define, file-data-type,
 * scan-path, config, app-data, file-parse, big-file-parse) to a section method; most of these read
 * the element's children by tracking parser depth and hand finished info objects to the builder.
 * The define and file-define sections fill this instance's name sets and defFileDataMap, and later
 * sections check names against them, so those sections must come before the elements that use
 * them. The acquire methods turn declared names into integer flags, and one shared path parser
 * rewrites every path and file name before it is stored.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML;

import android.content.Context;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML.XmlSearcherConfig.AppDataInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML.XmlSearcherConfig.AppDataPathInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML.XmlSearcherConfig.Builder;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML.XmlSearcherConfig.ConfigInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML.XmlSearcherConfig.FileDataTypeInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML.XmlSearcherConfig.FileDefineInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML.XmlSearcherConfig.ScanPathInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML.XmlSearcherConfig.XmlFileContentDataInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML.XmlSearcherConfig.XmlFileContentInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML.XmlSearcherConfig.XmlFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML.XmlSearcherConfig.XmlFileMetaInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML.XmlSearcherConfig.XmlFileNameInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Instances keep the define sets and the file-define map between calls, so one instance that
 * parses a second document still accepts names declared in the first.
 */
public class SimXmlContentParser implements XmlParser.XmlContentParser {

  private static final String TAG        = SimXmlContentParser.class.getSimpleName();

  private static final String TAG_SCAN_PATH             = "scan-path";
  private static final String TAG_CONFIG                = "config";
  private static final String TAG_VARIABLE              = "variable";
  private static final String TAG_JUNK_TYPE             = "junk-type";
  private static final String TAG_ACTION_TYPE           = "action-type";
  private static final String TAG_APP_DATA              = "app-data";
  private static final String TAG_FILE_PARSE            = "file-parse";
  private static final String TAG_BIG_FILE_PARSE        = "big-file-parse";
  private static final String TAG_PATH                  = "path";
  private static final String TAG_FILE_NAME             = "file-name";
  private static final String TAG_FILE_CONTENT          = "file-content";
  private static final String TAG_FILE_META             = "file-meta";

  /**
   * Attribute names: reg-exp applies to app-data paths and to file-name, while the clean-* flags
   * are read only from the attributes of <config>.
   */
  private static final String ATTR_REG_EXP              = "reg-exp";
  private static final String ATTR_CLEAN_SYSTEM_THUMBNAIL   = "clean-system-thumbnail";
  private static final String ATTR_CLEAN_SYSTEM_FILES       = "clean-system-files";
  private static final String ATTR_CLEAN_SYSTEM_CACHE       = "clean-system-cache";
  private static final String ATTR_CLEAN_SYSTEM_DOWNLOAD    = "clean-system-download";
  private static final String ATTR_CLEAN_EMPTY_FILE         = "clean-empty-file";
  private static final String ATTR_CLEAN_EMPTY_DIRECTORY    = "clean-empty-directory";

  private static final String ATTR_ACTION_TYPE          = "action-type";
  private static final String ATTR_JUNK_TYPE            = "junk-type";

  private static final String TAG_DATA_TYPE             = "data-type";
  private static final String ATTR_DATA_TYPE            = "data-type";

  /**
   * file-meta attributes; each exact/min/max trio sets the same single checksum bit in
   * doParseFileMeta.
   */
  private static final String ATTR_SIZE                 = "size";
  private static final String ATTR_MIN_SIZE             = "min-size";
  private static final String ATTR_MAX_SIZE             = "max-size";
  private static final String ATTR_DURATION             = "duration";
  private static final String ATTR_MIN_DURATION         = "min-duration";
  private static final String ATTR_MAX_DURATION         = "max-duration";
  private static final String ATTR_WIDTH                = "width";
  private static final String ATTR_MIN_WIDTH            = "min-width";
  private static final String ATTR_MAX_WIDTH            = "max-width";
  private static final String ATTR_HEIGHT               = "height";
  private static final String ATTR_MIN_HEIGHT           = "min-height";
  private static final String ATTR_MAX_HEIGHT           = "max-height";
  private static final String ATTR_LAST_MODIFIED        = "last-modified";
  private static final String ATTR_MIN_LAST_MODIFIED    = "min-last-modified";
  private static final String ATTR_MAX_LAST_MODIFIED    = "max-last-modified";
  private static final String ATTR_HIDDEN               = "hidden";
  private static final String ATTR_MIME_TYPE            = "mime-type";

  /**
   * file-define and file-data-type both list <item> entries whose <data> children carry the
   * details.
   */
  private static final String TAG_FILE_DATA_TYPE        = "file-data-type";
  private static final String TAG_FILE_DEFINE           = "file-define";
  private static final String TAG_FILE_DATA             = "data";
  private static final String TAG_FILE_DATA_ITEM        = "item";

  /**
   * Names from <variable> entries inside <define>, collected by parseDefine.
   */
  private final Set<String> defVarSet      = new HashSet<String>(2);
  /**
   * Junk-type names declared in <define>; verifyJunkType rejects any junk-type attribute in
   * app-data or file-parse whose name is not in this set.
   */
  private final Set<String> defJunkTypeSet = new HashSet<String>(5);
  /**
   * Action-type names declared in <define>; verifyActionType checks the action-type attributes of
   * app-data paths and file-parse items against this set.
   */
  private final Set<String> defActTypeSet  = new HashSet<String>(2);

  /**
   * Data-type names declared in <define>, checked for file-data-type item names and for the
   * data-type attribute of file-meta.
   */
  private final Set<String> defDataTypeSet = new HashSet<String>(9);

  private final Map<String, FileDefineInfo> defFileDataMap = new HashMap<String,FileDefineInfo>(40);

  @Override
  public void onParseXmlContent(Context context, XmlPullParser pxpParser, Object objParam) throws XmlPullParserException, IOException
  {
    // The builder is the only accepted target; any other object stops the parse before a single
    // event is read.
    if (!(objParam instanceof XmlSearcherConfig.Builder)) {
      throw new IllegalStateException(String.format(
          "The target must be a %1$s instance, but not[%2$s].", XmlSearcherConfig.class.getName(),
          objParam.getClass().getName()));
    }

    // One path parser is made per document and shared by scan-path, app-data and file-parse, so
    // all their paths go through the same rewriting.
    SyntaxParser<String> pathParser = getStaticPathParser(context);

    final Builder cfgBuilder = (Builder) objParam;
    // Starts from the current event instead of calling next() first, so a START_TAG the caller
    // already stopped on is not skipped. Section methods that read children return on their
    // element's END_TAG; scheme and config read only attributes and leave the parser on the start
    // tag, so their children, like those of unknown elements, are still visited by this loop.
    for (int eventType = pxpParser.getEventType(); XmlPullParser.END_DOCUMENT != eventType;
         eventType = pxpParser.next()) {
      if (XmlPullParser.START_TAG == eventType) {
        String tagName = pxpParser.getName();
        // Dispatch is by element name alone, at any depth, so a recognised name nested inside an
        // unknown element is still parsed as its own section.
        if ("scheme".equals(tagName)) {
          this.parseScheme(pxpParser, cfgBuilder);
        }
        else if ("define".equals(tagName)) {
          this.parseDefine(pxpParser);
        }
        else if (SimXmlContentParser.TAG_FILE_DEFINE.equals(tagName)) {
          this.parseFileDefine(pxpParser, cfgBuilder);
        }
        else if (SimXmlContentParser.TAG_FILE_DATA_TYPE.equals(tagName)) {
          this.parseFileDataType(pxpParser, cfgBuilder);
        }
        else if (SimXmlContentParser.TAG_SCAN_PATH.equals(tagName)) {
          this.parseScanPath(pxpParser, cfgBuilder, pathParser);
        }
        else if (SimXmlContentParser.TAG_CONFIG.equals(tagName)) {
          this.parseConfig(pxpParser, cfgBuilder);
        }
        else if (SimXmlContentParser.TAG_APP_DATA.equals(tagName)) {
          this.parseAppData(pxpParser, cfgBuilder, pathParser);
        }
        else if (SimXmlContentParser.TAG_FILE_PARSE.equals(tagName)) {
          this.parseFile(pxpParser, cfgBuilder, pathParser);
        }
        else if (SimXmlContentParser.TAG_BIG_FILE_PARSE.equals(tagName)) {
          this.parseBigFile(pxpParser, cfgBuilder);
        }
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////
  //  parse xml

  protected SyntaxParser<String> getStaticPathParser(Context cxt) {
    return new StaticPathParser();
  }

  private void parseScheme(XmlPullParser parser, Builder cfgBuilder) {
    // version-name falls back to "0" when absent, but version-code has no fallback: 0 means 'not
    // given', so an explicit version-code="0" is rejected just like a missing one.
    String verNamHead = "0";
    String strCode;
    int verCod = 0;
    String name;
    int i = 0;
    for (int amount = parser.getAttributeCount(); i < amount; i++) {
      name = parser.getAttributeName(i);
      if ("version-code".equals(name)) {
        strCode = parser.getAttributeValue(i);
        try {
          // A non-integer such as "1.2" aborts the parse with the offending text and its line
          // number instead of being ignored.
          verCod = Integer.parseInt(strCode);
        } catch (NumberFormatException e) {
          throw new IllegalStateException(String.format(
              "Invalid version-code[%1$s] at line %2$d. " + "The version-code is a integer number",
              strCode, parser.getLineNumber()));
        }
      }
      else if ("version-name".equals(name)) {
        verNamHead = parser.getAttributeValue(i);
      }
    }
    if (verCod == 0) {
      throw new IllegalStateException("The config xml must be version-code.");
    }
    cfgBuilder.setVersion(verCod, verNamHead);
  }

  private void parseDefine(XmlPullParser parser)
      throws XmlPullParserException, IOException
  {
    // Depth-bounded walk: XmlPullParser reports the same depth on an element's END_TAG as on its
    // START_TAG, so the loop stops exactly at </define>. Example: <define> at depth 2, its
    // children at depth 3, then </define> back at 2 ends the loop; for an empty <define/> the
    // first nextTag lands on that END_TAG and the body never runs.
    int depth = parser.getDepth();
    // nextTag() skips whitespace but throws XmlPullParserException on other text, so this section
    // may hold only elements.
    int eventType = parser.nextTag();
    int curLevel = parser.getDepth();
    while (curLevel > depth) {
      if (XmlPullParser.START_TAG == eventType) {
        String tag = parser.getName();
        String name;
        if (SimXmlContentParser.TAG_VARIABLE.equals(tag)) {
          name = this.getAttrNameOnly(parser);
          // Entries without a name attribute are dropped silently, and a repeated name collapses
          // into one set entry.
          if (name != null) {
            this.defVarSet.add(name);
          }
        }
        else if (SimXmlContentParser.TAG_JUNK_TYPE.equals(tag)) {
          name = this.getAttrNameOnly(parser);
          if (name != null) {
            this.defJunkTypeSet.add(name);
          }
        }
        else if (SimXmlContentParser.TAG_ACTION_TYPE.equals(tag)) {
          name = this.getAttrNameOnly(parser);
          if (name != null) {
            this.defActTypeSet.add(name);
          }
        }
        else if (SimXmlContentParser.TAG_DATA_TYPE.equals(tag)) {
          name = this.getAttrNameOnly(parser);
          if (name != null) {
            this.defDataTypeSet.add(name);
          }
        }
      }
      eventType = parser.nextTag();
      curLevel = parser.getDepth();
    }
  }

  /**
   * Returns the value of the first attribute called name, or null when the tag has none.
   */
  private String getAttrNameOnly(XmlPullParser parser) {
    String ret = null;
    int i = 0;
    for (int amount = parser.getAttributeCount(); i < amount; i++) {
      String attr = parser.getAttributeName(i);
      if ("name".equals(attr)) {
        ret = parser.getAttributeValue(i);
        break;
      }
    }
    return ret;
  }

  private void parseFileDefine(XmlPullParser parser, Builder cfgBuilder)
      throws XmlPullParserException, IOException
  {
    @SuppressWarnings("UnusedAssignment")
    String tag;

    // After this first nextTag the loop advances with next(), so text between the items does not
    // throw here the way it would in the nextTag-based sections.
    int depth = parser.getDepth();
    int eventType = parser.nextTag();
    int curDepth = parser.getDepth();
    FileDefineInfo info = null;
    ArrayList<XmlFileContentDataInfo> dataList = null;
    while (curDepth > depth) {
      if (XmlPullParser.START_TAG == eventType) {
        tag = parser.getName();
        if (SimXmlContentParser.TAG_FILE_DATA_ITEM.equals(tag)) {
          // Each <item> starts a fresh define and forgets the <data> children collected for the
          // previous item.
          dataList = null;
          info = new FileDefineInfo();

          String attr, value;
          byte[] bytesVal = null;
          // -1 means 'no position yet'; a position attribute that fails to parse also leaves it at
          // -1.
          long lPosition = -1L;
          int i = 0;
          for (int amount = parser.getAttributeCount(); i < amount; i++) {
            attr = parser.getAttributeName(i);
            if ("name".equals(attr)) {
              info.name = parser.getAttributeValue(i);
            }
            else if (SimXmlContentParser.ATTR_MIME_TYPE.equals(attr)) {
              info.mimeType = parser.getAttributeValue(i);
            }
            else if ("suffix".equals(attr)) {
              // Splits on every '|' and always adds the tail: "jpg|jpeg" gives jpg then jpeg,
              // "jpg|" gives jpg and an empty string, and "jpg" alone gives just jpg.
              value = parser.getAttributeValue(i);
              Set<String> suffixSet = info.suffixSet;
              final String pattern = "|";
              int idx;
              int start = 0;
              for (idx = value.indexOf(pattern, start); -1 != idx; idx = value
                  .indexOf(pattern, start)) {
                suffixSet.add(value.substring(start, idx));
                start = idx + 1;
              }
              suffixSet.add(value.substring(start, value.length()));
            }
            else if ("value".equals(attr)) {
              value = parser.getAttributeValue(i);
              bytesVal = value.getBytes();
              // value and position may come in either order on the tag; whichever comes second
              // completes the pair and sets a one-element contentOfFileDefines array.
              if (bytesVal != null && -1L != lPosition) {
                XmlFileContentDataInfo dataInfo =
                    new XmlFileContentDataInfo(bytesVal, lPosition);
                info.contentOfFileDefines = new XmlFileContentDataInfo[] { dataInfo };
              }
            }
            else if ("position".equals(attr)) {
              value = parser.getAttributeValue(i);
              try {
                lPosition = Long.parseLong(value);
              } catch (NumberFormatException nfe) {
                // ignore
              }
              if (bytesVal != null && -1L != lPosition) {
                XmlFileContentDataInfo dataInfo =
                    new XmlFileContentDataInfo(bytesVal, lPosition);
                info.contentOfFileDefines = new XmlFileContentDataInfo[] { dataInfo };
              }
            }
          }
          // Once all attributes are read, having only one of value and position is an error; for
          // example value="ab" with position="x" fails here, because the unparsable position stays
          // -1.
          if ((bytesVal != null && -1L == lPosition) || (bytesVal == null && -1L != lPosition)) {
            throw new IllegalStateException(
                String.format("The value and position of <file-define> must "
                    + "be set together. Xml Line:%1$d", parser.getLineNumber()));
          }
        }
        else if (SimXmlContentParser.TAG_FILE_DATA.equals(tag)) {
          // <data> children build a list for the current item; a <data> without a value or without
          // a parsable position is dropped with no error, unlike the same pair on <item> itself.
          if (dataList == null) {
            dataList = new ArrayList<XmlFileContentDataInfo>(5);
          }
          byte[] regBuf = null;
          long lPosition = -1L;
          String value;
          int i = 0;
          for (int amount = parser.getAttributeCount(); i < amount; i++) {
            tag = parser.getAttributeName(i);
            if ("value".equals(tag)) {
              value = parser.getAttributeValue(i);
              regBuf = value.getBytes();
            }
            else if ("position".equals(tag)) {
              value = parser.getAttributeValue(i);
              try {
                lPosition = Long.parseLong(value);
              } catch (NumberFormatException nfe) {
                // ignore
              }
            }
          }
          if (regBuf != null && -1L != lPosition) {
            XmlFileContentDataInfo dataInfo =
                new XmlFileContentDataInfo(regBuf, lPosition);
            dataList.add(dataInfo);
          }
        }
      }
      else if (XmlPullParser.END_TAG == eventType &&
               SimXmlContentParser.TAG_FILE_DATA_ITEM.equals(parser.getName()))
      {
        // At </item> a non-empty <data> list replaces any single pair set from the item's own
        // attributes, so the children win when both are given.
        int size = 0;
        if (dataList != null) {
          size = dataList.size();
        }
        if (size != 0) {
          info.contentOfFileDefines = dataList.toArray(new XmlFileContentDataInfo[size]);
        }
        // The define is both remembered here for file-data-type lookups and handed to the builder.
        this.defFileDataMap.put(info.name, info);
        cfgBuilder.addFileDefine(info);
      }
      eventType = parser.next();
      curDepth = parser.getDepth();
    }
  }

  private void parseFileDataType(XmlPullParser parser, Builder cfgBuilder)
      throws XmlPullParserException, IOException
  {
    // typeInfo carries over between events: <data> children attach to the FileDataTypeInfo made by
    // the most recent named <item>.
    FileDataTypeInfo typeInfo = null;
    String typeName;

    int depth = parser.getDepth();
    int eventType = parser.nextTag();
    int curDepth = parser.getDepth();
    int fileDataCount = 0;
    while (curDepth > depth) {
      switch (eventType) {
      case XmlPullParser.START_TAG:
        String tag = parser.getName();
        if (SimXmlContentParser.TAG_FILE_DATA_ITEM.equals(tag)) {
          // The count restarts for each item, so an item with no <data> children is never handed
          // to the builder.
          fileDataCount = 0;
          String attr;
          int i = 0;
          for (int amount = parser.getAttributeCount(); i < amount; i++) {
            attr = parser.getAttributeName(i);
            if ("name".equals(attr)) {
              typeName = parser.getAttributeValue(i);
              // The name must be declared as a data-type in <define>, and its flag comes from
              // acquireDataType; the break means only the first name attribute is used.
              this.verifyDataType(typeName, parser.getLineNumber());
              typeInfo = new FileDataTypeInfo(this.acquireDataType(typeName), typeName);
              break;
            }
          }
        }
        else if (SimXmlContentParser.TAG_FILE_DATA.equals(tag)) {
          String value;
          int i = 0;
          for (int amount = parser.getAttributeCount(); i < amount; i++) {
            tag = parser.getAttributeName(i);
            if ("value".equals(tag)) {
              value = parser.getAttributeValue(i);
              FileDefineInfo defInfo =
                  this.verifyFileDataType(value, parser.getLineNumber());
              defInfo.dataTypeInfo = typeInfo;
              typeInfo.nameOfFileDefineMap.put(value, defInfo);
            }
          }
          // Counted for every <data> tag, whether or not it had a value attribute.
          fileDataCount++;
        }
        break;
      case XmlPullParser.END_TAG:
        if (SimXmlContentParser.TAG_FILE_DATA_ITEM.equals(parser.getName())
            && fileDataCount > 0)
        {
          // Only items with at least one <data> child reach the builder.
          cfgBuilder.addFileDataType(typeInfo);
        }
      }

      eventType = parser.nextTag();
      curDepth = parser.getDepth();
    }
  }

  private void parseScanPath(XmlPullParser parser, Builder cfgBuilder,
                             SyntaxParser<String> pathParser)
      throws XmlPullParserException, IOException
  {
    @SuppressWarnings("UnusedAssignment")
    String tag, path, value;

    // Like parseFileDefine, this loop advances with next() after the first nextTag, so text inside
    // the section is tolerated.
    int depth = parser.getDepth();
    int eventType = parser.nextTag();
    int curDepth = parser.getDepth();
    ScanPathInfo pathInfo = null;
    while (curDepth > depth) {
      if (XmlPullParser.START_TAG == eventType) {
        tag = parser.getName();
        if ("item".equals(tag)) {
          // The item's path attribute, or null when it has none, is rewritten by the shared path
          // parser before it is wrapped.
          path = this.getAttrPathOnly(parser);
          pathInfo = new ScanPathInfo(pathParser.matches(path));
        }
        else if (SimXmlContentParser.TAG_PATH.equals(tag)) {
          int i = 0;
          for (int amount = parser.getAttributeCount(); i < amount; i++) {
            tag = parser.getAttributeName(i);
            if ("value".equals(tag)) {
              value = parser.getAttributeValue(i);
              // Each <path value> adds a rewritten path to the current item's exclusiveSet, so
              // <path> is expected inside an <item>, where pathInfo has been set.
              pathInfo.exclusiveSet.add(pathParser.matches(value));
            }
          }
        }
      }
      else if (XmlPullParser.END_TAG == eventType &&
               "item".equals(parser.getName()))
      {
        // The ScanPathInfo is handed over only at </item>, after all of its exclusions are
        // collected.
        cfgBuilder.addScanPath(pathInfo);
      }
      eventType = parser.next();
      curDepth = parser.getDepth();
    }
  }

  private String getAttrPathOnly(XmlPullParser parser) {
    String ret = null;
    int i = 0;
    for (int amount = parser.getAttributeCount(); i < amount; i++) {
      String attr = parser.getAttributeName(i);
      if ("path".equals(attr)) {
        ret = parser.getAttributeValue(i);
        break;
      }
    }
    return ret;
  }

  private void parseConfig(XmlPullParser parser, Builder cfgBuilder)
      throws XmlPullParserException, IOException
  {
    @SuppressWarnings("UnusedAssignment")
    String tag, value;

    // Reads only this element's attributes and does not move the parser, so the dispatch loop sees
    // any children afterwards.
    ConfigInfo cfgInfo = new ConfigInfo();
    int i = 0;
    for (int amount = parser.getAttributeCount(); i < amount; i++) {
      tag = parser.getAttributeName(i);
      value = parser.getAttributeValue(i);
      if (SimXmlContentParser.ATTR_CLEAN_SYSTEM_THUMBNAIL.equals(tag)) {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
        // become false; flags whose attributes are missing keep ConfigInfo's own initial values.
        cfgInfo.isCleanSystemThumbnail = Boolean.parseBoolean(value);
      }
      else if (SimXmlContentParser.ATTR_CLEAN_SYSTEM_FILES.equals(tag)) {
        cfgInfo.isCleanSystemFiles = Boolean.parseBoolean(value);
      }
      else if (SimXmlContentParser.ATTR_CLEAN_SYSTEM_CACHE.equals(tag)) {
        cfgInfo.isCleanSystemCache = Boolean.parseBoolean(value);
      }
      else if (SimXmlContentParser.ATTR_CLEAN_SYSTEM_DOWNLOAD.equals(tag)) {
        cfgInfo.isCleanSystemDownload = Boolean.parseBoolean(value);
      }
      else if (SimXmlContentParser.ATTR_CLEAN_EMPTY_FILE.equals(tag)) {
        cfgInfo.isCleanEmptyFile = Boolean.parseBoolean(value);
      }
      else if (SimXmlContentParser.ATTR_CLEAN_EMPTY_DIRECTORY.equals(tag)) {
        cfgInfo.isCleanEmptyDirectory = Boolean.parseBoolean(value);
      }
    }
    // A new ConfigInfo is passed to the builder for every <config> element met.
    cfgBuilder.setConfigInfo(cfgInfo);
  }

  private void parseAppData(XmlPullParser parser, Builder cfgBuilder,
                            SyntaxParser<String> pathParser)
      throws XmlPullParserException, IOException
  {
    @SuppressWarnings("UnusedAssignment")
    String tag, attr, value;

    int depth = parser.getDepth();
    int eventType = parser.nextTag();
    int curDepth = parser.getDepth();
    AppDataInfo dataInfo = null;
    AppDataPathInfo pathInfo = null;
    while (curDepth > depth) {
      switch (eventType) {
      case XmlPullParser.START_TAG:
        tag = parser.getName();
        if ("item".equals(tag)) {
          // A new AppDataInfo for each <item>; its <path> children are attached as they arrive,
          // and the whole item goes to the builder at </item>.
          dataInfo = new AppDataInfo();
          int i = 0;
          for (int amount = parser.getAttributeCount(); i < amount; i++) {
            attr = parser.getAttributeName(i);
            value = parser.getAttributeValue(i);
            if ("name".equals(attr)) {
              dataInfo.name = value;
            }
            else if ("package".equals(attr)) {
              dataInfo.packageName = value;
            }
            else if ("version-code".equals(attr)) {
              // An unparsable version-code is skipped and leaves the field at its initial value,
              // whereas the same mistake in <scheme> aborts the parse.
              try {
                dataInfo.versionCode = Integer.parseInt(value);
              } catch (NumberFormatException nfe) {
                // ignore
              }
            }
            else if ("version-name".equals(attr)) {
              dataInfo.versionName = value;
            }
          }
        }
        else if (SimXmlContentParser.TAG_PATH.equals(tag)) {
          int i = 0;
          for (int amount = parser.getAttributeCount(); i < amount; i++) {
            attr = parser.getAttributeName(i);
            value = parser.getAttributeValue(i);
            if ("value".equals(attr)) {
              // The value attribute creates the AppDataPathInfo, and reg-exp, action-type and
              // junk-type then modify that object, so value has to appear before them on the same
              // tag.
              pathInfo = new AppDataPathInfo(pathParser.matches(value));
            }
            else if (SimXmlContentParser.ATTR_REG_EXP.equals(attr)) {
              pathInfo.setIsRegex(Boolean.parseBoolean(value));
            }
            else if (SimXmlContentParser.ATTR_ACTION_TYPE.equals(attr)) {
              value = parser.getAttributeValue(i);
              // Action and junk type names must be declared in <define> before they are turned
              // into integer flags.
              this.verifyActionType(value, parser.getLineNumber());
              pathInfo.setActionType(this.acquireActionType(value));
            }
            else if (SimXmlContentParser.ATTR_JUNK_TYPE.equals(attr)) {
              value = parser.getAttributeValue(i);
              this.verifyJunkType(value, parser.getLineNumber());
              pathInfo.setJunkType(this.acquireJunkType(value));
            }
          }
          // Linked both ways: the item holds the path in pathSet and the path points back at its
          // item.
          dataInfo.pathSet.add(pathInfo);
          pathInfo.appInfo = dataInfo;
        }
        break;
      case XmlPullParser.END_TAG:
        if ("item".equals(parser.getName())) {
          cfgBuilder.addAppDataInfo(dataInfo);
        }
      }

      eventType = parser.nextTag();
      curDepth = parser.getDepth();
    }
  }

  private void parseFile(XmlPullParser parser, Builder cfgBuilder, SyntaxParser<String> pathParser)
      throws XmlPullParserException, IOException
  {
    @SuppressWarnings("UnusedAssignment")
    String tag, attr, value;

    // Each item gathers an optional file-name, file-content and file-meta child; each child is
    // linked back to the item and stored on it, and the item goes to the builder at </item>.
    int fileParseDepth = parser.getDepth();
    int eventType = parser.nextTag();
    int curDepth = parser.getDepth();
    XmlFileInfo fileInfo = null;
    while (curDepth > fileParseDepth) {
      switch (eventType) {
        case XmlPullParser.START_TAG:
          tag = parser.getName();
          if ("item".equals(tag)) {
            fileInfo = new XmlFileInfo();
            int i = 0;
            for (int amount = parser.getAttributeCount(); i < amount; i++) {
              attr = parser.getAttributeName(i);
              value = parser.getAttributeValue(i);
              // Both type attributes are checked against <define> here, unlike parseBigFile, which
              // converts them without a check.
              if (SimXmlContentParser.ATTR_JUNK_TYPE.equals(attr)) {
                this.verifyJunkType(value, parser.getLineNumber());
                fileInfo.setJunkType(this.acquireJunkType(value));
              }
              else if (SimXmlContentParser.ATTR_ACTION_TYPE.equals(attr)) {
                this.verifyActionType(value, parser.getLineNumber());
                fileInfo.setActionType(this.acquireActionType(value));
              }
            }
          }
          else if (SimXmlContentParser.TAG_FILE_NAME.equals(tag)) {
            XmlFileNameInfo info = this.doParseFileName(parser, pathParser);
            info.parent = fileInfo;
            fileInfo.name = info;
          }
          else if (SimXmlContentParser.TAG_FILE_CONTENT.equals(tag)) {
            XmlFileContentInfo info = this.doParseFileContent(parser);
            info.parent = fileInfo;
            fileInfo.content = info;
          }
          else if (SimXmlContentParser.TAG_FILE_META.equals(tag)) {
            XmlFileMetaInfo info = this.doParseFileMeta(parser);
            info.parent = fileInfo;
            fileInfo.meta = info;
          }
          break;
        case XmlPullParser.END_TAG:
          if ("item".equals(parser.getName())) {
            cfgBuilder.addFileInfo(fileInfo);
          }
      }

      eventType = parser.nextTag();
      curDepth = parser.getDepth();
    }
  }


    /**
     * The name is rewritten by the path parser, and reg-exp is applied to the info that name
     * creates, so name must come before reg-exp; with no name attribute no info is built.
     */
    private XmlFileNameInfo doParseFileName(XmlPullParser parser, SyntaxParser<String>
            staticPathParser) {
        @SuppressWarnings("UnusedAssignment")
        String attr, value;

        String name;
        XmlFileNameInfo info = null;
        int i = 0;
        for (int amount = parser.getAttributeCount(); i < amount; i++) {
            attr = parser.getAttributeName(i);
            if ("name".equals(attr)) {
                name = parser.getAttributeValue(i);
                name = staticPathParser.matches(name);
                info = new XmlFileNameInfo(name);
            }
            else if (SimXmlContentParser.ATTR_REG_EXP.equals(attr)) {
                value = parser.getAttributeValue(i);
                info.setIsRegex(Boolean.parseBoolean(value));
            }
        }
        return info;
    }

  private XmlFileContentInfo doParseFileContent(XmlPullParser parser)
      throws XmlPullParserException, IOException
  {
    @SuppressWarnings("UnusedAssignment")
    String attr, value;

    XmlFileContentInfo fileContentInfo = new XmlFileContentInfo();

    long position = -1L;
    byte[] regBuf = null;
    int i = 0;
    for (int amount = parser.getAttributeCount(); i < amount; i++) {
      attr = parser.getAttributeName(i);
      if ("value".equals(attr)) {
        value = parser.getAttributeValue(i);
        regBuf = value.getBytes();
      }
      else if ("position".equals(attr)) {
        value = parser.getAttributeValue(i);
        try {
          position = Long.parseLong(value);
        } catch (NumberFormatException nfe) {
          // ignore
        }
      }
    }

    if (regBuf != null && -1L != position) {
      XmlFileContentDataInfo dataInfo = new XmlFileContentDataInfo(regBuf, position);
      // Each data pattern records the content info it belongs to, and the content info lists its
      // patterns in datas.
      dataInfo.addFileContent(fileContentInfo);
      fileContentInfo.datas = new XmlFileContentDataInfo[] { dataInfo };

    }
    else {
      int depth = parser.getDepth();
      @SuppressWarnings("UnusedAssignment")
      int eventType = parser.nextTag();
      int curDepth = parser.getDepth();
      ArrayList<XmlFileContentDataInfo> dataList = new ArrayList<XmlFileContentDataInfo>(5);
      while (curDepth > depth) {
        if (XmlPullParser.START_TAG == eventType &&
            SimXmlContentParser.TAG_FILE_DATA.equals(parser.getName()))
        {
          // Reset for each <data> so that one child's value cannot pair with another child's
          // position.
          regBuf = null;
          position = -1L;
          i = 0;
          for (int amount = parser.getAttributeCount(); i < amount; i++) {
            attr = parser.getAttributeName(i);
            if ("value".equals(attr)) {
              value = parser.getAttributeValue(i);
              regBuf = value.getBytes();
            }
            else if ("position".equals(attr)) {
              value = parser.getAttributeValue(i);
              try {
                position = Long.parseLong(value);
              } catch (NumberFormatException nfe) {
                // ignore
              }
            }
          }
          if (regBuf != null && -1L != position) {
            XmlFileContentDataInfo dataInfo =
                new XmlFileContentDataInfo(regBuf, position);
            dataInfo.addFileContent(fileContentInfo);
            dataList.add(dataInfo);
          }
        }
        eventType = parser.nextTag();
        curDepth = parser.getDepth();
      }
      int amount = dataList.size();
      // With no complete <data> pair the method returns null instead of an empty info.
      if (amount == 0) {
        fileContentInfo = null;
      }
      else {
        fileContentInfo.datas = dataList.toArray(new XmlFileContentDataInfo[amount]);
      }
    }
    return fileContentInfo;
  }

  private XmlFileMetaInfo doParseFileMeta(XmlPullParser parser) {
    @SuppressWarnings("UnusedAssignment")
    String attr, value;

    // Reads only the current tag's attributes and never moves the parser, so file-meta children
    // are left to the calling loop.
    XmlFileMetaInfo fileMetaInfo = new XmlFileMetaInfo();

    // checksum bits: 0x1 size, 0x2 duration, 0x4 width, 0x8 height, 0x10 last-modified, 0x20 hidden
    long lValue;
    int iValue;
    int i = 0;
    for (int amount = parser.getAttributeCount(); i < amount; i++) {
      attr = parser.getAttributeName(i);
      if (SimXmlContentParser.ATTR_DATA_TYPE.equals(attr)) {
        value = parser.getAttributeValue(i);
        // The data-type name must be declared in <define> before acquireDataType turns it into a
        // flag.
        this.verifyDataType(value, parser.getLineNumber());
        fileMetaInfo.dataType = this.acquireDataType(value);
      }
      else if (SimXmlContentParser.ATTR_SIZE.equals(attr)) {
        try {
          lValue = Long.parseLong(parser.getAttributeValue(i));
          fileMetaInfo.size = lValue;
          // Exact values and bounds share a bit: size, min-size and max-size all set 0x1, so
          // size="100" with min-width="50" gives checksum 0x1 | 0x4 = 5.
          fileMetaInfo.checksum |= 1;
        } catch (NumberFormatException e) {
          // Any unparsable number aborts with the attribute name and line, unlike file-content
          // positions, which are dropped when they fail to parse.
          throw new IllegalStateException(String.format(
              "The %1$s's value is invalid in line %2$d", attr, parser.getLineNumber()));
        }
      }
      else if (SimXmlContentParser.ATTR_MIN_SIZE.equals(attr)) {
        try {
          lValue = Long.parseLong(parser.getAttributeValue(i));
          fileMetaInfo.minSize = lValue;
          fileMetaInfo.checksum |= 1;
        } catch (NumberFormatException e) {
          throw new IllegalStateException(String.format(
              "The %1$s's value is invalid in line %2$d", attr, parser.getLineNumber()));
        }
      }
      else if (SimXmlContentParser.ATTR_MAX_SIZE.equals(attr)) {
        try {
          lValue = Long.parseLong(parser.getAttributeValue(i));
          fileMetaInfo.maxSize = lValue;
          fileMetaInfo.checksum |= 1;
        } catch (NumberFormatException e) {
          throw new IllegalStateException(String.format(
              "The %1$s's value is invalid in line %2$d", attr, parser.getLineNumber()));
        }
      }
      else if (SimXmlContentParser.ATTR_DURATION.equals(attr)) {
        try {
          lValue = Long.parseLong(parser.getAttributeValue(i));
          fileMetaInfo.duration = lValue;
          fileMetaInfo.checksum |= 2;
        } catch (NumberFormatException e) {
          throw new IllegalStateException(String.format(
              "The %1$s's value is invalid in line %2$d", attr, parser.getLineNumber()));
        }
      }
      else if (SimXmlContentParser.ATTR_MIN_DURATION.equals(attr)) {
        try {
          lValue = Long.parseLong(parser.getAttributeValue(i));
          fileMetaInfo.minDuration = lValue;
          fileMetaInfo.checksum |= 2;
        } catch (NumberFormatException e) {
          throw new IllegalStateException(String.format(
              "The %1$s's value is invalid in line %2$d", attr, parser.getLineNumber()));
        }
      }
      else if (SimXmlContentParser.ATTR_MAX_DURATION.equals(attr)) {
        try {
          lValue = Long.parseLong(parser.getAttributeValue(i));
          fileMetaInfo.maxDuration = lValue;
          fileMetaInfo.checksum |= 2;
        } catch (NumberFormatException e) {
          throw new IllegalStateException(String.format(
              "The %1$s's value is invalid in line %2$d", attr, parser.getLineNumber()));
        }
      }
      else if (SimXmlContentParser.ATTR_WIDTH.equals(attr)) {
        try {
          // Width and height are parsed as int, so a value above Integer.MAX_VALUE, such as
          // 3000000000, fails here, while the long fields would accept it.
          iValue = Integer.parseInt(parser.getAttributeValue(i));
          fileMetaInfo.width = iValue;
          fileMetaInfo.checksum |= 4;
        } catch (NumberFormatException e) {
          throw new IllegalStateException(String.format(
              "The %1$s's value is invalid in line %2$d", attr, parser.getLineNumber()));
        }
      }
      else if (SimXmlContentParser.ATTR_MIN_WIDTH.equals(attr)) {
        try {
          iValue = Integer.parseInt(parser.getAttributeValue(i));
          fileMetaInfo.minWidth = iValue;
          fileMetaInfo.checksum |= 4;
        } catch (NumberFormatException e) {
          throw new IllegalStateException(String.format(
              "The %1$s's value is invalid in line %2$d", attr, parser.getLineNumber()));
        }
      }
      else if (SimXmlContentParser.ATTR_MAX_WIDTH.equals(attr)) {
        try {
          iValue = Integer.parseInt(parser.getAttributeValue(i));
          fileMetaInfo.maxWidth = iValue;
          fileMetaInfo.checksum |= 4;
        } catch (NumberFormatException e) {
          throw new IllegalStateException(String.format(
              "The %1$s's value is invalid in line %2$d", attr, parser.getLineNumber()));
        }
      }
      else if (SimXmlContentParser.ATTR_HEIGHT.equals(attr)) {
        try {
          iValue = Integer.parseInt(parser.getAttributeValue(i));
          fileMetaInfo.height = iValue;
          fileMetaInfo.checksum |= 8;
        } catch (NumberFormatException e) {
          throw new IllegalStateException(String.format(
              "The %1$s's value is invalid in line %2$d", attr, parser.getLineNumber()));
        }
      }
      else if (SimXmlContentParser.ATTR_MIN_HEIGHT.equals(attr)) {
        try {
          iValue = Integer.parseInt(parser.getAttributeValue(i));
          fileMetaInfo.minHeight = iValue;
          fileMetaInfo.checksum |= 8;
        } catch (NumberFormatException e) {
          throw new IllegalStateException(String.format(
              "The %1$s's value is invalid in line %2$d", attr, parser.getLineNumber()));
        }
      }
      else if (SimXmlContentParser.ATTR_MAX_HEIGHT.equals(attr)) {
        try {
          iValue = Integer.parseInt(parser.getAttributeValue(i));
          fileMetaInfo.maxHeight = iValue;
          fileMetaInfo.checksum |= 8;
        } catch (NumberFormatException e) {
          throw new IllegalStateException(String.format(
              "The %1$s's value is invalid in line %2$d", attr, parser.getLineNumber()));
        }
      }
      else if (SimXmlContentParser.ATTR_LAST_MODIFIED.equals(attr)) {
        try {
          lValue = Long.parseLong(parser.getAttributeValue(i));
          fileMetaInfo.lastModified = lValue;
          fileMetaInfo.checksum |= 0x10;
        } catch (NumberFormatException e) {
          throw new IllegalStateException(String.format(
              "The %1$s's value is invalid in line %2$d", attr, parser.getLineNumber()));
        }
      }
      else if (SimXmlContentParser.ATTR_MIN_LAST_MODIFIED.equals(attr)) {
        try {
          lValue = Long.parseLong(parser.getAttributeValue(i));
          fileMetaInfo.minLastModified = lValue;
          fileMetaInfo.checksum |= 0x10;
        }
        catch (NumberFormatException e) {
          throw new IllegalStateException(String.format(
              "The %1$s's value is invalid in line %2$d", attr, parser.getLineNumber()));
        }
      }
      else if (SimXmlContentParser.ATTR_MAX_LAST_MODIFIED.equals(attr)) {
        try {
          lValue = Long.parseLong(parser.getAttributeValue(i));
          fileMetaInfo.maxLastModified = lValue;
          fileMetaInfo.checksum |= 0x10;
        }
        catch (NumberFormatException e) {
          throw new IllegalStateException(String.format(
              "The %1$s's value is invalid in line %2$d", attr, parser.getLineNumber()));
        }
      }
      else if (SimXmlContentParser.ATTR_HIDDEN.equals(attr)) {
        fileMetaInfo.isHidden = Boolean.parseBoolean(parser.getAttributeValue(i));
        // The 0x20 bit is set whether hidden parses as true or false, so the bit records only that
        // the attribute was given.
        fileMetaInfo.checksum |= 0x20;
      }
    }

    return fileMetaInfo;
  }

  private void parseBigFile(XmlPullParser parser, Builder cfgBuilder)
      throws XmlPullParserException, IOException
  {
    @SuppressWarnings("UnusedAssignment")
    String tag, attr;

    // Big-file items carry only action and junk types plus a file-meta child; other children are
    // passed over.
    int bigFileDepth = parser.getDepth();
    int eventType = parser.nextTag();
    int curDepth = parser.getDepth();
    XmlFileInfo bigFileInfo = null;
    while (curDepth > bigFileDepth) {
      switch (eventType) {
        case XmlPullParser.START_TAG:
          tag = parser.getName();
          if ("item".equals(tag)) {
            bigFileInfo = new XmlFileInfo();
            // default action: delete
            bigFileInfo.setActionType(0);
            int i = 0;
            for (int amount = parser.getAttributeCount(); i < amount; i++) {
              attr = parser.getAttributeName(i);
              if (SimXmlContentParser.ATTR_JUNK_TYPE.equals(attr)) {
                // Names go straight to the acquire methods without the define check, so an
                // undeclared junk-type gets the fallback flag and any action other than KEEP stays
                // 0.
                bigFileInfo.setJunkType(
                    this.acquireJunkType(parser.getAttributeValue(i)));
              }
              else if (SimXmlContentParser.ATTR_ACTION_TYPE.equals(attr)) {
                bigFileInfo.setActionType(
                    this.acquireActionType(parser.getAttributeValue(i)));
              }
            }
          }
          else if (SimXmlContentParser.TAG_FILE_META.equals(tag)) {
            XmlFileMetaInfo metaInfo = this.doParseFileMeta(parser);
            metaInfo.parent = bigFileInfo;
            bigFileInfo.meta = metaInfo;
          }
          break;
        case XmlPullParser.END_TAG:
          if ("item".equals(parser.getName())) {
            // The item is passed to the builder at its end tag, once its file-meta child has been
            // attached.
            cfgBuilder.addBigFileInfo(bigFileInfo);
          }
      }

      eventType = parser.nextTag();
      curDepth = parser.getDepth();
    }
  }

  /**
   * Each verify method throws IllegalStateException with the rejected name and line when that name
   * was not declared in <define>, so a document that uses a type before or without declaring it
   * fails.
   */
  private void verifyActionType(String actType, int lineNo) {
    if (!this.defActTypeSet.contains(actType)) {
      throw new IllegalStateException(String.format(
          "The action-type[%1$s] was invalid at line:%2$d",
          actType, lineNo));
    }
  }

  private void verifyJunkType(String junkType, int lineNo) {
    if (!this.defJunkTypeSet.contains(junkType)) {
      throw new IllegalStateException(String.format(
          "The junk-type[%1$s] was invalid at line:%2$d",
          junkType, lineNo));
    }
  }

  private void verifyDataType(String dataType, int lineNo) {
    if (!this.defDataTypeSet.contains(dataType)) {
      throw new IllegalStateException(String.format(
          "The data-type[%1$s] was invalid at line:%2$d",
          dataType, lineNo));
    }
  }

  /**
   * Looks the name up among the file-define items read so far and returns that FileDefineInfo,
   * failing with the line number when it is absent; the message says data-type although the lookup
   * is in defFileDataMap.
   */
  private FileDefineInfo verifyFileDataType(String fileDataType, int lineNo) {
    FileDefineInfo info = this.defFileDataMap.get(fileDataType);
    if (info == null) {
      throw new IllegalStateException(String.format(
          "The data-type[%1$s] was invalid at line:%2$d",
          fileDataType, lineNo));
    }
    return info;
  }

  // 0 = delete, 1 = keep
  private int acquireActionType(String actType) {
    // Comparison is exact and case-sensitive: only "KEEP" gives 1, so "keep" or any other declared
    // action name gives 0.
    int ret = 0;
    if ("KEEP".equals(actType)) {
      ret = 1;
    }
    return ret;
  }

  // unknown junk types map to the "other" flag
  private int acquireJunkType(String junkType) {
    // Case-sensitive: a declared junk type that is not one of the five listed names still passes
    // verifyJunkType and gets this fallback value.
    int ret = 1048576;
    if ("CACHE".equals(junkType)) {
      ret = 65536;
    }
    else if ("RESIDUAL".equals(junkType)) {
      ret = 131072;
    }
    else if ("AD".equals(junkType)) {
      ret = 262144;
    }
    else if ("APK".equals(junkType)) {
      ret = 524288;
    }
    else if ("BIG-FILE".equals(junkType)) {
      ret = 2097152;
    }
    return ret;
  }

  // unknown data types map to the "other" flag
  private int acquireDataType(String dataType) {
    // "OTHER" and any unlisted name both give 4096, so a declared custom data type cannot be told
    // apart from OTHER; "ALL" gives 65520.
    int ret = 4096;
    if ("IMAGE".equals(dataType)) {
      ret = 128;
    }
    else if ("VIDEO".equals(dataType)) {
      ret = 256;
    }
    else if ("AUDIO".equals(dataType)) {
      ret = 512;
    }
    else if ("TEXT".equals(dataType)) {
      ret = 16;
    }
    else if ("BINARY".equals(dataType)) {
      ret = 32;
    }
    else if ("XML".equals(dataType)) {
      ret = 64;
    }
    else if ("JSON".equals(dataType)) {
      ret = 1024;
    }
    else if ("APK".equals(dataType)) {
      ret = 2048;
    }
    else if ("ALL".equals(dataType)) {
      ret = 65520;
    }
    else if ("OTHER".equals(dataType)) {
      ret = 4096;
    }
    return ret;
  }



}
