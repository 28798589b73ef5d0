/*
 * Takes two recursive snapshots of the files and directories under /mnt/sdcard/ and reports which
 * paths disappeared and which appeared between them. Callers must run scanFirst, then scanSecond,
 * then compare, then getComparedPaths. The volatile mode field records the last finished step, and
 * each method silently does nothing when the step before it has not run. hasTaskRunning keeps a
 * step from starting while another is inside its try block. Entries are ComparedFileInfo objects
 * whose equality is the path string alone, so set membership tests in doCompare are path
 * comparisons, and each result entry carries a fresh JSJunkInfo.
 */
package com.lorsalix.backuphelper.Cleaner.Tools;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.lorsalix.backuphelper.Cleaner.Tools.database.JSJunkInfo;

import java.io.File;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 文件扫描和对比
 */
public class FileScanAndComparator {
    private static final String TAG = FileScanAndComparator.class.getSimpleName();
    /**
     * MODE_INVALID means there is no usable result: the state before the first scan and after
     * getComparedPaths has consumed a comparison.
     */
    private static final int MODE_INVALID = -1;
    public static final int MODE_SCAN_FIRST = 1;
    public static final int MODE_SCAN_SECOND = 2;
    public static final int MODE_COMPARE = 3;

    /**
     * Guard flag set for the duration of each step and cleared in a finally block, so an exception
     * in a scan still lets the next call run.
     */
    private boolean hasTaskRunning;

    private volatile int mode = MODE_INVALID;
    private FileScanner fileScanner;
    private Set<ComparedFileInfo> firstPathSet;
    private Set<ComparedFileInfo> secondPathSet;
    /**
     * Filled by compare: index 0 holds deleted entries and index 1 holds newly added ones.
     */
    private Set<ComparedFileInfo>[] comparedSets;

    public void scanFirst() {
        if (!hasTaskRunning) {
            try {
                hasTaskRunning = true;
                // reset drops any earlier snapshots and comparison so this first scan starts from
                // nothing.
                reset();

                // The scanner is created once and reused; prepare gives it a new set each time, so
                // the set kept as firstPathSet is not touched by the second scan.
                FileScanner scanner = getFileScanner();
                scanner.prepare(ComparedFileInfo.TYPE_NORMAL);
                scanner.scan();
                firstPathSet = scanner.getPaths();

                mode = MODE_SCAN_FIRST;
            } finally {
                hasTaskRunning = false;
            }
        }
    }

    public void scanSecond() {
        // Runs only right after a finished first scan; a repeated call once mode is
        // MODE_SCAN_SECOND is ignored rather than rescanning.
        if (!hasTaskRunning && MODE_SCAN_FIRST == mode) {
            try {
                hasTaskRunning = true;
                FileScanner scanner = getFileScanner();
                scanner.prepare(ComparedFileInfo.TYPE_NORMAL);
                scanner.scan();
                secondPathSet = scanner.getPaths();

                mode = MODE_SCAN_SECOND;
            } finally {
                hasTaskRunning = false;
            }
        }
    }

    public void compare() {
        if (!hasTaskRunning && MODE_SCAN_SECOND == mode) {
            try {
                hasTaskRunning = true;
                // doCompare reuses the snapshot entries in its result sets, so clearing the two
                // snapshot sets afterwards only empties the sets themselves while the deleted and
                // added entries stay reachable through comparedSets.
                comparedSets = doCompare(firstPathSet, secondPathSet);
                firstPathSet.clear();
                secondPathSet.clear();
                firstPathSet = null;
                secondPathSet = null;

                mode = MODE_COMPARE;
            } finally {
                hasTaskRunning = false;
            }
        }
    }

    private void reset() {
        if (null != firstPathSet) {
            firstPathSet.clear();
            firstPathSet = null;
        }
        if (null != secondPathSet) {
            secondPathSet.clear();
            secondPathSet = null;
        }
        // Each inner set is cleared and its slot nulled before the array is dropped.
        if (null != comparedSets) {
            int size = comparedSets.length;
            Set<ComparedFileInfo> dataSet;
            for (int i = 0; i < size; ++i) {
                dataSet = comparedSets[i];
                dataSet.clear();
                comparedSets[i] = null;
            }
            comparedSets = null;
        }
    }

