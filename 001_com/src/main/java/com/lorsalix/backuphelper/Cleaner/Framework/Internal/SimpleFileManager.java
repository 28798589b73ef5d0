/*
 * Keeps scanned junk-file records in memory, indexed three ways: a flat table keyed by file id,
 * buckets keyed by junk type, and inside each bucket sub-buckets keyed by data type, each bucket
 * keeping its own byte total beside a global total. put fills all three. The Poller methods walk
 * the flat table from last position to first, collect positions to remove, and commit applies them
 * to buckets, totals and table together. Queries split a types bit mask into a junk part and a
 * data part, gather matching records and sort them with the caller's OrderBy; while lock is in
 * effect they return empty results.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

import android.util.SparseArray;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.JunkGlobalMetaInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.JunkTypeMetaInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A simple file manager that implement GroupBy<Junk-Type, Data-Type> structure.<br>
 * Just stores file info data but does not delete files. <br>
 * <p>GroupBy:  <ol>
 *     <li>{@link #junkTypeArray} : Group by junk category,</li>
 *     <li>{@link #dataTypeArray} : Group by data type(sub group).</li>
 * </ol>
 * Query results are sorted while querying.
 */
public class SimpleFileManager implements FileManager, FileManager.Poller{


    /** Group By junk type arrays */
    private final int[] junkTypeArray = new int[]{
            2097152,
            262144,
            524288,
            65536,
            4194304,
            1048576,
            131072,
            8388608
    };

    /** By data type arrays */
    private final int[] dataTypeArray = new int[]{
            512,
            128,
            2048,
            32,
            1024,
            4096,

            16,
            256,
            64
    };

    /** The default length of SparseArray*/
    private static final int SPARSE_ARRAY_LENGTH_DEFAULT = 0xFF;

    /** Junk Info Table */
    private final SparseArray<GroupBy> junkArray = new SparseArray<GroupBy>(SPARSE_ARRAY_LENGTH_DEFAULT);
    /** Data Info Table*/
    private final SparseArray<ClnFileInfo> dataArray = new SparseArray<>(SPARSE_ARRAY_LENGTH_DEFAULT);

    /** Providing Total File Size */
    private long sizeInByte;

