/*
 * Builds the data behind the deep-clean screen from the shared cleaner manager. obtainScanResult
 * gathers three fixed junk-type summaries and the global summary into a parcelable
 * DeepScanResultInfo, which can travel in a Bundle. obtainCleanDeeepData turns that type list into
 * adapter rows headed by one info row, and obtainDetailData fetches the files of one type sorted
 * by path. The manager and its querier are looked up again on each call rather than kept.
 */
package com.lorsalix.backuphelper.Cleaner.UI.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgr;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgrAssistant;
import com.lorsalix.backuphelper.Cleaner.Framework.JunkGlobalMetaInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.JunkTypeMetaInfo;
import com.lorsalix.backuphelper.Cleaner.Widget.ClnDeepResultAdapter;

import java.util.ArrayList;
import java.util.List;

public class ClnDeepModel
{
	/**
	 * A null or empty list yields an empty array with no header row. Otherwise the array is one
	 * longer than the list: for example, three type entries give four rows, with the header at
	 * index 0 and the types at 1 to 3 in list order.
	 */
	public ClnDeepResultAdapter.ItemViewData[] obtainCleanDeeepData(List<JunkTypeMetaInfo> typeItemInfoList)
	{
        ClnDeepResultAdapter.ItemViewData[] datas;
        int size = typeItemInfoList == null ? 0 : typeItemInfoList.size();
        if(size == 0)
        {
            datas = new ClnDeepResultAdapter.ItemViewData[0];
        }
        else
        {
            datas = new ClnDeepResultAdapter.ItemViewData[size + 1];
            // The header row carries no data; only its view type sets it apart.
            datas[0] = new DeepInfoData();
            for(int i = 0; i < size; ++i)
            {
                JunkTypeMetaInfo typeItemInfo = typeItemInfoList.get(i);
                DeepTypeItemData entity = new DeepTypeItemData(typeItemInfo);
                datas[i + 1] = entity;
            }
        }
        return datas;
	}

	/**
	 * Header row with view type 1 and a null payload.
	 */
	public static class DeepInfoData implements ClnDeepResultAdapter.ItemViewData
    {
        @Override public int getItemViewType()  { return 1; }
        @Override public Object getData()       { return null; }
    }

	/**
	 * Row for one junk type, with view type 2, returning the wrapped meta info as its data.
	 */
	public static class DeepTypeItemData implements ClnDeepResultAdapter.ItemViewData<JunkTypeMetaInfo>
    {
        private final JunkTypeMetaInfo mTypeMetaInfo;

        public DeepTypeItemData(JunkTypeMetaInfo typeItemInfo)
        {
            super();
            mTypeMetaInfo = typeItemInfo;
        }

        @Override public int getItemViewType()          { return 2; }
        @Override public JunkTypeMetaInfo getData()     { return mTypeMetaInfo; }
    }

    /**
     * Carries a scan result through a Bundle; the fields are public and may be null.
     */
    public static final class DeepScanResultInfo implements Parcelable
    {
                                                                public JunkGlobalMetaInfo       globalMetaInfo;
                                                                public List<JunkTypeMetaInfo>   typeMetaList;
        public static final Creator<DeepScanResultInfo> CREATOR = new Creator<DeepScanResultInfo>()
        {
            @Override public DeepScanResultInfo createFromParcel(Parcel source) { return new DeepScanResultInfo(source);   }
            @Override public DeepScanResultInfo[] newArray(int size)            { return new DeepScanResultInfo[size];     }
        };

        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel dest, int flags)
        {
            // The global info is written first and then the type list, and the Parcel constructor
            // must read them back in the same order.
            dest.writeParcelable(globalMetaInfo, 0);
            dest.writeTypedList(typeMetaList);
        }
        public DeepScanResultInfo()
        {
        }
        protected DeepScanResultInfo(Parcel in)
        {
            globalMetaInfo  = in.readParcelable(JunkGlobalMetaInfo.class.getClassLoader());
            // createTypedArrayList rebuilds each entry with JunkTypeMetaInfo.CREATOR, matching
            // writeTypedList above.
            typeMetaList    = in.createTypedArrayList(JunkTypeMetaInfo.CREATOR);
        }
    }

    public DeepScanResultInfo obtainScanResult()
    {
        ClnMgr clnMgr = ClnMgrAssistant.getClnMgr();
        ClnMgr.Querier querier = clnMgr.getQuerier();

        // The three queries run in a fixed order, which becomes the order of the type rows after
        // the header.
        ArrayList<JunkTypeMetaInfo> typeMetaList = new ArrayList<>(3);
        typeMetaList.add(querier.queryTypeMeta(2097664));
        typeMetaList.add(querier.queryTypeMeta(2097408));
        typeMetaList.add(querier.queryTypeMeta(2101248));
        JunkGlobalMetaInfo globalMetaInfo = querier.queryGlobalMeta();

        DeepScanResultInfo scanResultInfo = new DeepScanResultInfo();
        scanResultInfo.typeMetaList     = typeMetaList;
        scanResultInfo.globalMetaInfo   = globalMetaInfo;
        return scanResultInfo;
    }

    public List<ClnFileInfo> obtainDetailData(JunkTypeMetaInfo typeMetaInfo)
    {
        ClnMgr clnMgr = ClnMgrAssistant.getClnMgr();
        ClnMgr.Querier querier = clnMgr.getQuerier();
        // Files are matched by the types field of the meta info and sorted with String.compareTo
        // on their paths, so the order is case-sensitive lexicographic; for example, uppercase
        // names come before lowercase ones.
        List<ClnFileInfo> junkList = querier.query(typeMetaInfo.types, new ClnFileInfo.OrderBy()
        {
            @Override public int orderBy(ClnFileInfo lhs, ClnFileInfo rhs)
            {
                return lhs.getPath().compareTo(rhs.getPath());
            }
        });
        return junkList;
    }
}
