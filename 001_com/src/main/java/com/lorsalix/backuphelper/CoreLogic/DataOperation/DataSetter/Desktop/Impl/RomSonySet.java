/*
 * Rebuilds a launcher's home-screen layout from backed-up app and folder records by editing three
 * XML files under Common.LAUNCHER_DB: desktop.xml holds desktop items, stage.xml holds
 * shortcut-bar slots and infogroups.xml holds folder contents. Restore clears each package's old
 * entries and passes every app to StartRestore. StartRestore clamps the app's position, checks the
 * target cell and adds an icon, a new folder or a folder member. Every edit reparses its file with
 * the shared builder and writes it back at once, so later steps see earlier ones only through the
 * disk. RestartLauncher must follow Restore: it gzips the files, installs them in the launcher's
 * data directory and kills the launcher.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Xml;

import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon.DesktopAppInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon.DesktopFolderInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.LauncherCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.LauncherSet;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

/**
 * Keeps the state of a restore: the inherited m_ lists and grid sizes are set by the constructor
 * and by Restore. m_listTwoMoreApp starts empty in the constructor, and Restore only ever adds to
 * it.
 */
public class RomSonySet extends LauncherSet
{

    /**
     * Created once in the constructor, and every DOM edit parses through builder. If creation
     * failed, builder stays null and each parse throws, which the callers' catch blocks turn into
     * a false or null result.
     */
    private DocumentBuilderFactory factory;
    private DocumentBuilder builder;
    private String desktopXmlPath = Common.LAUNCHER_DB + "files/desktop.xml";
    private String PdesktopXmlPath = "file://" + desktopXmlPath;
    private String infogroupsXmlPath = Common.LAUNCHER_DB + "files/infogroups.xml";
    private String PinfogroupsXmlPath = "file://" + infogroupsXmlPath;
    private String stageXmlPath = Common.LAUNCHER_DB + "files/stage.xml";
    private String PstageXmlPath = "file://" + stageXmlPath;
    /**
     * Label set on every folder InfoGroup this class creates, in desktop.xml or stage.xml.
     */
    private String folderName = "5paH5Lu25aS5";
    /**
     * The launcher's files use these fully qualified class names as element tag names, so they are
     * matched and created as literal strings.
     */
    private String InfoGroup = "com.sonyericsson.home.data.InfoGroup";
    private String ActivityInfo = "com.sonyericsson.home.data.ActivityInfo";
    private String DesktopItem = "com.sonyericsson.home.layer.desktop.DesktopItem";
    private String DesktopRect = "com.sonyericsson.home.layer.desktop.DesktopRect";
    private String ValueObject = "com.sonyericsson.storage.externalfactories.ValueObject";
    private String EntryObject = "com.sonyericsson.storage.externalfactories.EntryObject";
    private String KeyObject = "com.sonyericsson.storage.externalfactories.KeyObject";
    /**
     * Same tag as DesktopRect; IsAppLocationInWidget reads each widget's position from it.
     */
    private String locationTag = "com.sonyericsson.home.layer.desktop.DesktopRect";
    /**
     * Start tag that marks a widget item in desktop.xml.
     */
    private String widgetTag = "com.sonyericsson.home.data.AdvWidgetInfo";
    /**
     * Reassigned by each pull-parse method, so it holds the stream of the most recent one.
     */
    private FileInputStream inStream;
    /**
     * Only UpdateAppTobelowNullLocation reads or writes this field: it starts true and is set to
     * false there on an exception. Doc2XmlFile declares its own local of the same name.
     */
    boolean flag = true;

    /**
     * Stores the context and the backed-up app and folder lists for Restore, and prepares the DOM
     * builder used by every XML edit. A ParserConfigurationException is only logged.
     */
    public RomSonySet(Context ctx, List<DesktopAppInfo> listAppInfo, List<DesktopFolderInfo> listFolderInfo)
    {
        m_Context = ctx;
        m_strFileDir = m_Context.getFilesDir().getAbsolutePath();
        // RestartLauncher runs gzip, cp, chown and chmod through this binary, which sits in the
        // app's own files directory.
        m_strBusyboxPath = m_strFileDir + "/busybox";

        m_listAppInfo = listAppInfo;
        m_listFolderInfo = listFolderInfo;
        // Starts empty; Restore fills it with groups of entries that share a package.
        m_listTwoMoreApp = new ArrayList<>();
        try
        {
            factory = DocumentBuilderFactory.newInstance();
            builder = factory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            Lg.e(e);
        }

    }

    /**
     * Restores entries in two passes: first packages that occur once, then groups of repeated
     * packages. It returns false as soon as one StartRestore fails, and every file edit already
     * written stays in place. Failures of the three delete steps are only logged. Grid sizes and
     * screen values are stored in fields because StartRestore and its helpers read them there.
     */
    @Override
    public boolean Restore(String strDBName, int nCellXCount, int nCellYCount, int[] arrScreenValue, List<Integer> listBelowFolderID)
    {
        m_nCellXCount = nCellXCount;//屏幕x轴数目
        m_nCellYCount = nCellYCount;//屏幕y轴数目
        m_arrScreenValue = arrScreenValue;//当前屏幕数目值

        //恢复前先判断应用两份及以上应用储存list
        m_listTempAppInfo = GetAppInfoListDuplicate(m_listAppInfo);
        // Builds m_listTwoMoreApp from the list GetAppInfoListDuplicate returns. Example: entries
        // A(pkg p) at 0, B(pkg q) at 1 and C(pkg p) at 2 give one group [C, A]. At index 2, C is
        // found as that group's first element and skipped, and q forms no group.
        for (int Backupid = 0; Backupid < m_listTempAppInfo.size(); Backupid++)
        {
            DesktopAppInfo temp = m_listTempAppInfo.get(Backupid);
            if (!HasInTwoMoreAppList(temp.strAppName, temp.strPkgName))
            {
                InitBackupTwoMoreAppList(temp, Backupid);
            }
        }
        //遍历App列表
        for (int i = 0; i < m_listAppInfo.size(); i++)
        {
            DesktopAppInfo temp = m_listAppInfo.get(i);
            // Packages in a group are skipped here. DelAllAppInDesktop removes every entry of a
            // package, so restoring the copies one at a time would delete the copy placed just
            // before.
            if (!HasInTwoMoreAppList(temp.strAppName, temp.strPkgName))
            {
                // Old entries are removed from all three files before the backed-up one is added,
                // so the app does not end up twice.
                if (!DelAllAppInDesktop(temp.strPkgName))
                {
                    Lg.e("Error in delAllAppInDesktop");
                }
                if (!DelAppInInfogroups(temp.strPkgName))
                {
                    Lg.e("Error in delAppInInfogroups");
                }
                if (!DelAppInStage(temp.strPkgName))
                {
                    Lg.e("Error in delAppInStage");
                }
                // StartRestore fails only when reading the target cell threw, and the whole
                // restore stops there.
                if (!StartRestore(temp, listBelowFolderID))
                {
                    Lg.d("Error in startRestore:" + temp.strAppName);
                    return false;
                }
            }
        }

        Lg.e("twoMoreAppList.size()=" + m_listTwoMoreApp.size());

        // Each group's package is cleared once, then every member is restored, so all backed-up
        // copies of that app survive.
        for (int k = 0; k < m_listTwoMoreApp.size(); k++)
        {
            ArrayList<DesktopAppInfo> applist = m_listTwoMoreApp.get(k);
            //删除此应用的所有位置信息
            if (!DelAllAppInDesktop(applist.get(0).strPkgName))
            {
                Lg.e("Error in delAllAppInDesktop");
            }
            if (!DelAppInInfogroups(applist.get(0).strPkgName))
            {
                Lg.e("Error in delAppInInfogroups");
            }
            if (!DelAppInStage(applist.get(0).strPkgName))
            {
                Lg.e("Error in delAppInStage");
            }
            for (int m = 0; m < applist.size(); m++)
            {
                DesktopAppInfo temp = applist.get(m);
                if (!StartRestore(temp, listBelowFolderID))
                {
                    Lg.d("Error in twoMoreAppList:" + temp.strAppName);
                    return false;
                }
            }
        }
        Lg.d("restore over");
        return true;
    }

