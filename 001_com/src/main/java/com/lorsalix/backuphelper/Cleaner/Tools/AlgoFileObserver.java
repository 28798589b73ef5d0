/*
 * Watches a directory tree recursively by keeping one android FileObserver per directory, since a
 * FileObserver covers a single directory. The constructor walks the tree and creates an observer
 * for every directory that is not under an excluded prefix. startWatching and stopWatching switch
 * all of them on or off under the list's lock. Each observer passes its events, with full paths,
 * to the single registered listener. A CREATE event walks the new entry, so a newly made directory
 * tree joins the watched set and starts at once if watching is on.
 */
package com.lorsalix.backuphelper.Cleaner.Tools;

import android.os.FileObserver;
import android.util.Log;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;

import java.io.File;
import java.util.List;

public final class AlgoFileObserver
{

    private static final String     TAG             = AlgoFileObserver.class.getSimpleName();

    /**
     * Event mask given to every per-directory observer.
     */
    private static final int    DEFAULT_MASK        = 1991;

    private final String        mBasePath;
    /**
     * Absolute prefixes built from the base path; null when no exclusions were given.
     */
    private final String[]      mSubExclusive;

    private final List<FileObserver>
                                observers;

    private OnAlgoFileObserverEventListener
                                mEventListener;

    /**
     * Read and written only inside synchronized(observers), so an observer built on an event
     * thread starts exactly when watching is on.
     */
    private boolean             mWatching;

    /**
     * Constructor of {@code AlgoFileObserver}.
     *
     * @param path
     *  The file or directory to be observed.
     */
    public AlgoFileObserver(String path)
    {
        this(path, null);
    }


    /**
     * Constructor of {@code AlgoFileObserver}.
     *
     * @param path
     *  The file or directory to be observed.
     *
     * @param subExclusive
     *  The sub path to excluded.
     */
    public AlgoFileObserver(String path, String[] subExclusive)
    {
        if(null == path)
        {
            throw new NullPointerException();
        }

        // Only one trailing separator is removed, so "/sdcard/app/" becomes "/sdcard/app" and the
        // exclusion prefixes get no double slash.
        if(path.endsWith(File.separator))
        {
            mBasePath = path.substring(0, path.length() - 1);
        }
        else
        {
            mBasePath = path;
        }

        if(subExclusive != null && subExclusive.length > 0)
        {
            int length = subExclusive.length;
            mSubExclusive = new String[length];
            for(int i = 0; i < length; ++i)
            {
                // With base "/sdcard/app" and exclusion "cache", the prefix is
                // "/sdcard/app/cache".
                mSubExclusive[i] = String.format("%1$s/%2$s", mBasePath, subExclusive[i]);
            }
        }
        else
        {
            mSubExclusive = null;
        }

        observers   = new ArrayListEx<FileObserver>();
        buildObservers(new File(path));

        Log.d(TAG, String.format("#AlgoFileObserver# observers.size:%d", observers.size()));
    }

    /**
     * Walks depth-first and adds each directory's observer after those of its subdirectories;
     * regular files and missing paths add nothing.
     */
    private void buildObservers(File base)
    {
        if(base.isDirectory())
        {
            String path = base.getPath();

            if(mSubExclusive != null)
            {
                for(String exclusive : mSubExclusive)
                {
                    // This is a plain prefix test. It skips the excluded directory and its whole
                    // subtree, and also a sibling such as "/sdcard/app/cache2" that shares the
                    // prefix.
                    if(path.startsWith(exclusive))
                    {
                        return;
                    }
                }
            }

            File[] paths = base.listFiles();
            // listFiles returns null for an unreadable directory; that directory itself is still
            // observed.
            if(paths != null)
            {
                for (File subFile : paths)
                {
                    buildObservers(subFile);
                }
            }

            FileObserver observer = new BaseFileObserver(path, DEFAULT_MASK);
            // The lock is needed because onEvent calls this method from the FileObserver event
            // thread while startWatching or stopWatching may be running on another thread.
            synchronized (observers)
            {
                observers.add(observer);
                if(mWatching)
                {
                    observer.startWatching();
                }
            }
        }
    }

    /**
     * Set up the Listener of receiving file events.
     *
     * @param listener
     */
    public void setOnAlgoFileObserverEventListener(OnAlgoFileObserverEventListener listener)
    {
        mEventListener = listener;
    }

    /**
     * Start watching for events from the file or directory being observed.
     */
    public void startWatching()
    {
        synchronized (observers)
        {
            mWatching = true;
            int length = observers.size();
            for(int i = 0; i < length; ++i)
            {
                FileObserver observer = observers.get(i);
                observer.startWatching();
            }
        }
    }

    /**
     * Stop watching for events from the file or directory being observed.
     */
    public void stopWatching()
    {
        synchronized (observers)
        {
            mWatching = false;
            int length = observers.size();
            for(int i = 0; i < length; ++i)
            {
                FileObserver observer = observers.get(i);
                observer.stopWatching();
            }
            // Emptying the list means a later startWatching has nothing to start; only the
            // constructor or a CREATE event builds observers again.
            observers.clear();
        }
    }

    private final class BaseFileObserver extends FileObserver
    {
        private final String    mPath;

        /**
         * Constructor of {@code FileObserver}.
         */
        public BaseFileObserver(String path, int mask)
        {
            super(path, mask);
            if(path.endsWith(File.separator))
            {
                mPath = path.substring(0, path.length() - 1);
            }
            else
            {
                mPath = path;
            }
        }

        @Override
        public void onEvent(int event, String file)
        {
            // Keeps only the event-type bits and drops extra flag bits, so the creation of a
            // directory still compares equal to CREATE below.
            final int _event = (event & FileObserver.ALL_EVENTS);
            String path;
            // An empty name means the event concerns the watched directory itself; otherwise the
            // name is relative to it.
            if(AlgoString.isEmpty(file))
            {
                path = mPath;
            }
            else
            {
                path = String.format("%s/%s", mPath, file);
            }


            if(mEventListener != null)
            {
                mEventListener.onEvent(_event, path);
            }

            // Observers added here are started by buildObservers when watching is active.
            if(FileObserver.CREATE == _event)
            {
                // A newly created directory gets observers of its own.
                buildObservers(new File(path));
            }
        }
    }

    public static interface OnAlgoFileObserverEventListener
    {
        /**
         * Receives the masked event type and the absolute path, on the thread that delivers the
         * FileObserver event.
         */
        public void onEvent(int event, String path);
    }
}
