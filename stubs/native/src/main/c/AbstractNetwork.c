/*
 * Stand-in for libAbstractNetwork, the native half of Base/AbstractNetwork (AN, ANLink, ANDesc,
 * ANLinkDesc), which is not in the tree. It gives the app what its Java callers use:
 *
 *   AN       initialize/release, begin/end/isBegin/isInitialized, flush, createLink/releaseLink,
 *            getDesc.
 *   ANLink   send, recv (never blocks: the byte count, 0 when nothing is there, -1 on a fault;
 *            it fills the peer's ANAddress), flush, getDesc.
 *   ANDesc, ANLinkDesc   reset (the defaults their fields show) and check.
 *
 * Links:
 *   ALF_UDP  one message a datagram, nothing added; bound to m_selfAddr (ip 0 any address,
 *            port 0 any port).
 *   ALF_TCP  listens on m_selfAddr and accepts; send to a peer it has no connection with
 *            connects to it. Every message is framed as a 4-byte little-endian length and the
 *            bytes, so one send is one recv. onConnect, onConnectFailed and onDisconnect of
 *            m_callback are called as connections come and go.
 *   ALF_MEM  messages between memory links of this process, addressed by their m_selfAddr.
 * Every message received is also shown to m_callback.onRecv. Sends go out at once (no send
 * cache is kept), so flush has nothing to push.
 *
 * ANAddress: m_ip holds the first octet in its lowest byte; m_port is the port number.
 * The link's getDesc gives a copy of the ANLinkDesc it was made with.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define PKG                 "com/lorsalix/backuphelper/Base/AbstractNetwork/"
#define ALF_MEM             0                       /* ordinals of ANLinkDesc.AN_LINK_FUNCTION */
#define ALF_UDP             1
#define ALF_TCP             2
#define TCP_HEADER          4
#define TCP_MAX_MSG         (64 * 1024 * 1024)      /* a longer frame means a broken stream */
#define TCP_SEND_WAIT_MS    10000
#define UDP_RCVBUF          (8 * 1024 * 1024)       /* the system caps it (net.core.rmem_max) */

typedef struct an_msg {                             /* a message waiting in a memory link */
    jint            ip;
    jshort          port;
    int             size;
    struct an_msg  *next;
    unsigned char   data[];
} an_msg;

typedef struct an_conn {                            /* one TCP connection of a link */
    int             fd;
    jint            ip;                             /* peer */
    jshort          port;
    int             bClosed;
    unsigned char  *buf;                            /* bytes read, not yet handed out */
    size_t          len;
    size_t          cap;
    struct an_conn *next;
} an_conn;

typedef struct an_link {
    struct an_net  *an;
    int             alf;
    int             fd;                             /* UDP socket or TCP listening socket */
    jint            ip;                             /* m_selfAddr; a memory link is given a port for 0 */
    jshort          port;
    jobject         jlink;                          /* global refs: the Java ANLink, its desc */
    jobject         jdesc;
    pthread_mutex_t lock;                           /* TCP connections, memory queue */
    an_conn        *conns;
    an_msg         *head;
    an_msg         *tail;
    struct an_link *next;                           /* in its AN */
    struct an_link *nextMem;                        /* among all memory links */
} an_link;

typedef struct an_net {
    jobject         jan;
    jchar           bMultiThread;
    jint            uWorkThreadCount;
    int             bBegin;
    an_link        *links;
} an_net;

/* Calls take it shared; release and releaseLink take it alone, so no call runs on freed memory. */
static pthread_rwlock_t g_lock = PTHREAD_RWLOCK_INITIALIZER;
static an_link         *g_memLinks;
static jshort           g_memNextPort = 1;

/* ---------------------------------------------------------------------------------------------- */
/*                                      Java side helpers                                         */
/* ---------------------------------------------------------------------------------------------- */

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass   cls = (*env)->GetObjectClass(env, obj);
    jfieldID id  = (*env)->GetFieldID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static jlong getHandle(JNIEnv *env, jobject obj, const char *cls, const char *name)
{
    jclass   c  = (*env)->FindClass(env, cls);
    jfieldID id = (*env)->GetFieldID(env, c, name, "J");
    (*env)->DeleteLocalRef(env, c);
    return (*env)->GetLongField(env, obj, id);
}

static void setHandle(JNIEnv *env, jobject obj, const char *cls, const char *name, jlong value)
{
    jclass   c  = (*env)->FindClass(env, cls);
    jfieldID id = (*env)->GetFieldID(env, c, name, "J");
    (*env)->DeleteLocalRef(env, c);
    (*env)->SetLongField(env, obj, id, value);
}

