/*
 * Unit test for ASPermissionControl. Three AS instances each open a CLOUD session on the same root
 * path, each with its own per-user cache path, and ThreadPermission worker threads request and
 * release the session-level permission. starTest builds the instances and sessions, then runs the
 * scenarios in a fixed order: a fresh grant, a grant after a one-minute wait, a held grant that
 * must block a second session, a two-session race that exactly one side must win, and a held grant
 * that must block two racing sessions. Each scenario releases what it obtained, and starTest
 * releases every session and every AS instance at the end.
 */
package com.lorsalix.backuphelper.TestCase.AbstractStorage;

import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASPermissionControl;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionDesc;
import com.lorsalix.backuphelper.Base.Test.TestTool;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.TestCase.UnitTest;

import java.util.UUID;

public class UT_Permission {

    /**
     * Numeric user ids: each session's cache path appends one of these to UnitTest.strRootPath, so
     * the sessions keep separate cache directories.
     */
    static int[] arrUser = new int[]{1,2,3,4};

    public static void doUnitTest(TestTool tt) {
        starTest(tt);
    }

    /**
     * Reports through tt and returns at the first failure of initialize or createSession; the
     * scenario methods only report failures and carry on.
     */
    public static void starTest(TestTool tt) {
        AS asOri = new AS();
        ASDesc asDesc = new ASDesc();
        // The same descriptor is reset and reused for all three AS instances, so they are
        // configured identically.
        asDesc.reset();

        if (!asOri.initialize(asDesc)) {
            tt.error("as init error");
            return;
        }

        AS asFirstConfict = new AS();
        asDesc.reset();

        if (!asFirstConfict.initialize(asDesc)) {
            tt.error("asFirstConfict init error");
            return;
        }

        AS asSecondConfict = new AS();
        asDesc.reset();

        if (!asSecondConfict.initialize(asDesc)) {
            tt.error("asSecondConfict init error");
            return;
        }

        UUID.randomUUID();
        String strUuid = "kt123456789";
        ASSessionDesc asSessionDesc = new ASSessionDesc();
        // The conflict checks rely on every session pointing at this same root path while using
        // different cache paths.
        asSessionDesc.strRootPath = "ASTest/" +strUuid + "/";
        asSessionDesc.method      = ASSessionDesc.METHOD.CLOUD;
        asSessionDesc.acb         = new UT_AbstractStorage.MySessionCallBack();
        asSessionDesc.strCachePath = UnitTest.strRootPath  + arrUser[0] + "/";

        ASSession asSessionOri = asOri.createSession(asSessionDesc);

        if (asSessionOri == null) {
            tt.error("as createSession null");
            return;
        }

        // Order matters: each scenario assumes the previous one released its grant, and a leftover
        // grant would make the next expected grant fail.
        tt.print("siglenewTest begin");
        siglenewTest(tt, asSessionOri);
        tt.print("siglenewTest end");

        tt.print("sigleExpireTest begin");
        sigleExpireTest(tt, asSessionOri);
        tt.print("sigleExpireTest end");


        ASSessionDesc asSessionConfictDesc = new ASSessionDesc();
        asSessionConfictDesc.strRootPath = "ASTest/" +strUuid + "/";
        asSessionConfictDesc.method      = ASSessionDesc.METHOD.CLOUD;
        asSessionConfictDesc.acb         = new UT_AbstractStorage.MySessionCallBack();
        asSessionConfictDesc.strCachePath = UnitTest.strRootPath  + arrUser[1] + "/";

        // The competing session comes from a separate AS instance and uses another user's cache
        // directory, but it has the same root path.
        ASSession asSessionConfict = asFirstConfict.createSession(asSessionConfictDesc);

        if (asSessionConfict == null) {
            tt.error("as createSession null");
            return;
        }

        tt.print("sigleUsingTest star");
        sigleUsingTest(tt, asSessionOri, asSessionConfict);
        tt.print("sigleUsingTest end");

        tt.print("doubleExpireTest star");
        doubleExpireTest(tt, asSessionOri, asSessionConfict);
        tt.print("doubleExpireTest end");

        ASSessionDesc asSessionConfictSecondDesc = new ASSessionDesc();
        asSessionConfictSecondDesc.strRootPath = "ASTest/" +strUuid + "/";
        asSessionConfictSecondDesc.method      = ASSessionDesc.METHOD.CLOUD;
        asSessionConfictSecondDesc.acb         = new UT_AbstractStorage.MySessionCallBack();
        asSessionConfictDesc.strCachePath = UnitTest.strRootPath  + arrUser[2] + "/";

        // The third competitor comes from asSecondConfict; doubleUsingTest races it against
        // asSessionConfict.
        ASSession asSessionConfictSecond = asSecondConfict.createSession(asSessionConfictDesc);

        if (asSessionConfictSecond == null) {
            tt.error("as createSession null");
            return;
        }

        tt.print("doubleUsingTest begin");
        doubleUsingTest(tt, asSessionOri, asSessionConfict, asSessionConfictSecond);
        tt.print("doubleUsingTest end");

        // Each session is released through the AS that created it, before that AS is itself
        // released.
        asOri.releaseSession(asSessionOri);
        asOri.release();
        asFirstConfict.releaseSession(asSessionConfict);
        asFirstConfict.release();
        asSecondConfict.releaseSession(asSessionConfictSecond);
        asSecondConfict.release();
    }

