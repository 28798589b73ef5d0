/*
 * Manages storage sessions. initialize keeps a clone of a valid ASDesc. createSession builds a
 * local, server or cloud session from its descriptor, records it in an ObjRecorder and stores the
 * returned slot index on the session; releaseSession uses that index to remove it again. release
 * ends and releases whatever sessions are still recorded, so initialize must come first and
 * release last. A static map shared by all instances holds, per file name, the byte ranges that
 * ASFile.write records while self-checking is on, and dumpDbgSectionSet writes that map to a text
 * file through a temporary instance.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ObjRecorder;
import com.lorsalix.backuphelper.Base.Container.SectionSet.Sec;
import com.lorsalix.backuphelper.Base.Container.SectionSet.SectionSet;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class AS {

    /**
     * 64 * 1024 * 1024 = 67108864 bytes, that is 64 MiB; the field is public and non-final, so it
     * can be reassigned at runtime.
     */
    public  static long         MAX_ALLOC_MEMORY_SIZE = 64 * 1024 * 1024;
    /**
     * Static, so ranges from every AS instance and every file go into one map keyed by file name;
     * clearDbgSectionSet empties it.
     */
    private static TreeMap<String,SectionSet>   m_dbgsections = new TreeMap<>();

    private boolean                     m_bInitialized  = false;
    private ASDesc                      m_desc          = null;
    private ObjRecorder                 m_sessions      = null;

    // 公有方法
    public              AS()
    {}
    public  boolean     initialize(ASDesc desc)
    {
        // A second initialize without an intervening release fails and leaves the existing
        // sessions and descriptor as they are.
        if( isInitialized() || desc == null || !desc.isValid() )
            return false;

        m_sessions = new ObjRecorder();
        // A clone is kept so later edits to the caller's descriptor fields do not change this
        // instance, though userobj is still shared by reference.
        m_desc = desc.clone();

        m_bInitialized = true;

        return true;
    }
    public  boolean     release()
    {
        if( !isInitialized() )
            return false;

        // 释放所有未释放的Session
        int x;
        // Each recorded session that is still begun is ended with end(true) before it is released;
        // null slots are skipped.
        for( x = 0; x < m_sessions.size(); x++ )
        {
            ASSession t = (ASSession)m_sessions.get(x);
            if( t != null )
            {
                if( t.isBegin() )
                    t.end(true);
                if( t.isInitialized() )
                    t.release();
            }
        }

        m_sessions = null;

        m_desc      = null;
        m_bInitialized = false;

        return true;
    }
    public  boolean     isInitialized()
    {
        return m_bInitialized;
    }
    public  ASDesc      getDesc()
    {
        if( !isInitialized() )
            return null;

        return m_desc;
    }
    public  ASSession   createSession(ASSessionDesc desc)
    {
        ASSession   ass = null;

        if( desc == null || !desc.isValid() )                // 无效的Session描述
            return null;
        if( !isInitialized() )
            return null;

        // 检查是否与已有Session冲突

        int x;
        // A new session is refused with null when conflictWith reports a clash with the descriptor
        // of any recorded session.
        for( x = 0; x < m_sessions.size(); x++ )
        {
            ASSession t = (ASSession)m_sessions.get(x);
            if( t != null )
            if( t.getDesc().conflictWith(desc) )
                return null;
        }

        // 创建Session

        switch( desc.method )
        {
            // SERVER and PC both map to ASSessionServer; a method not listed here leaves ass null,
            // so null is returned below.
            case LOCAL:
                ass = new ASSessionLocal(this);
                break;

            case SERVER:
            case PC:
                ass = new ASSessionServer(this);
                break;

            case CLOUD:
                ass = new ASSessionCloud(this);
                break;
        }

        if( ass == null )
            return null;

        // A session that fails to initialize is returned as null without being recorded, so
        // nothing needs to be popped.
        if( !ass.initialize(desc) )
            return null;

        // The slot index from push is stored on the concrete session so that releaseSession can
        // pop exactly this slot.
        int nIndex = m_sessions.push(ass);

        // setIndex is reached through a cast, so each case here must match the type chosen in the
        // first switch or a ClassCastException follows.
        switch( desc.method )
        {
            case LOCAL:
            {
                ASSessionLocal t = (ASSessionLocal)ass;
                t.setIndex(nIndex);
            }
                break;

            case SERVER:
            case PC:
            {
                ASSessionServer t = (ASSessionServer)ass;
                t.setIndex(nIndex);
            }
                break;

            case CLOUD:
            {
                ASSessionCloud t = (ASSessionCloud)ass;
                t.setIndex(nIndex);
            }
                break;
        }

        return ass;
    }
    public  boolean     releaseSession(ASSession session)
    {
        // Only sessions created by this instance are accepted; a session belonging to another AS
        // gets false and is left untouched.
        if( session == null || !session.isInitialized() || session.getAS() == null )
            return false;
        if( session.getAS() != this )
            return false;

        int nIndex = -1;

        switch( session.getDesc().method )
        {
            case LOCAL:
            {
                ASSessionLocal t = (ASSessionLocal)session;
                nIndex = t.getIndex();
            }
                break;

            case SERVER:
            case PC:
            {
                ASSessionServer t = (ASSessionServer)session;
                nIndex = t.getIndex();
            }
                break;

            case CLOUD:
            {
                ASSessionCloud t = (ASSessionCloud)session;
                nIndex = t.getIndex();
            }
                break;
        }

        // nIndex is still -1 when the session's method matches none of the cases.
        Assert.AST(nIndex != -1);
        // The slot is popped before the session is ended and released, so it is already off the
        // list when those calls run.
        m_sessions.pop(nIndex);

        if( session.isBegin() )
            session.end(true);

        session.release();

        return true;
    }
    public  static TreeMap<String,SectionSet>   getDbgSectionSet()
    {
        return m_dbgsections;
    }
    public  static void clearDbgSectionSet()
    {
        m_dbgsections.clear();
    }
    /**
     * All four descriptor checks must pass, otherwise false is returned before any instance or
     * session is created.
     */
    public  static boolean dumpDbgSectionSet(ASDesc descAS,ASSessionDesc descSession )
    {
        if( descAS == null )
            return false;
        if( !descAS.isValid() )
            return false;
        if( descSession == null )
            return false;
        if( !descSession.isValid() )
            return false;

        // A throwaway instance and session are used only to write the dump.
        AS          as              = new AS();
        as.initialize(descAS);

        ASSession   session         = as.createSession(descSession);
        session.begin();

        ASFileDesc descFile         = new ASFileDesc();
        descFile.reset();
        // ASFile.write compares the file name against this same literal before it records any
        // ranges.
        descFile.strFileName        = "WriteSectionInfo.txt";
        descFile.fr.bWrite           = true;
        descFile.fr.bRead            = false;
        descFile.fr.bSharedWrite     = false;
        descFile.fr.bSharedRead      = false;

        ASFile file = session.open(descFile);
        if( file != null )
        {
            // UTF8的BOM

            if( !file.writeByte((byte)0xEF) )
            {
                file.close();
                return false;
            }

            if( !file.writeByte((byte)0xBB) )
            {
                file.close();
                return false;
            }

            if( !file.writeByte((byte)0xBF) )
            {
                file.close();
                return false;
            }

            // For each key the output is the file name and CRLF, then one line per Sec with its b
            // and e joined by "->", then a blank line; TreeMap yields keys in ascending order. For
            // example, key "a.dat" with one Sec where b is 0 and e is 15 gives
            // "a.dat\r\n0->15\r\n\r\n".
            Iterator<Map.Entry<String, SectionSet>> it = m_dbgsections.entrySet().iterator();
            while( it.hasNext() )
            {
                Map.Entry<String, SectionSet>   entry   = it.next();
                String                          strKey  = entry.getKey();
                SectionSet                      ss      = entry.getValue();

                dumpDbgWriteString(file,strKey);
                dumpDbgWriteString(file,"\r\n");

                Iterator<Sec>   it2     = ss.iterator();
                while( it2.hasNext() )
                {
                    Sec s = it2.next();
                    String  strTemp = s.b + "->" + s.e + "\r\n";
                    dumpDbgWriteString(file,strTemp);
                }
                dumpDbgWriteString(file,"\r\n");
            }

            file.close();
        }

        // The session is ended here; releaseSession would otherwise end it itself if it were still
        // begun.
        session.end(true);
        as.releaseSession(session);
        as.release();

        return true;
    }
    /**
     * Encodes the string as UTF-8 and writes it. Any exception is caught here, so a failing string
     * does not stop the rest of the dump.
     */
    static private void dumpDbgWriteString(ASFile file, String str )
    {
        try
        {
            byte[] data = str.getBytes("utf-8");
            file.write(data,0,data.length);
        }
        catch(Exception e)
        {}
    }
}
