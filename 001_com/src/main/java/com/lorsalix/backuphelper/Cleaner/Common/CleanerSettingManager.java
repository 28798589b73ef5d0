/*
 * Keeps the cleaner's settings, a size limit and a set of scheduled clean times, in a private
 * SharedPreferences file and arms an alarm that starts CleanerBgService. The public setters check
 * their arguments on the caller's thread and then write on an AsyncTask; the asynchronous getters
 * deliver results through callbacks. setTiming hands a new TimingInfo to SettingTimeTask, which
 * loads the saved list, skips an entry equal to one already saved, and otherwise rewrites the list
 * as JSON strings and sets the alarm. The shared instance is held only weakly, so it can be
 * collected and later rebuilt.
 */
package com.lorsalix.backuphelper.Cleaner.Common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorsalix.backuphelper.Cleaner.Service.CleanerBgService;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CleanerSettingManager
{
    private static final String TAG = CleanerSettingManager.class.getSimpleName();

    /**
     * The default limit size is 500mb
     */
    public static final long LIMIT_SIZE_DEFAULT = 500 * 1024 * 1024;

    /**
     * The repeat modes.
     */
    public static final short REPEAT_NONE = 1;
    /**
     * The repeat values are distinct single bits (1, 2, 4, 8), and setTiming accepts only these
     * four.
     */
    public static final short REPEAT_DAY = 8;
    public static final short REPEAT_WEEK = 2;
    public static final short REPEAT_MONTH = 4;
    private static final String EXTRA_LIMIT_SIZE = "_size";
    public static final String PATTERN_DATE = "yyyy-MM-dd HH:mm:ss";
    /**
     * Define the name of shared preference file
     */
    private final static String SHARED_PREFERENCES = "_cleaner_setting";
    /**
     * Holds the shared instance weakly; callers that need the same instance and its cached
     * preferences must keep their own strong reference.
     */
    private static WeakReference<CleanerSettingManager> refer;

    private static final String EXTRA_TIME_LIST = "_list";

    private static final String EXTRA_ID = "_id";
    private SharedPreferences preferences;

    private DateFormat mDateFormat = new SimpleDateFormat(PATTERN_DATE);

    private CleanerSettingManager()
    {
    }

    public static CleanerSettingManager instance()
    {
        // Fast path without locking; the check is repeated under the class lock because the weak
        // reference can be cleared at any moment.
        if (null != refer)
        {
            CleanerSettingManager mgr = refer.get();
            if (null != mgr) return mgr;
        }
        synchronized (CleanerSettingManager.class)
        {
            CleanerSettingManager mgr = null == refer ? null : refer.get();
            if (null == mgr)
            {
                mgr = new CleanerSettingManager();
                refer = new WeakReference<>(mgr);
            }
            return mgr;
        }
    }

    /**
     * Set the limit size
     *
     * @param context     context object
     * @param sizeInByte  the byte of size
     */
    public void setLimitSize(Context context, final long sizeInByte)
    {
        // Zero and negative sizes are rejected here on the caller's thread, before any background
        // work starts.
        if (0 >= sizeInByte)
            throw new IllegalArgumentException(
                    String.format("The sizeInByte[%1$d] was invalid.",
                            sizeInByte));

        // The write runs on a background thread, so obtainLimitSizeSync called right after this
        // may still return the old value.
        new AsyncTask<Object, Void, Void>()
        {
            @Override
            protected Void doInBackground(Object... params)
            {
                Context ctx = (Context) params[0];
                // The size was boxed to a Long by execute and is unboxed here.
                long limitSize = (long) params[1];
                updateLimitSize(ctx, limitSize);
                return null;
            }
        }.execute(context, sizeInByte);
    }

    /**
     * Query the limit size asynchronously.
     *
     * @param context context object
     * @param callback the callback to notify the load result
     */
    public void obtainLimitSize(final Context context, final LoadLimitSizeCallback callback)
    {
        // A null callback means nothing is loaded at all.
        if (null != callback)
        {
            new AsyncTask<Object, Void, Long>()
            {

                @Override
                protected Long doInBackground(Object... params)
                {
                    Context ctx = (Context) params[0];
                    return obtainLimitSizeSync(ctx);
                }

                @Override
                protected void onPostExecute(Long aLong)
                {
                    // Runs after the background load and receives the stored size, or
                    // LIMIT_SIZE_DEFAULT when none was saved.
                    callback.onLimitSizeLoadCompleted(aLong);
                }
            }.execute(context);
        }
    }

    /**
     * Obtain the limit size synchronously.
     *
     * @param context context object
     * @return the size of limitation to cleaning up.
     */
    public long obtainLimitSizeSync(Context context)
    {
        SharedPreferences preferences = getPreferences(context);
        // Returns LIMIT_SIZE_DEFAULT until setLimitSize has stored a value.
        return preferences.getLong(EXTRA_LIMIT_SIZE, LIMIT_SIZE_DEFAULT);
    }

    /**
     * Update the limit size.
     *
     * @param context    context object
     * @param limitSize  the limit size
     */
    private void updateLimitSize(Context context, long limitSize)
    {
        SharedPreferences preferences = getPreferences(context);
        // commit writes synchronously, which this method only does from the background thread
        // started by setLimitSize.
        preferences.edit()
                .remove(EXTRA_LIMIT_SIZE)
                .putLong(EXTRA_LIMIT_SIZE, limitSize).commit();
    }

    /**
     * Set the timing.
     *
     * @param context context object
     * @param timeAtMillis the timestamp to execute
     * @param repeatMode   the repeat mode
     */
    public void setTiming(Context context,
                          long timeAtMillis, short repeatMode)
    {
        // Zero and negative times fail before anything is stored or scheduled.
        if (0 >= timeAtMillis)
        {
            throw new IllegalArgumentException(
                    String.format("The timeAtMillis[%d] was invalid.", timeAtMillis));
        }
        if (REPEAT_NONE != repeatMode
                && REPEAT_DAY != repeatMode
                && repeatMode != REPEAT_WEEK
                && repeatMode != REPEAT_MONTH)
        {
            throw new IllegalArgumentException(
                    String.format("The repeatMode[%d] was invalid.", repeatMode));
        }

        TimingInfo timing = new TimingInfo();
        // The setting time is always taken from the clock, while previousExecTimeInMillis stays 0
        // for a new entry.
        timing.settingTimeInMillis = System.currentTimeMillis();
        timing.repeatMode = repeatMode;
        timing.nextExecTimeInMillis = timeAtMillis;

        SettingTimeTask.start(this, context, timing);
    }

    /**
     * Read all timing info asynchronously.
     *
     * @param context  context object
     * @param callback the call interacting with UI(s)
     */
    public void obtainTimeAll(Context context, final LoadTimingCallback callback)
    {
        if (null != callback)
        {
            // The callback is passed to execute but only the context, params[0], is read in the
            // background.
            new AsyncTask<Object, Void, List<TimingInfo>>()
            {

                @Override
                protected List<TimingInfo> doInBackground(Object... params)
                {
                    Context context = (Context) params[0];
                    return obtainTimeAllSync(context);
                }

                @Override
                protected void onPostExecute(List<TimingInfo> param)
                {
                    // Receives null, not an empty list, when no timing is saved.
                    callback.onTimingLoadCompleted(param);
                }
            }.execute(context, callback);
        }
    }

    /**
     * Read all timing info synchronously.
     *
     * @param context  context object
     * @return the saved timing info, or null if none is saved.
     */
    public List<TimingInfo> obtainTimeAllSync(Context context)
    {
        int capacity = 0;
        SharedPreferences preferences = getPreferences(context);
        // Each stored entry is one TimingInfo serialized as a JSON string; an empty default set is
        // supplied when the key is missing.
        Set<String> temp = preferences.getStringSet(EXTRA_TIME_LIST, new HashSet<String>());
        if (null != temp)
        {
            capacity = temp.size();
        }
        // Returning null for "nothing saved" makes callers check for null as well as for size.
        if (0 == capacity) return null;
        ArrayList<TimingInfo> savedTimingList = new ArrayList<>(temp.size());
        Iterator<String> iterator = temp.iterator();
        while (iterator.hasNext())
        {
            String json = iterator.next();
            // Entries that do not parse, or that have both settingTimeInMillis and repeatMode
            // equal to 0, come back null and are dropped; for example 3 stored strings with one
            // malformed give a list of 2.
            TimingInfo timing = TimingInfo.parseFromJson(json);
            if (null != timing)
            {
                savedTimingList.add(timing);
            }
        }

        // Shrinks the list when entries were dropped during parsing.
        savedTimingList.trimToSize();
        return savedTimingList;
    }

    /**
     * Get the default preference file.
     * @param context The context object.
     * @return the shared preferences of the cleaner settings
     */
    private SharedPreferences getPreferences(Context context)
    {
        // Lazily fetched once per instance with double-checked locking; the first context passed
        // in decides which preferences object is kept.
        if (null == preferences)
        {
            synchronized (this)
            {
                if (null == preferences)
                {
                    preferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
                }
            }
        }
        return preferences;
    }

    /**
     * Store the saved timing info together with the new one.
     * @param context The context object.
     * @param saveds  The timing info already saved, may be null.
     * @param timing  The timing info to add.
     */
    private void appendTimingInfo(Context context, List<TimingInfo> saveds, TimingInfo timing)
    {
        // The whole set is rebuilt from the saved list plus the new entry, since the stored value
        // is replaced as a whole.
        int savedCount = null == saveds ? 0 : saveds.size();
        Set<String> timings = new HashSet<>(savedCount + 1);
        if (null != saveds)
        {
            Iterator<TimingInfo> iterator = saveds.iterator();
            while (iterator.hasNext())
            {
                TimingInfo saved = iterator.next();
                if (null != saved)
                {
                    // Entries whose JSON strings are equal collapse into one in the HashSet.
                    timings.add(saved.toJsonString());
                }
            }
        }

        timings.add(timing.toJsonString());
        SharedPreferences preferences = getPreferences(context);
        // The remove and the put go into one commit, so the key ends up holding exactly the new
        // set.
        preferences.edit().remove(EXTRA_TIME_LIST).putStringSet(EXTRA_TIME_LIST, timings).commit();
    }

    /**
     * Register a alarm that starts the cleaner service at the next executing time.
     * @param context The context object.
     * @param timing  The timing info.
     * @param trigger The trigger passed to the service.
     */
    private void setAlarm(Context context, TimingInfo timing, int trigger)
    {
        AlarmManager alarmMgr
                = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The service is started with the scan action and TRIGGER_ON_TIME in the EXTRA_TRIGGER
        // extra so it can tell why it was started.
        Intent service = new Intent(context, CleanerBgService.class);
        service.setAction("cleaner.background_service.ACTION_SCAN");
        service.putExtra(CleanerManager.EXTRA_TRIGGER,
                trigger);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, and
        // AlarmManager.set replaces an alarm already set for an equal PendingIntent, so only the
        // most recently scheduled time stays armed.
        PendingIntent pending = PendingIntent.getService(context, 0,
                service, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC fires at wall-clock time and does not wake a sleeping device.
        alarmMgr.set(AlarmManager.RTC, timing.nextExecTimeInMillis, pending);
    }

    // callback invoked with information loading
    public interface LoadTimingCallback
    {
        /**
         * Notify the outer world of loading completed.
         * @param list The timing schedule
         */
        void onTimingLoadCompleted(List<TimingInfo> list);
    }

    public interface LoadLimitSizeCallback
    {
        /**
         * Notify the outer world of loading completed.
         * @param limitSize The limitation value(in byte)
         */
        void onLimitSizeLoadCompleted(long limitSize);
    }
    // -- [Extern.] Timing information. --

    /**
     * Timing Information.
     */
    public static final class TimingInfo implements Parcelable, Cloneable
    {
        /**
         * The setting time by user.
         */
        public long settingTimeInMillis;

        /**
         * The previous executing time by system.
         */
        public long previousExecTimeInMillis;

        /**
         * The next executing time by system.
         */
        public long nextExecTimeInMillis;

        /**
         * The repeat mode
         * Must be limited by REPEAT_NONE etc.
         */
        @SuppressWarnings("ResourceType")
        public int repeatMode;

        /**
         * To created a TimingInfo instance via JSON data.
         *
         * @param jsonString The string representing.
         */
        public static TimingInfo parseFromJson(String jsonString)
        {
            // Stays null when the JSON is malformed or both checked fields are 0; missing time
            // fields read as 0.
            TimingInfo timing = null;
            try
            {
                JSONObject json = new JSONObject(jsonString);
                long settingTimeInMillis = json.optLong("settingTimeInMillis", 0);
                int repeatMode = json.optInt("repeatMode", 0);
                if (0 != settingTimeInMillis || 0 != repeatMode)
                {
                    timing = new TimingInfo();
                    timing.settingTimeInMillis = settingTimeInMillis;
                    timing.repeatMode = repeatMode;
                    timing.previousExecTimeInMillis = json.optLong("previousExecTimeInMillis", 0);
                    timing.nextExecTimeInMillis = json.optLong("nextExecTimeInMillis", 0);
                }
            }
            catch (JSONException e)
            {
                // Malformed JSON is only logged; the caller sees null.
                Lg.e(e.getMessage());
            }
            return timing;
        }

        public static final Creator<TimingInfo> CREATOR = new Creator<TimingInfo>()
        {
            @Override
            public TimingInfo createFromParcel(Parcel source)
            {
                return new TimingInfo(source);
            }

            @Override
            public TimingInfo[] newArray(int size)
            {
                return new TimingInfo[size];
            }
        };

        @Override
        public boolean equals(Object o)
        {
            // Two timings are equal when repeatMode and nextExecTimeInMillis match;
            // settingTimeInMillis is ignored, so setting the same time and mode twice counts as a
            // duplicate.
            if (o instanceof TimingInfo)
            {
                TimingInfo in = (TimingInfo) o;
                if (repeatMode == in.repeatMode
                        && nextExecTimeInMillis == in.nextExecTimeInMillis)
                    return true;
            }
            return false;
        }

        @Override
        public String toString()
        {
            return toJsonString();
        }

        public String toJsonString()
        {
            StringBuilder json = new StringBuilder();
            // Produces keys that parseFromJson reads back, e.g. {"settingTimeInMillis":1000,
            // "previousExecTimeInMillis":0, "nextExecTimeInMillis":5000, "repeatMode":2}.
            json.append("{\"settingTimeInMillis\":")
                    .append(Long.toString(settingTimeInMillis));
            json.append(", \"previousExecTimeInMillis\":")
                    .append(Long.toString(previousExecTimeInMillis));
            json.append(", \"nextExecTimeInMillis\":")
                    .append(Long.toString(nextExecTimeInMillis));
            json.append(", \"repeatMode\":")
                    .append(Long.toString(repeatMode))
                    .append("}");
            return json.toString();
        }

        @Override
        public TimingInfo clone()
        {
            TimingInfo timing;
            try
            {
                // Object.clone makes a field-by-field copy because the class implements Cloneable;
                // the catch block copies the same four fields by hand.
                timing = (TimingInfo) super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                timing = new TimingInfo();
                timing.repeatMode = repeatMode;
                timing.settingTimeInMillis = settingTimeInMillis;
                timing.previousExecTimeInMillis = previousExecTimeInMillis;
                timing.nextExecTimeInMillis = nextExecTimeInMillis;
            }
            return timing;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Write order must match the reads in TimingInfo(Parcel): three longs, then the int
            // repeat mode.
            dest.writeLong(settingTimeInMillis);
            dest.writeLong(previousExecTimeInMillis);
            dest.writeLong(nextExecTimeInMillis);
            dest.writeInt(repeatMode);
        }

        /**
         * Instances are created only inside this class: by setTiming, parseFromJson, the parcel
         * creator and clone.
         */
        private TimingInfo()
        {
        }

        private TimingInfo(Parcel in)
        {
            settingTimeInMillis = in.readLong();
            previousExecTimeInMillis = in.readLong();
            nextExecTimeInMillis = in.readLong();
            repeatMode = in.readInt();
        }
    }

    private static final class SettingTimeTask extends AsyncTask<Object, Void, Void>
    {
        /**
         * The argument order here must match the casts of params[0] to params[2] in
         * doInBackground.
         */
        public static void start(CleanerSettingManager manager, Context context, TimingInfo timing)
        {
            SettingTimeTask task = new SettingTimeTask();
            task.execute(manager, context, timing);
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            CleanerSettingManager manager = (CleanerSettingManager) params[0];
            Context context = (Context) params[1];
            TimingInfo timing = (TimingInfo) params[2];

            // Runs on a background thread; null here means nothing is saved yet.
            List<TimingInfo> savedTimingList = manager.obtainTimeAllSync(context);
            int capacity = 0;
            if (null != savedTimingList)
            {
                capacity = savedTimingList.size();
            }
            // Covers both the null and the empty result: the new timing is stored and armed
            // without any duplicate check.
            if (capacity <= 0)
            {
                // save and schedule
                manager.appendTimingInfo(context, savedTimingList, timing);
                manager.setAlarm(context, timing, CleanerManager.TRIGGER_ON_TIME);
            }
            else
            {
                boolean duplicate = false;
                Iterator<TimingInfo> iterator = savedTimingList.iterator();
                while (iterator.hasNext())
                {
                    TimingInfo saved = iterator.next();
                    // Uses TimingInfo.equals, so only repeat mode and next execution time decide a
                    // match.
                    if (saved.equals(timing))
                    {
                        duplicate = true;
                        break;
                    }
                }
                // A duplicate is neither stored again nor re-armed.
                if (!duplicate)
                {
                    // save and schedule
                    manager.appendTimingInfo(context, savedTimingList, timing);
                    manager.setAlarm(context, timing, CleanerManager.TRIGGER_ON_TIME);
                }
            }

            return null;
        }
    }
}
