/*
 * Debug logging helpers, plus a dump of logcat to external storage. saveSdcard reads the log
 * through logsave, checks that storage is mounted, creates the folder through directoryMake, and
 * then writes a text file named by the current time. It finishes by toasting that file's path, or
 * toasts a notice when no storage is mounted.
 */
package com.lx.HeroesOfAtlan;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.StringTokenizer;

public class LogUtil {

	private static final String TAG="AtlanStory"; 
	private static final String SAVE_PATH = "/sdcard/AtlanStory/"; 
	private static final String Enter = "\n"; 
	
	static public void LOG(String out)
	{
		// Messages reach logcat only while BuildConfig.DEBUG is true; with it declared false, LOG
		// writes nothing.
		if(BuildConfig.DEBUG)
		{
			Log.d(TAG, out);
		}
	}
	
	public static void directoryMake() 
	{ 
		// SAVE_PATH 경로에 폴더 생성 
		File file = new File(SAVE_PATH); 
		
		if ( !file.isDirectory() ) 
			file.mkdirs(); 
	}
	
	public static void logsave( StringBuilder builder ) 
	{ 
		try 
		{ 
			// With -d, logcat prints the buffered log and exits, so the readLine loop reaches end
			// of stream instead of waiting for new lines.
			Process process = Runtime.getRuntime().exec("logcat -d"); 
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream())); 
			
			String line; 
			while ( (line = bufferedReader.readLine()) != null ) { 
				builder.append(line + Enter); 
			} 
			bufferedReader.close(); 
			process.destroy(); 
		} catch (IOException e) { 
			// On failure the builder keeps whatever lines were appended before the error, and
			// saveSdcard still writes them.
			Log.e("DEBUG", "CollectLogTask.doInBackground failed", e); 
		} 
	}

	public static void saveSdcard( Context context ) 
	{ 
		StringBuilder builder = new StringBuilder(); 


		// LOGCAT 내용을 읽어옴 
		logsave(builder); 

		boolean isSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); 

		if ( !isSDCard ) { 
			Toast.makeText(context, "None SDCard.", Toast.LENGTH_SHORT).show(); 
		} 
		else { 
			// 저장할 디렉터리를 생성 
			directoryMake(); 

			Calendar ca = Calendar.getInstance(); 

			// Calendar.MONTH is zero-based, so one is added; no zero padding, e.g.
			// "2024-1-5-9-3-7".
			String filename = ca.get(Calendar.YEAR) + "-" + (ca.get(Calendar.MONTH) + 1) + "-" + 
					ca.get(Calendar.DATE) + "-" + ca.get(Calendar.HOUR_OF_DAY) + "-" + 
					ca.get(Calendar.MINUTE) + "-"+ ca.get(Calendar.SECOND); 

			File file = new File(SAVE_PATH + filename + ".txt"); 
			try { 
				FileWriter fr = new FileWriter(file); 
				// StringTokenizer treats a run of newlines as one delimiter, so empty log lines
				// are dropped from the saved file.
				StringTokenizer st = new StringTokenizer(builder.toString(), Enter); 

				while ( st.hasMoreTokens() ) 
				{ 
					fr.write(st.nextToken() + Enter); 
				} 
				fr.close(); 
			} catch (IOException e) { 
				Log.e("DEBUG", "CollectLogTask.doInBackground failed", e); 
				// Nothing was saved, so no path is shown.
				return;
			} 

			// 파일의 저장 경로 토스트 생성 
			Toast.makeText(context, SAVE_PATH + filename + ".txt", Toast.LENGTH_LONG).show(); 

			// 가비지 콜렉터 
			System.gc(); 

		} 
	}
}
