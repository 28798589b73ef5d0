/*
 * Stand-in for libcrypt, the native half of CoreLogic/Cryptology/RC4Crypter, which is not in the
 * tree: RC4 (the published algorithm) kept per StreamContext.
 *
 *   init            makes the crypter (RC4Crypter.m_lCrypter) and the context's state
 *                   (RC4Context.m_lContext); the context size is RC4's 256-byte state.
 *   buildKey        schedules the key and starts the stream (as in RC4, a key's bytes past the
 *                   256th do not count).
 *   update          XORs nSize bytes of the stream into the data; one routine encrypts and
 *                   decrypts, and in and out may be the same array.
 *   reset           starts the stream again from the key.
 *   getContext      exports the state into a buffer: the 256-byte permutation, i, j, the key
 *                   length (2 bytes, little-endian) and the key; returns the bytes written, or -1.
 *   setContext      imports a state exported so; the stream goes on from where it was.
 *   checkValid      the context has a key and a well-formed state.
 *   releaseContext, release   free the context and the crypter.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define CRYPTER     "com/lorsalix/backuphelper/CoreLogic/Cryptology/RC4Crypter"
#define CONTEXT     "com/lorsalix/backuphelper/CoreLogic/Cryptology/RC4Crypter$RC4Context"
#define STATE_SIZE  256
#define EXPORT_HEAD (STATE_SIZE + 2 + 2)

typedef struct {
    jint            nContextSize;
} rc4_crypter;

typedef struct {
    unsigned char   s[STATE_SIZE];
    unsigned char   i;
    unsigned char   j;
    int             nKey;                           /* 0 until a key is built */
    unsigned char   key[STATE_SIZE];
} rc4_context;

static jfieldID handleField(JNIEnv *env, const char *cls, const char *name)
{
    jclass   c  = (*env)->FindClass(env, cls);
    jfieldID id = c != NULL ? (*env)->GetFieldID(env, c, name, "J") : NULL;
    (*env)->DeleteLocalRef(env, c);
    return id;
}

static int isContext(JNIEnv *env, jobject context)
{
    jclass c = (*env)->FindClass(env, CONTEXT);
    int    b = context != NULL && (*env)->IsInstanceOf(env, context, c);
    (*env)->DeleteLocalRef(env, c);
    return b;
}

static rc4_context *contextOf(JNIEnv *env, jobject context)
{
    if (!isContext(env, context))
        return NULL;
    return (rc4_context *)(intptr_t)(*env)->GetLongField(env, context, handleField(env, CONTEXT, "m_lContext"));
}

static void schedule(rc4_context *ctx)
{
    int           n;
    unsigned char j = 0;

    for (n = 0; n < STATE_SIZE; ++n)
        ctx->s[n] = (unsigned char)n;
    for (n = 0; n < STATE_SIZE; ++n)
    {
        unsigned char t;
        j = (unsigned char)(j + ctx->s[n] + ctx->key[n % ctx->nKey]);
        t = ctx->s[n];
        ctx->s[n] = ctx->s[j];
        ctx->s[j] = t;
    }
    ctx->i = 0;
    ctx->j = 0;
}