    /**
     * @return array[0] for deleted's path, and array[1] for newly added's path.
     */
    public ComparedFileInfo[][] getComparedPaths() {
        // Stays null while a step is running, when no comparison has finished, or when the result
        // was already fetched.
        ComparedFileInfo[][] array = null;
        if (!hasTaskRunning && MODE_COMPARE == mode) {
            int length = null == comparedSets ? 0 : comparedSets.length;
            if (length > 0) {
                array = new ComparedFileInfo[length][];
                Set<ComparedFileInfo> set;
                for (int i = 0; i < length; ++i) {
                    set = comparedSets[i];
                    if (null != set && set.size() > 0) {
                        // Empty sets leave their slot null, so callers must null-check array[0]
                        // and array[1] separately.
                        array[i] = comparedSets[i].toArray(new ComparedFileInfo[comparedSets[i].size()]);
                    } // else remain it null.
                }
            }
            // Fetching the result consumes it: comparedSets is dropped and mode returns to
            // MODE_INVALID, so a new comparison needs scanFirst again.
            comparedSets = null;
            mode = MODE_INVALID;
        }
        return array;
    }

    /**
     * Set difference in both directions: first {a, b} and second {b, c} give deleted {a} and newly
     * added {c}, and b, present in both, is left out. Lookups use ComparedFileInfo.equals and
     * hashCode, which compare paths only.
     */
    private Set<ComparedFileInfo>[] doCompare(Set<ComparedFileInfo> firstPathSet, Set<ComparedFileInfo> secondPathSet) {
        Set<ComparedFileInfo> delSet = new HashSet<ComparedFileInfo>(8);
        Iterator<ComparedFileInfo> firstIterator = firstPathSet.iterator();
        ComparedFileInfo fileInfo, firstInfo;
        JSJunkInfo junkInfo;
        while (firstIterator.hasNext()) {
            firstInfo = firstIterator.next();
            if (!secondPathSet.contains(firstInfo)) {
                fileInfo = firstInfo;
                // The entry from the first snapshot is relabelled in place rather than copied, so
                // its type changes from TYPE_NORMAL to TYPE_DELETED.
                fileInfo.type = ComparedFileInfo.TYPE_DELETED;

                // Each changed path gets its own JSJunkInfo with both junk types 0, marked valid.
                junkInfo = new JSJunkInfo();
                junkInfo.path = fileInfo.path;
                junkInfo.junkType = 0;
                junkInfo.correctJunkType = 0;
                junkInfo.isValid = true;
                fileInfo.jsJunkInfo = junkInfo;
                delSet.add(fileInfo);
            }
        }

        Set<ComparedFileInfo> newlyAddedSet = new HashSet<ComparedFileInfo>(8);
        Iterator<ComparedFileInfo> secondIterator = secondPathSet.iterator();
        while (secondIterator.hasNext()) {
            // Same treatment as above for paths present only in the second snapshot, labelled
            // TYPE_NEWLY_ADDED.
            firstInfo = secondIterator.next();
            if (!firstPathSet.contains(firstInfo)) {
                fileInfo = firstInfo;
                fileInfo.type = ComparedFileInfo.TYPE_NEWLY_ADDED;

                junkInfo = new JSJunkInfo();
                junkInfo.path = fileInfo.path;
                junkInfo.junkType = 0;
                junkInfo.correctJunkType = 0;
                junkInfo.isValid = true;
                fileInfo.jsJunkInfo = junkInfo;
                newlyAddedSet.add(fileInfo);
            }
        }

        Log.d(TAG, String.format("#doCompare del's size:%d, new's size: %d, total:%d", delSet.size(), newlyAddedSet.size(), delSet.size() + newlyAddedSet.size()));

        // The order deleted-then-added is the order getComparedPaths documents for its result.
        return new Set[]{delSet, newlyAddedSet};
    }