    /**
     * Moves the edited files into place and stops the launcher process. The twelve commands run as
     * root in four batches of three. The first batch with a nonzero result returns false and skips
     * the rest, including the kill. A pid of zero or less is only logged, and the method still
     * returns true.
     */
    @Override
    public boolean RestartLauncher(String launcherPackageName)
    {
        // The .gz sources for cp are built from the path Helper.CheckAndReplaceEmulatedPath
        // returns, while the gzip commands use the plain Common.LAUNCHER_DB paths.
        String strLuancherDBPath = Helper.CheckAndReplaceEmulatedPath(Common.LAUNCHER_DB);
        String xmlDesktopgz = strLuancherDBPath + "files/desktop.xml.gz";
        String xmlInfogroupgz = strLuancherDBPath + "files/infogroups.xml.gz";
        String xmlStagegz = strLuancherDBPath + "files/stage.xml.gz";

        int pid = Helper.GetProcessPid(m_Context, launcherPackageName);
        int uid = LauncherCommon.GetAppUid(m_Context, launcherPackageName);

        // gzip replaces each plain XML file with a file of the same name plus .gz, which the cp
        // commands then read.
        String command1 = m_strBusyboxPath + " gzip " + desktopXmlPath;
        String command2 = m_strBusyboxPath + " gzip " + infogroupsXmlPath;
        String command3 = m_strBusyboxPath + " gzip " + stageXmlPath;

        // Copies into the launcher's private files directory, which needs the root shell.
        String command4 = m_strBusyboxPath + " cp " + xmlDesktopgz + " /data/data/" + launcherPackageName + "/files/desktop.xml.gz";
        String command5 = m_strBusyboxPath + " cp " + xmlInfogroupgz + " /data/data/" + launcherPackageName + "/files/infogroups.xml.gz";
        String command6 = m_strBusyboxPath + " cp " + xmlStagegz + " /data/data/" + launcherPackageName + "/files/stage.xml.gz";

        // The copies are made by root, so ownership goes to the launcher's uid as both user and
        // group, and mode 660 gives that owner and group read and write access.
        String command7 = m_strBusyboxPath + " chown " + uid + ":" + uid + " /data/data/" + launcherPackageName + "/files/desktop.xml.gz";
        String command8 = m_strBusyboxPath + " chmod 660 /data/data/" + launcherPackageName + "/files/desktop.xml.gz";
        String command9 = m_strBusyboxPath + " chown " + uid + ":" + uid + " /data/data/" + launcherPackageName + "/files/infogroups.xml.gz";
        String command10 = m_strBusyboxPath + " chmod 660 /data/data/" + launcherPackageName + "/files/infogroups.xml.gz";
        String command11 = m_strBusyboxPath + " chown " + uid + ":" + uid + " /data/data/" + launcherPackageName + "/files/stage.xml.gz";
        String command12 = m_strBusyboxPath + " chmod 660 /data/data/" + launcherPackageName + "/files/stage.xml.gz";

        if (!StringBuilderCmd(command1, command2, command3))
        {
            Lg.e("Error in stringBuilderCmd1");
            return false;
        }
        if (!StringBuilderCmd(command4, command5, command6))
        {
            Lg.e("Error in stringBuilderCmd2");
            return false;
        }
        if (!StringBuilderCmd(command7, command8, command9))
        {
            Lg.e("Error in stringBuilderCmd");
            return false;
        }
        if (!StringBuilderCmd(command10, command11, command12))
        {
            Lg.e("Error in stringBuilderCmd");
            return false;
        }
        // kill -9 stops the running launcher; a nonzero shell result counts as failure.
        if (pid > 0)
        {
            if (0 != Util.ExeShellCmdByRootForValue("kill -9 " + pid))
            {
                Lg.e("Error in kill -9");
                return false;
            }
        }
        else
        {
            Lg.e("get launcher pid :" + pid);
        }
        return true;
    }


