/*
 * Rewrites an HTC Sense launcher's favorites database so that it matches a backed-up icon layout,
 * then copies that database into the launcher's data directory as root and kills the launcher
 * process. Restore opens the database, groups apps whose name and package occur more than once in
 * the backup, and restores single apps first and the groups after. StartRestore places each app:
 * it maps the backup screen through m_arrScreenValue, clamps the cell, skips cells covered by
 * widgets, creates missing screens, and merges with an occupied cell by making or reusing a
 * folder. RestartLauncher reads m_strDBName, which Restore sets, so it must be called after
 * Restore.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon.DesktopAppInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon.DesktopFolderInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.LauncherCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.LauncherSet;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Restore state lives in the inherited fields; m_listTwoMoreApp collects groups of duplicate
 * backup entries, and each group holds at least two entries.
 */
public class RomHtcSenseSet  extends LauncherSet{
	
	/**
	 * The busybox binary is expected in the app's own files directory. The two backup lists are
	 * stored as given, and the duplicate-group list starts empty.
	 */
	public RomHtcSenseSet (Context context,List<DesktopAppInfo> listAppInfo,List <DesktopFolderInfo> listFolderInfo)
	{
		m_Context=context;
		m_strFileDir = m_Context.getFilesDir().getAbsolutePath();
		m_strBusyboxPath = m_strFileDir + "/busybox";
		this.m_listAppInfo=listAppInfo;
		this.m_listFolderInfo=listFolderInfo;
		this.m_listTwoMoreApp=new ArrayList<ArrayList<DesktopAppInfo>>();
	}
	
	/**
	 * 还原函数
	 * 
	 * */
	@Override
	public boolean Restore(String strDBName,int nCellXCount,int nCellYCount,int[] arrScreenValue,List<Integer> listBelowFolderID)
	{
		// These are kept in fields because StartRestore, SwapScreenData and RestartLauncher read
		// them rather than taking them as parameters.
		this.m_strDBName=strDBName;
		this.m_nCellXCount=nCellXCount;
		this.m_nCellYCount=nCellYCount;
		this.m_arrScreenValue=arrScreenValue;
		
		//打开Launcher数据库
		SQLiteDatabase db=OpenLauncherDatabase();
		// OpenLauncherDatabase returns null when opening throws, so nothing has been modified at
		// this point.
		if(db==null)
			return false;
		
		//得到m_listAppInfo的副本
		m_listTempAppInfo=GetAppInfoListDuplicate(m_listAppInfo);
		
		//获得备份中在多个副本中的图标的列表，存入m_listTwoMoreApp
		for(int i=0;i<m_listTempAppInfo.size();i++)
		{
			DesktopAppInfo tempApp = m_listTempAppInfo.get(i);
			
			// Only the first occurrence of an app builds its group. For entries A(0), B(1), A(2),
			// i=0 creates group [A2, A0], B gets no group, and at i=2 A is already grouped and is
			// skipped.
			if(HasInTwoMoreAppList(tempApp.strAppName,tempApp.strPkgName))
			{
				//如果该应用已经在重复列表中,则跳过
				continue;
			}
			else
			{
				//如果不在,则初始化备份副本
				InitBackupTwoMoreAppList(tempApp, i);
			}	
		}
		
		//还原不在重复列表中的应用
		for(int i=0;i<m_listAppInfo.size();i++)
		{
			DesktopAppInfo appLocation=m_listAppInfo.get(i);
			
			// Apps that appear once are restored here, and each first deletes every icon that
			// already points at it.
			if(HasInTwoMoreAppList(appLocation.strAppName,appLocation.strPkgName))
			{
				//如果在备份表中，有两个及两个以上,跳过。
				continue;
			}
			else
			{
				//删除该应用已有的图标
				DeleteThisAppIcon(appLocation, db);
				
				//开始还原
				StartRestore(appLocation,db,listBelowFolderID);
			}	
		}
		
		//进行两张及两张以上相同应用的还原工作
		Lg.e("twoMoreAppList.size()="+m_listTwoMoreApp.size());
		// Each group deletes the existing icons only once, through its first element, before all
		// copies are inserted; deleting per copy would remove copies inserted a moment earlier.
		for(int i=0;i<m_listTwoMoreApp.size();i++)
		{			
			ArrayList<DesktopAppInfo> applist=m_listTwoMoreApp.get(i);
  
			//删除该应用已有的图标
			DeleteThisAppIcon(applist.get(0), db); 
			
			//根据副本数进行还原
			for(int j=0;j<applist.size();j++)
			{
				DesktopAppInfo appLocation=applist.get(j);
				
				StartRestore(appLocation,db,listBelowFolderID);
			}
		}
		
		
		// Called after every insert and delete above, on the same open database, before it is
		// closed.
		LauncherCommon.DeleteEmptyFolder(db);
		
		db.close();
		Lg.i("end restore");
		return true;
	}
	