    /**
     * A first request on the session must be granted, and releasing it afterwards must succeed.
     */
    public static void siglenewTest(TestTool tt, ASSession asSession) {
        ThreadPermission threadSigleNewTest = new ThreadPermission("siglenewTest",asSession);
        threadSigleNewTest.start();
        threadSigleNewTest.Join();
        if (!threadSigleNewTest.bRet) {
            tt.error("siglenewTest permission error");
        }

        if (!threadSigleNewTest.release()) {
            tt.error("siglenewTest threadSigleNewTest release error");
            return;
        }
    }

    public static void sigleExpireTest(TestTool tt, ASSession asSession) {

        // Waits one minute after the previous release before requesting again; the same session
        // must still be granted.
        ThreadEx.Sleep(60 * 1000);
        ThreadPermission threadSigleExpireTest = new ThreadPermission("sigleExpireTest",asSession);

        threadSigleExpireTest.start();
        threadSigleExpireTest.Join();

        if (!threadSigleExpireTest.bRet) {
            tt.error("sigleExpireTest sigleExpireTest error");
        }

        if (!threadSigleExpireTest.release()) {
            tt.error("sigleExpireTest threadSigleExpireTest release error");
            return;
        }
    }

    /**
     * While asSession holds the grant, a request from the conflicting session must be refused, and
     * release on the conflicting session must return false because it holds nothing.
     */
    public  static void sigleUsingTest(TestTool tt ,ASSession asSession, ASSession asSessionConfict) {
        ThreadPermission threadSigleUsing = new ThreadPermission("threadSigleUsing",asSession);
        threadSigleUsing.start();
        threadSigleUsing.Join();

        if (!threadSigleUsing.bRet) {
            tt.error("sigleUsingTest permission error");
        }

        ThreadPermission threadConfict = new ThreadPermission("threadConfict",asSessionConfict);
        threadConfict.start();
        threadConfict.Join();

        if (threadConfict.bRet) {
            tt.error("sigleUsingTest threadConfict permission error");
        }

        if (!threadSigleUsing.release()) {
            tt.error("sigleUsingTest threadSigleUsing release error");
            return;
        }

        if (threadConfict.release()) {
            tt.error("sigleUsingTest threadConfict release error");
            return;
        }
    }

    /**
     * After a one-minute wait, both sessions request at the same time, and exactly one must win
     * because both-true and both-false are each reported as errors. Only the winner, as shown by
     * its bRet, is released.
     */
    public  static void doubleExpireTest(TestTool tt, ASSession asSessionFirst, ASSession asSessionSecond) {
        ThreadEx.Sleep(60 * 1000);

        ThreadPermission threadFirst = new ThreadPermission("threadFirst",asSessionFirst);
        threadFirst.start();
        ThreadPermission threadSecond = new ThreadPermission("threadSecond",asSessionSecond);
        threadSecond.start();

        threadFirst.Join();
        threadSecond.Join();

        if (threadFirst.bRet && threadSecond.bRet) {
            tt.error("doubleExpireTest permission error  double true");
        }

        if (!threadFirst.bRet && !threadSecond.bRet) {
            tt.error("doubleExpireTest permission error  double false");
        }

        // The && short-circuit skips release for a thread whose request was refused.
        if (threadFirst.bRet &&!threadFirst.release()) {
            tt.error("doubleExpireTest threadFirst release error");
            return;
        }

        if (threadSecond.bRet &&!threadSecond.release()) {
            tt.error("doubleExpireTest threadSecond release error");
            return;
        }
    }

    /**
     * After a 6-second wait, asSessionUsing takes the grant first. The other two then race and
     * must both be refused while it is held, and their release calls must return false.
     */
    public  static void doubleUsingTest(TestTool tt, ASSession asSessionUsing, ASSession asSessionFirst, ASSession asSessionSecond) {

        ThreadEx.Sleep(6000);
        ThreadPermission threadSigleUsing = new ThreadPermission("threadSigleUsing",asSessionUsing);
        threadSigleUsing.start();
        threadSigleUsing.Join();

        if (!threadSigleUsing.bRet) {
            tt.error("doubleUsingTest permission error");
        }

        ThreadPermission threadFirst = new ThreadPermission("threadFirst",asSessionFirst);
        threadFirst.start();
        ThreadPermission threadSecond = new ThreadPermission("threadSecond",asSessionSecond);
        threadSecond.start();

        threadFirst.Join();
        threadSecond.Join();

        if (threadFirst.bRet || threadSecond.bRet) {
            tt.error("doubleUsingTest permission error  have true");
        }

        if (!threadSigleUsing.release()) {
            tt.error("doubleUsingTest threadSigleUsing release error");
            return;
        }


        if (threadFirst.release()) {
            tt.error("doubleUsingTest threadFirst release error");
            return;
        }

        if (threadSecond.release()) {
            tt.error("doubleUsingTest threadSecond release error");
            return;
        }
    }

    /**
     * Makes one requestPermission call on its own thread and records the result in bRet, which the
     * tests read after calling Join. release does not run on the worker thread: it calls
     * releaseASPermission for the same session on whichever thread invokes it.
     */
    static class ThreadPermission extends ThreadEx {
        public ThreadPermission(String strThreadName, ASSession asSession) {
            super(strThreadName);
            m_asSession = asSession;

        }

        public ThreadPermission(String strThreadName) {
            super(strThreadName);

        }

        /**
         * Stays false until run stores the requestPermission result.
         */
        private boolean bRet = false;
        private ASSession m_asSession = null;
        @Override
        public void run() {
            super.run();
            bRet = ASPermissionControl.requestPermission(m_asSession);
        }

        public boolean release() {
            return ASPermissionControl.releaseASPermission(m_asSession);
        }
    }


}