    /**
     * Places one backed-up app. It takes the cell from the app or from its folder, remaps and
     * clamps it, and skips cells covered by a widget. It then reads what is at the target: empty,
     * an icon or a folder. Returns false only when that read threw; the results of the later
     * insert and update steps are not checked, so it returns true even if they fail. It changes
     * temp's screen and cell fields in place.
     */
    private boolean StartRestore(DesktopAppInfo temp, List<Integer> listBelowFolderID)
    {
        //功能块
        boolean bBackupInFolder = false;
        boolean bBackupInShortcuts = false;
        boolean bBackupInBelowFolder = false;
        //应用参数块
        int screen = 0;
        int cellX = 0;
        int cellY = 0;
        // A container above zero is the nContainerID of a folder in m_listFolderInfo, -101 is the
        // shortcut bar, and any other value is a plain desktop icon.
        int container = temp.nParentFolderCtnID;

        //判断备份位置是否在文件夹
        if (container > 0)
        {
            // An app inside a folder takes the folder's screen and cell. If no folder matches, the
            // position stays at screen 0, cell (0, 0).
            Lg.i("备份时在文件夹");
            bBackupInFolder = true;

            for (int i = 0; i < m_listFolderInfo.size(); i++)
            {
                if (container == m_listFolderInfo.get(i).nContainerID)
                {
                    // listBelowFolderID holds the container IDs of folders on the shortcut bar;
                    // such folders take the shortcut-bar path below.
                    for (int j = 0; j < listBelowFolderID.size(); j++)
                    {
                        if (container == listBelowFolderID.get(j))
                        {
                            Lg.i("且在快捷栏文件夹");
                            bBackupInBelowFolder = true;
                        }
                    }
                    screen = m_listFolderInfo.get(i).nScreen;
                    cellX = m_listFolderInfo.get(i).nCellX;
                    cellY = m_listFolderInfo.get(i).nCellY;
                    break;
                }
            }
        }
        else
        {
            Lg.i("备份时是普通图标");
            //判断备份位置是否在快捷栏
            if (container == -101)
            {
                bBackupInShortcuts = true;
                Lg.i("且是快捷栏图标");
            }
            screen = temp.nScreen;
            cellX = temp.nCellX;
            cellY = temp.nCellY;
        }

        // Only desktop positions are remapped. SwapScreenData maps the backed-up screen through
        // m_arrScreenValue, and a result of -1 puts the app on the last entry's index. cellX is
        // clamped to the grid: cellX 5 with 4 columns becomes 3. A shortcut-bar cellX is a slot
        // index and is left as it is.
        if (!bBackupInShortcuts && !bBackupInBelowFolder)
        {
            screen = LauncherCommon.SwapScreenData(screen, m_arrScreenValue);
            if (screen == -1)
            {
                screen = m_arrScreenValue.length - 1;
            }
            if (cellX >= m_nCellXCount)
            {
                cellX = m_nCellXCount - 1;
            }
        }
        // cellY is clamped in every case; with 4 rows, cellY 6 becomes 3.
        if (cellY >= m_nCellYCount)
        {
            cellY = m_nCellYCount - 1;
        }

        // Written back because the widget check, the target lookup and
        // UpdateAppTodesktopNullLocation read the position from temp, not from the locals.
        temp.nScreen = screen;
        temp.nCellX = cellX;
        temp.nCellY = cellY;
        Lg.d("此app备份的坐标位置:appName=>" + temp.strAppName + " container=>" + container + " relscreen=>" + screen + " cellX=>" + cellX + " cellY=>" + cellY);
        // An app whose cell lies under a widget is dropped and still counts as success.
        if (IsAppLocationInWidget(temp, bBackupInBelowFolder, bBackupInShortcuts))
        {
            Lg.i("目标位置为Widget,放弃处理");
            return true;
        }
        else
        {
            String dstPkgName;

            //设置成5屏
            if (temp.nScreen > 4)
            {
                // Screens above 4 are folded onto index 4 after the widget check, so that check
                // saw the uncapped screen: screen 7 is placed on screen 4. The local screen is
                // updated too, because GenFolerLocation takes it.
                Lg.i("多余5屏放第5屏");
                temp.nScreen = 4;
                screen = 4;
            }

            // 获取目标位置类型："0" 为空，包名为图标，uuid 为文件夹
            String dsttype;
            // Desktop cells are looked up in desktop.xml by screen and cell; shortcut-bar apps and
            // shortcut-bar folders are looked up in stage.xml.
            if (!bBackupInShortcuts && !bBackupInBelowFolder)
            {
                Lg.d("桌面目标位置");
                dsttype = DstLocationType(temp);
            }
            else
            {
                Lg.d("快捷栏目标位置");
                dsttype = BelowdstLocationType(temp);
            }

            // null comes only from an exception in the lookup.
            if (dsttype == null)
            {
                return false;
            }
            // On an empty cell, a folder member gets a new folder there and is added to that
            // folder's list; any other app becomes a plain icon.
            if (dsttype.equals("0"))
            {
                Lg.d("目标位置为空");
                if (bBackupInFolder)
                {
                    // AlgoUUID's string is lowercased with Locale.ENGLISH, so the case does not
                    // depend on the device locale.
                    String strContainerUUID = (new AlgoUUID().toString()).toLowerCase(Locale.ENGLISH);
                    GenFolerLocation(screen, cellX, cellY, strContainerUUID, bBackupInBelowFolder, bBackupInShortcuts);
                    UpdateAppToFolderLocation(temp.strPkgName, strContainerUUID);
                }
                else
                {
                    UpdateAppToNullLocation(temp, bBackupInShortcuts);
                }
            }
            else if (dsttype.contains("."))
            {
                // A value with a dot is read as a package name, and this test runs before the
                // hyphen test. Because an icon is in the way, a new folder is made at the cell,
                // the icon is removed there, and both apps are listed in the folder.
                Lg.d("目标位置为图标");
                dstPkgName = dsttype;
                String strContainerUUID = (new AlgoUUID().toString()).toLowerCase(Locale.ENGLISH);
                GenFolerLocation(screen, cellX, cellY, strContainerUUID, bBackupInBelowFolder, bBackupInShortcuts);
                // DelThisApp runs after GenFolerLocation. On the desktop the new folder item has
                // no packagename or intent, so the package-and-position match in
                // DelThisAppInDesktop cannot remove it.
                DelThisApp(screen, cellX, cellY, dstPkgName, bBackupInShortcuts);
                UpdateAppToFolderLocation(dstPkgName, strContainerUUID);
                UpdateAppToFolderLocation(temp.strPkgName, strContainerUUID);
            }
            else if (dsttype.contains("-"))
            {
                // A hyphenated value is a folder uuid, and the app is added to that folder's list.
                // A value matching neither test changes nothing.
                Lg.d("目标位置为文件夹");
                String uuid = dsttype;
                UpdateAppToFolderLocation(temp.strPkgName, uuid);
            }
        }
        return true;
    }

    /**
     * Removes from stage.xml every shortcut-bar item whose packagename equals the package exactly;
     * intent attributes are not checked here. The file is written back even when nothing matched.
     * On any exception the file is left as it was and false is returned.
     */
    private boolean DelAppInStage(String strPackageName)
    {
        boolean bResult = true;
        boolean bFind = false;
        try
        {

            Document doc = builder.parse(PstageXmlPath);
            // Each ValueObject in stage.xml is one shortcut-bar slot, and its children are what
            // the slot holds.
            NodeList nodeValueObject = doc.getElementsByTagName(ValueObject);
            for (int i = 0; i < nodeValueObject.getLength(); i++)
            {
                Node node = nodeValueObject.item(i);
                NodeList nodeChild = node.getChildNodes();
                for (int j = nodeChild.getLength() - 1; j >= 0; j--)
                {
                    node = nodeChild.item(j);
                    Element ele = (Element) node;
                    NamedNodeMap map = ele.getAttributes();
                    for (int k = 0; k < map.getLength(); k++)
                    {
                        Attr attr = (Attr) map.item(k);
                        if ("packagename".equals(attr.getName()))
                        {
                            if (attr.getValue().equals(strPackageName))
                            {
                                bFind = true;
                                break;
                            }
                        }
                    }
                    if (bFind)
                    {
                        bFind = false;
                        // The matched child is removed from its live NodeList; the loop walks
                        // backwards, so no sibling still to check is shifted.
                        Node nodeParent = node.getParentNode();
                        nodeParent.removeChild(node);

                    }
                }
            }
            Doc2XmlFile(doc, stageXmlPath);
        }
        catch (Exception ex)
        {
            bResult = false;
            Lg.e(ex);
        }
        return bResult;
    }

