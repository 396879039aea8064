/*
 * Hosts the Unity player inside an Android activity and gives the game a bridge to the phone. The
 * game calls public instance methods here for battery level, network type, clipboard, image
 * download, APK install and restart. Results go back through UnityPlayer.UnitySendMessage to one
 * named scene object. Launch data arriving through a VIEW intent is parsed into a static query
 * value that the game collects once with getStartData. Static fields (instance, mContext,
 * startData, _onStartstate) are shared across calls and are only set once onCreate or an intent
 * has run.
 */
package com.bradato.game;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {
	/**
	 * Scene object that every UnitySendMessage call here targets, so it must have methods named
	 * P2U, Msg2Unity, DownImage2Unity, MsgPayInfo and PushReceivePayloadData.
	 */
	private static final String Unity3DGameObject="XPhoneObject";
	/**
	 * Assigned in onCreate, so getInstance returns null before the first activity is created.
	 */
	private static MainActivity instance;
	static final boolean DebugMode = true;
	
	//handler能调用UI线程
	public static Handler hd = new Handler();
	public static Context mContext = null;
	public static String UploadURL="";
	public static String currentUserNick="";
	
	/**
	 * Holds the "t" query parameter of the latest VIEW intent until getStartData hands it out and
	 * clears it.
	 */
	public static String startData="";
	public static ClipboardManager clipboard = null;
	private String resultString="";
	private Toast mToast = null;
	/**
	 * Gates onNewIntent: it starts true and is reset on every onStop, so only the first new intent
	 * after the activity is stopped is handled.
	 */
	public static boolean _onStartstate=true;
	/**
	 * Both start at 1 so GetBatteryLevel yields 1*100/1 = 100 before the first battery broadcast
	 * arrives.
	 */
	private int batteryLevel=1;
	private int batteryScale=1;
	public static MainActivity getInstance() {
		return instance;
	}
	
	@SuppressLint("ShowToast")
	@Override
        public void onCreate(Bundle savedInstanceState)
        {	       	      
	        int pid = android.os.Process.myPid(); //获取当前应用程序的PID    
	        
	        getAppName(pid); //调用自定义方法获取进程名  
			requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            getWindow().takeSurface(null);
            setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
            getWindow().setFormat(PixelFormat.RGBX_8888); 
            
	        // The player reads its own settings; "hide_status_bar" defaults to true when absent,
	        // which makes the window fullscreen.
	        mUnityPlayer   = new UnityPlayer(this);
	        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
	            getWindow().setFlags(
	            		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	            		WindowManager.LayoutParams.FLAG_FULLSCREEN);

	        setContentView(mUnityPlayer);
	        mUnityPlayer.requestFocus();
	        
	        mContext = this;
	        instance = this;
	        mToast=Toast.makeText(MainActivity.this,"", Toast.LENGTH_SHORT);
	        resultString="初始化完成！";	
	        Intent i = getIntent();  
	        // Orientation comes from the "screentype" extra, defaulting to portrait; any value
	        // other than the three handled leaves the orientation unchanged.
	        int screentype = i.getIntExtra("screentype", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        if(screentype==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
	        	//横向正向
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        }else if(screentype==ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE){
	        	//横向，随传感器
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	        }else if(screentype==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
	        	//竖向正向
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
	        IntentFilter intentFilter = new IntentFilter(
	    			Intent.ACTION_BATTERY_CHANGED);
	        // The receiver is registered until onDestroy and feeds the battery fields
	        // read by GetBatteryLevel.
	        registerReceiver(broadcastReceiver, intentFilter);
	        
	       // Handles a launch through a VIEW link the same way onNewIntent handles later ones.
	       getUrlStartData();
        }
	
	/**
	 * Stores raw level and scale from each battery broadcast; missing extras fall back to 0 and
	 * 100, giving 0 percent.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			batteryLevel = intent.getIntExtra("level", 0);
			batteryScale = intent.getIntExtra("scale", 100);
		}
	};
	
	
	 /**
	  * Walks the running process list and returns the name of the entry whose pid matches, or null
	  * when none does.
	  */
	 private String getAppName(int pID) { 
         ActivityManager am = (ActivityManager) this 
                         .getSystemService(Context.ACTIVITY_SERVICE); 
         List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses(); 
         Iterator<ActivityManager.RunningAppProcessInfo> i = processes.iterator(); 
         while (i.hasNext()) { 
                 ActivityManager.RunningAppProcessInfo info = i.next(); 
                 try { 
                         if (info.pid == pID) { 
                                 return info.processName; 
                         	} 
                 } catch (Exception e) { 
                 	} 
         	} 
         return null; 
	 }
	 
		/**
		 * Shows a tip and sets the text that getResultString returns afterwards.
		 */
		public void startListen(){
			showTip("SpeechRecognizer 错误码:");	
			this.resultString="完成！";
		}
		
		public String getResultString(){
			return this.resultString;
			
		}
	 
		/**
		 * Reuses the single toast built in onCreate, so it must not be called before onCreate;
		 * each call replaces the text of the current toast.
		 */
		public void showTip(String tips){
			 Log.d("ltt",tips);
			 mToast.setText(tips);
			 mToast.show();	
		}
		
		/**
		 * The flag is ignored and nothing is shown; the tip is only logged.
		 */
		public void showTip(String tips,boolean isshow){
			 Log.d("ltt",tips);
		}
		 
		@Override
	    public void onActivityResult(
	             final int requestCode, final int resultCode, final Intent data)
	             {
	         super.onActivityResult(requestCode, resultCode, data);

	        
	     }
		 public void U2P(String message){
			 showTip("FormUnity:"+message);			 
		 }
		 
		 /**
		  * Integer percentage from the stored level and scale: level 90 with scale 200 gives
		  * 9000/200 = 45, and level 33 with scale 100 gives 33, with fractions truncated.
		  */
		 public int GetBatteryLevel()
		 {
			 return (batteryLevel*100)/batteryScale;
		 }
		 
		 public void SetUpImg(String uploadurl)
		 {
			 UploadURL=uploadurl;
		 }
		 
		 
		 
		 public void downloadImg(final String remoteUrl)
		 {
			 // Network work may not run on the UI thread: the image is fetched on a background thread,
			 // saved in the cache folder under the address's last path segment, and its path is
			 // handed to the game.
			 new Thread(){
				 public void run(){
					 try {
						 URL url = new URL(remoteUrl);
						 // Only the last path segment names the file, so the query string is
						 // ignored (for example "/img/a.png?v=2" becomes a.png), and a later
						 // download with the same name overwrites it.
						 File file = new File(getCacheDir(), new File(url.getPath()).getName());
						 InputStream in = url.openStream();
						 OutputStream out = new FileOutputStream(file);
						 byte[] buffer = new byte[8192];
						 int count;
						 while ((count = in.read(buffer)) != -1) {
							 out.write(buffer, 0, count);
						 }
						 out.close();
						 in.close();
						 // The game is told the path only after both streams are closed; on any
						 // exception only a stack trace is printed and the game receives nothing.
						 sendDownImage2Unity(file.getAbsolutePath());
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
				 }
			 }.start();
		 }
		 
		 /**
		  * Maps the active network to 0 for none or any other type, 1 for mobile and 2 for Wi-Fi.
		  */
		 public int getNetworkType(){
			    ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);  
			    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();  
			    if (networkInfo == null) {  
			        return 0;
			    }  
			    int nType = networkInfo.getType();  
			    if (nType == ConnectivityManager.TYPE_MOBILE) {  
			        return 1;
			    }  
			    else if (nType == ConnectivityManager.TYPE_WIFI) {  
			        return 2;
			    }  			    			 
			    return 0; 
		 }
		 
		 public void P2P_Logout() {
			 
		 }
		 
		 /**
		  * Uses the static mContext, so onCreate must have run; the plain-text clip labelled
		  * "data" replaces the current primary clip.
		  */
		 public void CopyText(String text) {
				clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData cd = ClipData.newPlainText("data", text);
				clipboard.setPrimaryClip(cd);
		 }
		 
		 @Override    
			public void onStop()     
			{        
				super.onStop();     
				// Re-arms onNewIntent so the next VIEW link delivered after the app returns is
				// processed.
				_onStartstate=true;
			}
		 
		 @Override
			public void onDestroy()
			{
				unregisterReceiver(broadcastReceiver);
				super.onDestroy();
			}
		 
		 @Override
		 public void onNewIntent(Intent intent) {
			if(_onStartstate){
				_onStartstate=false;
				super.onNewIntent(intent);
				setIntent(intent);//must store the new intent, otherwise getIntent() will return the old one	
				getUrlStartData();
			}
			
	    }
		 
		 /**
		  * Only ACTION_VIEW intents with data are read; startData is overwritten with the "t"
		  * parameter, which is null when the link has no such parameter.
		  */
		 public void getUrlStartData() {
			//得到打开h5的get参数
			 String action = getIntent().getAction();	
		    if(Intent.ACTION_VIEW.equals(action)){
		        Uri uri = getIntent().getData();
		        if(uri != null){
		          startData = uri.getQueryParameter("t");
		        }
			}
		 }
		 
		/**
		 * Returns the stored value once and clears it, so a second call returns "" until a new
		 * link arrives; a null value also yields "".
		 */
		public String getStartData() {
			String _startData="";
			if(startData!=null&&startData!=""&&startData.length()>0){
				_startData=startData;
				startData="";
			}

			return _startData;
		}
		
		public void  registerException(String host)
		{
		}
		/**
		 * Static, so it reaches the UI through UnityPlayer.currentActivity; the dialog must be
		 * built on the UI thread, hence runOnUiThread, and its only button just dismisses it.
		 */
		public static void unityBugAlert(final String msg)
		{			
			System.out.println("unityBugAlert");
			System.out.println("msg:"+msg);
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
					builder.setTitle("unity出现异常错误,确保联网上传服务器！");
					builder.setMessage(msg);
					builder.setPositiveButton(
							"确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();									
								}
							});
					builder.show();
				}
			});
		}		
		
	/**
	 * Result looks like "Device:<model> OS Version:<release> AppVersion:<name>", with an empty
	 * version when it cannot be read.
	 */
	public static String getDeviceInfo() {
		String appVersionName = getAppVersionName(UnityPlayer.currentActivity);
		return "Device:" + Build.MODEL + " OS Version:"+ Build.VERSION.RELEASE + " AppVersion:" + appVersionName;
	}

	/**
	 * Returns "" when the version name is empty or when the package lookup throws.
	 */
	private static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					UnityPlayer.currentActivity.getPackageName(), 0);
			versionName = info.versionName;
			if (TextUtils.isEmpty(versionName)) {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
		
		
		
	 public void createBug()
	 {
		 File target = new File("s");
		 target.delete();
	 }
	 
	 
	 
	 
	 	/**
	 	 * Forwards a string to the scene object's P2U method; Map2Str uses it to deliver its
	 	 * result.
	 	 */
	 	public void P2U(String message){
		    UnityPlayer.UnitySendMessage(Unity3DGameObject,"P2U",message);
		 }
		public void installapk(String apkurl){
			/// Try to install the APK
			Intent promptInstall = new Intent(Intent.ACTION_VIEW)
					.setDataAndType(Uri.fromFile(new File(apkurl)),
							"application/vnd.android.package-archive");
			mContext.startActivity(promptInstall);
	 }
		/**
		 * Appends each entry as "{key=value}," after the prefix in HashMap iteration order; prefix
		 * "p" with {a=1} sends "p{a=1},".
		 */
		public void Map2Str(String prefix,HashMap<String, Object> map){ 
	        String str = prefix; 
	        Iterator iter = map.keySet().iterator(); 
	        while (iter.hasNext()) { 
	            Object key = iter.next();
	            Object val = map.get(key);
	            str+="{"+key+"="+val+"},"; 
	        } 
	        P2U(str); 
	    } 
		public void sendMsg2Unity(String sMsg)
		{			
			// Carriage returns and line feeds are stripped before sending, so "a\r\nb" arrives as
			// "ab".
			String sMsgClear = sMsg.replace("\r", "");
			sMsgClear = sMsgClear.replace("\n", "");			
			UnityPlayer.UnitySendMessage(Unity3DGameObject,"Msg2Unity",sMsgClear);
		}		
		public void sendDownImage2Unity(String sDiskPath)
		{
			UnityPlayer.UnitySendMessage(Unity3DGameObject,"DownImage2Unity",sDiskPath);
		}		
		
		public void MsgPayInfo(String status, String payID, String payResult)
		{
			// Builds a brace-wrapped string with unquoted keys: status "ok", payID "7" and
			// payResult "done" give {status:"ok",payID:"7",payResult:"done"}.
			String sMsgPayInfo = "{status:\""+status+"\","
					+"payID:\""+payID+"\","
					+"payResult:\""+payResult+"\"}";
			UnityPlayer.UnitySendMessage(Unity3DGameObject,"MsgPayInfo",sMsgPayInfo);
		}
		
		public void PushReceivePayloadData(String sHtmlRtn)
		{
			UnityPlayer.UnitySendMessage(Unity3DGameObject,"PushReceivePayloadData",sHtmlRtn);
		}
		
		/**
		 * The background thread starts the app's launch intent with CLEAR_TOP and then kills the
		 * current process, while finish runs at once on the calling thread.
		 */
		public void restartApplication()
		{
			new Thread(){
				 public void run(){
					 Intent intent = getBaseContext().getPackageManager()
		                      .getLaunchIntentForPackage(getBaseContext().getPackageName());
			     intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			     startActivity(intent);
			     android.os.Process.killProcess(android.os.Process.myPid());
				}
			}.start();
			this.finish();
		}

}
