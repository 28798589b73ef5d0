/*
 * Shows the backup-and-restore settings as a grid of rows built from a fixed table, where each
 * row's string resource id is both its label and the key that the bind and click switches dispatch
 * on. The adapter inflates a layout per row kind and fills each switch's check state from
 * UserSharedPrefs. It attaches a row click that opens a sub-screen or runs an action, and a switch
 * click that writes the checkbox state back to UserSharedPrefs. Sub-screens are started for a
 * result, and any result other than cancel is passed up and closes this screen. onResume re-binds
 * every row so it shows preferences changed elsewhere.
 */
package com.lorsalix.backuphelper.Act.SettingAct;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.AccountAct.AccountManageAct;
import com.lorsalix.backuphelper.Act.AccountAct.AccountSigninAct;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.DebugAct.DebugAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.SelfUpdate.SelfUpdate;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;

public class SettingBackupRestoreAct extends ActivityEx
{
	/**
	 * Row kinds: LABEL, BUTTON, SWITCH and NEXT each pick a widget layout in getView, while
	 * INVALID has no layout and yields no view.
	 */
	enum SETTING_TYPE
	{
		INVALID,
		LABEL,
		BUTTON,
		SWITCH,
		NEXT
	}

	/**
	 * One row of the table: its kind, plus the string resource id that both labels the row and
	 * identifies it in the click and bind switches.
	 */
	class SettingInfo
	{
		public SETTING_TYPE type = SETTING_TYPE.INVALID;
		public int stringid;

		public SettingInfo(SETTING_TYPE type, int stringid)
		{
			this.type = type;
			this.stringid = stringid;
		}
	}

