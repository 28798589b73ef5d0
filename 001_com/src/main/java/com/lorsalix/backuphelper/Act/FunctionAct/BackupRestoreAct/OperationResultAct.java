/*
 * Shows the summary of a finished backup, restore or device-copy operation. onCreate takes an
 * OperationResult handed over through the application's shared data and fills a header with a
 * title, file count and total size. It then gives an InternalAdapter to an ExpandableListView. The
 * adapter makes one group row per backup type that has a result, and lists per-item child rows
 * when the result is a DataGetResult or DataSetResult. Each result code's toInteger() value
 * indexes the adapter's tables to pick the string resource and text color that are shown.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.DataGetResult;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.DataSetResult;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.OperationResult;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWRLayout;

public class OperationResultAct extends ActivityEx {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_sub_operation_result);

        // popShareData takes the entry from shared data, so the result reaches this screen only
        // once. If nothing was shared (the screen is created again), the screen closes.
        OperationResult result = (OperationResult)AppMain.GetApplication().getLCC().GetShareDv().popShareData("OperationResult");
        if( result == null )
        {
            finish();
            return;
        }

        int nTitleStringID = 0;
        int nFileSizeStringID = 0;

        // The operation type picks both the caption and the format string for the size line. Both
        // device-copy directions share one pair. The format string must take one string argument,
        // because the size is passed to String.format as the text from Util.getSizeDisplayString.
        switch(result.eType)
        {
        case BACKUP:
            nTitleStringID = R.string.notify_operate_result_backup;
            nFileSizeStringID = R.string.notify_operate_result_backup_file_size;
            break;
        case RESTORE:
            nTitleStringID = R.string.notify_operate_result_restore;
            nFileSizeStringID = R.string.notify_operate_result_restore_file_size;
            break;
        case DEVICE_COPY_CLIENT:
        case DEVICE_COPY_SERVER:
            nTitleStringID = R.string.notify_operate_result_device_copy;
            nFileSizeStringID = R.string.notify_operate_result_device_copy_file_size;
            break;
        }

        ((UIWRLayout)findViewById(R.id.bkg)).setNormalColor(0xFFF0F0F0);
        ((TextView)findViewById(R.id.customcaptiontext)).setText(nTitleStringID);

        ((TextView)findViewById(R.id.operation_file_count)).setText(
            Util.getCountDisplayString(result.lRealFileCount) +
            getResources().getString(R.string.notify_operate_result_file_count));

        ((TextView)findViewById(R.id.operation_file_size)).setText(
            String.format(
                getResources().getString(nFileSizeStringID),
                Util.getSizeDisplayString(result.lRealFileSize)));

        ((ExpandableListView)findViewById(R.id.backup_result)).setAdapter(new InternalAdapter(result));
    }

    /**
     * Adapter over a fixed snapshot of one OperationResult. Group positions map through
     * m_listBackType to backup-type indices, and child positions index the per-type item list of
     * the result's subclass. Nothing changes after construction, so no observer is ever notified.
     */
    private class InternalAdapter implements ExpandableListAdapter
    {
        /**
         * Read by every view and count method. Only the subclass it belongs to (DataGetResult,
         * DataSetResult or neither) decides whether groups have children.
         */
        private OperationResult          m_result;

        /**
         * Maps group position to backup-type index in ascending order. For example, if only types
         * 1 and 11 have results, the list is [1, 11], so group 1 shows type 11.
         */
        private ArrayListEx<Integer>     m_listBackType;

        /**
         * These tables are indexed by backup type or by a result code's toInteger(). Index 0 is
         * never assigned, so it keeps the default 0, which is not a valid resource ID.
         */
        private int[]       BAK_TYPE_ICON_ID                    = new int[16];
        private int[]       BAK_TYPE_STRING_ID                  = new int[16];
        private int[]       OPERATION_RESULT_STRING_ID          = new int[12];
        private int[]       DATA_GET_RESULT_STRING_ID           = new int[16];
        private int[]       DATA_SET_RESULT_STRING_ID           = new int[16];

        /**
         * Colors are ARGB ints with full alpha and go straight to TextView.setTextColor.
         */
        private static final int COLOR_RED      = 0xFFFA5353;
        private static final int COLOR_ORANGE   = 0xFFEB9D14;
        private static final int COLOR_GREEN    = 0xFF73DB2F;
        private static final int COLOR_BLACK    = 0xFF333333;

        /**
         * Parallel to the string tables of the same size, so one toInteger() value selects both
         * the text and its color.
         */
        private int[]       OPERATION_RESULT_COLOR;
        private int[]       DATA_GET_RESULT_COLOR;
        private int[]       DATA_SET_RESULT_COLOR;

        public InternalAdapter(OperationResult result)
        {
            // The icon and label tables must stay in step: the same backup-type index reads both
            // in getGroupView.
            BAK_TYPE_ICON_ID[1]     = R.mipmap.ic_filter_contact;
            BAK_TYPE_ICON_ID[2]     = R.mipmap.ic_filter_historycall;
            BAK_TYPE_ICON_ID[3]     = R.mipmap.ic_filter_sms;
            BAK_TYPE_ICON_ID[4]     = R.mipmap.ic_filter_bluetooth;
            BAK_TYPE_ICON_ID[5]     = R.mipmap.ic_filter_wifi;
            BAK_TYPE_ICON_ID[6]     = R.mipmap.ic_filter_hotpot;
            BAK_TYPE_ICON_ID[7]     = R.mipmap.ic_filter_ringtone;
            BAK_TYPE_ICON_ID[8]     = R.mipmap.ic_filter_memo;
            BAK_TYPE_ICON_ID[9]     = R.mipmap.ic_filter_voicememo;
            BAK_TYPE_ICON_ID[10]    = R.mipmap.ic_filter_music;
            BAK_TYPE_ICON_ID[11]    = R.mipmap.ic_filter_picture;
            BAK_TYPE_ICON_ID[12]    = R.mipmap.ic_filter_video;
            BAK_TYPE_ICON_ID[13]    = R.mipmap.ic_filter_wallpaper;
            BAK_TYPE_ICON_ID[14]    = R.mipmap.ic_filter_app;
            BAK_TYPE_ICON_ID[15]    = R.mipmap.ic_filter_desktop;

            BAK_TYPE_STRING_ID[1]   = R.string.browse_contact;
            BAK_TYPE_STRING_ID[2]   = R.string.browse_historycall;
            BAK_TYPE_STRING_ID[3]   = R.string.browse_sms;
            BAK_TYPE_STRING_ID[4]   = R.string.browse_bluetooth;
            BAK_TYPE_STRING_ID[5]   = R.string.browse_wifi;
            BAK_TYPE_STRING_ID[6]   = R.string.browse_hotpot;
            BAK_TYPE_STRING_ID[7]   = R.string.browse_ringtone;
            BAK_TYPE_STRING_ID[8]   = R.string.browse_memo;
            BAK_TYPE_STRING_ID[9]   = R.string.browse_voice_memo;
            BAK_TYPE_STRING_ID[10]  = R.string.browse_music;
            BAK_TYPE_STRING_ID[11]  = R.string.browse_picture;
            BAK_TYPE_STRING_ID[12]  = R.string.browse_video;
            BAK_TYPE_STRING_ID[13]  = R.string.browse_wallpaper;
            BAK_TYPE_STRING_ID[14]  = R.string.browse_app;
            BAK_TYPE_STRING_ID[15]  = R.string.browse_desktop;

            // Only codes 1, 9 and 10 get a label. Any other toInteger() value reads 0 from this
            // table.
            OPERATION_RESULT_STRING_ID[1]   = R.string.notify_operate_result_fail;
            OPERATION_RESULT_STRING_ID[10]  = R.string.notify_operate_result_success;
            OPERATION_RESULT_STRING_ID[9]   = R.string.notify_operate_result_success_part;

            // A data-get code picks its child-row label here. The color table below shows that
            // codes 1 to 3 count as success.
            DATA_GET_RESULT_STRING_ID[1]    = R.string.notify_data_get_result_success;
            DATA_GET_RESULT_STRING_ID[2]    = R.string.notify_data_get_result_success_skip_export;
            DATA_GET_RESULT_STRING_ID[3]    = R.string.notify_data_get_result_success_skip_upload;
            DATA_GET_RESULT_STRING_ID[4]    = R.string.notify_data_get_result_fail;
            DATA_GET_RESULT_STRING_ID[5]    = R.string.notify_data_get_result_fail_src_file_not_exist;
            DATA_GET_RESULT_STRING_ID[6]    = R.string.notify_data_get_result_fail_unable_adaptation;
            DATA_GET_RESULT_STRING_ID[7]    = R.string.notify_data_get_result_fail_export_file;
            DATA_GET_RESULT_STRING_ID[8]    = R.string.notify_data_get_result_fail_luck_extern_storage_space;
            DATA_GET_RESULT_STRING_ID[9]    = R.string.notify_data_get_result_fail_luck_backup_capacity;
            DATA_GET_RESULT_STRING_ID[10]   = R.string.notify_data_get_result_fail_create_path_exception;
            DATA_GET_RESULT_STRING_ID[11]   = R.string.notify_data_get_result_fail_create_thumbnail_exception;
            DATA_GET_RESULT_STRING_ID[12]   = R.string.notify_data_get_result_fail_upload_exception;
            DATA_GET_RESULT_STRING_ID[13]   = R.string.notify_data_get_result_fail_attachments_upload_exception;
            DATA_GET_RESULT_STRING_ID[14]   = R.string.notify_data_get_result_fail_can_not_open_wifi;
            DATA_GET_RESULT_STRING_ID[15]   = R.string.notify_data_get_result_fail_interrupt;

            // Data-set codes use their own table because the same integer means different text
            // here than for data-get. For example, 1 is an orange success-with-exception here but
            // a plain green success above.
            DATA_SET_RESULT_STRING_ID[1]    = R.string.notify_data_set_result_success_exist_exception;
            DATA_SET_RESULT_STRING_ID[2]    = R.string.notify_data_set_result_success_skip_local_file;
            DATA_SET_RESULT_STRING_ID[3]    = R.string.notify_data_set_result_success;
            DATA_SET_RESULT_STRING_ID[4]    = R.string.notify_data_set_result_fail;
            DATA_SET_RESULT_STRING_ID[5]    = R.string.notify_data_set_result_fail_remote_file_not_exist;
            DATA_SET_RESULT_STRING_ID[6]    = R.string.notify_data_set_result_fail_download_data_broken;
            DATA_SET_RESULT_STRING_ID[7]    = R.string.notify_data_set_result_fail_remote_file_no_md5;
            DATA_SET_RESULT_STRING_ID[8]    = R.string.notify_data_set_result_fail_crypter_error;
            DATA_SET_RESULT_STRING_ID[9]    = R.string.notify_data_set_result_fail_download_exception;
            DATA_SET_RESULT_STRING_ID[10]   = R.string.notify_data_set_result_fail_unable_adaptation;
            DATA_SET_RESULT_STRING_ID[11]   = R.string.notify_data_set_result_fail_can_not_open_wifi;
            DATA_SET_RESULT_STRING_ID[12]   = R.string.notify_data_set_result_fail_src_file_not_exist;
            DATA_SET_RESULT_STRING_ID[13]   = R.string.notify_data_set_result_fail_import_file;
            DATA_SET_RESULT_STRING_ID[14]   = R.string.notify_data_set_result_fail_desktop_app_not_exist;
            DATA_SET_RESULT_STRING_ID[15]   = R.string.notify_data_set_result_fail_interrupt;

            // Allocated with the same lengths as the matching string tables, so any index that is
            // valid for a label is also valid for its color.
            OPERATION_RESULT_COLOR  = new int[12];
            DATA_GET_RESULT_COLOR   = new int[16];
            DATA_SET_RESULT_COLOR   = new int[16];

            // Failure is red, partial success orange, full success green.
            OPERATION_RESULT_COLOR[1]   = COLOR_RED;
            OPERATION_RESULT_COLOR[10]  = COLOR_GREEN;
            OPERATION_RESULT_COLOR[9]   = COLOR_ORANGE;

            // Code 13 is the only data-get code shown in orange. All other failure codes are red.
            DATA_GET_RESULT_COLOR[1]    = COLOR_GREEN;
            DATA_GET_RESULT_COLOR[2]    = COLOR_GREEN;
            DATA_GET_RESULT_COLOR[3]    = COLOR_GREEN;
            DATA_GET_RESULT_COLOR[4]    = COLOR_RED;
            DATA_GET_RESULT_COLOR[5]    = COLOR_RED;
            DATA_GET_RESULT_COLOR[6]    = COLOR_RED;
            DATA_GET_RESULT_COLOR[7]    = COLOR_RED;
            DATA_GET_RESULT_COLOR[8]    = COLOR_RED;
            DATA_GET_RESULT_COLOR[9]    = COLOR_RED;
            DATA_GET_RESULT_COLOR[10]   = COLOR_RED;
            DATA_GET_RESULT_COLOR[11]   = COLOR_RED;
            DATA_GET_RESULT_COLOR[12]   = COLOR_RED;
            DATA_GET_RESULT_COLOR[13]   = COLOR_ORANGE;
            DATA_GET_RESULT_COLOR[14]   = COLOR_RED;
            DATA_GET_RESULT_COLOR[15]   = COLOR_RED;

            // In the data-set table, code 1 is orange and codes 2 and 3 are green.
            DATA_SET_RESULT_COLOR[1]    = COLOR_ORANGE;
            DATA_SET_RESULT_COLOR[2]    = COLOR_GREEN;
            DATA_SET_RESULT_COLOR[3]    = COLOR_GREEN;
            DATA_SET_RESULT_COLOR[4]    = COLOR_RED;
            DATA_SET_RESULT_COLOR[5]    = COLOR_RED;
            DATA_SET_RESULT_COLOR[6]    = COLOR_RED;
            DATA_SET_RESULT_COLOR[7]    = COLOR_RED;
            DATA_SET_RESULT_COLOR[8]    = COLOR_RED;
            DATA_SET_RESULT_COLOR[9]    = COLOR_RED;
            DATA_SET_RESULT_COLOR[10]   = COLOR_RED;
            DATA_SET_RESULT_COLOR[11]   = COLOR_RED;
            DATA_SET_RESULT_COLOR[12]   = COLOR_RED;
            DATA_SET_RESULT_COLOR[13]   = COLOR_RED;
            DATA_SET_RESULT_COLOR[14]   = COLOR_RED;
            DATA_SET_RESULT_COLOR[15]   = COLOR_RED;

            // Later lookups go through this clone, while the group list below is read from the
            // argument. The two must agree on which arrTypeResult entries are non-null.
            m_result = result.clone();

            // Only backup types that have a result become groups
            m_listBackType = new ArrayListEx<>();
            // Scans exactly 16 slots, matching the table lengths, so arrTypeResult must have at
            // least 16 entries. A slot counts as a group only if its entry is non-null.
            for(int n = 0; n < 16; n++)
            {
                if(result.arrTypeResult[n] != null)
                    m_listBackType.add(n);
            }
        }

        /**
         * No-op, since the snapshot never changes and there is nothing to report to observers.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {

        }

        /**
         * Zero groups make isEmpty() true, and the list shows no rows.
         */
        @Override
        public int getGroupCount()
        {
            return m_listBackType.size();
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            // Translates the group position into a backup-type index before reading the per-type
            // item array.
            int nIndexInResultArray = m_listBackType.get(groupPosition);
            int nBackupItemNumber = 0;

            // For any result that is neither subclass, every group has 0 children. That hides the
            // expand indicator and keeps getChildView from being called.
            if(m_result instanceof DataGetResult)
            {
                ArrayListEx<DataGetResult.SingleResult> listTemp = ((DataGetResult)m_result).arrTypeItemResult[nIndexInResultArray];
                // A missing item list for a type that has a result counts as 0 children and does
                // not throw.
                nBackupItemNumber = listTemp == null ? 0 : listTemp.size();
            }
            else if(m_result instanceof DataSetResult)
            {
                ArrayListEx<DataSetResult.SingleResult> listTemp = ((DataSetResult)m_result).arrTypeItemResult[nIndexInResultArray];
                nBackupItemNumber = listTemp == null ? 0 : listTemp.size();
            }

            return nBackupItemNumber;
        }

        /**
         * Returns null because the views read m_result directly and never need a group object.
         */
        @Override
        public Object getGroup(int groupPosition)
        {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return null;
        }

        /**
         * The group ID is the backup-type index, so a group keeps its ID no matter how many lower
         * types were skipped.
         */
        @Override
        public long getGroupId(int groupPosition)
        {
            return (long)m_listBackType.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return 0L;
        }

        /**
         * Declared unstable, so the list does not rely on these IDs to keep expansion state across
         * data changes.
         */
        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row when one is given. Each field below is set every time, so
            // stale content from an earlier group never stays visible.
            if(convertView == null)
                convertView = LayoutInflater.from(OperationResultAct.this).inflate(R.layout.lay_exp_list_main_item, parent, false);

            int nBakType = m_listBackType.get(groupPosition);

            ((ImageView)convertView.findViewById(R.id.expandable_list_main_item_icon)).setImageResource(BAK_TYPE_ICON_ID[nBakType]);
            TextView tv1 = (TextView)convertView.findViewById(R.id.expandable_list_main_item_text1);
            TextView tv2 = (TextView)convertView.findViewById(R.id.expandable_list_main_item_text2);
            tv1.setText(BAK_TYPE_STRING_ID[nBakType]);
            tv1.setTextColor(COLOR_BLACK);
            // The arrTypeResult entry is known to be non-null here, because only non-null entries
            // became groups. Its toInteger() must fall below 12, the length of both operation
            // tables.
            tv2.setText(OPERATION_RESULT_STRING_ID[m_result.arrTypeResult[nBakType].toInteger()]);
            tv2.setTextColor(OPERATION_RESULT_COLOR[m_result.arrTypeResult[nBakType].toInteger()]);

            // The indicator is explicitly hidden when there are no children, because a recycled
            // row may still have it visible from an expandable group.
            if(getChildrenCount(groupPosition) != 0)
            {
                ImageView iv = (ImageView) convertView.findViewById(R.id.expandable_list_main_item_state);
                iv.setVisibility(View.VISIBLE);
                iv.setImageResource(isExpanded ? R.mipmap.ic_indicator_up : R.mipmap.ic_indicator_down);
            }
            else
            {
                convertView.findViewById(R.id.expandable_list_main_item_state).setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            // Same recycling rule as getGroupView: both text fields and colors are always reset
            // below.
            if(convertView == null)
                convertView = LayoutInflater.from(OperationResultAct.this).inflate(R.layout.lay_exp_list_sub_item, parent, false);

            int nBakType = m_listBackType.get(groupPosition);

            String strText1 = "";
            int nText2ID = 0;
            int nText2Color = 0;

            // The list is reached here only after getChildrenCount returned a positive size for
            // this group, so listTemp is non-null and childPosition is in range.
            if(m_result instanceof DataGetResult)
            {
                ArrayListEx<DataGetResult.SingleResult> listTemp = ((DataGetResult)m_result).arrTypeItemResult[nBakType];
                // The toInteger() of each item's eResult must be below 16 to index the data-get
                // tables.
                DataGetResult.SingleResult sr = listTemp.get(childPosition);
                strText1 = sr.strName;
                nText2ID = DATA_GET_RESULT_STRING_ID[sr.eResult.toInteger()];
                nText2Color = DATA_GET_RESULT_COLOR[sr.eResult.toInteger()];
            }
            else if(m_result instanceof DataSetResult)
            {
                ArrayListEx<DataSetResult.SingleResult> listTemp = ((DataSetResult)m_result).arrTypeItemResult[nBakType];
                DataSetResult.SingleResult sr = listTemp.get(childPosition);
                strText1 = sr.strName;
                nText2ID = DATA_SET_RESULT_STRING_ID[sr.eResult.toInteger()];
                nText2Color = DATA_SET_RESULT_COLOR[sr.eResult.toInteger()];
            }

            TextView tv1 = (TextView)convertView.findViewById(R.id.expandable_list_sub_item_text1);
            TextView tv2 = (TextView)convertView.findViewById(R.id.expandable_list_sub_item_text2);
            tv1.setText(strText1);
            // setText(int) treats the value as a resource ID. The empty default 0 is reached only
            // when m_result is neither subclass, and then no children exist.
            tv2.setText(nText2ID);
            tv1.setTextColor(COLOR_BLACK);
            tv2.setTextColor(nText2Color);

            return convertView;
        }

        /**
         * Child rows show status only and cannot be selected.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return false;
        }

        /**
         * Reports every row as enabled. Group rows still expand, but children stay unselectable
         * through isChildSelectable.
         */
        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        @Override
        public boolean isEmpty()
        {
            // Mirrors getGroupCount() == 0.
            return m_listBackType.isEmpty();
        }

        @Override
        public void onGroupExpanded(int groupPosition)
        {

        }

        @Override
        public void onGroupCollapsed(int groupPosition)
        {

        }

        @Override
        public long getCombinedChildId(long groupId, long childId)
        {
            // Puts the group ID in the high 32 bits and the child ID in the low bits. Because
            // getChildId always returns 0, group 3's children all combine to 3 << 32 =
            // 12884901888.
            return groupId << 32 | childId;
        }

        @Override
        public long getCombinedGroupId(long groupId)
        {
            // Group IDs pass through unchanged. They are small backup-type indices below 16.
            return groupId;
        }
    }

}