    //删除infogroup内的
    private boolean DelAppInInfogroups(String strPackageName)
    {
        // Removes the package from every folder list in infogroups.xml. Each child of a
        // java.util.LinkedList is removed if its packagename equals the package or its intent
        // contains it as a substring, and the children are walked from last to first. The folder
        // entries themselves stay, even when emptied. The file is written back whenever no
        // exception occurs; an exception returns false.
        boolean bResult = true;
        boolean bFind = false;
        try
        {

            Document doc = builder.parse(PinfogroupsXmlPath);
            NodeList nodeLinkedList = doc.getElementsByTagName("java.util.LinkedList");
            for (int i = 0; i < nodeLinkedList.getLength(); i++)
            {
                Node node = nodeLinkedList.item(i);
                NodeList nodeChild = node.getChildNodes();
                for (int j = nodeChild.getLength() - 1; j >= 0; j--)
                {
                    node = nodeChild.item(j);
                    Element ele = (Element) node;
                    NamedNodeMap map = ele.getAttributes();
                    for (int k = 0; k < map.getLength(); k++)
                    {
                        Attr attr = (Attr) map.item(k);
                        if ("packagename".equals(attr.getName()))
                        {
                            if (attr.getValue().equals(strPackageName))
                            {
                                bFind = true;
                                break;
                            }
                        }
                        else if ("intent".equals(attr.getName()))
                        {
                            if (attr.getValue().contains(strPackageName))
                            {
                                bFind = true;
                                break;
                            }
                        }
                    }
                    if (bFind)
                    {
                        bFind = false;
                        Node nodeParent = node.getParentNode();
                        nodeParent.removeChild(node);

                    }
                }
            }

            Doc2XmlFile(doc, infogroupsXmlPath);
        }
        catch (Exception ex)
        {
            bResult = false;
            Lg.e(ex);
        }
        return bResult;
    }

    //删除桌面所有此应用
    private boolean DelAllAppInDesktop(String strPackageName)
    {
        // Removes from desktop.xml every desktop item holding the package. The nesting read here
        // is ValueObject, then its item element, then that item's children. A child whose
        // packagename equals the package, or whose intent contains it, marks the whole ValueObject
        // for removal. Returns false, with the file unwritten, on any exception.
        boolean bResult = true;
        boolean bFind = false;
        try
        {
            Document doc = builder.parse(PdesktopXmlPath);
            NodeList nodeValueObject = doc.getElementsByTagName(ValueObject);
            // Walks backwards, as removing a ValueObject shifts the later ones in this live list.
            for (int i = nodeValueObject.getLength() - 1; i >= 0; i--)
            {
                Node nodeAll = nodeValueObject.item(i);
                NodeList nodeValueChild = nodeAll.getChildNodes();
                for (int j = 0; j < nodeValueChild.getLength(); j++)
                {
                    Node nodeValue = nodeValueChild.item(j);
                    NodeList nodeChild = nodeValue.getChildNodes();
                    for (int k = 0; k < nodeChild.getLength(); k++)
                    {
                        Node node = nodeChild.item(k);
                        Element ele = (Element) node;
                        NamedNodeMap map = ele.getAttributes();
                        for (int z = 0; z < map.getLength(); z++)
                        {
                            Attr attr = (Attr) map.item(z);
                            if ("packagename".equals(attr.getName()))
                            {
                                if (attr.getValue().equals(strPackageName))
                                {
                                    bFind = true;
                                    break;
                                }
                            }
                            else if ("intent".equals(attr.getName()))
                            {
                                if (attr.getValue().contains(strPackageName))
                                {
                                    bFind = true;
                                    break;
                                }
                            }
                        }


                        if (bFind)
                        {
                            bFind = false;

                            // The whole ValueObject is removed, not only the matching child, so
                            // its DesktopRect position goes with it and no half-empty item is
                            // left.
                            Node nodeParent = nodeAll.getParentNode();
                            nodeParent.removeChild(nodeAll);

                        }
                    }
                }
            }

            // Written back even when nothing was removed.
            Doc2XmlFile(doc, desktopXmlPath);
        }
        catch (Exception ex)
        {
            bResult = false;
            Lg.e(ex);
        }
        return bResult;
    }

    /**
     * 删除此应用
     */
    private boolean DelThisApp(int screen, int cellX, int cellY, String strPackageName, boolean bOnBelow)
    {
        // Removes the icon at one position: on the shortcut bar by slot cellX in stage.xml,
        // otherwise by screen and cell in desktop.xml. StartRestore calls it after creating the
        // new folder at that spot and ignores the result.
        if (!bOnBelow)
        {
            return DelThisAppInDesktop(screen, cellX, cellY, strPackageName);
        }
        else
        {
            return DelThisAppInbelow(cellX, strPackageName);

        }

    }

    /**
     * Removes the first desktop item whose children together carry the package and the given pane,
     * cellx and celly, then writes desktop.xml and returns true. Returns true without writing when
     * nothing matches, and false on an exception.
     */
    private boolean DelThisAppInDesktop(int screen, int cellX, int cellY, String strPackageName)
    {
        boolean bResult = true;
        boolean bFindPkg = false;
        boolean bFindPane = false;
        boolean bFindCellx = false;
        boolean bFindCelly = false;

        try
        {
            Document doc = builder.parse(PdesktopXmlPath);
            NodeList nodeValueObject = doc.getElementsByTagName(ValueObject);
            for (int i = 0; i < nodeValueObject.getLength(); i++)
            {
                Node nodeAll = nodeValueObject.item(i);
                NodeList nodeValueChild = nodeAll.getChildNodes();
                for (int j = 0; j < nodeValueChild.getLength(); j++)
                {
                    Node nodeValue = nodeValueChild.item(j);
                    // The match flags reset for each item, so a package on one item and a position
                    // on another never combine; within an item they build up across its children.
                    // Example: DesktopRect pane=2 cellx=1 celly=3 sets three flags, the
                    // ActivityInfo for the package sets the fourth, and the item is removed.
                    bFindPkg = false;
                    bFindPane = false;
                    bFindCellx = false;
                    bFindCelly = false;
                    NodeList nodeChild = nodeValue.getChildNodes();
                    for (int k = 0; k < nodeChild.getLength(); k++)
                    {
                        Node node = nodeChild.item(k);
                        Element ele = (Element) node;
                        NamedNodeMap map = ele.getAttributes();
                        for (int z = 0; z < map.getLength(); z++)
                        {
                            Attr attr = (Attr) map.item(z);
                            if ("packagename".equals(attr.getName()))
                            {
                                if (attr.getValue().equals(strPackageName))
                                {
                                    bFindPkg = true;
                                }
                            }
                            else if ("intent".equals(attr.getName()))
                            {
                                // The intent test is a substring match on the whole intent value.
                                if (attr.getValue().contains(strPackageName))
                                {
                                    bFindPkg = true;
                                }
                            }

                            if ("pane".equals(attr.getName()))
                            {
                                // Values compare as text, so the attribute must be written exactly
                                // as String.valueOf writes the number.
                                if (attr.getValue().equals(String.valueOf(screen)))
                                {
                                    bFindPane = true;
                                }
                            }
                            if ("cellx".equals(attr.getName()))
                            {
                                if (attr.getValue().equals(String.valueOf(cellX)))
                                {
                                    bFindCellx = true;
                                }
                            }
                            if ("celly".equals(attr.getName()))
                            {
                                if (attr.getValue().equals(String.valueOf(cellY)))
                                {
                                    bFindCelly = true;
                                }
                            }

                        }
                        if (bFindPkg && bFindPane && bFindCellx && bFindCelly)
                        {
                            Node nodeParent = nodeAll.getParentNode();
                            nodeParent.removeChild(nodeAll);

                            Lg.d("删除此app==>" + strPackageName);
                            // Writes and returns at the first match, so at most one item is
                            // removed per call.
                            Doc2XmlFile(doc, desktopXmlPath);
                            return bResult;
                        }
                    }
                }
            }

        }
        catch (Exception ex)
        {
            bResult = false;
            Lg.e(ex);
        }
        return bResult;
    }

