package com.lorsalix.backuphelper.Cleaner.Common;

import android.util.SparseArray;

import java.util.Observable;
import java.util.Observer;

public class CleanerManager implements Observer
{
    public static final String EXTRA_TRIGGER = "_trigger";
    /**
     * The indicator of no existing task
     */
    public static final long INVALID_TASK_ID = -1;
    /**
     * It indicate we would trigger the clean as soon as possible.
     */
    public static final int TRIGGER_ON_USER = 0x0001;
    /**
     * It indicate one scheduled task has been triggered.
     */
    public static final int TRIGGER_ON_TIME = 0x0002;
    /**
     * It indicate we would trigger the clean when the whole storage device
     * full has reached a threshold.
     */
    public static final int TRIGGER_ON_SIZE = 0x0004;

    private static final int TRIGGER_MASK = 0x003F;

    public static final int CLIENT_VIEW_MAIN = 1;
    public static final int CLIENT_SERVICE   = 2;
    /**
     * It indicate we will attach to the view of cleaner
     */
    public static final int ACTION_IN = 1;
    /**
     * [Experimental] It indicate we will deattah the view of cleaner
     */
    public static final int ACTION_OUT = 2;
    /**
     * It indicate we will pause the clean task as possible.
     */
    public static final int ACTION_PAUSE = 3;
    /**
     * It indicate we will resume the paused clean task.
     */
    public static final int ACTION_RESUME = 4;

    private int triggers;

    private final SparseArray<CleanerClient> clientArrays;

    private CleanerManager()
    {
        clientArrays = new SparseArray<CleanerClient>();
    }

    public static CleanerManager instance()
    {
        // Each call builds a new manager with its own empty client table, so registrations are not
        // shared between callers.
        return new CleanerManager();
    }

    @Override
    public void update(Observable observable, Object data)
    {
        if (data instanceof ObservableMsg)
        {
            ObservableMsg msg = (ObservableMsg) data;
            // The action decides how the client table changes; an unknown action leaves everything
            // unchanged.
            int action = msg.action;
            CleanerClient client = msg.client;

            if (ACTION_IN == action)
            {
                // At most one client is kept per id; a later ACTION_IN with the same id replaces
                // the earlier client.
                clientArrays.put(client.id(), client);
                // Triggers only accumulate here: ACTION_OUT does not clear the bits a client
                // added.
                triggers |= msg.trigger;
                if (CLIENT_VIEW_MAIN == client.id())
                {
                    // When the main view attaches while the service client is registered, the
                    // service gives up its running task and the view joins it. The view joins only
                    // if breakOff returned a task id other than INVALID_TASK_ID.
                    int index = clientArrays.indexOfKey(CLIENT_SERVICE);
                    if (index >= 0)
                    {
                        CleanerClient old = clientArrays.valueAt(index);
                        long taskId = old.breakOff();
                        if (INVALID_TASK_ID != taskId)
                        {
                            client.join(taskId);
                        }
                    }
                }
            }
            else if (ACTION_OUT == action)
            {
                clientArrays.remove(client.id());
            }
            else if (ACTION_PAUSE == action)
            {
                if (CLIENT_VIEW_MAIN == client.id())
                {

                }
            }
        }
    }

    public interface CleanerClient
    {
        /**
         * Join the existing task.
         *
         * @param taskId the task id.
         */
        void join(long taskId);

        /**
         * Break off.
         *
         * @return taskId, or -1 if non-existing
         */
        long breakOff();

        /**
         * Get the id of client
         *
         * @return id
         */
        int id();
    }

    public static class ObservableMsg
    {
        public int action;
        public CleanerClient client;
        public int trigger;
    }
}
