/*
 * Wraps an RC4 stream cipher implemented in a native library and exposes key building, data
 * transformation, reset and release. Each instance creates one RC4Context at construction and
 * passes it to every native call, so the native side keeps its cipher state against that context.
 * Callers build a key, feed data through Update, and finally call Release, which frees the context
 * before the crypter itself.
 */
package com.lorsalix.backuphelper.CoreLogic.Cryptology;

import com.lorsalix.backuphelper.Base.Common.PlatformTools;

/*************************************************************************************************************
* RC4 加密器，由本地层实现
*************************************************************************************************************/
@SuppressWarnings("JniMissingFunction")
public class RC4Crypter
{
    // Cyptologic Library
    //
    static {
        // Runs once, when the class is first initialized; if the library cannot be loaded,
        // loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary( PlatformTools.PATH_CRYPT_LIBS );
    }

    // Constants
    //
    private static final int MAGIC_LENGTH   = 256;              // 上下文大小

    // Member variables
    //
    private long                m_lCrypter;                     // 本地层的加解密器实例句柄
    /**
     * Created in the constructor and never replaced, so every call on one instance works on the
     * same native context.
     */
    private StreamContext       m_StreamContext;                // 流上下文

    /*********************************************************************************************************
    * 流上下文
    *********************************************************************************************************/
    class RC4Context extends StreamContext
    {
        // Instances variables
        //
        private long        m_lContext;           // 本地层上下文句柄

        // Constants
        //
        static final int    SIZE_CONTEXT_BUFFER  = 1024;            // 上下文环境容量

        // Methods
        //
        public RC4Context()                         { super(); }
    };

    /**
     * The context must exist before init runs, since init receives it along with MAGIC_LENGTH,
     * which is 256.
     */
    public RC4Crypter()                             { super(); m_StreamContext = new RC4Context(); init( m_StreamContext, MAGIC_LENGTH );    }

    // Methods
    //
    public void             Release()                                                   { releaseContext(m_StreamContext); release();   }                                           // 释放资源
    /**
     * Reads arrKeyData.length before the native call, so a null key throws NullPointerException in
     * Java; the whole array is used as the key.
     */
    public boolean          BuildKey(byte[] arrKeyData)                                 { return buildKey(m_StreamContext, arrKeyData, arrKeyData.length);  }                       // 生成密钥
    /**
     * Transforms nSize bytes from arrDataIn into arrDataOut; RC4 encryption and decryption are the
     * same operation, so one method serves both.
     */
    public boolean          Update(byte[] arrDataIn, byte[] arrDataOut, int nSize)      { return update(m_StreamContext, arrDataIn, arrDataOut, nSize);     }                       // 加解密数据
    public boolean          Reset()                                                     { return reset(m_StreamContext);                                    }                       // 重置加解密器

    // Native Methods
    //
    private native boolean  init(StreamContext context, int nContextSize);                                                  // 初始化
    private native void     release();                                                                                      // 释放资源
    private native boolean  buildKey(StreamContext context, byte[] arrKeyData, int nKeySize);                               // 生成密钥
    private native boolean  checkValid(StreamContext context);                                                              // 检测上下文是否合法
    private native int      getContext(StreamContext context, byte[] arrBuffer, int nSize);                                 // 导出上下文
    private native boolean  setContext(StreamContext context, byte[] arrBuffer, int nSize);                                 // 导入上下文
    private native boolean  update(StreamContext context, byte[] arrDataIn, byte[] arrDataOut, int nSize);                  // 加解密数据
    private native boolean  reset(StreamContext context);                                                                   // 重置加解密器
    private native void     releaseContext(StreamContext context);                                                          // 释放上下文
};