	/**
	 * 复制Launcher数据库并重启Launcher
	 * */
	@Override
	public boolean RestartLauncher(String launcherPackageName) {
		boolean result = false;
		// Same path that OpenLauncherDatabase wrote to, after Helper.CheckAndReplaceEmulatedPath
		// adjusts it.
		String databaseFilename = Common.LAUNCHER_DB + "databases/" + this.m_strDBName;
		databaseFilename = Helper.CheckAndReplaceEmulatedPath(databaseFilename);
		
		int uid = LauncherCommon.GetAppUid(m_Context, launcherPackageName);
		int pid = Helper.GetProcessPid(m_Context, launcherPackageName);
		
		// Copy, chown to the launcher's uid, and chmod 660 run as root in that order; the first
		// non-zero exit code stops the sequence and returns false.
		String command1 = m_strBusyboxPath + " cp " + databaseFilename + " /data/data/" + launcherPackageName + "/databases/" + this.m_strDBName;
		String command2 = m_strBusyboxPath + " chown " + uid + ":" + uid +  " /data/data/" + launcherPackageName + "/databases/" + this.m_strDBName;
		String command3 = m_strBusyboxPath + " chmod 660 /data/data/" + launcherPackageName + "/databases/" + this.m_strDBName;
	
		String[] commands = {command1, command2, command3};
		for (int i = 0; i < commands.length; i++) {
			if (Util.ExeShellCmdByRootForValue(commands[i]) != 0) {
				Lg.e("Error in Utils.ExeShellcmd:" + commands[i]);
				return result;
			}
		}
		
		//杀Launcher进程
		if(pid>0)
		{
			// If the pid is not positive, nothing is killed and the method still returns true
			// after logging.
			String command_killLauncher="kill -9 "+pid;
			if(Util.ExeShellCmdByRootForValue(command_killLauncher)!=0)
			{
				Lg.e("Error in kill -9");
				return result;
			}
		}
		else
		{
			Lg.e("get launcher pid :" + pid);
		}
		
		result = true;	
		return result;
	}
	