static jobject newObject(JNIEnv *env, const char *cls)
{
    jclass    c   = (*env)->FindClass(env, cls);
    jmethodID ctr = (*env)->GetMethodID(env, c, "<init>", "()V");
    jobject   obj = (*env)->NewObject(env, c, ctr);
    (*env)->DeleteLocalRef(env, c);
    return obj;
}

static jobject enumValue(JNIEnv *env, const char *cls, const char *name)
{
    char     sig[160];
    jclass   c = (*env)->FindClass(env, cls);
    jobject  v;
    snprintf(sig, sizeof(sig), "L%s;", cls);
    v = (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, name, sig));
    (*env)->DeleteLocalRef(env, c);
    return v;
}

static jint ordinal(JNIEnv *env, jobject e)
{
    jclass    c   = (*env)->FindClass(env, "java/lang/Enum");
    jmethodID ord = (*env)->GetMethodID(env, c, "ordinal", "()I");
    (*env)->DeleteLocalRef(env, c);
    return (*env)->CallIntMethod(env, e, ord);
}

static jobject objField(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    return (*env)->GetObjectField(env, obj, field(env, obj, name, sig));
}

static jint intField(JNIEnv *env, jobject obj, const char *name)
{
    return (*env)->GetIntField(env, obj, field(env, obj, name, "I"));
}

static void setIntField(JNIEnv *env, jobject obj, const char *name, jint value)
{
    (*env)->SetIntField(env, obj, field(env, obj, name, "I"), value);
}

static void getAddress(JNIEnv *env, jobject addr, jint *ip, jshort *port)
{
    *ip   = (*env)->GetIntField(env, addr, field(env, addr, "m_ip", "I"));
    *port = (*env)->GetShortField(env, addr, field(env, addr, "m_port", "S"));
}

static void setAddress(JNIEnv *env, jobject addr, jint ip, jshort port)
{
    (*env)->SetIntField(env, addr, field(env, addr, "m_ip", "I"), ip);
    (*env)->SetShortField(env, addr, field(env, addr, "m_port", "S"), port);
}

static jobject newAddress(JNIEnv *env, jint ip, jshort port)
{
    jobject addr = newObject(env, PKG "ANAddress");
    setAddress(env, addr, ip, port);
    return addr;
}

/* Tells the link's m_callback of an event: onConnect, onConnectFailed, onDisconnect, onRecv. It
 * runs on the thread in recv or send, which holds the link; it must not release the link or its AN. */
static void notify(JNIEnv *env, an_link *link, const char *event, jint ip, jshort port,
                   jbyteArray buffer, jint offset, jint size)
{
    jobject   cb = objField(env, link->jdesc, "m_callback", "L" PKG "ANLinkCallBack;");
    jobject   addr;
    jclass    cls;
    jmethodID m;

    if (cb == NULL)
        return;
    addr = newAddress(env, ip, port);
    cls  = (*env)->FindClass(env, PKG "ANLinkCallBack");
    if (buffer == NULL)
    {
        m = (*env)->GetMethodID(env, cls, event, "(L" PKG "AN;L" PKG "ANAddress;)Z");
        (*env)->CallBooleanMethod(env, cb, m, link->an->jan, addr);
    }
    else
    {
        m = (*env)->GetMethodID(env, cls, event, "(L" PKG "AN;L" PKG "ANAddress;[BII)Z");
        (*env)->CallBooleanMethod(env, cb, m, link->an->jan, addr, buffer, offset, size);
    }
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);             /* a throwing callback must not end the call */
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, addr);
    (*env)->DeleteLocalRef(env, cb);
}

/* ---------------------------------------------------------------------------------------------- */
/*                                       Socket helpers                                           */
/* ---------------------------------------------------------------------------------------------- */

static void toSockaddr(jint ip, jshort port, struct sockaddr_in *sa)
{
    unsigned char b[4] = { ip & 0xFF, (ip >> 8) & 0xFF, (ip >> 16) & 0xFF, (ip >> 24) & 0xFF };
    memset(sa, 0, sizeof(*sa));
    sa->sin_family = AF_INET;
    memcpy(&sa->sin_addr.s_addr, b, 4);
    sa->sin_port   = htons((uint16_t)port);
}

static void fromSockaddr(const struct sockaddr_in *sa, jint *ip, jshort *port)
{
    const unsigned char *b = (const unsigned char *)&sa->sin_addr.s_addr;
    *ip   = (jint)((uint32_t)b[0] | (uint32_t)b[1] << 8 | (uint32_t)b[2] << 16 | (uint32_t)b[3] << 24);
    *port = (jshort)ntohs(sa->sin_port);
}