static int isPermutation(const unsigned char *s)
{
    unsigned char seen[STATE_SIZE] = { 0 };
    int           n;

    for (n = 0; n < STATE_SIZE; ++n)
    {
        if (seen[s[n]])
            return 0;
        seen[s[n]] = 1;
    }
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_CoreLogic_Cryptology_RC4Crypter_init(
    JNIEnv *env, jobject self, jobject context, jint nContextSize)
{
    jfieldID     idCrypter = handleField(env, CRYPTER, "m_lCrypter");
    jfieldID     idContext = handleField(env, CONTEXT, "m_lContext");
    rc4_crypter *crypter;
    rc4_context *ctx;

    if (nContextSize != STATE_SIZE || !isContext(env, context) || contextOf(env, context) != NULL)
        return JNI_FALSE;
    crypter = (rc4_crypter *)(intptr_t)(*env)->GetLongField(env, self, idCrypter);
    if (crypter == NULL)
    {
        if ((crypter = calloc(1, sizeof(rc4_crypter))) == NULL)
            return JNI_FALSE;
        crypter->nContextSize = nContextSize;
        (*env)->SetLongField(env, self, idCrypter, (jlong)(intptr_t)crypter);
    }
    if ((ctx = calloc(1, sizeof(rc4_context))) == NULL)
        return JNI_FALSE;
    (*env)->SetLongField(env, context, idContext, (jlong)(intptr_t)ctx);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_lorsalix_backuphelper_CoreLogic_Cryptology_RC4Crypter_release(JNIEnv *env, jobject self)
{
    jfieldID id = handleField(env, CRYPTER, "m_lCrypter");
    free((rc4_crypter *)(intptr_t)(*env)->GetLongField(env, self, id));
    (*env)->SetLongField(env, self, id, 0);
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_CoreLogic_Cryptology_RC4Crypter_buildKey(
    JNIEnv *env, jobject self, jobject context, jbyteArray arrKeyData, jint nKeySize)
{
    rc4_context *ctx = contextOf(env, context);

    if (ctx == NULL || arrKeyData == NULL || nKeySize <= 0 || nKeySize > (*env)->GetArrayLength(env, arrKeyData))
        return JNI_FALSE;
    if (nKeySize > STATE_SIZE)                      /* the schedule reads no further */
        nKeySize = STATE_SIZE;
    (*env)->GetByteArrayRegion(env, arrKeyData, 0, nKeySize, (jbyte *)ctx->key);
    ctx->nKey = nKeySize;
    schedule(ctx);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_CoreLogic_Cryptology_RC4Crypter_checkValid(
    JNIEnv *env, jobject self, jobject context)
{
    rc4_context *ctx = contextOf(env, context);
    return ctx != NULL && ctx->nKey > 0 && isPermutation(ctx->s);
}

JNIEXPORT jint JNICALL Java_com_lorsalix_backuphelper_CoreLogic_Cryptology_RC4Crypter_getContext(
    JNIEnv *env, jobject self, jobject context, jbyteArray arrBuffer, jint nSize)
{
    rc4_context  *ctx = contextOf(env, context);
    unsigned char out[EXPORT_HEAD + STATE_SIZE];
    jint          nOut;

    if (ctx == NULL || ctx->nKey == 0 || arrBuffer == NULL)
        return -1;
    nOut = EXPORT_HEAD + ctx->nKey;
    if (nSize < nOut || nSize > (*env)->GetArrayLength(env, arrBuffer))
        return -1;
    memcpy(out, ctx->s, STATE_SIZE);
    out[STATE_SIZE]     = ctx->i;
    out[STATE_SIZE + 1] = ctx->j;
    out[STATE_SIZE + 2] = (unsigned char)(ctx->nKey & 0xFF);
    out[STATE_SIZE + 3] = (unsigned char)(ctx->nKey >> 8);
    memcpy(out + EXPORT_HEAD, ctx->key, (size_t)ctx->nKey);
    (*env)->SetByteArrayRegion(env, arrBuffer, 0, nOut, (jbyte *)out);
    return nOut;
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_CoreLogic_Cryptology_RC4Crypter_setContext(
    JNIEnv *env, jobject self, jobject context, jbyteArray arrBuffer, jint nSize)
{
    rc4_context  *ctx = contextOf(env, context);
    unsigned char in[EXPORT_HEAD + STATE_SIZE];
    int           nKey;

    if (ctx == NULL || arrBuffer == NULL || nSize < EXPORT_HEAD || nSize > (*env)->GetArrayLength(env, arrBuffer))
        return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, arrBuffer, 0, EXPORT_HEAD, (jbyte *)in);
    nKey = in[STATE_SIZE + 2] | in[STATE_SIZE + 3] << 8;
    if (nKey <= 0 || nKey > STATE_SIZE || nSize < EXPORT_HEAD + nKey || !isPermutation(in))
        return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, arrBuffer, EXPORT_HEAD, nKey, (jbyte *)in + EXPORT_HEAD);
    memcpy(ctx->s, in, STATE_SIZE);
    ctx->i    = in[STATE_SIZE];
    ctx->j    = in[STATE_SIZE + 1];
    ctx->nKey = nKey;
    memcpy(ctx->key, in + EXPORT_HEAD, (size_t)nKey);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_CoreLogic_Cryptology_RC4Crypter_update(
    JNIEnv *env, jobject self, jobject context, jbyteArray arrDataIn, jbyteArray arrDataOut, jint nSize)
{
    rc4_context   *ctx = contextOf(env, context);
    unsigned char *data;
    jint           n;

    if (ctx == NULL || ctx->nKey == 0 || arrDataIn == NULL || arrDataOut == NULL || nSize < 0 ||
        nSize > (*env)->GetArrayLength(env, arrDataIn) || nSize > (*env)->GetArrayLength(env, arrDataOut))
        return JNI_FALSE;
    if (nSize == 0)
        return JNI_TRUE;
    if ((data = malloc((size_t)nSize)) == NULL)
        return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, arrDataIn, 0, nSize, (jbyte *)data);
    for (n = 0; n < nSize; ++n)
    {
        unsigned char t;
        ctx->i = (unsigned char)(ctx->i + 1);
        ctx->j = (unsigned char)(ctx->j + ctx->s[ctx->i]);
        t = ctx->s[ctx->i];
        ctx->s[ctx->i] = ctx->s[ctx->j];
        ctx->s[ctx->j] = t;
        data[n] ^= ctx->s[(unsigned char)(ctx->s[ctx->i] + ctx->s[ctx->j])];
    }
    (*env)->SetByteArrayRegion(env, arrDataOut, 0, nSize, (jbyte *)data);
    free(data);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_CoreLogic_Cryptology_RC4Crypter_reset(
    JNIEnv *env, jobject self, jobject context)
{
    rc4_context *ctx = contextOf(env, context);

    if (ctx == NULL || ctx->nKey == 0)
        return JNI_FALSE;
    schedule(ctx);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_lorsalix_backuphelper_CoreLogic_Cryptology_RC4Crypter_releaseContext(
    JNIEnv *env, jobject self, jobject context)
{
    rc4_context *ctx = contextOf(env, context);

    if (ctx == NULL)
        return;
    memset(ctx, 0, sizeof(*ctx));
    free(ctx);
    (*env)->SetLongField(env, context, handleField(env, CONTEXT, "m_lContext"), 0);
}