	/**
	 * The grid shows rows in this array's order; adapter positions index straight into it, and
	 * getCount is its length.
	 */
	private SettingInfo[] m_settings =
	{
		new SettingInfo(SETTING_TYPE.LABEL, R.string.settings_base),
		new SettingInfo(SETTING_TYPE.SWITCH, R.string.setting_button_backgroundbackup),
		new SettingInfo(SETTING_TYPE.NEXT, R.string.setting_button_autobackup),
		new SettingInfo(SETTING_TYPE.NEXT, R.string.setting_button_operationhistory),
		new SettingInfo(SETTING_TYPE.SWITCH, R.string.setting_button_fullcheck),
		new SettingInfo(SETTING_TYPE.SWITCH, R.string.setting_button_combinebrowse),
		new SettingInfo(SETTING_TYPE.NEXT, R.string.setting_button_transfer),
		new SettingInfo(SETTING_TYPE.SWITCH, R.string.setting_button_wifibackuprestore)
	};

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_setting_backuprestore);

		GridView gv = (GridView) findViewById(R.id.gridview);
		// The adapter is an inner class, so it reads m_settings and the activity's resources
		// directly; onResume and the reset dialog later fetch it back from this GridView.
		gv.setAdapter(new GridViewAdapter());
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// When a child screen started here reports any result other than RESULT_CANCELED, the same
		// code is forwarded to this screen's caller and this screen closes, so the result travels
		// up the chain.
		if(resultCode!=RESULT_CANCELED)
		{
			setResult(resultCode);
			finish();
		}
		else
		{
			AppMain am = (AppMain)getApplication();
			LogicControlCenter lcc = am.getLCC();
			UserSharedPrefs usp = lcc.getUserSharedPerfs();

			if (!usp.getSignin())
			{

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		GridView gv = (GridView)findViewById(R.id.gridview);
		GridViewAdapter adapter = (GridViewAdapter)gv.getAdapter();
		// Re-binding every row reloads the switch states from UserSharedPrefs, so values changed
		// in a sub-screen show up on return.
		adapter.notifyDataSetChanged();

		AppMain am = (AppMain)getApplication();
		LogicControlCenter lcc = am.getLCC();
		UIDriver uidv = lcc.GetUIDv();
		// Registers this activity as the current one with the UI driver each time it comes to the
		// front.
		uidv.setCurrentAct(this);
	}

	class GridViewAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return m_settings.length;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled view is reused only when its ItemTag matches both the kind and the string
			// id of this row; otherwise a new view is inflated, so a view is never rebound to a
			// row with another label.
			if(convertView==null || ((ItemTag)convertView.getTag()).type!=m_settings[position].type
				|| ((ItemTag)convertView.getTag()).nIndex!=m_settings[position].stringid)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				// The tag set with each inflated view is what both click callbacks later read to
				// find the row's string id.
				switch(m_settings[position].type)
				{
				case LABEL:
					convertView = inflater.inflate(R.layout.widget_setting_label, parent, false);
					convertView.setTag(new ItemTag(SETTING_TYPE.LABEL, m_settings[position].stringid));
					break;
				case BUTTON:
					convertView = inflater.inflate(R.layout.widget_setting_button, parent, false);
					convertView.setTag(new ItemTag(SETTING_TYPE.BUTTON, m_settings[position].stringid));
					break;
				case SWITCH:
					convertView = inflater.inflate(R.layout.widget_setting_switch, parent, false);
					convertView.setTag(new ItemTag(SETTING_TYPE.SWITCH, m_settings[position].stringid));
					break;
				case NEXT:
					convertView = inflater.inflate(R.layout.widget_setting_next, parent, false);
					convertView.setTag(new ItemTag(SETTING_TYPE.NEXT, m_settings[position].stringid));
					break;
				default:
					return null;
				}
			}

			// Listeners are set on every bind, not only on inflation, so a reused view replaces
			// its earlier listener; the callback finds the row through the view's own tag.
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppMain am = (AppMain)getApplication();
					LogicControlCenter lcc = am.getLCC();
					setting_button_onclick_callback(lcc, v);
				}
			});

			if(m_settings[position].type==SETTING_TYPE.SWITCH)
			{
				// Only SWITCH rows get this second listener on their inner R.id.button; the
				// callback reads the row's tag from the button's grandparent, so the switch layout
				// must keep the button exactly two levels below the row root.
				convertView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						AppMain am = (AppMain)getApplication();
						LogicControlCenter lcc = am.getLCC();
						setting_switch_onclick_callback(lcc, v);
					}
				});

			}

			AppMain am = (AppMain)getApplication();
			LogicControlCenter lcc = am.getLCC();
			UserSharedPrefs usp = lcc.getUserSharedPerfs();

			// Checkbox state is reloaded from the preferences on every bind; ids with no case here
			// keep whatever their layout shows.
			switch(m_settings[position].stringid)
			{
			case R.string.setting_button_keepalivewhenworking:
				{
					CheckBox cb = (CheckBox)convertView.findViewById(R.id.button);
					cb.setChecked(usp.getScreenOn());
				}
				break;

			case R.string.setting_button_fullcheck:
				{
					CheckBox cb = (CheckBox)convertView.findViewById(R.id.button);
					cb.setChecked(usp.getDeepCheckInBackup());
				}
				break;

			case R.string.setting_button_backgroundbackup:
				{
					CheckBox cb = (CheckBox)convertView.findViewById(R.id.button);
					cb.setChecked(usp.getBackgroundInBackup());
				}
				break;

			case R.string.setting_button_combinebrowse:
				{
					CheckBox cb = (CheckBox)convertView.findViewById(R.id.button);
					cb.setChecked(usp.getInheritBrowse());
				}
				break;

			case R.string.setting_button_autoupdate:
				{
					CheckBox cb = (CheckBox)convertView.findViewById(R.id.button);
					cb.setChecked( usp.getAutoSelfUpdate());
				}
				break;

			case R.string.setting_button_wifibackuprestore:
				{
					CheckBox cb = (CheckBox)convertView.findViewById(R.id.button);
					cb.setChecked( usp.getOnlyWiFiBackupRestore());
				}
				break;
			default:
				;
			}

			// Only layouts that contain an R.id.icon view get the option icon.
			ImageView ivIcon = (ImageView)convertView.findViewById(R.id.icon);
			if(ivIcon!=null)
			{
				Bitmap bmp = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_option);
				ivIcon.setImageBitmap(bmp);
			}

			TextView tv = (TextView) convertView.findViewById(R.id.name);
			tv.setText(getResources().getString(m_settings[position].stringid));

			TextView tv1 = (TextView) convertView.findViewById(R.id.detail);
			// For NEXT rows the detail text is cleared on every bind, except on the account row,
			// which shows the signed-in account partly masked.
			if(m_settings[position].type==SETTING_TYPE.NEXT)
			{
				if(m_settings[position].stringid==R.string.setting_button_accountmanage)
				{
					if(usp.getSignin())
					{
						StringBuilder sb = new StringBuilder(usp.getAccount());
						int nIndex = sb.indexOf("@");
						// An account with no '@', or one that starts with '@' (index 0), is shown
						// unmasked.
						if(nIndex>0)
						{
							// Puts four asterisks before the '@', keeping the first two characters
							// (one if only one exists) and up to two characters just before the
							// '@'. With '@' at index 6, start is 2 and end is 6-2=4, so 'abcdef@'
							// becomes 'ab****ef@'. At index 3, start and end are both 2, giving
							// 'ab****c@'. At index 1 both are 1, so the stars are inserted after
							// the single character.
							sb.replace(nIndex>1?2:1, nIndex-(nIndex>2?(nIndex>3?2:1):0), "****");
						}

						tv1.setText(sb.toString());
					}
					else
					{
						tv1.setText(null);
					}
				}
				else
				{
					tv1.setText(null);
				}
			}
			return convertView;
		}
	}

	/**
	 * Writes the clicked switch's new state to its matching preference; v is the checkbox itself,
	 * so v.findViewById(R.id.button) returns v, and ids without a case are ignored.
	 */
	private void setting_switch_onclick_callback(LogicControlCenter lcc, View v)
	{
		UserSharedPrefs usp = lcc.getUserSharedPerfs();

		View vParentParent = (View)v.getParent().getParent();
		ItemTag item_tag = (ItemTag)vParentParent.getTag();
		switch(item_tag.nIndex)
		{
		case R.string.setting_button_keepalivewhenworking:
			{
				CheckBox cb = (CheckBox)v.findViewById(R.id.button);
				usp.setScreenOn(cb.isChecked());
			}
			break;

		case R.string.setting_button_fullcheck:
			{
				CheckBox cb = (CheckBox)v.findViewById(R.id.button);
				usp.setDeepCheckInBackup(cb.isChecked());
			}
			break;

		case R.string.setting_button_backgroundbackup:
			{
				CheckBox cb = (CheckBox)v.findViewById(R.id.button);
				usp.setBackgroundInBackup(cb.isChecked());
			}
			break;

		case R.string.setting_button_combinebrowse:
			{
				CheckBox cb = (CheckBox)v.findViewById(R.id.button);
				usp.setInheritBrowse(cb.isChecked());
			}
			break;

		case R.string.setting_button_autoupdate:
			{
				CheckBox cb = (CheckBox)v.findViewById(R.id.button);
				usp.setAutoSelfUpdate(cb.isChecked());
			}
			break;

		case R.string.setting_button_wifibackuprestore:
			{
				CheckBox cb = (CheckBox)v.findViewById(R.id.button);
				usp.setOnlyWiFiBackupRestore(cb.isChecked());
			}
			break;

		default:
			;
		}
	}

	/**
	 * Runs the action for a clicked row, keyed by the string id in the row view's tag. Sub-screens
	 * start with request code 0, so their results come back through onActivityResult;
	 * SettingInviteFriendAct starts with startActivity, so no result from it reaches this screen.
	 */
	private void setting_button_onclick_callback(final LogicControlCenter lcc, View v)
	{
		ItemTag item_tag = (ItemTag)v.getTag();
		switch(item_tag.nIndex)
		{
		case R.string.setting_button_accountmanage:
			{
				UserSharedPrefs usp = lcc.getUserSharedPerfs();
				Intent itt;
				// Signed-in users go to account management, others go to sign-in.
				if(usp.getSignin())
				{
					itt = new Intent(this, AccountManageAct.class);
				}
				else
				{
					itt = new Intent(this, AccountSigninAct.class);
				}
				startActivityForResult(itt, 0);
			}
			break;

		case R.string.setting_button_autobackup:
			{
				Intent itt = new Intent(this, SettingAutoBackupAct.class);
				startActivityForResult(itt, 0);
			}
			break;

		case R.string.setting_button_operationhistory:
			{
				Intent itt = new Intent(this, SettingOperationHistoryAct.class);
				startActivityForResult(itt, 0);
			}
			break;

		case R.string.setting_button_transfer:
			{
				Intent itt = new Intent(this, SettingTransferAct.class);
				startActivityForResult(itt, 0);
			}
			break;

		case R.string.setting_button_checkupdate:
			{
				AppMain am = (AppMain)getApplication();
				am.getLCC().GetSelfUpdate();
				SelfUpdate.startCheckUpdate(true);
			}
			break;

		case R.string.setting_button_resetsetting:
			Util.ShowOKCancelDialog(this, R.string.dlg_text_content_resetsetting, new Util.OKCancelDialogOnClickListener()
				{
					@Override
					public void OnOKClick(DialogEx dlg, View view)
					{
						AppMain am = AppMain.GetApplication();
						LogicControlCenter lcc = am.getLCC();
						UIDriver uidv = lcc.GetUIDv();
						UserSharedPrefs usp = lcc.getUserSharedPerfs();
						// After the preferences are reset, notifyDataSetChanged re-binds every row
						// so each switch shows its reset value at once.
						usp.reset();

						GridViewAdapter adapter = (GridViewAdapter)((GridView) findViewById(R.id.gridview)).getAdapter();
						adapter.notifyDataSetChanged();

						uidv.popSysNotify(SettingBackupRestoreAct.this, getResources().getString(R.string.sysnotify_setting_resetsetting_success));
					}

					@Override
					public void OnCancelClick(DialogEx dlg, View view)
					{

					}
				});

			break;

		case R.string.setting_button_cleanupcache:
			Util.ShowOKCancelDialog(this, R.string.dlg_text_content_clearcache, new Util.OKCancelDialogOnClickListener()
				{
					@Override
					public void OnOKClick(DialogEx dlg, View view)
					{
						// This lcc is the final parameter captured by the listener; the local lcc
						// declared a few lines below is a separate variable.
						BackupDriver backupdv = lcc.GetBackupDv();
						backupdv.clearExterdFiles(Common.BAK_EXTERD.UI);

						AppMain am = AppMain.GetApplication();
						LogicControlCenter lcc = am.getLCC();
						UIDriver uidv = lcc.GetUIDv();
						uidv.popSysNotify(SettingBackupRestoreAct.this, getResources().getString(R.string.sysnotify_setting_clearcache_success));
					}

					@Override
					public void OnCancelClick(DialogEx dlg, View view)
					{}
				});
			break;

		case R.string.setting_button_feedback:
			{
				Intent itt = new Intent(this, SettingFeedBackAct.class);
				startActivityForResult(itt, 0);
			}
			break;

		case R.string.setting_button_invitefriend:
			{
				Intent itt = new Intent(this, SettingInviteFriendAct.class);
				startActivity(itt);
			}
			break;

		case R.string.setting_button_helper:
			{
				Intent itt = new Intent(this, SettingHelperAct.class);
				startActivityForResult(itt, 0);
			}
			break;

		case R.string.setting_button_about:
			{
				Intent itt = new Intent(this, SettingAboutAct.class);
				startActivityForResult(itt, 0);
			}
			break;

		case R.string.setting_button_changelanguage:
			{
				Intent itt = new Intent(this, SettingSelectLanguageAct.class);
				startActivityForResult(itt, 0);
			}
			break;

		case R.string.setting_button_security:
			{
				Intent itt = new Intent(this, SettingSecurityAct.class);
				startActivityForResult(itt, 0);
			}
			break;

		case R.string.setting_button_develop:
			{
				Intent itt = new Intent(this, DebugAct.class);
				startActivityForResult(itt, 0);
			}
			break;
		default:
			;
		}
	}

	/**
	 * Stored as each row view's tag: the row kind and string id that getView compares to decide
	 * reuse, and that both click callbacks read.
	 */
	class ItemTag
	{
		SETTING_TYPE type;
		int nIndex;

		ItemTag(SETTING_TYPE type, int nIndex)
		{
			this.type = type;
			this.nIndex = nIndex;
		}
	}
}