static int openSocket(an_link *link)
{
    struct sockaddr_in sa;
    int                one    = 1;
    int                rcvbuf = UDP_RCVBUF;
    int                fd     = socket(AF_INET, (link->alf == ALF_TCP ? SOCK_STREAM : SOCK_DGRAM) | SOCK_CLOEXEC, 0);

    if (fd < 0)
        return -1;
    if (link->alf == ALF_TCP)
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    else
    {
        setsockopt(fd, SOL_SOCKET, SO_BROADCAST, &one, sizeof(one));
        /* datagrams that find the receive buffer full are lost, and callers poll it: as deep as
           the system allows */
        setsockopt(fd, SOL_SOCKET, SO_RCVBUF, &rcvbuf, sizeof(rcvbuf));
    }
    toSockaddr(link->ip, link->port, &sa);
    if (bind(fd, (struct sockaddr *)&sa, sizeof(sa)) != 0 ||
        (link->alf == ALF_TCP && listen(fd, 16) != 0) ||
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK) != 0)
    {
        close(fd);
        return -1;
    }
    link->fd = fd;
    return 0;
}

static an_conn *addConn(an_link *link, int fd, jint ip, jshort port)
{
    an_conn *c   = calloc(1, sizeof(an_conn));
    int      one = 1;

    if (c == NULL)
    {
        close(fd);
        return NULL;
    }
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    c->fd   = fd;
    c->ip   = ip;
    c->port = port;
    c->next = link->conns;
    link->conns = c;
    return c;
}

static void freeConn(an_conn *c)
{
    close(c->fd);
    free(c->buf);
    free(c);
}

/* Writes all of data, waiting while the socket's buffer is full. */
static int writeAll(int fd, const unsigned char *data, size_t size)
{
    while (size > 0)
    {
        ssize_t n = send(fd, data, size, MSG_NOSIGNAL);
        if (n > 0)
        {
            data += n;
            size -= (size_t)n;
        }
        else if (n < 0 && (errno == EAGAIN || errno == EWOULDBLOCK))
        {
            struct pollfd p = { fd, POLLOUT, 0 };
            if (poll(&p, 1, TCP_SEND_WAIT_MS) <= 0)
                return -1;
        }
        else if (n < 0 && errno == EINTR)
            continue;
        else
            return -1;
    }
    return 0;
}

/* Reads what a connection has; marks it closed at its end or on an error. */
static void readConn(an_conn *c)
{
    while (!c->bClosed)
    {
        ssize_t n;
        if (c->cap - c->len < 65536)
        {
            size_t         cap = c->cap * 2 + 65536;
            unsigned char *buf = realloc(c->buf, cap);
            if (buf == NULL)
            {
                c->bClosed = 1;
                break;
            }
            c->buf = buf;
            c->cap = cap;
        }
        n = recv(c->fd, c->buf + c->len, c->cap - c->len, 0);
        if (n > 0)
            c->len += (size_t)n;
        else if (n < 0 && errno == EINTR)
            continue;
        else
        {
            if (n == 0 || (errno != EAGAIN && errno != EWOULDBLOCK))
                c->bClosed = 1;
            break;
        }
    }
}

/* Whether a whole message is at the head of c's bytes; *pn gets its length. */
static int frameReady(an_conn *c, uint32_t *pn)
{
    uint32_t n;
    if (c->len < TCP_HEADER)
        return 0;
    n = (uint32_t)c->buf[0] | (uint32_t)c->buf[1] << 8 | (uint32_t)c->buf[2] << 16 | (uint32_t)c->buf[3] << 24;
    if (n > TCP_MAX_MSG)
    {
        c->bClosed = 1;
        c->len     = 0;
        return 0;
    }
    *pn = n;
    return c->len - TCP_HEADER >= n;
}

/* ---------------------------------------------------------------------------------------------- */
/*                                        Links                                                   */
/* ---------------------------------------------------------------------------------------------- */

static an_link *linkOf(JNIEnv *env, jobject jlink)
{
    return (an_link *)(intptr_t)getHandle(env, jlink, PKG "ANLink", "m_link");
}

static an_net *netOf(JNIEnv *env, jobject jan)
{
    return (an_net *)(intptr_t)getHandle(env, jan, PKG "AN", "m_an");
}