	//开始还原
	private void StartRestore(DesktopAppInfo appLocation,SQLiteDatabase db,List<Integer> listBelowFolderID)
	{
		// The flags record where the app sat at backup time (folder, shortcut-bar folder, shortcut
		// bar) and whether a screen had to be created, which suppresses the occupancy check in
		// step four.
		boolean bBackupInFolder = false;//FLAG:备份表中该app是否在文件夹（副本和非副本）,处理用的
	    boolean bBackupInBelowFolder = false;//FLAG:备份表中该app是否在快捷栏文件夹,处理用的
	    boolean screenNotExistflag = false;//FLAG:若备份表中该app被放到还原机中不存在的屏，在workspaceConfig中设置生成屏FLAG
	    boolean bBackupInShortcuts=false;
	    int screen = 0;
	    int cellX = 0;
	    int cellY = 0;
		
	    //一.查找备份表记录,判断folder情况，确定备份表中该app的屏数，及其在屏中的坐标 
	    
	    int container=appLocation.nParentFolderCtnID;//获取appLocation的父容器ID
	    // A positive container means the app was inside a folder, so the folder's position is
	    // used. If no entry in m_listFolderInfo matches, screen and cells stay 0.
	    if (container>0) {
	    	Lg.i("备份时在文件夹");
	    	//处理分支1：app放在了folder里
	    	//flag标记放在了folder
	    	bBackupInFolder=true;
	    	for(int i=0;i<m_listFolderInfo.size();i++){
	    		//在folderInfo列表中查找folder的栏位
	    		if(container==m_listFolderInfo.get(i).nContainerID){
	    			// Marks the folder as a shortcut-bar folder when its id is in
	    			// listBelowFolderID; this inner loop does not break on a match.
	    			for(int j=0;j<listBelowFolderID.size();j++){
	    				//判断该folder是否在快捷栏
	    				if(container==listBelowFolderID.get(j))
	    				{
	    					Lg.i("且在快捷栏文件夹");
	    					bBackupInBelowFolder=true;
	    				}
	    			}
	    			
	    			//获取folder 坐标位置
    	    		screen=m_listFolderInfo.get(i).nScreen;
    	    		cellX=m_listFolderInfo.get(i).nCellX;
    	    		cellY=m_listFolderInfo.get(i).nCellY;
    	    		break;
	    		}			
	    	}
	    }
	    else{
	    	//分支2：普通图标
	    	Lg.i("备份时是普通图标");
	    	if(container==-101){
	    		bBackupInShortcuts=true;
	    		Lg.i("备份时是快捷栏图标");
	    	}
	    	screen=appLocation.nScreen;
	    	cellX=appLocation.nCellX;
	    	cellY=appLocation.nCellY;
	    }   
	    // Only desktop positions are remapped and clamped. With m_nCellXCount 4 and m_nCellYCount
	    // 5, cell (5,6) becomes (3,4); shortcut-bar positions keep their raw values.
	    if(!bBackupInBelowFolder&&!bBackupInShortcuts)
	    {	
	    	screen =SwapScreenData(screen);
	    	//坐标超出范围时，放到最后一个位置
    		if(( container!=-101)&&(cellX >= this.m_nCellXCount)){
    			//如果不是快捷栏,且横坐标超范围
    			cellX=this.m_nCellXCount-1;
				}
    		if(cellY >= this.m_nCellYCount){
	    		cellY=this.m_nCellYCount-1;
	    	}
    	}
	    
	    // Written back because IsAppLocationInWidget and InsertAppLocationToFavorites read the
	    // position from appLocation, which keeps the unshifted cellX.
	    appLocation.nScreen=screen;
	    appLocation.nCellX=cellX;
	    appLocation.nCellY=cellY;
	    //快捷栏中cellX为2或3时，屏幕和横坐标各加1
	    if(((bBackupInBelowFolder||bBackupInShortcuts)&&(cellX==2||cellX==3))){
	    	cellX=cellX+1;
	    	screen++;
    	}	
	    Lg.i("此app备份的坐标位置:appName=>"+appLocation.strAppName+" relscreen=>"+screen+" cellX=>"+cellX+" cellY=>"+cellY);
	    
	    //二.判断目标位置是否被widget占用，是则放弃处理
	    	if(this.IsAppLocationInWidget(appLocation, db,bBackupInBelowFolder||bBackupInShortcuts)){
	    		Lg.i("目标位置为Widget,放弃处理...");
	    		
	    	}else{
	    			//三.判断目标位置是否有屏幕	    			
	    			String sql = "select pageCount from workspaceConfig";
	    			Cursor cursor=null;
	    			try{
	    				cursor = db.rawQuery(sql, null);
	    				cursor.moveToFirst();
	    				//屏幕数大于5时，强行转换成5
	    				if((appLocation.nScreen)>5){
	    					appLocation.nScreen=5;
	    				}
	    				//如果目标屏幕不存在，则新建屏幕
		    			if((appLocation.nScreen)>=cursor.getInt(0)) 
		    			{  
		    				screenNotExistflag=true;
		    				Lg.d("目标屏幕不存在");
		    				//新建屏幕
		    				GenNewScree(db,appLocation.nScreen);
		    				//四，在新屏幕中放入当前app
			    			if(bBackupInFolder){
		    					//当在文件夹并且没有目标屏幕,则制造文件夹
		    					int container_id=GenFolderID(db);
		    					GenFolerLocation(db,appLocation.nScreen, cellX, cellY,container_id,bBackupInBelowFolder);
		    					//插入当前app
		    					InsertAppLocationToFavorites(appLocation, db,container_id,bBackupInShortcuts);
		    				}
		    				else
		    				{
		    					InsertAppLocationToFavorites(appLocation,db,-100,bBackupInShortcuts); 
		    				}			    					    		
		    			} 
	    			}catch(Exception e){
	    				Lg.e(e);
	    			}finally{
	    				if(cursor!=null)
	    					cursor.close();
	    			}
	    			
	    			//不管文件夹是否存在，在相应的坐标位置放入当前此app或者文件夹
	    			//接着，判断偏移位置是否被占用
	    			if(!screenNotExistflag)
	    			{   
	    				String sql2=null;
	    				if(!bBackupInShortcuts&&!bBackupInBelowFolder)
	    				{
	    					// Desktop lookup: the same screen and cell, with a negative container
	    					// other than -101, which excludes items inside folders and on the
	    					// shortcut bar.
	    					sql2 = "select _id,title,intent,screen,cellX,cellY from favorites " +
	    						"where screen="+screen+" and cellX="+cellX+" and cellY="+cellY+" and container!=-101"+" and container < 0";
	    					Lg.d("目标屏幕存在");
	    				}else
	    				{
	    					// Shortcut-bar lookup matches on cellX alone among -101 rows, with no
	    					// screen condition.
	    					sql2 = "select _id,title,intent,screen,cellX,cellY from favorites " +
		    						"where cellX ="+cellX+" and container = -101";
	    					Lg.d("====》快捷栏《====");
	    				}                                    
	    				
	    				Lg.d("桌面目标位置坐标查询语句:sql2=>"+sql2);
	                	Cursor cursor2 = null;
	                    try
	                    {	                                                    	                                                    	
	                    	cursor2 = db.rawQuery(sql2,null);
	                    	if(cursor2.moveToFirst()){
	                    		//如果目标位置在桌面不为空
	                    		Lg.i("目标位置不为空");	
	                    		int nID=cursor2.getInt(0);
	                    		String sys_title=cursor2.getString(1);
	                    		String sys_intent=cursor2.getString(2);
	                    		int sys_screen=cursor2.getInt(3);	                    		
	                    		int sys_cellX=cursor2.getInt(4);
	                    		int sys_cellY=cursor2.getInt(5);
	                    		// A row with both title and intent counts as an app icon. Folder
	                    		// rows made by GenFolerLocation carry no intent and fall to the
	                    		// else branch.
	                    		if((sys_intent!=null)&&(sys_title!=null)){
	                    			Lg.i("目标位置是图标");
	                    			//判断为图标，则在目标位置建立文件夹
	                    			int container_id=GenFolderID(db);                    		
	                    			GenFolerLocation(db,sys_screen, sys_cellX, sys_cellY,container_id,bBackupInBelowFolder||bBackupInShortcuts); 
	                    			//插入当前app
	                    			InsertAppLocationToFavorites(appLocation,db,container_id,bBackupInShortcuts);
	                    			//把目标位置app移至生成的新文件夹下
	                    			MoveCurrentAppToFolder(db,nID,container_id);
	                    		}else{
	                    			Lg.i("目标位置是文件夹");
	                    			//判断为文件夹，往该文件夹下放置此app
	                    			InsertAppLocationToFavorites(appLocation,db,nID,bBackupInShortcuts);	                    			
	                    		}	                    	
	                    	}else{
	                    		//目标位置在桌面为空
	                    		Lg.i("目标位置为空");
	                    		// For an empty cell, an app that was in a folder gets a fresh
	                    		// folder there, and any other app goes straight onto the desktop
	                    		// container -100.
	                    		if(bBackupInFolder){
		                            //放到新生成的文件夹里
		                            int container_id=GenFolderID(db);
		                            GenFolerLocation(db, screen, cellX, cellY,container_id,bBackupInBelowFolder);
		                            InsertAppLocationToFavorites(appLocation, db,container_id,bBackupInShortcuts);
		                           
		        				}
		        				else
		        				{
		        					//不在文件夹里
		        					InsertAppLocationToFavorites(appLocation,db,-100,bBackupInShortcuts); 
		        				}  	                    		
	                    	}                  	                               	
	                    }catch (Exception e){
	                    	Lg.e(e);
	                    }finally{
	                    	if(cursor2!=null)
	                    		cursor2.close();
	                    }                 	
	    		}
	    	}
	    
	}
	
