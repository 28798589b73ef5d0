/*
 * Wraps another ANLink, and each overridden method forwards to it. Most of these methods are
 * synchronized on the wrapper, so only one thread at a time sends, receives, flushes or reads the
 * descriptor through it. The blocking receive methods forward without taking the lock, so a thread
 * waiting in them does not hold up other threads using the wrapper. All link state stays in the
 * wrapped link, and the wrapper keeps only the reference.
 */
package com.lorsalix.backuphelper.Base.AbstractNetwork;

public class ANLinkThreadSafe extends ANLink {
    /**
     * Only the wrapper's lock guards calls to this link; code that keeps its own reference to it
     * and calls it directly goes around that lock.
     */
    private ANLink m_anlink;

    public ANLinkThreadSafe(ANLink anlink) {
        this.m_anlink = anlink;
    }

    @Override
    public synchronized ANLinkDesc getDesc() {

        return m_anlink.getDesc();
    }

    @Override
    public synchronized boolean send(ANAddress remote, byte[] buf, int offset, int size) {

        return m_anlink.send(remote, buf, offset, size);
    }

    @Override
    public synchronized int recv(ANAddress remote, byte[] buf, int offset, int size) {

        return m_anlink.recv(remote, buf, offset, size);
    }

    @Override
    public synchronized boolean flush(ANAddress remote, boolean bWaitForComplete, ANDesc.AN_FLUSH_TYPE aft) {

        return m_anlink.flush(remote, bWaitForComplete, aft);
    }

    @Override
    public synchronized boolean flush(boolean bWaitForComplete, ANDesc.AN_FLUSH_TYPE aft) {

        return m_anlink.flush(bWaitForComplete, aft);
    }

    @Override
    public synchronized boolean send(ANAddress addr, byte[] buf) {

        return m_anlink.send(addr, buf);
    }

    @Override
    public synchronized boolean sendMsg(ANAddress addr, ANMsg msg) {

        return m_anlink.sendMsg(addr, msg);
    }

    @Override
    public synchronized int recv(ANAddress addr, byte[] buf) {

        return m_anlink.recv(addr, buf);
    }

    @Override
    public int recvBlock(ANAddress addr, byte[] buf, int offset, int size, long lTimeout) {

        return m_anlink.recvBlock(addr, buf, offset, size, lTimeout);
    }

    @Override
    public int recvBlock(ANAddress addr, byte[] buf, long lTimeout) {

        return m_anlink.recvBlock(addr, buf, lTimeout);
    }

    @Override
    public synchronized boolean recvMsg(ANAddress addr, ANMsg msg) {

        return m_anlink.recvMsg(addr, msg);
    }

    @Override
    public boolean recvMsgBlock(ANAddress addr, ANMsg msg, long lTimeout) {

        return m_anlink.recvMsgBlock(addr, msg, lTimeout);
    }

    @Override
    public boolean recvMsgBlock(ANAddress addr, ANMsg msg) {

        return m_anlink.recvMsgBlock(addr, msg);
    }

    @Override
    public synchronized ANMsg recvMsg(ANAddress addr) {

        return m_anlink.recvMsg(addr);
    }

    @Override
    public ANMsg recvMsgBlock(ANAddress addr, long lTimeout) {

        return m_anlink.recvMsgBlock(addr, lTimeout);
    }

    @Override
    public ANMsg recvMsgBlock(ANAddress addr) {

        return m_anlink.recvMsgBlock(addr);
    }
}