static void freeLink(JNIEnv *env, an_link *link)
{
    an_link **pp;

    for (pp = &link->an->links; *pp != NULL; pp = &(*pp)->next)
        if (*pp == link)
        {
            *pp = link->next;
            break;
        }
    for (pp = &g_memLinks; *pp != NULL; pp = &(*pp)->nextMem)
        if (*pp == link)
        {
            *pp = link->nextMem;
            break;
        }
    while (link->conns != NULL)
    {
        an_conn *c  = link->conns;
        link->conns = c->next;
        freeConn(c);
    }
    while (link->head != NULL)
    {
        an_msg *m  = link->head;
        link->head = m->next;
        free(m);
    }
    if (link->fd >= 0)
        close(link->fd);
    setHandle(env, link->jlink, PKG "ANLink", "m_link", 0);
    (*env)->DeleteGlobalRef(env, link->jlink);
    (*env)->DeleteGlobalRef(env, link->jdesc);
    pthread_mutex_destroy(&link->lock);
    free(link);
}

static jboolean descCheck(JNIEnv *env, jobject desc)
{
    jobject alf   = objField(env, desc, "m_alf", "L" PKG "ANLinkDesc$AN_LINK_FUNCTION;");
    jobject self  = objField(env, desc, "m_selfAddr", "L" PKG "ANAddress;");
    jobject smode = objField(env, desc, "m_smode", "L" PKG "ANLinkDesc$AN_LINK_MODE;");
    jobject rmode = objField(env, desc, "m_rmode", "L" PKG "ANLinkDesc$AN_LINK_MODE;");

    return alf != NULL && self != NULL && smode != NULL && rmode != NULL &&
           intField(env, desc, "m_nMaxSocketCount") > 0 &&
           intField(env, desc, "m_nSocketRecycleTime") >= 0 &&
           intField(env, desc, "m_nSendDataCacheSize") >= 0 &&
           intField(env, desc, "m_nSendDataCacheTime") >= 0 &&
           intField(env, desc, "m_nRecvDataCacheSize") >= 0 &&
           intField(env, desc, "m_nRecvDataCacheTime") >= 0 &&
           intField(env, desc, "m_nMaxMsgSize") > 0;
}

static jint recvUdp(JNIEnv *env, an_link *link, jobject address, jbyteArray buffer, jint offset, jint size)
{
    struct sockaddr_in sa;
    socklen_t          len = sizeof(sa);
    unsigned char     *data;
    jint               ip;
    jshort             port;
    ssize_t            n = recv(link->fd, NULL, 0, MSG_DONTWAIT | MSG_PEEK | MSG_TRUNC);

    if (n < 0)
        return (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR) ? 0 : -1;
    data = malloc(n > 0 ? (size_t)n : 1);
    if (data == NULL)
        return -1;
    n = recvfrom(link->fd, data, n > 0 ? (size_t)n : 1, MSG_DONTWAIT | MSG_TRUNC, (struct sockaddr *)&sa, &len);
    if (n <= 0 || n > size)                         /* empty, or too long for the buffer: dropped */
    {
        free(data);
        return n == 0 ? 0 : -1;
    }
    fromSockaddr(&sa, &ip, &port);
    (*env)->SetByteArrayRegion(env, buffer, offset, (jsize)n, (jbyte *)data);
    free(data);
    setAddress(env, address, ip, port);
    notify(env, link, "onRecv", ip, port, buffer, offset, (jint)n);
    return (jint)n;
}

static jint recvTcp(JNIEnv *env, an_link *link, jobject address, jbyteArray buffer, jint offset, jint size)
{
    an_conn **pp;
    an_conn  *c;
    jint      nRecv = 0;

    pthread_mutex_lock(&link->lock);

    /* Takes in whoever has connected. */
    for (;;)
    {
        struct sockaddr_in sa;
        socklen_t          len = sizeof(sa);
        jint               ip;
        jshort             port;
        int                fd = accept4(link->fd, (struct sockaddr *)&sa, &len, SOCK_CLOEXEC);
        if (fd < 0)
            break;
        fromSockaddr(&sa, &ip, &port);
        if (addConn(link, fd, ip, port) != NULL)
            notify(env, link, "onConnect", ip, port, NULL, 0, 0);
    }

    /* Hands out the first whole message, then puts its connection last, so every peer is served. */
    for (pp = &link->conns; *pp != NULL; pp = &(*pp)->next)
    {
        uint32_t n;
        c = *pp;
        readConn(c);
        if (!frameReady(c, &n))
            continue;
        if (n <= (uint32_t)size)
        {
            (*env)->SetByteArrayRegion(env, buffer, offset, (jsize)n, (jbyte *)c->buf + TCP_HEADER);
            nRecv = (jint)n;                        /* an empty message gives 0, as nothing */
        }
        else
            nRecv = -1;                             /* too long for the buffer: dropped */
        memmove(c->buf, c->buf + TCP_HEADER + n, c->len - TCP_HEADER - n);
        c->len -= TCP_HEADER + n;
        *pp = c->next;
        c->next = NULL;
        for (pp = &link->conns; *pp != NULL; pp = &(*pp)->next)
            ;
        *pp = c;
        if (nRecv > 0)
        {
            setAddress(env, address, c->ip, c->port);
            notify(env, link, "onRecv", c->ip, c->port, buffer, offset, nRecv);
        }
        break;
    }

    /* Drops the connections that have ended and hold no whole message. */
    for (pp = &link->conns; *pp != NULL; )
    {
        uint32_t n;
        c = *pp;
        if (c->bClosed && !frameReady(c, &n))
        {
            *pp = c->next;
            notify(env, link, "onDisconnect", c->ip, c->port, NULL, 0, 0);
            freeConn(c);
        }
        else
            pp = &c->next;
    }

    pthread_mutex_unlock(&link->lock);
    return nRecv;
}