	/**
	 * Removing the package prefix from the activity lets the second LIKE match the class part.
	 * Package com.a.b with activity com.a.b.Main gives ".Main", and each row whose intent contains
	 * both is deleted.
	 */
	private void DeleteThisAppIcon(DesktopAppInfo appLocation, SQLiteDatabase db) {
		
		String pkgName = appLocation.strPkgName;
		String actName = appLocation.strActivityName;
		if(actName.contains(pkgName)){
			actName =actName.replace(pkgName,"");
		}
		
		//找出所有还原应用的图标
		String sql="select _id from favorites where intent like ? and intent like ?";
		Cursor cursor = db.rawQuery(sql, new String[]{"%"+pkgName+"%", "%"+actName+"%"});
		while(cursor.moveToNext())
		{
			//根据ID删除图标
			DeleteIdInFavorites(cursor.getInt(0),db);
		}
		
		if(cursor!=null)
		{
			cursor.close();
		}
	}
	
	//新建屏幕
	private boolean GenNewScree(SQLiteDatabase db,int newScreen){
		Lg.d("genNewScree");
        ContentValues cv = new ContentValues();
        cv.put("pageCount",(newScreen+1));
        String whereClause = "_id=?";
        String[] whereArgs = {"1"};
        db.update("workspaceConfig",cv,whereClause,whereArgs);
        return true;
	}
	