    /**
     * Clears slot cellX of stage.xml by removing the first child of that ValueObject; each
     * ValueObject, in document order, is one shortcut-bar slot. The packagename test reads the
     * ValueObject element's own attributes. A match found at any index up to cellX still counts,
     * because the flag is reset only after a removal. The file is written back whenever no
     * exception occurs.
     */
    private boolean DelThisAppInbelow(int cellX, String strPackageName)
    {
        boolean bResult = true;
        boolean bFindPkg = false;

        try
        {

            Document doc = builder.parse(PstageXmlPath);
            NodeList nodeValueObject = doc.getElementsByTagName(ValueObject);
            for (int i = 0; i < nodeValueObject.getLength(); i++)
            {
                Node node = nodeValueObject.item(i);
                Element ele = (Element) node;
                NamedNodeMap map = ele.getAttributes();
                for (int k = 0; k < map.getLength(); k++)
                {
                    Attr attr = (Attr) map.item(k);
                    if ("packagename".equals(attr.getName()))
                    {
                        if (attr.getValue().equals(strPackageName))
                        {
                            bFindPkg = true;
                            break;
                        }
                    }
                }
                if (bFindPkg && i == cellX)
                {
                    bFindPkg = false;
                    node.removeChild(node.getChildNodes().item(0));

                }
            }
            Doc2XmlFile(doc, stageXmlPath);
        }
        catch (Exception ex)
        {
            bResult = false;
            Lg.e(ex);
        }
        return bResult;

    }

