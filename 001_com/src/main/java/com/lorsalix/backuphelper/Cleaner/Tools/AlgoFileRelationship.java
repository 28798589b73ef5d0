/*
 * Collects paths reported by file events and, on a background thread, runs fuser on each one
 * through an su shell, logging what it prints. onEvent is the producer: it queues a path unless
 * that path is already waiting or being checked. Finder is the consumer: it waits on notEmpty,
 * moves one path from waitingQueue to fireQueue, runs the command, then removes the path from
 * fireQueue. Both sets are touched only while lock is held, so a burst of events for one path
 * gives at most one pending or running check. Nothing is processed until start is called.
 */
package com.lorsalix.backuphelper.Cleaner.Tools;

import android.util.Log;

import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Extern.ThreadEx;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class AlgoFileRelationship implements AlgoFileObserver.OnAlgoFileObserverEventListener
{
    private static final String     TAG                 = AlgoFileRelationship.class.getSimpleName();

    private final TreeSetEx<String> waitingQueue        = new TreeSetEx<String>();
    /**
     * Paths whose fuser run is in progress; an event for one of these paths is dropped rather than
     * queued again.
     */
    private final TreeSetEx<String> fireQueue           = new TreeSetEx<String>();

    private final Lock              lock                = new ReentrantLock();
    private final Condition         notEmpty            = lock.newCondition();

    @Override
    public void onEvent(int event, String path)
    {
        try
        {
            lock.lock();
            if(!waitingQueue.contains(path) && !fireQueue.contains(path))
            {
                Log.d(TAG, String.format("#onEvent# %s", path));
                waitingQueue.add(path);
                // Wakes every waiting Finder thread; those that find the set empty again go back
                // to waiting.
                notEmpty.signalAll();
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Each call starts another Finder thread, and all of them share the two sets and the lock.
     */
    public void start()
    {
        ThreadEx thread = new ThreadEx("FileObserver", new Finder());
        thread.start();
    }


    private class Finder implements Runnable
    {
        @Override
        public void run()
        {
            for(;;)
            {
                Process exec        = null;
                BufferedWriter write = null;
                BufferedReader read = null;
                try
                {
                    String path;
                    try
                    {
                        lock.lock();
                        // Loops because await can return while the set is still empty, or another
                        // Finder may have taken the path first; pollLast removes the path it
                        // returns.
                        while((path = waitingQueue.pollLast()) == null)
                        {
                            notEmpty.await();
                        }
                        // The path is marked before the lock is released, so onEvent cannot queue
                        // it again while it is being checked.
                        fireQueue.add(path);
                    }
                    finally
                    {
                        lock.unlock();
                    }

                    // Quote the path for the shell so file names cannot inject commands.
                    String quotedPath = "'" + path.replace("'", "'\\''") + "'";
                    // For a path a'b the argument becomes 'a'\''b'. The trailing exit ends the su
                    // shell, so waitFor can return.
                    String cmd = String.format("fuser %s\nexit\n", quotedPath);
                    exec    = Runtime.getRuntime().exec("su");
                    write   = new BufferedWriter(new OutputStreamWriter(exec.getOutputStream()));
                    read    = new BufferedReader(new InputStreamReader(exec.getInputStream()));

                    write.write(cmd);
                    write.flush();

                    int retval = exec.waitFor();
                    // Output is logged only when the shell exits with 0; otherwise it is not read.
                    if(0 == retval)
                    {
                        String line;
                        while((line = read.readLine()) != null)
                        {
                            Log.i(TAG, String.format("#Out# %s, %s", line, path));
                        }
                    }

                    try
                    {
                        lock.lock();
                        fireQueue.remove(path);
                    }
                    finally
                    {
                        lock.unlock();
                    }
                }
                catch(InterruptedException e)
                {
                    // An interrupt or I/O failure is logged, and the loop goes on with the next
                    // path.
                    Log.e(TAG, "", e);
                }
                catch(IOException e)
                {
                    Log.e(TAG, "", e);
                }
                finally
                {
                    // Runs on every iteration, whether it succeeded or failed, so no su process or
                    // stream outlives one path.
                    if(exec != null)
                    {
                        exec.destroy();
                    }

                    if(write != null)
                    {
                        try
                        {
                            write.close();
                        }
                        catch(IOException e)
                        {
                        }
                    }

                    if(read != null)
                    {
                        try
                        {
                            read.close();
                        }
                        catch(IOException e)
                        {
                        }
                    }
                }
            }
        }
    }
}