    /**
     * Snapshot arrays are only available between the matching scan and compare, since compare and
     * reset null both sets; otherwise these getters return null.
     */
    public ComparedFileInfo[] getFirstPaths() {
        ComparedFileInfo[] array = null;
        if (null != firstPathSet) {
            array = firstPathSet.toArray(new ComparedFileInfo[firstPathSet.size()]);
            Log.d(TAG, String.format("#getFirstPaths size:%d", array.length));
        }
        return array;
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller affect the later comparison.
     */
    public Set<ComparedFileInfo> getFirstSet() {
        return firstPathSet;
    }

    public ComparedFileInfo[] getSecondPaths() {
        ComparedFileInfo[] array = null;
        if (null != secondPathSet) {
            array = secondPathSet.toArray(new ComparedFileInfo[secondPathSet.size()]);
            Log.d(TAG, String.format("#getSecondPaths size:%d", array.length));
        }
        return array;
    }

    /**
     * FileScanner here resolves to the nested class below, which shadows the package-level
     * FileScanner of the same name.
     */
    private FileScanner getFileScanner() {
        if (null == fileScanner) {
            fileScanner = new FileScanner("/mnt/sdcard/");
        }
        return fileScanner;
    }

    public void destroy() {
        reset();
    }

    /**
     * Collects one ComparedFileInfo per file and per directory, including the root itself, by
     * depth-first recursion. prepare must be called before scan because it creates the set that
     * scan fills.
     */
    private static class FileScanner {
        private final File root;
        private Set<ComparedFileInfo> pathSet;
        private int type;

        public FileScanner(String rootPath) {
            root = new File(rootPath);
        }

        public void prepare(int type) {
            this.type = type;
            pathSet = new HashSet<ComparedFileInfo>(128);
        }

        public Set<ComparedFileInfo> getPaths() {
            return pathSet;
        }

        public void scan() {
            doScan(root, pathSet);
        }

        private void doScan(File file, Set<ComparedFileInfo> pathSet) {
            // Paths that do not exist are skipped, as are entries that are neither files nor
            // directories.
            if (file.exists()) {
                ComparedFileInfo fileInfo;
                if (file.isFile()) {
                    fileInfo = new ComparedFileInfo();
                    fileInfo.type = type;
                    fileInfo.path = file.getPath();
                    pathSet.add(fileInfo);
                } else if (file.isDirectory()) {
                    fileInfo = new ComparedFileInfo();
                    fileInfo.type = type;
                    fileInfo.path = file.getPath();
                    pathSet.add(fileInfo);
                    File[] subFiles = file.listFiles();
                    // listFiles returns null for a directory that cannot be listed; it is then
                    // treated as empty, but the directory itself is still recorded.
                    int length = null == subFiles ? 0 : subFiles.length;
                    if (length > 0) {
                        for (File subFile : subFiles) {
                            doScan(subFile, pathSet);
                        }
                    }
                }
            }
        }
    }

    /**
     * Path-keyed record of one scanned entry; type starts as TYPE_NORMAL and is changed by
     * doCompare.
     */
    public static class ComparedFileInfo implements Parcelable {
        public static final int TYPE_DELETED = 1;
        public static final int TYPE_NEWLY_ADDED = 2;
        public static final int TYPE_NORMAL = 3;

        public static final Comparator<ComparedFileInfo> COMPARATOR = new Comparator<ComparedFileInfo>() {
            @Override
            public int compare(ComparedFileInfo lhs, ComparedFileInfo rhs) {
                // Orders entries lexicographically by path string.
                return lhs.path.compareTo(rhs.path);
            }
        };

        public String path;
        public int type;
        public JSJunkInfo jsJunkInfo;

        @Override
        public boolean equals(Object o) {
            boolean equaled;
            if (this == o) equaled = true;
            else if (!(o instanceof ComparedFileInfo)) equaled = false;
            else {
                ComparedFileInfo in = (ComparedFileInfo) o;
                // Equality ignores type and jsJunkInfo, which is what lets entries from two
                // separate scans match by path.
                equaled = path.equals(in.path);
            }
            return equaled;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: equal paths give equal hash codes.
            return null == path ? super.hashCode() : path.hashCode();
        }

        @Override
        public String toString() {
            return toJsonString();
        }

        public String toJsonString() {
            // Initial capacity is the path length plus room for the fixed keys and the type, which
            // is written as a bare number.
            StringBuilder buffer = new StringBuilder(path.length() + 16);
            buffer.append("{");
            buffer.append("\"path\": \"").append(path).append("\",");
            buffer.append("\"type\": ").append(type);
            buffer.append("}");
            return buffer.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order path, type, jsJunkInfo must match the read order in the Parcel
            // constructor.
            dest.writeString(this.path);
            dest.writeInt(this.type);
            dest.writeParcelable(this.jsJunkInfo, 0);
        }

        public ComparedFileInfo() {
        }

        protected ComparedFileInfo(Parcel in) {
            this.path = in.readString();
            this.type = in.readInt();
            this.jsJunkInfo = in.readParcelable(JSJunkInfo.class.getClassLoader());
        }

        public static final Creator<ComparedFileInfo> CREATOR = new Creator<ComparedFileInfo>() {
            @Override
            public ComparedFileInfo createFromParcel(Parcel source) {
                return new ComparedFileInfo(source);
            }

            @Override
            public ComparedFileInfo[] newArray(int size) {
                return new ComparedFileInfo[size];
            }
        };
    }
}
