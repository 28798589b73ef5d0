/*
 * Shows the current account's operation history in a grid and opens OperationResultAct for a
 * tapped entry. GridViewAdapter loads the history once in its constructor and orders it with
 * OperationResult.s_cmpTimeInv. onCreate then looks at that list to decide between a background
 * message and the grid. A tap hands the chosen OperationResult over through the application's
 * shared-data store and starts the result screen for a result. Any non-cancelled result from there
 * is forwarded to this screen's caller and this screen closes.
 */
package com.lorsalix.backuphelper.Act.SettingAct;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct.OperationResultAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.OperationResult;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWRLayout;

import java.util.Collections;

public class SettingOperationHistoryAct extends ActivityEx
{

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.act_setting_operation_history );

        GridView gv = (GridView) findViewById( R.id.gridview );
        GridViewAdapter adp = new GridViewAdapter();
        gv.setAdapter( adp );

        UIWRLayout rlo = (UIWRLayout) findViewById( R.id.bkg );
        // The adapter constructor has already loaded the history, so emptiness is known here: an
        // empty list hides the grid and shows the no-history text.
        if( adp.m_listResult.isEmpty() )
        {
            rlo.setBackgroundText( getResources().getString( R.string.bkg_nooperationhistory ) );
            gv.setVisibility( View.GONE );
        }
        else
        {
            rlo.setBackgroundText( "" );
            gv.setVisibility( View.VISIBLE );
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // A non-cancelled result is passed on to this activity's caller and the screen closes;
        // RESULT_CANCELED just returns the user here.
        if( resultCode != RESULT_CANCELED )
        {
            setResult( resultCode );
            finish();
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Set on each row view so the click handler can recover the row's index from the clicked view.
     */
    private class Tag
    {
        public Tag( int _nIndex )
        {
            nIndex = _nIndex;
        }
        public int nIndex;
    }

    private class GridViewAdapter extends BaseAdapter
    {
        private ArrayListEx<OperationResult>                m_listResult;

        /**
         * Gets the account from the user preferences, copies its history into m_listResult and
         * sorts it with s_cmpTimeInv; an empty history skips the sort.
         */
        private GridViewAdapter()
        {
            String strAcc = AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount();
            m_listResult = new ArrayListEx<OperationResult>();
            m_listResult.addAll( OperationResult.GetOperationHistory( strAcc ) );
            if( !m_listResult.isEmpty() )
            {
                Collections.sort( m_listResult, OperationResult.s_cmpTimeInv );
            }
        }

        @Override
        public int getCount()
        {
            return m_listResult.size();
        }

        @Override
        public Object getItem( int position )
        {
            // Returns the position, not the OperationResult; getView reads m_listResult directly.
            return position;
        }

        @Override
        public long getItemId( int position )
        {
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            // A recycled row is reused as is, because every field shown is rewritten below.
            if( convertView == null )
                convertView = LayoutInflater.from( SettingOperationHistoryAct.this ).inflate( R.layout.lay_op_histroy_list_item, parent, false );

            OperationResult     or              = m_listResult.get( position );
            int                 nStringID       = 0;
            int                 nIconID         = 0;

            // The icon follows the operation type and the label follows type and method; SERVER
            // and PC share the "pc" label. Example: RESTORE with CLOUD gives the restore icon and
            // widget_text_restorecloud. Both device-copy types share one icon and label.
            switch( or.eType )
            {
            case BACKUP:
                nIconID = R.mipmap.ic_func_backuprestore_backup;
                switch( or.eMethod )
                {
                case LOCAL: nStringID = R.string.widget_text_backuplocal;     break;
                case CLOUD: nStringID = R.string.widget_text_backupcloud; break;
                case SERVER:
                case PC:    nStringID = R.string.widget_text_backuppc;       break;
                default:
                }

                break;
            case RESTORE:
                nIconID = R.mipmap.ic_func_backuprestore_restore;
                switch( or.eMethod )
                {
                case LOCAL: nStringID = R.string.widget_text_restorelocal; break;
                case CLOUD: nStringID = R.string.widget_text_restorecloud; break;
                case SERVER:
                case PC:    nStringID = R.string.widget_text_restorepc;   break;
                }
                break;
            case DEVICE_COPY_SERVER:
            case DEVICE_COPY_CLIENT:
                nIconID = R.mipmap.ic_func_backuprestore_devicecopy;
                nStringID = R.string.item_backuprestore_devicecopy;
                break;
            // Any other type trips Assert.AST.
            default:
                Assert.AST( false );
            }

            // Builds "label(count file-text)", with the count from lRealFileCount formatted by
            // Util.getCountDisplayString.
            String strText1 = String.format( "%s(%s %s)", getResources().getString( nStringID ), Util.getCountDisplayString( or.lRealFileCount ), getResources().getString( R.string.notify_operate_result_file_count ) );

            ImageView iv = (ImageView) convertView.findViewById( R.id.expandable_list_main_item_icon );
            iv.setImageResource( nIconID );

            TextView tv = (TextView) convertView.findViewById( R.id.expandable_list_main_item_text1 );
            tv.setText( strText1 );

            tv = (TextView) convertView.findViewById( R.id.expandable_list_main_item_text2 );
            tv.setText( or.time.toString() );

            // The tag is replaced on each bind so its index matches the current position after
            // recycling.
            convertView.setTag( new Tag( position ) );
            convertView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    Intent itt = new Intent( SettingOperationHistoryAct.this, OperationResultAct.class );
                    // The entry is handed over under the key "OperationResult" in the shared-data
                    // store, not as an Intent extra; request code 0, and the result is handled in
                    // onActivityResult.
                    AppMain.GetApplication().getLCC().GetShareDv().putShareData( "OperationResult", m_listResult.get( ((Tag)v.getTag()).nIndex ) );
                    SettingOperationHistoryAct.this.startActivityForResult( itt, 0 );
                }
            } );
            return convertView;
        }
    }
}