    /**
     * Maps each folder uuid to its position among the java.lang.String elements of infogroups.xml
     * that carry a string attribute, counting from 0 in document order. Example: strings u1 then
     * u2 give {u1=0, u2=1}. A uuid seen twice maps to its later index. A parse error is logged and
     * the entries read so far are returned.
     */
    private Map<String, Object> GetuuidMapFromInfogroupXml()
    {
        Map<String, Object> map = new HashMap<String, Object>();
        XmlPullParser pullparser = Xml.newPullParser();
        String TagName = "java.lang.String";
        int intelementnum = 0;
        String StuuidName = "";
        File file = new File(infogroupsXmlPath);
        try
        {
            inStream = new FileInputStream(file);
            // Reads the file as it is on disk now, so a uuid written by InsertUUID2Infogroups
            // earlier in the same step is already counted.
            pullparser.setInput(inStream, "UTF-8");
            int event = pullparser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                switch (event)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (TagName.equals(pullparser.getName()))
                        {
                            for (int i = 0; i < pullparser.getAttributeCount(); i++)
                            {
                                if (pullparser.getAttributeName(i).equals("string"))
                                {
                                    StuuidName = pullparser.getAttributeValue(i);
                                    map.put(StuuidName, intelementnum);

                                    intelementnum++;
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                event = pullparser.next();
            }

        }
        catch (Exception e)
        {
            Lg.e(e);
        }

        return map;
    }

    /**
     * Adds the package to a folder by appending an ActivityInfo to the folder's
     * java.util.LinkedList in infogroups.xml and writing the file. The activity name is the launch
     * activity PackageManager reports for the installed package. If there is none,
     * getLaunchIntentForPackage returns null, the access throws and the method returns false. It
     * also returns false when no LinkedList has the computed index.
     */
    private boolean UpdateAppToFolderLocation(String strPackageName, String strUUID)
    {
        PackageManager pm = m_Context.getPackageManager();

        Map<String, Object> uuidmapInInfogroup = GetuuidMapFromInfogroupXml();
        // The index comes from GetuuidMapFromInfogroupXml, which counts java.lang.String keys in
        // document order. It is matched below against the position of a java.util.LinkedList, so
        // both lists must stay in the same order in infogroups.xml. A uuid that is not in the map
        // gives null here, and the method then returns false.
        Integer id = (Integer) uuidmapInInfogroup.get(strUUID);
        if (id == null)
        {
            return false;
        }

        String listTagName = "java.util.LinkedList";
        try
        {
            Document doc = builder.parse(PinfogroupsXmlPath);

            NodeList nodelist = doc.getElementsByTagName(listTagName);
            if (nodelist != null)
                for (int i = 0; i < nodelist.getLength(); i++)
                {
                    Node node = nodelist.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE)
                    {
                        // i counts every java.util.LinkedList in the document in order, which is
                        // the same index space the uuid map uses.
                        if (i == id)
                        {
                            Intent lanintent = pm.getLaunchIntentForPackage(strPackageName);
                            String className = lanintent.getComponent().getClassName();
                            Element el = doc.createElement(ActivityInfo);
                            el.setAttribute("name", className);
                            el.setAttribute("packagename", strPackageName);
                            el.setAttribute("version", "1");
                            node.appendChild(el);
                            Doc2XmlFile(doc, infogroupsXmlPath);
                            return true;
                        }
                    }
                }

        }
        catch (Exception e)
        {
            Lg.e(e);
        }
        return false;
    }

    /**
     * Creates a folder in two files. First it writes an InfoGroup with the uuid into desktop.xml,
     * or into stage.xml for shortcut-bar cases; then it writes an empty entry for the uuid into
     * infogroups.xml. Both are needed before UpdateAppToFolderLocation can find the folder. It
     * stops at the first failing step and returns false, and StartRestore goes on with the update
     * calls either way.
     */
    private boolean GenFolerLocation(int screen, int cellX, int cellY, String strUUID, boolean bBackupInBelowFolder, boolean bBackupInShortcuts)
    {
        if (!bBackupInBelowFolder && !bBackupInShortcuts)
        {
            Lg.d("生成桌面文件夹=>screen:" + screen + " cellx:" + cellX + " celly:" + cellY);
            if (!InsertnormalFolderLocation(screen, cellX, cellY, strUUID))
            {
                Lg.e("Error in insertnormalFolderLocation");
                return false;
            }
        }
        else
        {
            Lg.d("生成快捷栏文件夹=>screen:" + screen + " cellx:" + cellX + " celly:" + cellY);
            if (!InsertbelowFolderLocation(screen, cellX, cellY, strUUID))
            {
                Lg.e("Error in insertbelowFolderLocation");
                return false;
            }
        }

        if (!InsertUUID2Infogroups(strUUID))
        {
            Lg.e("Error in insertUUID2Infogroups");
            return false;
        }
        return true;
    }

    /**
     * Reads what occupies temp's screen and cell in desktop.xml. It returns the uuid for an item
     * with only a uuid, the package for one with only a package, "0" when no item matches, and
     * null on an exception. The package comes from packagename, or from intent through
     * LauncherCommon.SplitPackageName. An item carrying both or neither is passed over.
     */
    private String DstLocationType(DesktopAppInfo temp)
    {
        String PkgName = null;
        String strUUID = null;
        String dstType = null;
        try
        {
            strUUID = null;
            // Position values are not reset between items, so an item without position attributes
            // is compared using the previous item's values. If the first item has none, screen is
            // still null, the comparison throws, and the result is null.
            String screen = null;
            String cellx = null;
            String celly = null;

            Document doc = builder.parse(PdesktopXmlPath);
            NodeList nodeValueObject = doc.getElementsByTagName(ValueObject);

            for (int i = 0; i < nodeValueObject.getLength(); i++)
            {
                Node nodeAll = nodeValueObject.item(i);

                NodeList nodeValueChild = nodeAll.getChildNodes();

                for (int j = 0; j < nodeValueChild.getLength(); j++)
                {
                    Node nodeValue = nodeValueChild.item(j);


                    NodeList nodeChild = nodeValue.getChildNodes();

                    for (int k = 0; k < nodeChild.getLength(); k++)
                    {
                        Node node = nodeChild.item(k);
                        Element ele = (Element) node;
                        NamedNodeMap map = ele.getAttributes();

                        for (int z = 0; z < map.getLength(); z++)
                        {
                            Attr attr = (Attr) map.item(z);
                            if ("packagename".equals(attr.getName()))
                            {
                                PkgName = attr.getValue();
                            }
                            if ("intent".equals(attr.getName()))
                            {
                                String intentStr = attr.getValue();
                                PkgName = LauncherCommon.SplitPackageName(intentStr);
                            }
                            if ("uuid".equals(attr.getName()))
                            {
                                strUUID = attr.getValue();
                            }
                            if ("pane".equals(attr.getName()))
                            {
                                screen = attr.getValue();
                            }
                            if ("cellx".equals(attr.getName()))
                            {
                                cellx = attr.getValue();
                            }
                            if ("celly".equals(attr.getName()))
                            {
                                celly = attr.getValue();
                            }

                        }
                    }

                    if (screen.equals(String.valueOf(temp.nScreen)))
                    {
                        if (cellx.equals(String.valueOf(temp.nCellX)))
                        {
                            if (celly.equals(String.valueOf(temp.nCellY)))
                            {
                                if (strUUID != null && PkgName == null)
                                {
                                    dstType = strUUID;
                                    return dstType;
                                }
                                else if (strUUID == null && PkgName != null)
                                {
                                    dstType = PkgName;
                                    return dstType;
                                }
                            }
                        }
                    }
                    // Package and uuid are cleared after each item, so one item's content is not
                    // credited to the next.
                    PkgName = null;
                    strUUID = null;
                }
            }
            // Reached only when no item matched.
            dstType = "0";
        }
        catch (Exception ex)
        {
            Lg.e(ex);
        }
        return dstType;
    }


    /**
     * Reads what occupies a shortcut-bar slot in stage.xml, where each ValueObject is one slot.
     * screen and cellx both start at -1 and advance once per slot, so for slot i both equal i,
     * while celly stays 0. A slot matches only when temp.nScreen and temp.nCellX both equal its
     * index and temp.nCellY is 0: screen 2, cellX 2, cellY 0 selects the third slot. Returns the
     * uuid, the package, "0" or null like DstLocationType, but reads no intent attributes.
     */
    private String BelowdstLocationType(DesktopAppInfo temp)
    {
        String PkgName = null;
        String strUUID = null;
        int screen = -1;
        int cellx = -1;
        int celly = 0;
        String dstType = null;
        try
        {
            Document doc = builder.parse(PstageXmlPath);
            NodeList nodeValueObject = doc.getElementsByTagName(ValueObject);

            for (int i = 0; i < nodeValueObject.getLength(); i++)
            {
                Node nodeAll = nodeValueObject.item(i);
                screen++;
                cellx++;

                NodeList nodeValueChild = nodeAll.getChildNodes();

                for (int j = 0; j < nodeValueChild.getLength(); j++)
                {
                    Node node = nodeValueChild.item(j);
                    Element ele = (Element) node;
                    NamedNodeMap map = ele.getAttributes();

                    for (int z = 0; z < map.getLength(); z++)
                    {
                        Attr attr = (Attr) map.item(z);
                        if ("packagename".equals(attr.getName()))
                        {
                            PkgName = attr.getValue();
                        }
                        if ("uuid".equals(attr.getName()))
                        {
                            strUUID = attr.getValue();
                        }
                    }
                }

                if (screen == temp.nScreen)
                {

                    if (cellx == temp.nCellX)
                    {
                        if (celly == temp.nCellY)
                        {
                            if (strUUID != null && PkgName == null)
                            {
                                dstType = strUUID;
                                return dstType;
                            }
                            else if (strUUID == null && PkgName != null)
                            {
                                dstType = PkgName;
                                return dstType;
                            }
                        }
                    }
                }
                PkgName = null;
                strUUID = null;
            }
            dstType = "0";
        }
        catch (Exception ex)
        {
            Lg.e(ex);
        }
        return dstType;
    }

    //判断应用所处位置是否属于widget，属于则这个应用不进行处理。
    private boolean IsAppLocationInWidget(DesktopAppInfo temp, boolean bBackupInBelowFolder, boolean bBackupInShortcuts)
    {
        // Pull-parses desktop.xml. Each DesktopRect start tag records its pane, cell and span, and
        // an AdvWidgetInfo start tag is then tested against the most recent DesktopRect, so each
        // widget's rect must come before its widget element. Returns true if temp's cell lies
        // inside the widget's span, and false otherwise or on a parse error. Shortcut-bar apps are
        // never checked.
        int cellxB = 0;
        int cellxE = 0;
        int cellyB = 0;
        int cellyE = 0;
        if (bBackupInBelowFolder || bBackupInShortcuts)
        {
            return false;
        }
        else
        {

            int localscreen = temp.nScreen;
            int localcellx = temp.nCellX;
            int localcelly = temp.nCellY;
            int locCellX = 0;
            int locCellY = 0;
            int locSpanX = 0;
            int locSpanY = 0;
            int locScreen = 0;

            XmlPullParser pullparser = Xml.newPullParser();
            File file = new File(desktopXmlPath);
            try
            {
                // Reads the file on disk, so icons and folders written earlier in this run are
                // included.
                inStream = new FileInputStream(file);
                pullparser.setInput(inStream, "UTF-8");
                int event = pullparser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT)
                {
                    switch (event)
                    {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            if (locationTag.equals(pullparser.getName()))
                            {
                                for (int i = 0; i < pullparser.getAttributeCount(); i++)
                                {
                                    if (pullparser.getAttributeName(i).equals("spanx"))
                                    {
                                        // Integer.parseInt throws on a non-numeric value; the
                                        // catch then returns false and the cell is treated as
                                        // free.
                                        locSpanX = Integer.parseInt(pullparser.getAttributeValue(i));
                                    }
                                    else if (pullparser.getAttributeName(i).equals("spany"))
                                    {
                                        locSpanY = Integer.parseInt(pullparser.getAttributeValue(i));
                                    }
                                    else if (pullparser.getAttributeName(i).equals("cellx"))
                                    {
                                        locCellX = Integer.parseInt(pullparser.getAttributeValue(i));
                                    }
                                    else if (pullparser.getAttributeName(i).equals("celly"))
                                    {
                                        locCellY = Integer.parseInt(pullparser.getAttributeValue(i));
                                    }
                                    else if (pullparser.getAttributeName(i).equals("pane"))
                                    {
                                        locScreen = Integer.parseInt(pullparser.getAttributeValue(i));
                                    }
                                }
                            }
                            if (widgetTag.equals(pullparser.getName()))
                            {

                                if (locScreen == localscreen)
                                {
                                    cellxB = locCellX;
                                    // Span ends are inclusive. Example: a widget at pane 1, cellx
                                    // 0, celly 2, spanx 4, spany 2 covers columns 0 to 3 and rows
                                    // 2 to 3, so an app at pane 1, cell (1, 3) returns true.
                                    cellxE = locCellX + locSpanX - 1;
                                    if (localcellx <= cellxE && localcellx >= cellxB)
                                    {
                                        cellyB = locCellY;
                                        cellyE = locCellY + locSpanY - 1;
                                        if (localcelly <= cellyE && localcelly >= cellyB)
                                        {
                                            return true;
                                        }

                                    }
                                }


                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    event = pullparser.next();
                }

            }
            catch (Exception e)
            {
                Lg.e(e);
            }
            return false;
        }
    }

    /**
     * infogroups内插入文件夹uuid
     */
    private boolean InsertUUID2Infogroups(String strUUID)
    {
        // Registers a new, empty folder in infogroups.xml. It appends to the first
        // java.util.HashMap an EntryObject whose KeyObject holds the uuid as a java.lang.String
        // and whose ValueObject holds an empty java.util.LinkedList. Since the entry goes last,
        // its String and its LinkedList are both last in document order and share an index, which
        // UpdateAppToFolderLocation relies on. With no HashMap element, item(0) is null, the
        // append throws and false is returned.
        boolean bResult = true;
        try
        {
            Document doc = builder.parse(PinfogroupsXmlPath);

            Element entryObject = doc.createElement(EntryObject);
            entryObject.setAttribute("version", "1");

            Element keyObject = doc.createElement(KeyObject);
            keyObject.setAttribute("version", "1");

            Element uuidString = doc.createElement("java.lang.String");
            uuidString.setAttribute("string", strUUID);
            keyObject.appendChild(uuidString);

            Element valueObject = doc.createElement(ValueObject);
            valueObject.setAttribute("version", "1");
            Element linkedList = doc.createElement("java.util.LinkedList");
            linkedList.setAttribute("version", "1");
            valueObject.appendChild(linkedList);


            entryObject.appendChild(keyObject);
            entryObject.appendChild(valueObject);

            Node nodeHashMap = doc.getElementsByTagName("java.util.HashMap").item(0);
            nodeHashMap.appendChild(entryObject);

            Doc2XmlFile(doc, infogroupsXmlPath);
        }
        catch (Exception ex)
        {
            bResult = false;
            Lg.e("Error:" + ex);
            Lg.e(ex);
        }
        return bResult;
    }

    /**
     * Appends a 1x1 folder item to desktop.xml: a ValueObject holding a DesktopItem with a
     * DesktopRect for the position and an InfoGroup with folderName and the uuid. Nothing already
     * at that cell is removed here; in the icon case StartRestore calls DelThisApp afterwards.
     */
    private boolean InsertnormalFolderLocation(int nScreen, int nCellX, int nCellY, String strUUID)
    {
        boolean bResult = true;
        try
        {
            Document doc = builder.parse(PdesktopXmlPath);

            Element valueObject = doc.createElement(ValueObject);
            valueObject.setAttribute("version", "1");

            Element desktopItem = doc.createElement(DesktopItem);
            desktopItem.setAttribute("version", "1");

            Element desktopRect = doc.createElement(DesktopRect);
            desktopRect.setAttribute("spanx", "1");
            desktopRect.setAttribute("spany", "1");
            desktopRect.setAttribute("cellx", String.valueOf(nCellX));
            desktopRect.setAttribute("celly", String.valueOf(nCellY));
            desktopRect.setAttribute("pane", String.valueOf(nScreen));
            desktopRect.setAttribute("version", "1");

            Element infoGroup = doc.createElement(InfoGroup);
            infoGroup.setAttribute("label", folderName);
            infoGroup.setAttribute("uuid", strUUID);
            infoGroup.setAttribute("version", "2");

            desktopItem.appendChild(desktopRect);
            desktopItem.appendChild(infoGroup);
            valueObject.appendChild(desktopItem);

            // The first java.util.ArrayList is taken as the list of desktop items, and new items
            // go at its end.
            Node nodeArrayList = doc.getElementsByTagName("java.util.ArrayList").item(0);
            nodeArrayList.appendChild(valueObject);

            Doc2XmlFile(doc, desktopXmlPath);
        }
        catch (Exception ex)
        {
            bResult = false;
            Lg.e("Error:" + ex);
            Lg.e(ex);
        }
        return bResult;
    }

    /**
     * Puts a folder InfoGroup into shortcut-bar slot nCellX of stage.xml, replacing the slot's
     * first child if it has one. If the file has fewer ValueObjects than the index, item returns
     * null, the call throws and false is returned.
     */
    private boolean InsertbelowFolderLocation(int nScreen, int nCellX, int nCellY, String strUUID)
    {
        boolean bResult = true;
        try
        {
            Document doc = builder.parse(PstageXmlPath);

            Element infoGroup = doc.createElement(InfoGroup);
            infoGroup.setAttribute("label", folderName);
            infoGroup.setAttribute("uuid", strUUID);
            infoGroup.setAttribute("version", "2");

            // Slots are capped at index 3, so cellX 5 goes into the fourth slot.
            if (nCellX > 3)
            {
                nCellX = 3;
            }

            Node nodeArrayList = doc.getElementsByTagName(ValueObject).item(nCellX);
            // Whatever held the slot, such as the icon StartRestore is turning into a folder, is
            // removed; that icon's package is added to the folder's list separately.
            if (nodeArrayList.hasChildNodes())
            {
                nodeArrayList.removeChild(nodeArrayList.getChildNodes().item(0));
            }
            nodeArrayList.appendChild(infoGroup);

            Doc2XmlFile(doc, stageXmlPath);
        }
        catch (Exception ex)
        {
            bResult = false;
            Lg.e("Error:" + ex);
            Lg.e(ex);
        }
        return bResult;
    }

    /**
     * Adds the app as a plain icon: on the desktop when it was not on the shortcut bar, otherwise
     * in its shortcut-bar slot. Folder members never reach this method, since on an empty cell
     * they take the folder path in StartRestore.
     */
    private boolean UpdateAppToNullLocation(DesktopAppInfo temp, boolean bBackupInShortcuts)
    {
        boolean bResult = true;
        if (!bBackupInShortcuts)
        {
            Lg.d("生成桌面图标");
            bResult = UpdateAppTodesktopNullLocation(temp);
        }
        else
        {
            Lg.d("生成快捷栏图标");
            bResult = UpdateAppTobelowNullLocation(temp);
        }
        return bResult;
    }

    /**
     * Appends a 1x1 icon item at temp's position to the first java.util.ArrayList in desktop.xml.
     * The ActivityInfo uses the backed-up strActivityName, not the launch activity that
     * UpdateAppToFolderLocation looks up.
     */
    private boolean UpdateAppTodesktopNullLocation(DesktopAppInfo temp)
    {
        boolean bResult = true;
        try
        {

            Document doc = builder.parse(PdesktopXmlPath);

            Element valueObject = doc.createElement(ValueObject);
            valueObject.setAttribute("version", "1");

            Element desktopItem = doc.createElement(DesktopItem);
            desktopItem.setAttribute("version", "1");

            Element desktopRect = doc.createElement(DesktopRect);
            desktopRect.setAttribute("spanx", "1");
            desktopRect.setAttribute("spany", "1");
            desktopRect.setAttribute("cellx", String.valueOf(temp.nCellX));
            desktopRect.setAttribute("celly", String.valueOf(temp.nCellY));
            desktopRect.setAttribute("pane", String.valueOf(temp.nScreen));
            desktopRect.setAttribute("version", "1");

            String className = temp.strActivityName;
            Element activityInfo = doc.createElement(ActivityInfo);
            activityInfo.setAttribute("name", className);
            activityInfo.setAttribute("packagename", temp.strPkgName);
            activityInfo.setAttribute("version", "1");

            desktopItem.appendChild(desktopRect);
            desktopItem.appendChild(activityInfo);
            valueObject.appendChild(desktopItem);

            // New icons go at the end of the list, after any folder inserted earlier in the run.
            Node nodeArrayList = doc.getElementsByTagName("java.util.ArrayList").item(0);
            nodeArrayList.appendChild(valueObject);

            Doc2XmlFile(doc, desktopXmlPath);
        }
        catch (Exception ex)
        {
            bResult = false;
            Lg.e("Error:" + ex);
            Lg.e(ex);
        }
        return bResult;
    }

    /**
     * Appends an ActivityInfo for the app to shortcut-bar slot temp.nCellX in stage.xml. The index
     * is not capped here, and whatever the slot already holds stays. An index past the last slot
     * makes item return null and the append throw, which sets the flag field to false.
     */
    private boolean UpdateAppTobelowNullLocation(DesktopAppInfo temp)
    {
        try
        {
            Document doc = builder.parse(PstageXmlPath);

            Element activityInfo = doc.createElement(ActivityInfo);
            String className = temp.strActivityName;
            activityInfo.setAttribute("name", className);
            activityInfo.setAttribute("packagename", temp.strPkgName);
            activityInfo.setAttribute("version", "1");

            Node nodeArrayList = doc.getElementsByTagName(ValueObject).item(temp.nCellX);
            nodeArrayList.appendChild(activityInfo);


            Doc2XmlFile(doc, stageXmlPath);
        }
        catch (Exception ex)
        {
            flag = false;
            Lg.e("Error:" + ex);
            Lg.e(ex);
        }
        return flag;
    }

    /**
     * Writes the whole DOM to filename with an identity Transformer in UTF-8, overwriting the
     * file. Each editing method calls it right after its change, which is what lets the next
     * step's fresh parse see that change. Returns false on any exception; the callers shown here
     * return their own result and do not check this one.
     */
    public boolean Doc2XmlFile(Document doc, String filename)
    {
        boolean flag = true;
        try
        {

            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();


            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");


            DOMSource source = new DOMSource(doc);

            StreamResult result = new StreamResult(new File(filename));
            transformer.transform(source, result);

        }
        catch (Exception ex)
        {
            flag = false;
            Lg.e("doc2XmlFile Error:" + ex);
            Lg.e(ex);
        }
        return flag;
    }

    /**
     * Joins three shell commands with newlines into one script, runs it once through the root
     * shell, and returns true only for a result of 0.
     */
    private boolean StringBuilderCmd(String command1, String command2, String command3)
    {
        StringBuilder sb = new StringBuilder(command1);
        sb.append("\n");
        sb.append(command2);
        sb.append("\n");
        sb.append(command3);

        if (0 != Util.ExeShellCmdByRootForValue(sb.toString()))
        {
            return false;
        }
        return true;
    }


    //获取在同一列表后面的同包名备份应用
    private void InitBackupTwoMoreAppList(DesktopAppInfo temp, int id)
    {
        // Collects the entries after index id in m_listTempAppInfo that share temp's package. If
        // there is at least one, it registers them, with temp appended last, as one group.
        // Example: temp at 0 with package p, and entries 2 and 5 also in p, give the group [entry
        // 2, entry 5, temp]. The group's first element is what HasInTwoMoreAppList matches
        // against.
        boolean bResult = false;
        ArrayList<DesktopAppInfo> listTwoMoreApp = new ArrayList<DesktopAppInfo>();

        for (int i = id + 1; i < m_listTempAppInfo.size(); i++)
        {
            DesktopAppInfo temp2 = m_listTempAppInfo.get(i);
            if (temp.strPkgName.equals(temp2.strPkgName))
            {
                bResult = true;
                listTwoMoreApp.add(temp2);
            }
        }
        if (bResult)
        {
            listTwoMoreApp.add(temp);
            m_listTwoMoreApp.add(listTwoMoreApp);
        }
    }

    //判断该应用是否再两份及以上列表内
    private boolean HasInTwoMoreAppList(String strAppName, String strPkgName)
    {
        // Compares only the first element of each group, and both its app name and its package
        // must be equal. Example: for group [C, A] with C named Mail in package p, (Mail, p) is
        // found, while an entry of package p with another name is not.
        for (int i = 0; i < m_listTwoMoreApp.size(); i++)
        {
            ArrayList<DesktopAppInfo> listApp = m_listTwoMoreApp.get(i);
            if (listApp.get(0).strAppName.equals(strAppName))
            {
                if (listApp.get(0).strPkgName.equals(strPkgName))
                {
                    return true;
                }
            }
        }
        return false;
    }


}