static jint recvMem(JNIEnv *env, an_link *link, jobject address, jbyteArray buffer, jint offset, jint size)
{
    an_msg *m;
    jint    nRecv;

    pthread_mutex_lock(&link->lock);
    m = link->head;
    if (m != NULL)
    {
        link->head = m->next;
        if (link->head == NULL)
            link->tail = NULL;
    }
    pthread_mutex_unlock(&link->lock);
    if (m == NULL)
        return 0;
    nRecv = m->size <= size ? m->size : -1;
    if (nRecv > 0)
    {
        (*env)->SetByteArrayRegion(env, buffer, offset, nRecv, (jbyte *)m->data);
        setAddress(env, address, m->ip, m->port);
        notify(env, link, "onRecv", m->ip, m->port, buffer, offset, nRecv);
    }
    free(m);
    return nRecv;
}

static jboolean sendUdp(an_link *link, jint ip, jshort port, const unsigned char *data, jint size)
{
    struct sockaddr_in sa;
    toSockaddr(ip, port, &sa);
    return sendto(link->fd, data, (size_t)size, 0, (struct sockaddr *)&sa, sizeof(sa)) == size;
}

static jboolean sendTcp(JNIEnv *env, an_link *link, jint ip, jshort port, const unsigned char *data, jint size)
{
    unsigned char header[TCP_HEADER] = { size & 0xFF, (size >> 8) & 0xFF, (size >> 16) & 0xFF, (size >> 24) & 0xFF };
    an_conn      *c;
    jboolean      bResult = JNI_FALSE;

    pthread_mutex_lock(&link->lock);
    for (c = link->conns; c != NULL; c = c->next)
        if (c->ip == ip && c->port == port && !c->bClosed)
            break;
    if (c == NULL)
    {
        struct sockaddr_in sa;
        int                fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
        toSockaddr(ip, port, &sa);
        if (fd >= 0 && connect(fd, (struct sockaddr *)&sa, sizeof(sa)) == 0)
        {
            if ((c = addConn(link, fd, ip, port)) != NULL)
                notify(env, link, "onConnect", ip, port, NULL, 0, 0);
        }
        else
        {
            if (fd >= 0)
                close(fd);
            notify(env, link, "onConnectFailed", ip, port, NULL, 0, 0);
        }
    }
    if (c != NULL)
    {
        if (writeAll(c->fd, header, TCP_HEADER) == 0 && writeAll(c->fd, data, (size_t)size) == 0)
            bResult = JNI_TRUE;
        else
            c->bClosed = 1;                         /* recv reports it gone */
    }
    pthread_mutex_unlock(&link->lock);
    return bResult;
}

/* Port 0 of a memory link: the next port no memory link holds. */
static jshort freeMemPort(void)
{
    for (;;)
    {
        an_link *l;
        jshort   port = g_memNextPort;
        g_memNextPort = (jshort)(port == -1 ? 1 : port + 1);
        for (l = g_memLinks; l != NULL && l->port != port; l = l->nextMem)
            ;
        if (l == NULL)
            return port;
    }
}

static jboolean sendMem(an_link *link, jint ip, jshort port, const unsigned char *data, jint size)
{
    an_link *to;
    an_msg  *m;

    for (to = g_memLinks; to != NULL; to = to->nextMem)
        if (to->port == port && (to->ip == 0 || to->ip == ip))
            break;
    if (to == NULL || (m = malloc(sizeof(an_msg) + (size_t)size)) == NULL)
        return JNI_FALSE;
    m->ip   = link->ip;
    m->port = link->port;
    m->size = size;
    m->next = NULL;
    memcpy(m->data, data, (size_t)size);
    pthread_mutex_lock(&to->lock);
    if (to->tail != NULL)
        to->tail->next = m;
    else
        to->head = m;
    to->tail = m;
    pthread_mutex_unlock(&to->lock);
    return JNI_TRUE;
}

