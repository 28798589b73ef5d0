/*
 * Stand-in for the self-update server (pref strUpdateSvrAddr, handed out by the list server as
 * "UpdateSvrAddress=http://127.0.0.1:8080/update/"): plain files over HTTP, as CheckUpdateThread
 * and DownloadUpdateThread read them:
 *
 *   /update/topVersion.txt                       the newest version (JSON)
 *   /update/brief/<version name>brief.txt        the brief of an older version (JSON)
 *   /update/apks/<version name><origin file>     the APK (Range requests answered with 206)
 *   /update/resource/Desc.zip                    the resource list of ResUpdateDriver (pref
 *                                                ResUpdateAddr = .../update/resource/)
 *   /update/resource/<module file>               a resource module
 *
 * A query string is ignored; a file not there is a 404. publish() makes the three files of a
 * release (the APK a manifest-only package made on the spot with aapt).
 */
package com.lorsalix.stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer
{
    public static final String  ORIGIN_FILE = "202CloudBackup.apk";

    private final File  m_dirRoot;
    private HttpServer  m_server;

    /**
     * dirRoot holds what /update/ serves.
     */
    public UpdateServer(File dirRoot)
    {
        m_dirRoot = dirRoot;
    }

    public synchronized void start(int nPort) throws IOException
    {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
        m_server.createContext("/update/", this::serve);
        m_server.start();
        System.out.println("[UpdateSvr] http://127.0.0.1:" + getPort() + "/update/ serves " + m_dirRoot);
    }

    public synchronized void stop()
    {
        if(m_server != null)
            m_server.stop(0);
        m_server = null;
    }

    public synchronized int getPort()
    {
        return m_server.getAddress().getPort();
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + getPort() + "/update/";
    }

    private void serve(HttpExchange ex) throws IOException
    {
        String strPath = ex.getRequestURI().getPath().substring("/update/".length());
        File file = new File(m_dirRoot, strPath);
        if(strPath.contains("..") || !file.isFile())
        {
            System.out.println("[UpdateSvr] 404 " + strPath);
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }

        byte[] data = Files.readAllBytes(file.toPath());
        int nFrom = 0;
        int nTo = data.length - 1;
        int nCode = 200;
        String strRange = ex.getRequestHeaders().getFirst("Range");
        if(strRange != null && strRange.startsWith("bytes="))
        {
            String[] range = strRange.substring(6).split("-", 2);
            nFrom = Integer.parseInt(range[0].trim());
            if(range.length > 1 && !range[1].trim().isEmpty())
                nTo = Math.min(nTo, Integer.parseInt(range[1].trim()));
            ex.getResponseHeaders().add("Content-Range", "bytes " + nFrom + "-" + nTo + "/" + data.length);
            nCode = 206;
        }
        System.out.println("[UpdateSvr] " + nCode + " " + strPath + " " + nFrom + "-" + nTo);
        int nLen = Math.max(0, nTo - nFrom + 1);
        ex.sendResponseHeaders(nCode, nLen == 0 ? -1 : nLen);
        try(OutputStream out = ex.getResponseBody())
        {
            out.write(data, nFrom, nLen);
        }
    }

    /**
     * Writes a release into dirRoot: the APK of version nTopCode/strTopName, topVersion.txt that
     * names it, and the brief of the installed version (nLocalCode/strLocalName, signed with the
     * certificate whose MD5 is strCertMd5) saying it is still in order ("normal"). Returns the
     * APK's MD5.
     */
    public static String publish(File dirRoot, int nTopCode, String strTopName, int nLocalCode, String strLocalName,
                                 String strCertMd5, String strUpdateInfo) throws IOException
    {
        byte[] apk = makeApk(nTopCode, strTopName);
        String strMd5 = md5(apk);
        write(new File(dirRoot, "apks/" + strTopName + ORIGIN_FILE), apk);

        String strTop = "{\"md5\":\"" + strMd5 + "\",\"certificateMd5\":\"" + strCertMd5 + "\",\"verCode\":\"" + nTopCode
                + "\",\"verName\":\"" + strTopName + "\",\"update_mode\":\"need_update\",\"update_way\":\"update_from_server\""
                + ",\"appSize\":\"" + apk.length + "\",\"state\":\"normal\",\"time\":\"2026-01-01\",\"originfilename\":\""
                + ORIGIN_FILE + "\",\"specialdownloadurl\":\"\",\"updateInfo\":\"" + strUpdateInfo + "\",\"lastforcecode\":\"\"}";
        write(new File(dirRoot, "topVersion.txt"), strTop.getBytes(StandardCharsets.UTF_8));

        String strBrief = "{\"md5\":\"\",\"certificateMd5\":\"" + strCertMd5 + "\",\"verCode\":\"" + nLocalCode
                + "\",\"verName\":\"" + strLocalName + "\",\"state\":\"normal\",\"lastforcecode\":\"\"}";
        write(new File(dirRoot, "brief/" + strLocalName + "brief.txt"), strBrief.getBytes(StandardCharsets.UTF_8));
        return strMd5;
    }

    /**
     * An APK of the app's package in that version, holding only its manifest, made by Debian's
     * aapt (the build's own tool) so that a package parser reads it.
     */
    static byte[] makeApk(int nCode, String strName) throws IOException
    {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        File apk = new File(dir, ORIGIN_FILE);
        write(manifest, ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.lorsalix.backuphelper\""
                + " android:versionCode=\"" + nCode + "\" android:versionName=\"" + strName + "\"><application/></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        try
        {
            Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                    "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
            if(p.waitFor() != 0)
                throw new IOException("aapt failed");
            return Files.readAllBytes(apk.toPath());
        }
        catch(InterruptedException e)
        {
            throw new IOException(e);
        }
        finally
        {
            apk.delete();
            manifest.delete();
            dir.delete();
        }
    }

    /**
     * Writes into dirRoot/resource/ one module, strFile holding data, and Desc.zip listing it as
     * ResUpdateDriver reads it: a zip whose one entry is a SimpleXML document (one tag a line),
     * UPDATE_LIST > MODEL Name > VERSION with the module's MD5 (hex), size and file name.
     */
    public static void publishResource(File dirRoot, String strModel, String strFile, byte[] data) throws IOException
    {
        write(new File(dirRoot, "resource/" + strFile), data);
        String strXml = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n"
                + "<UPDATE_LIST VersionCode=\"1\">\n"
                + "\t<MODEL Name=\"" + strModel + "\">\n"
                + "\t\t<VERSION MD5=\"" + md5(data) + "\" Size=\"" + data.length + "\" ForceUpdate=\"false\""
                + " MinVersionCode=\"1\" PathFileName=\"" + strFile + "\"/>\n"
                + "\t</MODEL>\n"
                + "</UPDATE_LIST>\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            zip.putNextEntry(new ZipEntry("Desc.xml"));
            zip.write(strXml.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        write(new File(dirRoot, "resource/Desc.zip"), bytes.toByteArray());
    }

    private static void write(File file, byte[] data) throws IOException
    {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    static String md5(byte[] data)
    {
        try
        {
            return Accounts.hex(MessageDigest.getInstance("MD5").digest(data));
        }
        catch(Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
