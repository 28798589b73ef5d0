/*
 * Packs the task type, status and scan type shared by a combined manager, scanner and cleaner into
 * one int guarded by a read-write lock, so each field can be written or read from any thread
 * without disturbing the other two.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

import com.lorsalix.backuphelper.Cleaner.Framework.Cleaner;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgr;
import com.lorsalix.backuphelper.Cleaner.Framework.Scanner;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The context to maintain General-Scanner-&-Cleaner Status
 */
abstract class StatusContext extends CleanerContext implements ClnMgr, Scanner, Cleaner {

    /**
     * Task type occupies bits 0 to 7, status bits 8 to 15, scan type bits 16 to 19; getters return
     * the bits in place, not shifted down.
     */
    private static final int  TASK_MASK = 0xFF;

    private static final int  STATUS_MASK = 0xFF00;

    private static final int  SCAN_MASK = 0xF0000;

    private final ReadWriteLock flagsLock = new ReentrantReadWriteLock();
    private int flags;

    public final void resetFlags(){
        final Lock lock = flagsLock.writeLock();
        lock.lock();
        flags = 0;
        lock.unlock();
    }

    public final void setTaskType(int taskType) {
        writeFlag(taskType, TASK_MASK);
    }

    @Override
    public final int getTaskType() {
        return readFlag(TASK_MASK);
    }

    public final void setStatus(int status){
        writeFlag(status, STATUS_MASK);
    }

    @Override
    public final int getStatus(){
        return readFlag(STATUS_MASK);
    }

    public final void setScanType(int scanType){
        writeFlag(scanType, SCAN_MASK);
    }

    @Override
    public final int getScanType(){
        return readFlag(SCAN_MASK);
    }

    private void writeFlag(int value, int mask){
        Lock lock = flagsLock.writeLock();
        lock.lock();
        try {
            // Clears the mask's bits, then ORs value in unmasked, so value must already lie within
            // the mask. Example: flags 0x0203 and setStatus(0x0500) give 0x0003 | 0x0500 = 0x0503.
            flags = (flags & (~mask)) | value;
        } finally {
            lock.unlock();
        }
    }
    private int readFlag(int mask){
        Lock lock = flagsLock.readLock();
        lock.lock();
        try {
            return flags & mask;
        } finally {
            lock.unlock();
        }
    }

    static int getScanTypeFromFlags(int scanFlags){
        // Extracts the scan-type bits from a caller-supplied flag word, using the same mask as
        // getScanType.
        return scanFlags & SCAN_MASK;
    }

}