	//判断该应用是否在副本列表中,是返回true,否返回false
	private boolean HasInTwoMoreAppList(String AppName,String pkgName)
	{
		boolean bHasIn=false;//标记位，标记该应用是否在二张及两张以上的List中
		ArrayList<DesktopAppInfo> applist=null;
		for(int i=0;i<m_listTwoMoreApp.size();i++)
		{			
			applist=m_listTwoMoreApp.get(i);
			if(applist.get(0).strAppName.equals(AppName)&&applist.get(0).strPkgName.equals(pkgName))
			{
				bHasIn=true;
				break;
			}
		}
		return bHasIn;
	}
	
	//以id作为判断依据,删除favorites表中的一行
    private boolean DeleteIdInFavorites(int nID,SQLiteDatabase db){
        db.delete("favorites", "_id = ?", new String[]{String.valueOf(nID)});
        return true;
    }
    
    //判断app目标的坐标位置是否已经被wedget占用,是返回true,否则返回false  
    private boolean IsAppLocationInWidget(DesktopAppInfo appLocation,SQLiteDatabase db,boolean bBackupInBelowFolder)
    {
    	boolean bInWidget=false;
    	if(!bBackupInBelowFolder){
    	int screen=appLocation.nScreen;
        int cellX=appLocation.nCellX;
        int cellY=appLocation.nCellY;	
        
        String sql="select cellX,cellY,spanX,spanY from favorites where appWidgetId>0 and screen="+screen; 
        Cursor cursor=db.rawQuery(sql, null);
    
        while(cursor.moveToNext()){
        	int tempcellX=cursor.getInt(0);
  		    int tempcellY=cursor.getInt(1);
  		    int tempspanX=cursor.getInt(2);
  		    int tempspanY=cursor.getInt(3);
  		    if(cellX<=(tempcellX+tempspanX-1)&&cellX>=tempcellX&&cellY<=(tempcellY+tempspanY-1)&&cellY>=tempcellY)
  		    {
  		    	       	  
  		        bInWidget=true;
  		    	break; 
  		   }
  		       	        	        			       			
       	}
        if(cursor!=null)
		     cursor.close();
    	}
        return bInWidget;
    }
    