    @Override
    public void reset() {
        // Drops every record, bucket and the global total by delegating to clearLegacy.
        clearLegacy();
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Push the file meta data into the two-dimension hash table.
     * @param meta (the detail information of junk-file) Store junk file's meta info
     */
    @Override
    public void put(ClnFileInfo meta) {
        final int junkType = meta.getJunkType();

        // The whole insertion holds dataArray's monitor, so concurrent puts cannot interleave
        // bucket creation or size updates.
        synchronized (dataArray) {

            GroupBy bucket = junkArray.get(junkType);

            //create new bucket
            if (null == bucket) {
                bucket = new GroupBy(junkType);
                junkArray.put(junkType, bucket);
            }

            long fileSize = meta.getSizeInByte();
            // A data type of 0 skips the sub-bucket step, so such a file is counted in its junk
            // bucket and the totals but is never returned by a query that names data types.
            int dataType = meta.getDataType();

            //push data to sub group by structure ...
            // skip unknown type
            if (0 != dataType) {
                final SparseArray<GroupBy> subGroupByDataType = bucket.subTypeArray;
                GroupBy itemBucket = subGroupByDataType.get(dataType);

                if (null == itemBucket) {
                    itemBucket = new GroupBy(dataType);
                    subGroupByDataType.put(dataType, itemBucket);
                }

                // Example: into an empty manager, a 100-byte file with junk type 65536 and data
                // type 32 makes sub-bucket 32, bucket 65536 and the total each 100; a second
                // 50-byte file of the same types makes each 150.
                itemBucket.sizeInByte += fileSize;
                itemBucket.files.put(meta.getId(), meta);
            }

            bucket.sizeInByte += fileSize;
            bucket.files.put(meta.getId(), meta);
            this.sizeInByte += fileSize;

            // The flat table is keyed by file id, while the Poller walks it by position.
            dataArray.put(meta.getId(), meta);
        }
    }

    /** Variable for {@link Poller} */
    private int dataSize;
    /**
     * Position the next poll returns; counts down and stays at -1 once exhausted.
     */
    private int iterLastIndex;
    /**
     * Positions marked by removeAt for the current pass; null outside a begin/commit pass, so
     * removeAt must follow begin.
     */
    private ArrayList<Integer> removeIndexes;

    @Override
    public void begin() {
        // Snapshot of the table size that bounds valueAt for this pass.
        dataSize = dataArray.size();
        //Init index of poller
        iterLastIndex = dataSize - 1;
        //if cleaning task we will remove(invalidate) the file from array
        //so, iterating order should be reverse
        removeIndexes = new ArrayList<>(dataSize);
    }

    @Override
    public int poll() {
        // Example: with 3 records, successive polls return 2, 1, 0, then -1 on every further call.
        int index = -1;
        if(iterLastIndex >= 0){
            index = iterLastIndex --;
        }
        return index;
    }

    @Override
    public ClnFileInfo valueAt(int index) {
        ClnFileInfo ret = null;
        // Positions outside the snapshot, including -1 from an exhausted poll, yield null; after
        // commit dataSize is -1, so every position yields null.
        if(index >= 0 && dataSize > index){
            ret = dataArray.valueAt(index);
        }
        return ret;
    }

    @Override
    public void removeAt(int index) {
        // Only records the position; buckets, totals and the table are untouched until commit.
        removeIndexes.add(index);
    }

    /**
     * Files are removed from the buckets, and their sizes are subtracted from bucket sizeInByte and
     * the global total.
     */
    @Override
    public void commit() {
        final int removeSize = removeIndexes.size();
        if(removeSize > 0){
            //Remove file from file manager
            for(int i = 0; i < removeSize; i++){
                // Every marked record is read and unlinked before any position is removed from the
                // table, so each position still names the record it had when removeAt was called.
                ClnFileInfo iFile = dataArray.valueAt(removeIndexes.get(i));
                int junkType = iFile.getJunkType();
                long fileSize = iFile.getSizeInByte();
                GroupBy junkGroup = junkArray.get(junkType);
                // When the junk bucket is missing, the file's size still comes off the global
                // total below.
                if(junkGroup != null){
                    junkGroup.files.remove(iFile.getId());
                    junkGroup.sizeInByte -= fileSize;
                    GroupBy dataGroup = junkGroup.subTypeArray.get(iFile.getDataType());
                    if(dataGroup != null){
                        dataGroup.files.remove(iFile.getId());
                        dataGroup.sizeInByte -= fileSize;
                    }
                }
                this.sizeInByte -= fileSize;
            }
            //Remove file from real array
            for(int i = 0; i < removeSize; i++){
                // Positions are removed in the order removeAt recorded them, which is last to
                // first when callers follow poll.
                dataArray.removeAt(removeIndexes.get(i));
            }
        }
        // Ends the pass: poll returns -1 and valueAt null until begin is called again.
        dataSize = -1;
        iterLastIndex = -1;
        removeIndexes = null;
        // The result is unused; SparseArray's size compacts the entries deleted above.
        dataArray.size();
    }

    @Override
    public Poller getPoller() {
        // The manager is its own poller, so its fields hold the state of one pass at a time.
        return this;
    }

    @Override
    public void clearLegacy() {
        junkArray.clear();
        dataArray.clear();
        sizeInByte = 0L;
    }

    @Override
    public void lock() {
        // While set, queryAll, query, queryTypeMeta, queryAllTypeMeta and queryGlobalMeta return
        // empty results; put and the poller are unaffected.
        queryLock = true;
    }

    @Override
    public void unlock() {
        queryLock = false;
    }

    /**
     * Volatile so a lock set on one thread is seen by queries on another.
     */
    private volatile boolean queryLock;

    @Override
    public ArrayList<ClnFileInfo> queryAll(ClnFileInfo.OrderBy orderBy) {
        if(queryLock){
            return new ArrayList<>(0);
        }

        final int size = dataArray.size();
        if(0 == size){
            return new ArrayList<>(0);
        }

        final ArrayList<ClnFileInfo> dataList = new ArrayList<>(size);
        for(int  i = 0; i < size; i++){
            dataList.add(dataArray.valueAt(i));
        }

        // The list is built in table order and then sorted by the caller's OrderBy.
        Collections.sort(dataList, new ClnFileComparator(orderBy));
        return dataList;
    }

    @Override
    public ArrayList<ClnFileInfo> query(int types, ClnFileInfo.OrderBy orderBy) {
        if(queryLock){
            return new ArrayList<>(0);
        }

        // Example: types = 262144 | 128 gives junkType 262144 and dataType 128; bits 0 to 3 are
        // dropped by both masks.
        int junkType = types & ~0xFFFF;
        int dataType = types & 0xFFF0;
        // A mask with neither part set returns every record, exactly as queryAll does.
        if(junkType == 0 && dataType == 0){
            return queryAll(orderBy);
        }

        final SparseArray<GroupBy> junkTypes = this.junkArray;
        final int count = junkTypes.size();
        final int initialCapacity = 128;//grows as needed
        final ArrayList<ClnFileInfo> dataList = new ArrayList<>(initialCapacity);

        // Data part only: each listed data type whose bit is in the mask is collected from every
        // junk bucket, so 128 | 32 gathers sub-buckets 128 and 32 across all junk types.
        if(junkType == 0) {
            //only data type is set
            for(int i = 0; i < count; i++){
                SparseArray<GroupBy> dataTypes = junkTypes.valueAt(i).subTypeArray;

                for (int eachDataType : dataTypeArray){
                    if((eachDataType & dataType) != 0) {
                        GroupBy itemDataList = dataTypes.get(eachDataType);
                        if(itemDataList != null) {
                            appendList(itemDataList.files, dataList);
                        }
                    }
                }
            }
        }else {

            if(dataType == 0) {
                // Only the junk types listed in junkTypeArray are tried, each tested bit by bit
                // against the mask, so a record is returned only if its junk type is one of those
                // values.
                for (int eachJunkType: junkTypeArray) {
                    if((eachJunkType & junkType) != 0){
                        GroupBy itemJunkList = junkTypes.get(eachJunkType);
                        if(itemJunkList != null) {
                            appendList(itemJunkList.files, dataList);
                        }
                    }
                }
            }else {
                // Both parts set: a record is returned only if its junk type matches the junk part
                // and its data type matches the data part.
                for (int eachJunkType: junkTypeArray) {
                    if((eachJunkType & junkType) != 0){
                        GroupBy itemJunkList = junkTypes.get(eachJunkType);
                        if(itemJunkList != null) {

                            SparseArray<GroupBy> subTypeArray = itemJunkList.subTypeArray;
                            for (int eachDataType : dataTypeArray){
                                if((eachDataType & dataType) != 0) {
                                    GroupBy itemDataList = subTypeArray.get(eachDataType);

                                    if(itemDataList != null) {
                                        appendList(itemDataList.files, dataList);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        // Drops the unused capacity left from the fixed initial size before sorting.
        dataList.trimToSize();
        Collections.sort(dataList, new ClnFileComparator(orderBy));
        return dataList;
    }

    private void appendList(SparseArray<ClnFileInfo> fileInfoList, List<ClnFileInfo> dataList) {
        // Copies records in the order of their file-id keys; the caller's sort decides the final
        // order.
        final int size = fileInfoList.size();
        if(size > 0) {
            for(int i = 0; i < size; i++){
                dataList.add(fileInfoList.valueAt(i));
            }
        }
    }

    @Override
    public JunkTypeMetaInfo queryTypeMeta(int types) {

        if(queryLock){
            return new JunkTypeMetaInfo();
        }

        JunkTypeMetaInfo typeInfo = null;


        // Same split as in query: junk bits from 0x10000 up, data bits from 0x10 to 0x8000.
        int junkType = types & ~0xFFFF;
        int dataType = types & 0xFFF0;
        if(junkType == 0 && dataType == 0){
            // Neither part set yields an empty meta object whose types is not filled in.
            return new JunkTypeMetaInfo();
        }

        final SparseArray<GroupBy> junkTypes = this.junkArray;
        final int count = junkTypes.size();

        if(junkType == 0) {
            //only data type is set: sum that data type over all junk groups
            typeInfo = new JunkTypeMetaInfo();

            for(int i = 0; i < count; i++){
                SparseArray<GroupBy> dataTypes = junkTypes.valueAt(i).subTypeArray;
                // Looked up by the whole dataType value, so unlike query, a mask with several data
                // bits matches only a sub-bucket keyed by that exact combination.
                GroupBy items = dataTypes.get(dataType);
                if(items != null && dataType == items.type) {
                    typeInfo.junkNumber += items.files.size();
                    typeInfo.junkSizeInByte += items.sizeInByte;
                }
            }

            // MB and GB are filled only for a positive total; for example 3145728 bytes gives 3.0
            // MB.
            if(0L < typeInfo.junkSizeInByte) {
                typeInfo.junkSizeInMb = calculateSizeInMb(typeInfo.junkSizeInByte);
                typeInfo.junkSizeInGb = calculateSizeInGb(typeInfo.junkSizeInByte);
            }

            typeInfo.types = types;
        }else {
            // Junk part is looked up as a single key, so it must equal one bucket's junk type
            // exactly.
            GroupBy fined = this.junkArray.get(junkType);
            if(null != fined) {
                if(dataType == 0) {
                    typeInfo = obtainTypeMeta(types, fined);
                }else {
                    SparseArray<GroupBy> subTypeArray = fined.subTypeArray;
                    fined = subTypeArray.get(dataType);
                    if(fined != null) {
                        typeInfo = obtainTypeMeta(types, fined);
                    }
                }
            }
            // When no bucket matches, the result still carries the requested types, with count and
            // sizes left at their defaults.
            if(typeInfo == null){
                typeInfo = new JunkTypeMetaInfo();
                typeInfo.types = types;
            }
        }
        return typeInfo;
    }

    @Override
    public List<JunkTypeMetaInfo> queryAllTypeMeta() {

        if(queryLock){
            return new ArrayList<>(0);
        }

        ArrayList<JunkTypeMetaInfo> entries;

        final SparseArray<GroupBy> types = this.junkArray;
        final int size = types.size();
        if(0 == size){
            entries = new ArrayList<>(0);
        }else {
            entries = new ArrayList<>(size);

            for(int  i = 0; i < size; i++){
                GroupBy bucket = types.valueAt(i);
                if(null != bucket) {
                    // One entry per junk bucket, tagged with its junk type key; data-type
                    // sub-buckets are not listed separately.
                    entries.add(obtainTypeMeta(types.keyAt(i), bucket));
                }
            }

            entries.trimToSize();
        }

        return entries;
    }

    /**
     * Copies the bucket's file count and byte total, filling MB and GB even when the size is 0.
     */
    private JunkTypeMetaInfo obtainTypeMeta(int type, GroupBy bucket){
        JunkTypeMetaInfo meta = new JunkTypeMetaInfo();
        meta.junkNumber = bucket.files.size();
        meta.junkSizeInByte = bucket.sizeInByte;
        meta.junkSizeInMb = calculateSizeInMb(bucket.sizeInByte);
        meta.junkSizeInGb = calculateSizeInGb(bucket.sizeInByte);
        meta.types = type;
        return meta;
    }

    @Override
    public JunkGlobalMetaInfo queryGlobalMeta() {
        if(queryLock){
            return new JunkGlobalMetaInfo();
        }

        final JunkGlobalMetaInfo junkGlobalInfo = new JunkGlobalMetaInfo();
        //junk-global
        junkGlobalInfo.fileCount = this.dataArray.size();
        // Running total kept by put and commit, not recomputed from the records.
        junkGlobalInfo.totalSizeInByte = this.sizeInByte;
        junkGlobalInfo.totalSizeInMB = calculateSizeInMb(this.sizeInByte);
        junkGlobalInfo.totalSizeInGB = calculateSizeInGb(this.sizeInByte);

        return junkGlobalInfo;
    }

    private strictfp double calculateSizeInMb(long sizeInBytes){
        // Multiplying by 1D makes the division floating-point; 1572864 bytes gives 1.5 MB.
        return sizeInBytes / (UNIT_MB * 1D);
    }

    private strictfp double calculateSizeInGb(long sizeInBytes){
        return sizeInBytes / (UNIT_GB * 1D);
    }

    public static final int UNIT_MB = 1024 * 1024;
    /**
     * 1024 * 1024 * 1024 is 2^30 = 1073741824, which still fits in an int.
     */
    public static final int UNIT_GB = 1024 * 1024 * 1024;

    /**
     * One bucket level: type is its key, files maps file id to record, sizeInByte is the sum of
     * those records' sizes. Junk buckets hold data-type sub-buckets in subTypeArray; sub-buckets
     * leave theirs empty.
     */
    private static class GroupBy{
        public GroupBy(int type){
            this.type = type;
        }

        public final int type;
        public long sizeInByte;
        public final SparseArray<ClnFileInfo> files = new SparseArray<>(0x20);
        public final SparseArray<GroupBy> subTypeArray = new SparseArray<>(5);
    }

    private static class ClnFileComparator implements Comparator<ClnFileInfo>{

        private final ClnFileInfo.OrderBy orderBy;

        private ClnFileComparator(ClnFileInfo.OrderBy orderBy){
            this.orderBy = orderBy;
        }

        @Override
        public int compare(ClnFileInfo lhs, ClnFileInfo rhs) {
            // Sort order is whatever OrderBy.orderBy returns for the two records.
            return orderBy.orderBy(lhs, rhs);
        }
    }
}
