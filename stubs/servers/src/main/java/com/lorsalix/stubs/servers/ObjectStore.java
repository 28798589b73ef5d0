/*
 * Stand-in for the cloud object storage (an OSS-style REST server) that the app's
 * Base/CloudStorage client talks to: buckets addressed path-style, "http://127.0.0.1:9000/bucket/key",
 * objects kept on disk in a folder given at start. Every request must carry the URL signature the
 * UBS stand-in issues (query "OSSAccessKeyId=...&Expires=...&Signature=..."); it is checked with
 * OssSignature, as the real storage checks it with its key. Operations, as the client sends them:
 *   PUT    /bucket/key                  put (x-oss-meta-* kept), or copy with x-oss-copy-source
 *   GET    /bucket/key [Range]          get, 206 for a range
 *   HEAD   /bucket/key                  metadata
 *   DELETE /bucket/key                  delete (204, also for a missing object)
 *   POST   /bucket/key?append&position  append
 *   POST   /bucket/?delete              multi-delete, <Delete> XML body
 *   GET    /bucket/?prefix&marker&max-keys&delimiter   list, <ListBucketResult> XML
 * Errors are <Error><Code/><Message/><RequestId/></Error> with 403 SignatureDoesNotMatch, 404
 * NoSuchKey, 409 PositionNotEqualToLength, 400 InvalidArgument.
 *
 *   java -cp stubs/servers/target/classes com.lorsalix.stubs.servers.ObjectStore [DIR [PORT]]
 *
 * serves DIR (default ./oss-data) on 127.0.0.1:PORT (default 9000) until stopped; a test uses
 * start(dir, port) and stop(). The app finds it through its sp_user preference strCloudEndpoint
 * ("http://127.0.0.1:9000").
 *
 * On disk an object is DIR/bucket/<sha1 of key>.data with its key and metadata beside it in
 * <sha1>.meta (a properties file).
 */