    //初始化多图标列表
  	private void InitBackupTwoMoreAppList(DesktopAppInfo backupApp,int selfId)
  	{
  		boolean flag=false;
  		ArrayList<DesktopAppInfo> temp=new ArrayList<DesktopAppInfo>();
  		//从backupApp在备份列表中出现的下一个位置再开始循环比较，防止多张重复图片重复添加
  		for(int i=selfId+1;i<m_listTempAppInfo.size();i++)
  		{
  			DesktopAppInfo comPareApp=m_listTempAppInfo.get(i);
  			if(backupApp.strPkgName.equals(comPareApp.strPkgName)&&backupApp.strAppName.equals(comPareApp.strAppName))
  			{
  				flag=true;
  				temp.add(comPareApp);
  			}
  		}
  		if(flag)
  		{
  			//再添加当前的appLocation的信息到暂存表
  			temp.add(backupApp);
  			//添加到多个相同应用列表，还原时用
  			m_listTwoMoreApp.add(temp);
  		}
  		
  		
  		
  	}
    
    //在指定位置插入一条图标的信息到favorites表中,bBackupInShortcuts告知插入到快捷栏
    private boolean InsertAppLocationToFavorites(DesktopAppInfo appLocation,SQLiteDatabase db,int insertToFolderFlag,boolean bBackupInShortcuts){
    		//获取appLocation的title（appName）
    	    String appName=appLocation.strAppName;
    	    //获取appLocation 的包名
    	    String pkgName=appLocation.strPkgName;
    		//获取appLocation 其屏幕坐标
    	    int screen=appLocation.nScreen;
    	    int cellX=appLocation.nCellX;
    	    int cellY=appLocation.nCellY;
    	    
    	    //获取完整的activity路径
    	    String className = appLocation.strActivityName ;
    	    
    	    //拨号图标的类名去掉包名部分
    		if(appName.equals("电话")){
    			String activty= appLocation.strActivityName;
    			int pkglength=pkgName.length();
    			className=activty.substring(activty.indexOf(pkgName)+pkglength);
    		}
    		
    		String dbIntent =
    			"#Intent;action=android.intent.action.MAIN" +
    			";category=android.intent.category.LAUNCHER" +
    			";launchFlags=0x10200000" +
    			";component=" + pkgName + Common.FOLDER_FLAG + className + ";end";
            ContentValues cv = new ContentValues();
            cv.put("title",appName);
            cv.put("intent",dbIntent);
            
            if(!bBackupInShortcuts||insertToFolderFlag>0){
            cv.put("container",insertToFolderFlag);
            cv.put("screen",screen);
    		cv.put("cellX",cellX);
    		cv.put("workspaceId",1);
            }else{
            	//如果在快捷栏 
            	cv.put("container", -101);
            	cv.put("workspaceId", 0);
                if(cellX == 2|| cellX == 3){
                	//如果为2,3，屏幕和cellX各做+1处理
                	cv.put("screen", screen+1);
                	cv.put("cellX", cellX+1);
                }else{
                	//如果不是，正常处理坐标
                	cv.put("screen", screen);
                    cv.put("cellX", cellX);
                }
            }
            	
    		// Every inserted icon is 1x1 with appWidgetId -1, so later widget checks never count
    		// restored icons.
    		cv.put("cellY",cellY);
    		cv.put("spanX",1);
    		cv.put("spanY",1);
    		cv.put("itemType",0);
    		cv.put("appWidgetId",-1);
    		db.insert("favorites",null,cv);
    	    return true;
    }
    
