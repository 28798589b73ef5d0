/*
 * Collects per-file timing and success counts during a backup or restore and writes them to a text
 * report. initialize builds the report path from the user name, the mode and the current time,
 * then starts CSLogThread, which calls save about every 60 seconds while m_bIsRecord is true.
 * record accumulates into m_analyzers, and releaseInstance saves once more before it clears the
 * state. initialize and record act only when Debug.VERSION_FOR_DEV is set; otherwise no path is
 * set and save returns at once.
 */
package com.lorsalix.backuphelper.Driver.CSAnalyzerDriver;

import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.ThreadEx;

import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class CSAnalyzerDriver {

	/**
	 * Created on the first getInstance call and cleared by releaseInstance.
	 */
	private static CSAnalyzerDriver m_instance;
	private boolean m_bIsInitialized;
	private String m_sUsername;
	private boolean m_bIsBackup;
	private String m_sFilePath;
	
	/**
	 * Loop flag for CSLogThread; releaseInstance sets it to false so the thread stops after its
	 * current wait.
	 */
	private boolean m_bIsRecord;
	private CSLogThread m_saveThd = new CSLogThread("CSLogThread");
	
	/**
	 * Keyed by "fileName-type", as built in record.
	 */
	Map<String, Analyzer> m_analyzers = new HashMap<String, Analyzer>();
	
	private CSAnalyzerDriver() {}
	public static CSAnalyzerDriver getInstance() {
		if(m_instance == null) {
			m_instance = new CSAnalyzerDriver();
		}
		return m_instance;
	}
	/**
	 * Expects getInstance to have been called first. The final save runs before the map and path
	 * are cleared, so the last records reach the report.
	 */
	public static void releaseInstance() {
		if(Debug.VERSION_FOR_DEV) {
			m_instance.save();
		}
		m_instance.m_analyzers.clear();
		m_instance.m_sFilePath = null;
		m_instance.m_bIsRecord = false;
		m_instance.m_bIsInitialized = false;
		m_instance = null;
	}
	
	public boolean initialize(String strUsername, boolean isBackup) {
		if(Debug.VERSION_FOR_DEV) {
			m_sUsername = strUsername;
			m_bIsBackup = isBackup;
			
			SimpleDateFormat format = new SimpleDateFormat("MMdd.HHmmss");
			String strTime = format.format(System.currentTimeMillis());
			
			// The three %s placeholders receive the user name, "backup" or "restore", and the time
			// stamp.
			m_sFilePath = Common.FILE_ROOT + "Log/cs_%s_%s_%s.txt";
			// cs_user_backup_0606.123456
			m_sFilePath = String.format(m_sFilePath, strUsername, isBackup?"backup":"restore", strTime);
			
			m_bIsRecord = true;
			m_saveThd.start();

			m_bIsInitialized = true;
			return true;
		}
		
		return false;
	}
	
	/**
	 * One accumulator per file and type. timemix holds the smallest time, with 0 meaning none
	 * recorded yet; timeavg is filled only by buildItem.
	 */
	class Analyzer
	{
		String type;
		long count;
		long timetotal;
		long timeavg;
		long timemix;
		long timemax;
		long success;
		
		String filename;
	}
	
	/**
	 * Appends one indented line. Times appear only if timetotal > 0, and mixtime, maxtime and
	 * avgtime only if count > 1; for example, count 4 and total 1000 give avgtime 250 (integer
	 * division).
	 */
	private StringBuilder buildItem(Analyzer a, StringBuilder sb) {
		
		sb.append("        ").append(a.type).append(": ");
		sb.append("count=").append(a.count).append(", ");
		sb.append("succee=").append(a.success);
		if(a.timetotal > 0) {
			sb.append(", ");
			sb.append("totaltime=").append(a.timetotal).append("ms");
			if (a.count > 1) {
				a.timeavg = a.timetotal / a.count;
				sb.append(", ");
				sb.append("mixtime=").append(a.timemix).append("ms").append(", ");
				sb.append("maxtime=").append(a.timemax).append("ms").append(", ");
				sb.append("avgtime=").append(a.timeavg).append("ms").append("\n");
			}
			else {
				sb.append("\n");
			}
		}
		else {
			sb.append("\n");
		}
		
		return sb;
	}
	
	/**
	 * Rewrites the whole report on each call, because setLength(0) discards what earlier saves
	 * wrote.
	 */
	public void save() {
		if(m_sFilePath == null) {
			return;
		}
		
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(m_sFilePath, "rw");
			raf.setLength(0);
			raf.write("============================================\n".getBytes());
			raf.write(String.format("Username: %s\n", m_sUsername).getBytes());
			raf.write(String.format("%s start.\n", (m_bIsBackup?"backup":"restore")).getBytes());
			raf.write("============================================\n".getBytes());
			
			StringBuilder sb;
			Map<String, Analyzer> map = new HashMap<String, Analyzer>();
			Map<String, StringBuilder> files = new HashMap<String, StringBuilder>();
			
			// Merges records of the same type across all files into map, and collects each file's
			// lines under its file name in files.
			for(Entry<String, Analyzer> entry : m_analyzers.entrySet()) {
				Analyzer a = entry.getValue();
				
				if(map.containsKey(a.type)) {
					Analyzer m = map.get(a.type);
					m.count += a.count;
					m.success += a.success;
					m.timetotal += a.timetotal;
					// When the merged minimum is still 0 it takes the record's value; for example,
					// 0 and 30 give 30, and the next line keeps the smaller of the two.
					m.timemix = (m.timemix==0)?a.timemix:m.timemix;
					m.timemix = (m.timemix<a.timemix)?m.timemix:a.timemix;
					m.timemax = (m.timemax>a.timemax)?m.timemax:a.timemax;
				}
				else {
					// copy so that merging leaves the recorded entry untouched
					Analyzer m = new Analyzer();
					m.type = a.type;
					m.count = a.count;
					m.success = a.success;
					m.timetotal = a.timetotal;
					m.timemix = a.timemix;
					m.timemax = a.timemax;
					map.put(a.type, m);
				}
				
				if(files.containsKey(a.filename)) {
					sb = files.get(a.filename);
				}
				else {
					sb = new StringBuilder();
				}
				
				sb = buildItem(a, sb);
				files.put(a.filename, sb);
			}
			
			raf.write("overview\n".getBytes());
			
			// The percent line gives the share of the summed "backup" and "restore" time spent in
			// "signature".
			if (map.containsKey("backup") || map.containsKey("restore")) {
				sb = new StringBuilder();
				sb.append("        percent: ");
				
                long lTotalTime = 0;
                if (map.containsKey("backup")) {
                	lTotalTime += map.get("backup").timetotal;
                }
                if (map.containsKey("restore")) {
                	lTotalTime += map.get("restore").timetotal;
                }

				if (map.containsKey("signature")) {
					float per = map.get("signature").timetotal * 100.0f / lTotalTime;
					// Rounds to two decimals; for example, 12.3456 becomes 1234.56, rounds to
					// 1235, and gives 12.35.
					per = (float)Math.round(per * 100) / 100;
					sb.append("signature=").append(per).append("%");
					sb.append("\n");
				}
				
				raf.write(sb.toString().getBytes());
			}
			
			Iterator<Entry<String, Analyzer>> iterator = map.entrySet().iterator();
			Entry<String, Analyzer> entry;
			Analyzer a;
			while(iterator.hasNext()) {
				entry = iterator.next();
				a = entry.getValue();
				sb = new StringBuilder();
				raf.write(buildItem(a, sb).toString().getBytes());
			}
			
			raf.write("============================================\n".getBytes());
			Iterator<Entry<String, StringBuilder>> iteratorFile = files.entrySet().iterator();
			Entry<String, StringBuilder> entry2;
			while(iteratorFile.hasNext()) {
				entry2 = iteratorFile.next();
				raf.write(String.format("%s\n", entry2.getKey()).getBytes());
				raf.write(entry2.getValue().toString().getBytes());
			}
			raf.write("============================================\n".getBytes());
			raf.write(String.format("%s end.\n", (m_bIsBackup?"backup":"restore")).getBytes());
			raf.write("============================================\n".getBytes());
			raf.close();
		} catch(Exception ex) {
			// On any failure, writes the exception text to error.txt in the same Log folder,
			// replacing whatever it held.
			try {
				String strFilePath = Common.FILE_ROOT + "Log/error.txt";
				raf = new RandomAccessFile(strFilePath, "rw");
				raf.setLength(0);
				raf.write(ex.toString().getBytes());
			} catch(Exception ex2) {
			}
		}
	}
	
	public void record(String strFileName, String strType, String strSuccess, long lTime) {
		if(Debug.VERSION_FOR_DEV) {
			// Cuts off the ".LORSALIX" suffix and everything after it, then the directory part, so
			// only the bare file name is used.
			if (strFileName.contains(".LORSALIX")) {
				strFileName = strFileName.substring(0, strFileName.lastIndexOf(".LORSALIX"));
			}
			if (strFileName.contains("/")) {
				strFileName = strFileName.substring(strFileName.lastIndexOf("/")+1);
			}
			if (strSuccess == null) {
				strSuccess = "";
			}
			
			// For example, a file name reduced to "x" with type "backup" gives the key "x-backup",
			// so repeated calls for that pair add to one accumulator.
			String key = strFileName+"-"+strType;
			
			Analyzer a;
			if(m_analyzers.containsKey(key)) {
				a = m_analyzers.get(key);
			}
			else {
				a = new Analyzer();
			}
			a.filename = strFileName;
			a.type = strType;
			a.count++;
			a.timetotal += lTime;
			// A first time of 40 sets the minimum to 40; a later 25 lowers it to 25.
			a.timemix = (a.timemix==0)?lTime:a.timemix;
			a.timemix = (lTime<a.timemix)?lTime:a.timemix;
			a.timemax = (lTime>a.timemax)?lTime:a.timemax;
			
			// Only the exact string "success" counts; a null result was turned into "" above, so
			// it counts as a failure.
			if(strSuccess.equals("success")) {
				a.success++;
			}
			
			m_analyzers.put(key, a);
		}
	}

	private class CSLogThread extends ThreadEx {
		public CSLogThread(String strThreadName) {
			super(strThreadName);
		}

		@Override
		public void run() {
			super.run();
			
			while (m_bIsRecord) {
				try {
					save();
					// 6000 sleeps of 10 ms add up to about 60 seconds. m_bIsRecord is checked only
					// after the whole wait, so stopping can take up to that long.
					for (int i=0; i<6000; i++) {
						Thread.sleep(10);
					}
				} catch (Exception ex) {
					// Any exception is swallowed and the loop goes on with the next save.
					System.out.println();
				}
			}
		}
		
	}

}
