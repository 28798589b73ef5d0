/*
 * Shows backed-up SMS grouped by address in a list, lets the user tick addresses, and then either
 * imports the chosen messages into the phone or hands them back to the caller. Input arrives
 * through the ShareDriver under this class name plus "allInfo" and, optionally, a previous
 * selection under the class name plus "select". Selection is kept as a list of address keys, which
 * the header checkbox, the row checkboxes and the OK button all share. The OK button expands the
 * keys into messages through mapInfoAll. Import runs on a worker thread that sends every UI step
 * back through sendNotify, and on API 19+ it wraps the import in a request to become the default
 * SMS app.
 */
package com.lorsalix.backuphelper.Midware.ContactBrowser.Act;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.StatDriver.StatDriver;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Impl.SMSUIInterfaceImpl;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Interface.TelBookUIInterface;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWRLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SMSBroswerAct extends ActivityEx {
    TextView text_title;
    Button btn_select;
    CheckBox m_checkbox;
    Button   btn_ok;
    ViewGroup lay_bottom;
    ListView m_listSummary;
    SMSSummaryAdapter m_adapter;
    boolean m_bIsSelectMode;
    /**
     * Messages grouped by address; each key maps to all messages for that address, filled by
     * HistorySMSCommon.GetInfoFromBKDV in onCreate.
     */
    HashMap<String,ArrayListEx<HistorySMSCommon.SmsInfo>> mapInfoAll = new HashMap<String,ArrayListEx<HistorySMSCommon.SmsInfo>>();
    /**
     * One entry per list row; the adapter only uses each entry's strAddress to look up its group
     * in mapInfoAll.
     */
    ArrayListEx<HistorySMSCommon.SmsInfo> listInfoDispaly = new ArrayListEx<>();
    /**
     * Every address key, rebuilt from mapInfoAll only when loading succeeds; if loading fails it
     * stays empty, so the header checkbox can never become checked.
     */
    ArrayListEx<String> listAllInfoAddress = new ArrayListEx<>();
    /**
     * Selected address keys; every add in this class is guarded by contains, so each key appears
     * at most once.
     */
    ArrayListEx<String> listSelectInfoAddress = new ArrayListEx<>();

    /**
     * Cache of decoded contact photos per address, so rebinding a recycled row does not decode the
     * same bytes again.
     */
    HashMap<String,Bitmap> mapHeader = new HashMap<>();

    TelBookUIInterface<HistorySMSCommon.SmsInfo> smsUICallbackIml = new SMSUIInterfaceImpl();
    TaskProgressCallBack    progressCallBack = new SMSTaskProgreessCallBack();

    DialogEx                m_DialogImport;
    /**
     * Cancel flag shared by the import thread and the dialog's back-key listener; it is also
     * passed to importInfo so a cancel can reach the import itself.
     */
    SMSKeepWorkCallBack m_workSetter = new SMSKeepWorkCallBack();

    /**
     * Receives the Notify messages built by sendNotify; the import thread routes dialog and
     * default-SMS changes through it instead of calling them directly.
     */
    private ActCmn.CmnHandler m_handler = new ActCmn.CmnHandler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sms_broswer);
        LayoutInflater m_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup root = (ViewGroup) findViewById(R.id.root);
        // Inflated without attaching (false) and then added by hand to customLayRight, so the
        // select/ok title-bar controls end up in the custom right slot.
        View lay_titlebar_right = m_inflater.inflate(R.layout.lay_titlebar_select_right_default, root, false);
        ViewGroup customLayRight = (ViewGroup)findViewById(R.id.customLayRight);
        customLayRight.addView(lay_titlebar_right);

        text_title = (TextView) findViewById(R.id.customcaptiontext);
        btn_select = (Button) findViewById(R.id.btn_select);
        m_checkbox = (CheckBox) findViewById(R.id.checkbox_all);
        btn_ok     = (Button) findViewById(R.id.btn_ok);
        lay_bottom = (ViewGroup) findViewById(R.id.lay_bottom);
        m_listSummary= (ListView) findViewById(R.id.list_summary);

        text_title.setText(R.string.title_activity_sms);
        btn_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only acts outside select mode; changeSelectMode then switches to select mode,
                // clears the selection and hides this button.
                if (!m_bIsSelectMode) {
                    changeSelectMode();
                }
            }
        });
        m_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the header copies every address into the selection; unchecking empties
                // it; the adapter refresh then redraws each row checkbox from the new selection.
                if (m_checkbox.isChecked()) {
                    listSelectInfoAddress.clear();
                    listSelectInfoAddress.addAll(listAllInfoAddress);
                } else {
                    listSelectInfoAddress.clear();
                }
                m_adapter.notifyDataSetChanged();
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected addresses are expanded to their full message lists, in selection order,
                // before either branch runs.
                final ArrayListEx<HistorySMSCommon.SmsInfo> listSelectInfos = getAllSelectInfo(listSelectInfoAddress);
                ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
                // BROWSE means the selection is imported into the phone here; any other state
                // returns the selection to the calling screen.
                switch (sd.getBRWorkState()){
                    case BROWSE:
                    {
                        StatDriver statDriver = AppMain.GetApplication().getLCC().GetStatDriver();
                        switch (sd.getBRMethod()){
                            // A usage statistic is recorded per browse method with a fixed count
                            // of 1, whatever the number of selected messages.
                            case LOCAL:statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\my_backup\\local_browse\\export", 1));break;
                            case CLOUD:statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\my_backup\\cloud_browse\\export", 1));break;
                            case PC: statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\my_backup\\pc_browse\\export", 1));break;
                            default:break;
                        }

                        // With nothing selected the screen simply closes, without a dialog or
                        // thread.
                        if (listSelectInfos.size() > 0) {
                            showImportDialog();
                            new ThreadEx("contact Import"){
                                public void run() {
                                    super.run();
                                    // Reset before each run so a cancel from an earlier import
                                    // does not stop this one at once.
                                    m_workSetter.bKeepWorking = true;
                                    boolean bHasSMSPermission = false;
                                    if(Build.VERSION.SDK_INT >= 19) {
                                        // 导入期间需要本应用成为默认短信应用，最多等待60秒
                                        sendNotify(new ActCmn.Notify() {
                                            public void onNotify() {
                                                Util.setDefaultSMSApp(SMSBroswerAct.this, true);
                                            }
                                        });
                                        String strHelperPkgName = getPackageName();
                                        // Polls once a second, at most 60 times. Example: if the
                                        // user switches the default app after 5 seconds, the 6th
                                        // check matches. On a back-key cancel, on Sleep returning
                                        // false, or after 60 misses, bHasSMSPermission stays false
                                        // and nothing is imported.
                                        for(int x = 0; x < 60; x++){
                                            if(AlgoString.isEqual(Telephony.Sms.getDefaultSmsPackage(SMSBroswerAct.this), strHelperPkgName)){
                                                bHasSMSPermission = true;
                                                break;
                                            }
                                            if((m_workSetter != null && !m_workSetter.CheckNeedKeepWorking()) || !ThreadEx.Sleep(1000))
                                                break;
                                        }
                                    }else{
                                        bHasSMSPermission = true;
                                    }
                                    // The finally block runs even if importInfo throws, so the
                                    // dialog is always hidden and a default-SMS request that was
                                    // granted is always given back.
                                    try {
                                        if (bHasSMSPermission)
                                            smsUICallbackIml.importInfo(SMSBroswerAct.this, listSelectInfos, m_workSetter, progressCallBack);
                                    }finally {
                                        // Gives back the default-SMS role only if it was obtained;
                                        // after a timeout or cancel on API 19+ no restore request
                                        // is sent.
                                        if (bHasSMSPermission && Build.VERSION.SDK_INT >= 19) {
                                            sendNotify(new ActCmn.Notify() {
                                                public void onNotify() {
                                                    Util.setDefaultSMSApp(SMSBroswerAct.this, false);
                                                }
                                            });
                                        }
                                        sendNotify(new ActCmn.Notify() {
                                            public void onNotify() {
                                                hideImportDialog();
                                            }
                                        });
                                    }
                                }
                            }.start();
                        } else {
                            finish();
                        }
                    }break;
                    default:{
                        // The key matches the one onCreate reads, so opening this screen again
                        // restores the selection handed back here.
                        sd.putShareData(SMSBroswerAct.class.getName() + "select", listSelectInfos);
                        setResult(RESULT_OK);
                        finish();
                    }break;
                }


            }
        });

        // Loading runs synchronously in onCreate between showing and hiding the working dialog.
        showWorkingDlg(getResources().getString(R.string.pgr_tips_getdata));
        // mapInfo和listDispaly是检索结果
        ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
        Common.SingleInfo srcInfo = (Common.SingleInfo) sd.popShareData(getClass().getName() + "allInfo");
        // On failure mapInfoAll and listInfoDispaly are left as GetInfoFromBKDV left them, and
        // listAllInfoAddress stays empty.
        if (HistorySMSCommon.GetInfoFromBKDV(srcInfo, mapInfoAll, listInfoDispaly)) {
            listAllInfoAddress = getAllNumList(mapInfoAll);
        }

        // listSelect是选择结果
        Object obj = sd.popShareData(getClass().getName() + "select");
        if(obj != null){
            listSelectInfoAddress.clear();
            ArrayListEx<HistorySMSCommon.SmsInfo> listInfosSelect = (ArrayListEx<HistorySMSCommon.SmsInfo>) obj;
            // The earlier selection was a list of messages; it is reduced to unique addresses.
            // Example: messages from A, A, B become the keys [A, B].
            for(int i= 0, nSize = listInfosSelect.size(); i < nSize; i++)
                if(!listSelectInfoAddress.contains(listInfosSelect.get(i).strAddress))
                    listSelectInfoAddress.add(listInfosSelect.get(i).strAddress);
        }

        // The adapter keeps references to the same map and list rather than copies.
        m_adapter = new SMSSummaryAdapter(this, mapInfoAll, listInfoDispaly);
        m_listSummary.setAdapter(m_adapter);

        // Must run after setAdapter, because initDisplayMode casts m_listSummary.getAdapter() to
        // SMSSummaryAdapter.
        initDisplayMode();
        // Runs after the restored selection is in place, so the header checkbox reflects it; for
        // example, restoring all 3 of 3 addresses checks it.
        notifyCheckBox();
        // initDisplayMode has just forced select mode, so with an empty list the first branch is
        // the one taken here.
        if (listInfoDispaly.isEmpty()) {
            UIWRLayout rl = (UIWRLayout) getRootView();
            rl.setBackgroundText(getResources().getString(R.string.bkg_nobackupsms));
            if (m_bIsSelectMode) {
                m_checkbox.setVisibility(View.GONE);
                lay_bottom.setVisibility(View.GONE);
            } else {
                btn_select.setVisibility(View.GONE);
            }
        }
        hideWorkingDlg();
    }

    /**
     * Always enters select mode and, unlike changeSelectMode, keeps the current selection, so a
     * selection restored in onCreate survives.
     */
    public void initDisplayMode() {
        ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
        m_bIsSelectMode = true;
        // 选择模式
        m_checkbox.setVisibility(View.VISIBLE);
        lay_bottom.setVisibility(View.VISIBLE);
        btn_select.setVisibility(View.GONE);
        // In BROWSE the confirm button reads as import, which matches the import branch of the OK
        // handler; otherwise it reads as ok.
        switch (sd.getBRWorkState()){
            case BROWSE:btn_ok.setText(R.string.widget_text_import);break;
            default:btn_ok.setText(R.string.widget_text_ok);break;
        }
        ((SMSSummaryAdapter) m_listSummary.getAdapter()).setIsSelectMode(m_bIsSelectMode);
        ((SMSSummaryAdapter) m_listSummary.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Toggles the mode; both branches clear the selection, so every switch starts from nothing
     * selected.
     */
    public void changeSelectMode() {
        m_bIsSelectMode = !m_bIsSelectMode;
        if (m_bIsSelectMode) {
            // 选择模式
            m_checkbox.setVisibility(View.VISIBLE);
            lay_bottom.setVisibility(View.VISIBLE);
            btn_select.setVisibility(View.GONE);
            listSelectInfoAddress.clear();
            // The selection was just cleared, so this unchecks the header checkbox.
            notifyCheckBox();
        } else {
            // 非选择模式
            m_checkbox.setVisibility(View.GONE);
            lay_bottom.setVisibility(View.GONE);
            btn_select.setVisibility(View.VISIBLE);
            listSelectInfoAddress.clear();
        }
        ((SMSSummaryAdapter) m_listSummary.getAdapter()).setIsSelectMode(m_bIsSelectMode);
        ((SMSSummaryAdapter) m_listSummary.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Compares sizes only: the header is checked when the selected count equals the total count
     * and is above zero. Example: 3 of 3 checks it; 0 of 0 or 2 of 3 unchecks it. Does nothing
     * outside select mode.
     */
    public void notifyCheckBox() {
        if (!m_bIsSelectMode)
            return;
        if (listAllInfoAddress.size() == listSelectInfoAddress.size()
                && listAllInfoAddress.size() > 0) {
            if (!m_checkbox.isChecked()) {
                m_checkbox.setChecked(true);
            }
        } else {
            if (m_checkbox.isChecked()) {
                m_checkbox.setChecked(false);
            }
        }
    }
    /**
     * Wraps the Notify in a Message for m_handler, so worker-thread code can hand a UI action to
     * the handler instead of running it in place.
     */
    final void sendNotify(ActCmn.Notify n) {
        Message msg = Message.obtain();
        msg.obj = n;
        m_handler.sendMessage(msg);
    }

    /**
     * Keys come out in HashMap iteration order, so after select-all the selection order, and with
     * it the import order, follows that order.
     */
    public ArrayListEx<String> getAllNumList(HashMap<String, ArrayListEx<HistorySMSCommon.SmsInfo>> mapInfos) {
        ArrayListEx<String> list = new ArrayListEx<String>();
        if (mapInfos != null) {
            Set<String> ketSet = mapInfos.keySet();
            Iterator<String> iterator = ketSet.iterator();
            while (iterator.hasNext()) {
                list.add(iterator.next());
            }
        }
        return list;
    }

    /**
     * Addresses missing from mapInfoAll are skipped. The result follows listSelect order, with
     * each address's messages in their stored order.
     */
    final ArrayListEx<HistorySMSCommon.SmsInfo> getAllSelectInfo(ArrayListEx<String> listSelect) {
        ArrayListEx<HistorySMSCommon.SmsInfo> listInfos = new ArrayListEx<HistorySMSCommon.SmsInfo>();
        for (int i = 0; i < listSelect.size(); i++) {
            String strKey = listSelect.get(i);
            if (mapInfoAll.containsKey(strKey)) {
                ArrayListEx<HistorySMSCommon.SmsInfo> listSms = mapInfoAll.get(strKey);
                listInfos.addAll(listSms);
            }
        }
        return listInfos;
    }

    /**
     * Renders one row per display entry; the selection itself lives in the outer activity's
     * listSelectInfoAddress.
     */
    private class SMSSummaryAdapter extends BaseAdapter {
        private Context m_context;
        private HashMap<String, ArrayListEx<HistorySMSCommon.SmsInfo>> m_mapInfos;
        private boolean m_bAdapterSelectMode = false;
        private ArrayListEx<HistorySMSCommon.SmsInfo> listInfoDispaly;
        private LayoutInflater m_inflater;

        public SMSSummaryAdapter(Context context,HashMap<String, ArrayListEx<HistorySMSCommon.SmsInfo>> mapInfo, ArrayListEx<HistorySMSCommon.SmsInfo> listDisplay){
            m_mapInfos = mapInfo;
            m_context = context;
            m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listInfoDispaly = listDisplay;
        }

        public void setIsSelectMode(boolean bIsSelectMode) {
            m_bAdapterSelectMode = bIsSelectMode;
        }

        @Override
        public int getCount() {
            return listInfoDispaly.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are identified only by position; getItem and getItemId return placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item;
            // View-holder pattern: the child views are looked up once per inflated row and reused
            // through the tag.
            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.adapter_sms_summary, parent, false);
                item = new Item();
                item.image_header = (ImageView) convertView.findViewById(R.id.image_header);
                item.text_name    = (TextView) convertView.findViewById(R.id.text_name);
                item.text_body    = (TextView) convertView.findViewById(R.id.text_body);
                item.text_prop    = (TextView) convertView.findViewById(R.id.text_prop);
                item.checkbox_select= (CheckBox) convertView.findViewById(R.id.checkbox_select);
                item.lay_root     = (ViewGroup) convertView.findViewById(R.id.lay_root);
                convertView.setTag(item);
            } else {
                item = (Item) convertView.getTag();
            }

            // Requires every display entry's address to have a non-empty group in m_mapInfos; the
            // first message of that group supplies the selection key.
            ArrayListEx<HistorySMSCommon.SmsInfo> listItemInfos = m_mapInfos.get(listInfoDispaly.get(position).strAddress);
            setItemContent(item, listItemInfos.get(0).strAddress, listItemInfos, m_bAdapterSelectMode);
            return convertView;
        }

        /**
         * Binds a row from the first message of the group; infos.get(0) runs before the null
         * checks, so an empty list fails there rather than returning false.
         */
        private boolean setItemContent(final Item item, final String strKey, final ArrayListEx<HistorySMSCommon.SmsInfo> infos, boolean bIsSelectMode) {
            HistorySMSCommon.SmsInfo info = infos.get(0);
            if (item == null || info == null)
                return false;
            // Uses the cached or newly decoded contact photo, falling back to the default user
            // icon when there is none.
            Bitmap bitmap = getBitMap(info);
            if (bitmap != null) {
                item.image_header.setImageBitmap(bitmap);
            } else {
                item.image_header.setImageResource(R.mipmap.icon_user_cricle);
            }
            // Without a stored contact name the address is shown instead.
            if (info.strName == null)
                item.text_name.setText(info.strAddress);
            else
                item.text_name.setText(info.strName);

            item.text_body.setText(info.strBody);
            int nNotReadCount = 0;

            // A strRead of "0" counts as unread. Example: 5 messages, 2 with "0", shows "2 / 5".
            for(HistorySMSCommon.SmsInfo infoTmp : infos)
            {
                if(infoTmp.strRead.equals("0"))
                    nNotReadCount++;
            }
            String strPer = "%d / %d";
            strPer = String.format(strPer, nNotReadCount, infos.size());
            item.text_prop.setText(strPer);


            // Tapping a row hands the whole group to SMSDetailAct through the ShareDriver, under
            // SMSDetailAct's class name, before starting it.
            item.lay_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareDriver sd = ((AppMain) getApplication()).getLCC().GetShareDv();
                    sd.putShareData(SMSDetailAct.class.getName(), infos);
                    Intent intent = new Intent(m_context, SMSDetailAct.class);
                    m_context.startActivity(intent);


                }
            });
            if (!bIsSelectMode) {
                item.checkbox_select.setVisibility(View.GONE);
            } else {
                item.checkbox_select.setVisibility(View.VISIBLE);
                // Recycled rows get their checked state and listener reset on each bind, so a row
                // never shows another address's state.
                boolean bIsSelect = listSelectInfoAddress.contains(strKey);
                item.checkbox_select.setChecked(bIsSelect);

                // Toggling updates only the selection and the header checkbox; the list is not
                // refreshed because only this row changed.
                item.checkbox_select.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (item.checkbox_select.isChecked()) {
                            if (!listSelectInfoAddress.contains(strKey))
                                listSelectInfoAddress.add(strKey);
                        } else {
                            if (listSelectInfoAddress.contains(strKey))
                                listSelectInfoAddress.remove(strKey);
                        }
                        notifyCheckBox();
                    }
                });
            }
            return true;
        }

        private class Item {
            ImageView image_header;
            TextView  text_name;
            TextView  text_body;
            TextView  text_prop;
            CheckBox checkbox_select;
            ViewGroup lay_root;
        }
    }
    /**
     * Caches decoded photos by address. A photo that fails to decode is not cached, so it is
     * decoded again on every bind; a message without photo bytes returns null.
     */
    public Bitmap getBitMap(HistorySMSCommon.SmsInfo info){
        Bitmap bitmap = null;
        if(info.btPhoto == null) {
        }else{
            if(null == (bitmap = mapHeader.get(info.strAddress))){
                bitmap = BitmapFactory.decodeByteArray(info.btPhoto, 0 , info.btPhoto.length);
                if(bitmap != null)
                {
                    mapHeader.put(info.strAddress, bitmap);
                }
            }
        }
        return bitmap;
    }
    /**
     * Any dialog still open is dismissed first, so only one import dialog exists at a time.
     */
    public void showImportDialog() {
        if (m_DialogImport != null)
            hideImportDialog();
        m_DialogImport = DialogEx.createModalDialog(this, R.layout.lay_telbook_progress, false);
        TextView titleText = (TextView) m_DialogImport.findViewById(R.id.text_title);
        titleText.setText(R.string.dlg_title_import_sms);
        m_DialogImport.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back-key release only sets the cancel flag; returning false leaves the key to
                // the dialog's default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    m_workSetter.bKeepWorking = false;
                }
                return false;
            }
        });
        m_DialogImport.show();
    }
    /**
     * Updates only when the value changes, showing progress over the bar's max. Example: 3 with
     * max 10 shows "3/10".
     */
    public void setImportProgress(int nProgress) {
        if (m_DialogImport != null) {
            ProgressBar pargressBar = (ProgressBar) m_DialogImport.findViewById(R.id.progressbar);
            TextView text_pro = (TextView) m_DialogImport.findViewById(R.id.text_process);
            if (pargressBar.getProgress() != nProgress) {
                text_pro.setText(nProgress + "/" + pargressBar.getMax());
                pargressBar.setProgress(nProgress);
            }
        }
    }
    /**
     * Clearing the field lets showImportDialog and setImportProgress detect that no dialog is
     * open.
     */
    public void hideImportDialog() {
        if (m_DialogImport != null) {
            m_DialogImport.dismiss();
            m_DialogImport = null;
        }
    }
    class SMSKeepWorkCallBack implements KeepWorkCallBack {
        public boolean bKeepWorking = true;
        public boolean CheckNeedKeepWorking() {
            return bKeepWorking;
        }
    }

    /**
     * Only total and current progress are wired to the import dialog; every other callback is
     * empty or returns a constant.
     */
    class SMSTaskProgreessCallBack implements TaskProgressCallBack {
        public SMSTaskProgreessCallBack() {
        }

        public void BeginTrans() {
        }

        public void EndTrans() {
        }

        /**
         * Sets the max directly on the dialog's bar without a null check, so the dialog must be
         * showing when this is called.
         */
        public void SetTotalProgress(long lTotalPgr) {
            ProgressBar pargressBar = (ProgressBar) m_DialogImport.findViewById(R.id.progressbar);
            pargressBar.setMax((int) lTotalPgr);
        }

        /**
         * Returns 0 once the dialog has been hidden.
         */
        public long GetTotalProgress() {
            if (m_DialogImport == null)
                return 0;
            ProgressBar pargressBar = (ProgressBar) m_DialogImport.findViewById(R.id.progressbar);
            return pargressBar.getMax();
        }

        public void ForwardTotalProgress(long lForwardPgr) {

        }

        /**
         * Posted through sendNotify, so the bar and text are updated via m_handler and not on the
         * calling thread.
         */
        public void SetCurrentProgress(final long lCurPgr) {
            sendNotify(new ActCmn.Notify() {
                public void onNotify() {
                    setImportProgress((int) lCurPgr);
                }
            });
        }

        /**
         * Always 0; the current value is only stored on the dialog's bar.
         */
        public long GetCurrentProgress() {
            return 0;
        }

        public void ForwardCurProgress(long lForwardPgr) {

        }

        public void SetStepTips(ProgressParam.PROGRESS_TIPS eTips) {

        }

        public void SetStateTips(ProgressParam.PROGRESS_TIPS eTips) {

        }

        public void SetItemNameString(String strFileName) {

        }

        public void SetBakType(Common.BAK_TYPE eType) {

        }
    }


}