    //获取值数据的屏幕对应
    private int SwapScreenData(int screen)
    {
    	int realScreen=-1;
    	int i=0;
    	for(i=0;i<m_arrScreenValue.length;i++)
    	{
    		if(screen==i)
    		{
    			realScreen=m_arrScreenValue[i];
    			break;
    		}
    	}
    	if(realScreen==-1){
    		//超出对照表范围时取最后一个值
    		realScreen=m_arrScreenValue[i-1];
    	}
    	return realScreen;
    }
    
    //查询在这个container中图标数目
  	private int InFolderAppCount(int containerid,SQLiteDatabase db)
  	{
  		int count=0;
  		String sql="select * from favorites where container="+containerid;
  		Cursor cursor=db.rawQuery(sql, null);
  		count=cursor.getCount();
  		if(cursor!=null)
  		{
  			cursor.close();
  		}
  		return count;
  		
  	}
  	    
  	//移动一个app到指定文件夹里
    private boolean MoveCurrentAppToFolder(SQLiteDatabase db,int nID,int container)
    {
    	//此方法一般用做,生成新文件夹的文件夹插入app，所以不用判断文件夹中是否已满
    	Lg.i("moveCurrentAppToFolder");
    	//判断该文件夹里的app数目，获取该app须插入的坐标
    	int folderAppCount=InFolderAppCount(container,db);
    	ContentValues cv = new ContentValues();
    	cv.put("_id",nID);
	    cv.put("container",container);
	    cv.put("screen",0);
		cv.put("cellX",folderAppCount);
		cv.put("cellY",0);
		
		cv.put("spanX",1);
		cv.put("spanY",1);
		db.update("favorites",cv,"_id = ?",new String[]{String.valueOf(nID)});
		return true;
    }
    
    //取favorites表最后一行的id加1作为新id
    private int GenFolderID(SQLiteDatabase db)
    {
    	int container=0;
    	String sql="select _id from favorites";
    	Cursor cursor=db.rawQuery(sql,null);
    	if(cursor.moveToLast())
    	{
    		container=cursor.getInt(0)+1;
    	}
    	if(cursor!=null)
    	cursor.close();
    	return container;
    }
    
    //在指定位置建立一个文件夹
    private boolean GenFolerLocation(SQLiteDatabase db,int screen,int cellX,int cellY,int conID,boolean bBackupInBelowFolder){
		Lg.d("genFolerLocation");
		Lg.d("genFolerLocation  screen=>"+screen+"cell=>"+cellX+"cellY=>"+cellY);
		ContentValues cv = new ContentValues();
		cv.put("_id",conID);
		cv.put("title","文件夹");
		if(!bBackupInBelowFolder){
			//非快捷栏
			cv.put("container",-100);
			cv.put("cellY",cellY);
			cv.put("workspaceId",1);
		}else{
			//快捷栏文件夹
			cv.put("container", -101);
			cv.put("cellY",0);
			cv.put("workspaceId",0);
		}
		cv.put("screen",screen);
		cv.put("cellX",cellX);
		cv.put("spanX",1);
		cv.put("spanY",1);
		cv.put("itemType",3);
		cv.put("appWidgetId",-1);
		db.insert("favorites",null,cv);
		return true;
	}
    
    // 打开launcher数据库
 	private SQLiteDatabase OpenLauncherDatabase()
 	{
 		SQLiteDatabase database=null;
 		try{
 			//数据库路径：Launcher数据库路径+其数据库子路径
			database = SQLiteDatabase.openOrCreateDatabase(Common.LAUNCHER_DB+"databases/"+this.m_strDBName, null);
		}catch(Exception e){
			Lg.e(e);
		}
 		return database;
 	}

}