/* ---------------------------------------------------------------------------------------------- */
/*                                        ANDesc                                                  */
/* ---------------------------------------------------------------------------------------------- */

JNIEXPORT void JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_ANDesc_reset(JNIEnv *env, jobject self)
{
    (*env)->SetCharField(env, self, field(env, self, "m_bMultiThread", "C"), 1);
    setIntField(env, self, "m_uWorkThreadCount", 2);
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_ANDesc_check(JNIEnv *env, jobject self)
{
    return intField(env, self, "m_uWorkThreadCount") > 0;
}

/* ---------------------------------------------------------------------------------------------- */
/*                                        ANLinkDesc                                              */
/* ---------------------------------------------------------------------------------------------- */

JNIEXPORT void JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_ANLinkDesc_reset(JNIEnv *env, jobject self)
{
    jobject sync = enumValue(env, PKG "ANLinkDesc$AN_LINK_MODE", "ALM_SYNC");

    (*env)->SetObjectField(env, self, field(env, self, "m_alf", "L" PKG "ANLinkDesc$AN_LINK_FUNCTION;"),
                           enumValue(env, PKG "ANLinkDesc$AN_LINK_FUNCTION", "ALF_UDP"));
    (*env)->SetCharField(env, self, field(env, self, "m_bRecvIsOrderly", "C"), 1);
    (*env)->SetObjectField(env, self, field(env, self, "m_selfAddr", "L" PKG "ANAddress;"), newObject(env, PKG "ANAddress"));
    setIntField(env, self, "m_nMaxSocketCount", 10000);
    setIntField(env, self, "m_nSocketRecycleTime", 10);
    setIntField(env, self, "m_nSendDataCacheSize", 512);
    setIntField(env, self, "m_nSendDataCacheTime", 1000);
    setIntField(env, self, "m_nRecvDataCacheSize", 512);
    setIntField(env, self, "m_nRecvDataCacheTime", 1000);
    (*env)->SetObjectField(env, self, field(env, self, "m_callback", "L" PKG "ANLinkCallBack;"), NULL);
    (*env)->SetObjectField(env, self, field(env, self, "m_compresscb", "L" PKG "ANLinkCompressCallBack;"), NULL);
    (*env)->SetObjectField(env, self, field(env, self, "m_encryptioncb", "L" PKG "ANLinkEncryptionCallBack;"), NULL);
    (*env)->SetObjectField(env, self, field(env, self, "m_smode", "L" PKG "ANLinkDesc$AN_LINK_MODE;"), sync);
    (*env)->SetObjectField(env, self, field(env, self, "m_rmode", "L" PKG "ANLinkDesc$AN_LINK_MODE;"), sync);
    setIntField(env, self, "m_nMaxMsgSize", 562);
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_ANLinkDesc_check(JNIEnv *env, jobject self)
{
    return descCheck(env, self);
}

/* ---------------------------------------------------------------------------------------------- */
/*                                        AN                                                      */
/* ---------------------------------------------------------------------------------------------- */

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_AN_initialize(JNIEnv *env, jobject self, jobject desc)
{
    an_net  *an;
    jboolean bResult = JNI_FALSE;

    pthread_rwlock_wrlock(&g_lock);
    if (netOf(env, self) == NULL && desc != NULL &&
        Java_com_lorsalix_backuphelper_Base_AbstractNetwork_ANDesc_check(env, desc) &&
        (an = calloc(1, sizeof(an_net))) != NULL)
    {
        an->jan              = (*env)->NewGlobalRef(env, self);
        an->bMultiThread     = (*env)->GetCharField(env, desc, field(env, desc, "m_bMultiThread", "C"));
        an->uWorkThreadCount = intField(env, desc, "m_uWorkThreadCount");
        setHandle(env, self, PKG "AN", "m_an", (jlong)(intptr_t)an);
        bResult = JNI_TRUE;
    }
    pthread_rwlock_unlock(&g_lock);
    return bResult;
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_AN_release(JNIEnv *env, jobject self)
{
    an_net *an;

    pthread_rwlock_wrlock(&g_lock);
    an = netOf(env, self);
    if (an != NULL)
    {
        while (an->links != NULL)                   /* links not given back go with it */
            freeLink(env, an->links);
        setHandle(env, self, PKG "AN", "m_an", 0);
        (*env)->DeleteGlobalRef(env, an->jan);
        free(an);
    }
    pthread_rwlock_unlock(&g_lock);
    return an != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_AN_begin(JNIEnv *env, jobject self)
{
    an_net  *an;
    jboolean bResult = JNI_FALSE;

    pthread_rwlock_wrlock(&g_lock);
    an = netOf(env, self);
    if (an != NULL && !an->bBegin)
    {
        an->bBegin = 1;
        bResult    = JNI_TRUE;
    }
    pthread_rwlock_unlock(&g_lock);
    return bResult;
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_AN_end(JNIEnv *env, jobject self)
{
    an_net  *an;
    jboolean bResult = JNI_FALSE;

    pthread_rwlock_wrlock(&g_lock);
    an = netOf(env, self);
    if (an != NULL && an->bBegin)
    {
        an->bBegin = 0;
        bResult    = JNI_TRUE;
    }
    pthread_rwlock_unlock(&g_lock);
    return bResult;
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_AN_isBegin(JNIEnv *env, jobject self)
{
    an_net  *an;
    jboolean bResult;

    pthread_rwlock_rdlock(&g_lock);
    an      = netOf(env, self);
    bResult = an != NULL && an->bBegin;
    pthread_rwlock_unlock(&g_lock);
    return bResult;
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_AN_isInitialized(JNIEnv *env, jobject self)
{
    return netOf(env, self) != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_AN_flush__ZLcom_lorsalix_backuphelper_Base_AbstractNetwork_ANDesc_00024AN_1FLUSH_1TYPE_2(
    JNIEnv *env, jobject self, jboolean bForce, jobject flushType)
{
    return netOf(env, self) != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_AN_flush__Lcom_lorsalix_backuphelper_Base_AbstractNetwork_ANAddress_2ZLcom_lorsalix_backuphelper_Base_AbstractNetwork_ANDesc_00024AN_1FLUSH_1TYPE_2(
    JNIEnv *env, jobject self, jobject address, jboolean bForce, jobject flushType)
{
    return netOf(env, self) != NULL && address != NULL;
}

JNIEXPORT jobject JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_AN_createLink(JNIEnv *env, jobject self, jobject desc)
{
    an_net  *an;
    an_link *link = NULL;
    jobject  jlink = NULL;

    pthread_rwlock_wrlock(&g_lock);
    an = netOf(env, self);
    if (an != NULL && desc != NULL && descCheck(env, desc) && (link = calloc(1, sizeof(an_link))) != NULL)
    {
        jobject copy = newObject(env, PKG "ANLinkDesc");
        jclass  cls  = (*env)->FindClass(env, PKG "ANLinkDesc");

        (*env)->CallVoidMethod(env, copy, (*env)->GetMethodID(env, cls, "copyFrom", "(L" PKG "ANLinkDesc;)V"), desc);
        (*env)->DeleteLocalRef(env, cls);
        link->an  = an;
        link->fd  = -1;
        link->alf = ordinal(env, objField(env, desc, "m_alf", "L" PKG "ANLinkDesc$AN_LINK_FUNCTION;"));
        getAddress(env, objField(env, desc, "m_selfAddr", "L" PKG "ANAddress;"), &link->ip, &link->port);
        if ((*env)->ExceptionCheck(env))
            jlink = NULL;
        else if (link->alf == ALF_MEM)
        {
            an_link *l;
            if (link->port == 0)
                link->port = freeMemPort();
            for (l = g_memLinks; l != NULL; l = l->nextMem)
                if (l->port == link->port && (l->ip == 0 || link->ip == 0 || l->ip == link->ip))
                    break;
            if (l == NULL)                          /* the address is not taken */
                jlink = newObject(env, PKG "ANLink");
        }
        else if (openSocket(link) == 0)
            jlink = newObject(env, PKG "ANLink");

        if (jlink != NULL)
        {
            pthread_mutexattr_t attr;

            pthread_mutexattr_init(&attr);
            pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);  /* callbacks may send */
            pthread_mutex_init(&link->lock, &attr);
            pthread_mutexattr_destroy(&attr);
            link->jlink = (*env)->NewGlobalRef(env, jlink);
            link->jdesc = (*env)->NewGlobalRef(env, copy);
            link->next  = an->links;
            an->links   = link;
            if (link->alf == ALF_MEM)
            {
                link->nextMem = g_memLinks;
                g_memLinks    = link;
            }
            setHandle(env, jlink, PKG "ANLink", "m_link", (jlong)(intptr_t)link);
        }
        else
        {
            if (link->fd >= 0)
                close(link->fd);
            free(link);
        }
    }
    pthread_rwlock_unlock(&g_lock);
    return jlink;
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_AN_releaseLink(JNIEnv *env, jobject self, jobject jlink)
{
    an_net  *an;
    an_link *link;
    jboolean bResult = JNI_FALSE;

    pthread_rwlock_wrlock(&g_lock);
    an   = netOf(env, self);
    link = jlink != NULL ? linkOf(env, jlink) : NULL;
    if (an != NULL && link != NULL && link->an == an)
    {
        freeLink(env, link);
        bResult = JNI_TRUE;
    }
    pthread_rwlock_unlock(&g_lock);
    return bResult;
}

JNIEXPORT jobject JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_AN_getDesc(JNIEnv *env, jobject self)
{
    an_net *an;
    jobject desc = NULL;

    pthread_rwlock_rdlock(&g_lock);
    an = netOf(env, self);
    if (an != NULL)
    {
        desc = newObject(env, PKG "ANDesc");
        (*env)->SetCharField(env, desc, field(env, desc, "m_bMultiThread", "C"), an->bMultiThread);
        setIntField(env, desc, "m_uWorkThreadCount", an->uWorkThreadCount);
    }
    pthread_rwlock_unlock(&g_lock);
    return desc;
}

/* ---------------------------------------------------------------------------------------------- */
/*                                        ANLink                                                  */
/* ---------------------------------------------------------------------------------------------- */

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_ANLink_flush__ZLcom_lorsalix_backuphelper_Base_AbstractNetwork_ANDesc_00024AN_1FLUSH_1TYPE_2(
    JNIEnv *env, jobject self, jboolean bForce, jobject flushType)
{
    return linkOf(env, self) != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_ANLink_flush__Lcom_lorsalix_backuphelper_Base_AbstractNetwork_ANAddress_2ZLcom_lorsalix_backuphelper_Base_AbstractNetwork_ANDesc_00024AN_1FLUSH_1TYPE_2(
    JNIEnv *env, jobject self, jobject address, jboolean bForce, jobject flushType)
{
    return linkOf(env, self) != NULL && address != NULL;
}

JNIEXPORT jobject JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_ANLink_getDesc(JNIEnv *env, jobject self)
{
    an_link *link;
    jobject  desc = NULL;

    pthread_rwlock_rdlock(&g_lock);
    link = linkOf(env, self);
    if (link != NULL)
    {
        jclass cls = (*env)->FindClass(env, PKG "ANLinkDesc");
        desc = newObject(env, PKG "ANLinkDesc");
        (*env)->CallVoidMethod(env, desc, (*env)->GetMethodID(env, cls, "copyFrom", "(L" PKG "ANLinkDesc;)V"), link->jdesc);
        (*env)->DeleteLocalRef(env, cls);
    }
    pthread_rwlock_unlock(&g_lock);
    return desc;
}

JNIEXPORT jint JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_ANLink_recv(
    JNIEnv *env, jobject self, jobject address, jbyteArray buffer, jint offset, jint size)
{
    an_link *link;
    jint     nRecv = -1;

    if (address == NULL || buffer == NULL || offset < 0 || size < 0 ||
        (jlong)offset + size > (*env)->GetArrayLength(env, buffer))
        return -1;
    pthread_rwlock_rdlock(&g_lock);
    link = linkOf(env, self);
    if (link != NULL)
    {
        if (link->alf == ALF_UDP)
            nRecv = recvUdp(env, link, address, buffer, offset, size);
        else if (link->alf == ALF_TCP)
            nRecv = recvTcp(env, link, address, buffer, offset, size);
        else
            nRecv = recvMem(env, link, address, buffer, offset, size);
    }
    pthread_rwlock_unlock(&g_lock);
    return nRecv;
}

JNIEXPORT jboolean JNICALL Java_com_lorsalix_backuphelper_Base_AbstractNetwork_ANLink_send(
    JNIEnv *env, jobject self, jobject address, jbyteArray buffer, jint offset, jint size)
{
    an_link       *link;
    unsigned char *data;
    jint           ip;
    jshort         port;
    jboolean       bResult = JNI_FALSE;

    if (address == NULL || buffer == NULL || offset < 0 || size <= 0 ||
        (jlong)offset + size > (*env)->GetArrayLength(env, buffer) ||
        (data = malloc((size_t)size)) == NULL)
        return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, buffer, offset, size, (jbyte *)data);
    getAddress(env, address, &ip, &port);
    pthread_rwlock_rdlock(&g_lock);
    link = linkOf(env, self);
    if (link != NULL)
    {
        if (link->alf == ALF_UDP)
            bResult = sendUdp(link, ip, port, data, size);
        else if (link->alf == ALF_TCP)
            bResult = sendTcp(env, link, ip, port, data, size);
        else
            bResult = sendMem(link, ip, port, data, size);
    }
    pthread_rwlock_unlock(&g_lock);
    free(data);
    return bResult;
}