package com.lorsalix.stubs.servers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ObjectStore
{
    public static final int     PORT        = 9000;

    private static final String META_PREFIX = "x-oss-meta-";
    private static final String KEY         = "key";

    private static ObjectStore  s_instance;

    private final File                          m_dirRoot;
    private final HttpServer                    m_server;
    private final ExecutorService               m_executor;
    /** bucket -> (key -> file stem), the objects on disk. */
    private final Map<String, TreeMap<String, String>> m_mapBuckets = new HashMap<>();
    private final AtomicLong                    m_lRequestId = new AtomicLong();

    public static void main(String[] args) throws IOException
    {
        File dir = new File(args.length > 0 ? args[0] : "oss-data");
        int nPort = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        start(dir, nPort);
        System.out.println("sp_user: strCloudEndpoint=http://127.0.0.1:" + getPort() + "  (objects in " + dir.getAbsolutePath() + ")");
    }

    /**
     * Serves the objects of dir (created if need be) on 127.0.0.1:nPort (0: any free port).
     */
    public static synchronized void start(File dir, int nPort) throws IOException
    {
        if(s_instance != null)
            throw new IllegalStateException("already started");
        s_instance = new ObjectStore(dir, nPort);
    }

    public static synchronized void stop()
    {
        if(s_instance == null)
            return;
        s_instance.m_server.stop(0);
        s_instance.m_executor.shutdownNow();
        s_instance = null;
    }

    public static synchronized int getPort()
    {
        return s_instance.m_server.getAddress().getPort();
    }

    private ObjectStore(File dir, int nPort) throws IOException
    {
        m_dirRoot = dir;
        m_dirRoot.mkdirs();
        File[] buckets = m_dirRoot.listFiles(File::isDirectory);
        for(File bucket : buckets == null ? new File[0] : buckets)
        {
            TreeMap<String, String> mapKeys = bucket(bucket.getName());
            File[] metas = bucket.listFiles((d, name) -> name.endsWith(".meta"));
            for(File meta : metas == null ? new File[0] : metas)
            {
                String strStem = meta.getName().substring(0, meta.getName().length() - 5);
                mapKeys.put(readMeta(meta).getProperty(KEY), strStem);
            }
        }

        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
        m_executor = Executors.newFixedThreadPool(8);
        m_server.setExecutor(m_executor);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String strRequestId = String.format("%024X", m_lRequestId.incrementAndGet());
        exchange.getResponseHeaders().set("x-oss-request-id", strRequestId);
        try
        {
            // "/bucket/key": the key is everything after the bucket, "" for a bucket request.
            String strPath = exchange.getRequestURI().getPath();
            int nSlash = strPath.indexOf('/', 1);
            String strBucket = nSlash < 0 ? strPath.substring(1) : strPath.substring(1, nSlash);
            String strKey = nSlash < 0 ? "" : strPath.substring(nSlash + 1);

            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            String strAccessKeyId = params.remove("OSSAccessKeyId");
            String strExpires = params.remove("Expires");
            String strSignature = params.remove("Signature");

            String strMethod = exchange.getRequestMethod();
            Map<String, String> headers = new HashMap<>();
            for(Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
                headers.put(header.getKey(), header.getValue().get(0));
            String strCanonical = OssSignature.canonical(strMethod, headers, strExpires, strBucket,
                                                         strKey.isEmpty() ? null : strKey, params);
            if(strBucket.isEmpty() || !OssSignature.check(strCanonical, strAccessKeyId, strExpires, strSignature))
            {
                error(exchange, strRequestId, 403, "SignatureDoesNotMatch",
                      "The request signature we calculated does not match the signature you provided.",
                      "<StringToSign>" + xml(strCanonical) + "</StringToSign>");
                return;
            }

            Headers reqHeaders = exchange.getRequestHeaders();
            if(strKey.isEmpty())
            {
                if(strMethod.equals("GET"))
                    list(exchange, strBucket, params);
                else if(strMethod.equals("POST") && params.containsKey("delete"))
                    deleteMany(exchange, strBucket);
                else
                    error(exchange, strRequestId, 400, "InvalidArgument", "Unsupported bucket request.", "");
                return;
            }
            switch(strMethod)
            {
                case "PUT":
                    if(reqHeaders.getFirst("x-oss-copy-source") != null)
                        copy(exchange, strRequestId, strBucket, strKey, reqHeaders.getFirst("x-oss-copy-source"));
                    else
                        put(exchange, strBucket, strKey);
                    break;
                case "GET":
                case "HEAD":
                    get(exchange, strRequestId, strBucket, strKey, strMethod.equals("HEAD"));
                    break;
                case "DELETE":
                    delete(strBucket, strKey);
                    exchange.sendResponseHeaders(204, -1);
                    break;
                case "POST":
                    if(params.containsKey("append") && params.get("position") != null)
                        append(exchange, strRequestId, strBucket, strKey, Long.parseLong(params.get("position")));
                    else
                        error(exchange, strRequestId, 400, "InvalidArgument", "Unsupported object request.", "");
                    break;
                default:
                    error(exchange, strRequestId, 405, "MethodNotAllowed", "Unsupported method.", "");
                    break;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            try
            {
                error(exchange, strRequestId, 500, "InternalError", String.valueOf(e), "");
            }
            catch(Exception e2)
            {
                // the reply was already under way
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private void put(HttpExchange exchange, String strBucket, String strKey) throws IOException
    {
        Properties meta = new Properties();
        for(Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
        {
            String strLowerKey = header.getKey().toLowerCase(Locale.ROOT);
            if(strLowerKey.startsWith(META_PREFIX))
                meta.setProperty(strLowerKey, header.getValue().get(0));
        }
        store(strBucket, strKey, exchange.getRequestBody(), meta);
        exchange.getResponseHeaders().set("ETag", "\"" + stem(strKey) + "\"");
        exchange.sendResponseHeaders(200, -1);
    }

    private void copy(HttpExchange exchange, String strRequestId, String strBucket, String strKey, String strSource) throws IOException
    {
        // "/bucket/<URL-encoded key>"; the metadata goes with the object.
        String strSrc = strSource.startsWith("/") ? strSource.substring(1) : strSource;
        int nSlash = strSrc.indexOf('/');
        String strSrcBucket = nSlash < 0 ? strSrc : strSrc.substring(0, nSlash);
        String strSrcKey = nSlash < 0 ? "" : URLDecoder.decode(strSrc.substring(nSlash + 1), "UTF-8");
        File data = dataFile(strSrcBucket, strSrcKey);
        if(data == null)
        {
            noSuchKey(exchange, strRequestId, strSrcKey);
            return;
        }
        Properties meta = readMeta(metaFile(strSrcBucket, strSrcKey));
        try(InputStream is = new FileInputStream(data))
        {
            store(strBucket, strKey, is, meta);
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CopyObjectResult><LastModified>" + now()
                + "</LastModified><ETag>\"" + stem(strKey) + "\"</ETag></CopyObjectResult>").getBytes(StandardCharsets.UTF_8);
        reply(exchange, 200, body);
    }

    private void get(HttpExchange exchange, String strRequestId, String strBucket, String strKey, boolean bHead) throws IOException
    {
        File data = dataFile(strBucket, strKey);
        if(data == null)
        {
            if(bHead)
                exchange.sendResponseHeaders(404, -1);
            else
                noSuchKey(exchange, strRequestId, strKey);
            return;
        }
        Headers rspHeaders = exchange.getResponseHeaders();
        Properties meta = readMeta(metaFile(strBucket, strKey));
        for(String strName : meta.stringPropertyNames())
        {
            if(strName.startsWith(META_PREFIX))
                rspHeaders.set(strName, meta.getProperty(strName));
        }
        rspHeaders.set("ETag", "\"" + stem(strKey) + "\"");
        rspHeaders.set("Content-Type", "application/octet-stream");

        long lLength = data.length();
        if(bHead)
        {
            rspHeaders.set("Content-Length", String.valueOf(lLength));
            exchange.sendResponseHeaders(200, -1);
            return;
        }

        // "bytes=a-b" or "bytes=a-"; as on the real storage a range that does not fit gives the
        // whole object with 200.
        long lStart = 0;
        long lEnd = lLength - 1;
        int nStatus = 200;
        String strRange = exchange.getRequestHeaders().getFirst("Range");
        if(strRange != null && strRange.matches("bytes=\\d+-\\d*"))
        {
            String[] parts = strRange.substring(6).split("-", -1);
            long lA = Long.parseLong(parts[0]);
            long lB = parts[1].isEmpty() ? lLength - 1 : Math.min(Long.parseLong(parts[1]), lLength - 1);
            if(lA < lLength && lA <= lB)
            {
                lStart = lA;
                lEnd = lB;
                nStatus = 206;
                rspHeaders.set("Content-Range", "bytes " + lA + "-" + lB + "/" + lLength);
            }
        }
        long lCount = lEnd - lStart + 1;
        exchange.sendResponseHeaders(nStatus, lCount > 0 ? lCount : -1);
        if(lCount <= 0)
            return;
        try(RandomAccessFile raf = new RandomAccessFile(data, "r"))
        {
            raf.seek(lStart);
            OutputStream os = exchange.getResponseBody();
            byte[] buffer = new byte[64 * 1024];
            while(lCount > 0)
            {
                int n = raf.read(buffer, 0, (int)Math.min(buffer.length, lCount));
                if(n < 0)
                    break;
                os.write(buffer, 0, n);
                lCount -= n;
            }
        }
    }

    private void append(HttpExchange exchange, String strRequestId, String strBucket, String strKey, long lPosition) throws IOException
    {
        synchronized(this)
        {
            File data = dataFile(strBucket, strKey);
            long lLength = data == null ? 0 : data.length();
            if(lPosition != lLength)
            {
                exchange.getResponseHeaders().set("x-oss-next-append-position", String.valueOf(lLength));
                error(exchange, strRequestId, 409, "PositionNotEqualToLength",
                      "Position is not equal to file length.", "");
                return;
            }
            if(data == null)
            {
                put(exchange, strBucket, strKey);
                exchange.getResponseHeaders().set("x-oss-next-append-position", String.valueOf(dataFile(strBucket, strKey).length()));
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            try(FileOutputStream fos = new FileOutputStream(data, true))
            {
                fos.write(body);
            }
            exchange.getResponseHeaders().set("x-oss-next-append-position", String.valueOf(lLength + body.length));
            exchange.sendResponseHeaders(200, -1);
        }
    }

    private void deleteMany(HttpExchange exchange, String strBucket) throws Exception
    {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
        NodeList quiet = doc.getElementsByTagName("Quiet");
        boolean bQuiet = quiet.getLength() > 0 && quiet.item(0).getTextContent().trim().equalsIgnoreCase("true");
        NodeList keys = doc.getElementsByTagName("Key");

        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DeleteResult>");
        for(int i = 0; i < keys.getLength(); i++)
        {
            String strKey = keys.item(i).getTextContent();
            delete(strBucket, strKey);
            if(!bQuiet)
                sb.append("<Deleted><Key>").append(xml(strKey)).append("</Key></Deleted>");
        }
        sb.append("</DeleteResult>");
        reply(exchange, 200, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void list(HttpExchange exchange, String strBucket, Map<String, String> params) throws IOException
    {
        String strPrefix = params.getOrDefault("prefix", "");
        String strMarker = params.getOrDefault("marker", "");
        String strDelimiter = params.get("delimiter");
        if(strPrefix == null)
            strPrefix = "";
        if(strMarker == null)
            strMarker = "";
        if(strDelimiter != null && strDelimiter.isEmpty())
            strDelimiter = null;
        int nMaxKeys = params.get("max-keys") == null ? 100 : Math.min(1000, Integer.parseInt(params.get("max-keys")));

        List<String> listKeys = new ArrayList<>();
        TreeSet<String> setPrefixes = new TreeSet<>();
        String strLast = null;
        boolean bTruncated = false;
        synchronized(this)
        {
            for(String strKey : bucket(strBucket).tailMap(strMarker, false).keySet())
            {
                if(!strKey.startsWith(strPrefix))
                {
                    if(strKey.compareTo(strPrefix) > 0)
                        break;
                    continue;
                }
                String strCommon = null;
                if(strDelimiter != null)
                {
                    int nAt = strKey.indexOf(strDelimiter, strPrefix.length());
                    if(nAt >= 0)
                        strCommon = strKey.substring(0, nAt + strDelimiter.length());
                }
                // A marker that is a common prefix already stands for all keys under it.
                if(strCommon != null && (setPrefixes.contains(strCommon) || strCommon.equals(strMarker)))
                    continue;
                if(listKeys.size() + setPrefixes.size() >= nMaxKeys)
                {
                    bTruncated = true;
                    break;
                }
                if(strCommon != null)
                {
                    setPrefixes.add(strCommon);
                    strLast = strCommon;
                }
                else
                {
                    listKeys.add(strKey);
                    strLast = strKey;
                }
            }
        }

        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>");
        sb.append("<Name>").append(xml(strBucket)).append("</Name>");
        sb.append("<Prefix>").append(xml(strPrefix)).append("</Prefix>");
        sb.append("<Marker>").append(xml(strMarker)).append("</Marker>");
        sb.append("<MaxKeys>").append(nMaxKeys).append("</MaxKeys>");
        if(strDelimiter != null)
            sb.append("<Delimiter>").append(xml(strDelimiter)).append("</Delimiter>");
        sb.append("<IsTruncated>").append(bTruncated).append("</IsTruncated>");
        if(bTruncated)
            sb.append("<NextMarker>").append(xml(strLast)).append("</NextMarker>");
        for(String strKey : listKeys)
        {
            File data = dataFile(strBucket, strKey);
            sb.append("<Contents><Key>").append(xml(strKey)).append("</Key>")
              .append("<LastModified>").append(now()).append("</LastModified>")
              .append("<ETag>\"").append(stem(strKey)).append("\"</ETag>")
              .append("<Type>Normal</Type><Size>").append(data == null ? 0 : data.length()).append("</Size>")
              .append("<StorageClass>Standard</StorageClass></Contents>");
        }
        for(String strCommon : setPrefixes)
            sb.append("<CommonPrefixes><Prefix>").append(xml(strCommon)).append("</Prefix></CommonPrefixes>");
        sb.append("</ListBucketResult>");
        reply(exchange, 200, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the object through a temporary file, so a reader never sees half of it.
     */
    private void store(String strBucket, String strKey, InputStream content, Properties meta) throws IOException
    {
        File dir = new File(m_dirRoot, strBucket);
        dir.mkdirs();
        String strStem = stem(strKey);
        File tmp = File.createTempFile(strStem, ".tmp", dir);
        try
        {
            Files.copy(content, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            meta.setProperty(KEY, strKey);
            synchronized(this)
            {
                try(FileOutputStream fos = new FileOutputStream(new File(dir, strStem + ".meta")))
                {
                    meta.store(fos, null);
                }
                Files.move(tmp.toPath(), new File(dir, strStem + ".data").toPath(), StandardCopyOption.REPLACE_EXISTING);
                bucket(strBucket).put(strKey, strStem);
            }
        }
        finally
        {
            tmp.delete();
        }
    }

    private synchronized void delete(String strBucket, String strKey)
    {
        if(bucket(strBucket).remove(strKey) == null)
            return;
        new File(new File(m_dirRoot, strBucket), stem(strKey) + ".data").delete();
        new File(new File(m_dirRoot, strBucket), stem(strKey) + ".meta").delete();
    }

    private synchronized File dataFile(String strBucket, String strKey)
    {
        String strStem = bucket(strBucket).get(strKey);
        return strStem == null ? null : new File(new File(m_dirRoot, strBucket), strStem + ".data");
    }

    private File metaFile(String strBucket, String strKey)
    {
        return new File(new File(m_dirRoot, strBucket), stem(strKey) + ".meta");
    }

    private synchronized TreeMap<String, String> bucket(String strBucket)
    {
        return m_mapBuckets.computeIfAbsent(strBucket, b -> new TreeMap<>());
    }

    private static Properties readMeta(File meta) throws IOException
    {
        Properties properties = new Properties();
        try(InputStream is = new FileInputStream(meta))
        {
            properties.load(is);
        }
        return properties;
    }

    private static String stem(String strKey)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            for(byte b : MessageDigest.getInstance("SHA-1").digest(strKey.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The query parameters, decoded, in order; a parameter without '=' has the value null.
     */
    private static Map<String, String> parseQuery(String strRawQuery) throws IOException
    {
        Map<String, String> params = new LinkedHashMap<>();
        if(strRawQuery == null || strRawQuery.isEmpty())
            return params;
        for(String strPair : strRawQuery.split("&"))
        {
            int nEq = strPair.indexOf('=');
            if(nEq < 0)
                params.put(URLDecoder.decode(strPair, "UTF-8"), null);
            else
                params.put(URLDecoder.decode(strPair.substring(0, nEq), "UTF-8"), URLDecoder.decode(strPair.substring(nEq + 1), "UTF-8"));
        }
        return params;
    }

    private static void noSuchKey(HttpExchange exchange, String strRequestId, String strKey) throws IOException
    {
        error(exchange, strRequestId, 404, "NoSuchKey", "The specified key does not exist.", "<Key>" + xml(strKey) + "</Key>");
    }

    private static void error(HttpExchange exchange, String strRequestId, int nStatus, String strCode, String strMessage, String strExtra) throws IOException
    {
        String strBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + strCode + "</Code><Message>"
                + xml(strMessage) + "</Message><RequestId>" + strRequestId + "</RequestId><HostId>127.0.0.1</HostId>"
                + strExtra + "</Error>";
        // The body of a refused request is read first, so the client's upload is not cut off.
        exchange.getRequestBody().readAllBytes();
        reply(exchange, nStatus, strBody.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int nStatus, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(nStatus, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String xml(String strText)
    {
        return strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String now()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
