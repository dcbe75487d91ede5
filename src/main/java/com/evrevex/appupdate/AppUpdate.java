package com.evrevex.appupdate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Checks whether a newer version of a package exists, using either values given directly or a
 * server reply. If one does, it starts AppUpdateService to download it, then installs it or asks
 * the user once the download callback arrives.
 */
public class AppUpdate {
	private Context mContext;
	private String mPackageName;
	private String mAppName;
	private String mAppUpdateServerUrl;
	
	private String mAppUpdateApkUrl;
	private String mAppVersion;
	private String mAppMd5;
	


	/**
	 * The apk URL is used as given and no server is queried. The version float becomes a string,
	 * e.g. 1.5f gives "1.5".
	 */
	public AppUpdate(Context pContext,String pAppUpdateApkUrl,String pPackageName,float pAppVersion,String pAppMd5,String pAppName) {
		this.mContext = pContext;
		this.mPackageName = pPackageName;
		this.mAppUpdateApkUrl = pAppUpdateApkUrl;
		this.mAppMd5 = pAppMd5;
		this.mAppVersion = String.valueOf(pAppVersion);
		this.mAppName = pAppName;
	}

	/**
	 * The apk URL stays null, so doInBackground asks the server for the update details.
	 */
	public AppUpdate(Context pContext,String pAppUpdateServerUrl, String pPackageName, String pAppName) {
		this.mContext = pContext;
		this.mPackageName = pPackageName;
		this.mAppUpdateServerUrl = pAppUpdateServerUrl;
		this.mAppName = pAppName;
		
	}
	
	
	public void checkForUpdate( ){
		new AppUpdateAsyncTask( ).execute("");
	}
	
	private class AppUpdateAsyncTask extends AsyncTask< String , String , String > {
		AppDTO appDTO;
		
		@Override 
		protected String doInBackground(String... params) {
			// A non-blank apk URL wins over the server URL; a whitespace-only one counts as
			// absent.
			if(AppUpdate.this.mAppUpdateApkUrl != null && !AppUpdate.this.mAppUpdateApkUrl.trim().isEmpty()){
				appDTO = new AppDTO();
				appDTO.setAppMd5(AppUpdate.this.mAppMd5);
				appDTO.setAppUpdateUrl(AppUpdate.this.mAppUpdateApkUrl );
				appDTO.setPackageName(AppUpdate.this.mPackageName);
				appDTO.setAppVersion(AppUpdate.this.mAppVersion);
				return "";
			}else{
				HttpParams httpParameters = new BasicHttpParams();
				// Connect timeout is 10 s and read timeout is 5 s.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				try {
					// Model and country code are URL-encoded as UTF-8; the device id is appended
					// unencoded.
					HttpGet httpGet = new HttpGet( mAppUpdateServerUrl + "?user_id=" + Util.getDeviceId(mContext) + "&model=" + URLEncoder.encode(Util.getDeviceName(), "UTF-8") + "&country_code=" + URLEncoder.encode(Util.getCountryCode(mContext),"UTF-8"));
					
					HttpResponse response = httpclient.execute( httpGet );
					String jsonResult = EntityUtils.toString(response.getEntity());
					JSONObject mainJSONObject = new JSONObject(jsonResult);
					
					try {
						// appDTO is created before the lookup, so a reply without "app-update"
						// leaves it non-null with no fields set. Missing keys below become empty
						// strings.
						appDTO = new AppDTO();
						
						JSONObject jObject   = mainJSONObject.getJSONObject("app-update");
						appDTO.setAppUpdateUrl(jObject.has("apkurl") ? jObject.getString("apkurl") : "");
						appDTO.setAppVersion(jObject.has("version") ? jObject.getString("version") : "");
						appDTO.setPackageName(jObject.has("packagename") ? jObject.getString("packagename") : "");
						appDTO.setAppMd5(jObject.has("md5") ? jObject.getString("md5") : "");
					} catch (Exception e) {
						  Log.e("CubeTag" ,"Exception ::" + e.getMessage());
					}
					
					
				} catch (Exception e) {
					  Log.e("CubeTag" ,"Exception ::" + e.getMessage());
				} 
				}
			// The return value is unused; onPostExecute relies only on appDTO.
			return null;
		}
		
		@Override 
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// appDTO is null only when the request or JSON parse failed before it was created.
			if( appDTO == null ){
				return;
			}
			
			// This is overwritten at once by versionName; if the package lookup throws, the catch
			// skips the comparison.
			String currentApkVersion = String.valueOf(Integer.MAX_VALUE);
			try {
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mPackageName, 0);
				currentApkVersion = pInfo.versionName;
				// Falls back to the installed application label when no display name was given.
				if (mAppName == null || mAppName.isEmpty()) {
					AppUpdate.this.mAppName = pInfo.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
				}
				// An update is only started when the offered version is strictly greater.
				if(Util.compareVersions( appDTO.getAppVersion(), currentApkVersion ) > 0){
					// Skips the check if a download is already running, so two checks don't
					// download to the same file at once.
					if (Util.isServiceRunning(AppUpdateService.class, mContext) == false ) {
						Intent updateServiceIntent = new Intent(mContext,AppUpdateService.class);
						updateServiceIntent.putExtra("appupdate.extra.url", appDTO.getAppUpdateUrl());
						updateServiceIntent.putExtra("appupdate.extra.packagename",appDTO.getPackageName());
						updateServiceIntent.putExtra("appupdate.extra.md5",appDTO.getAppMd5());
						updateServiceIntent.putExtra("appupdate.app.name",mAppName);
						// The Handler binds to the thread running onPostExecute, so
						// onReceiveResult runs there.
						updateServiceIntent.putExtra("receiver", new AppUpdateDownloadReceiver(new Handler()));
						mContext.startService(updateServiceIntent);				
					}
					
				}
			} catch (Exception e) {
				  Log.e("CubeTag" ,"Exception ::" + e.getMessage());
			}		
			
		
		}
	}
	
	
	private class InstallAppAsyncTask extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... cmds) {
		    // Only the first command is run.
		    executeShellCommand(cmds[0]);
			return null;
		}
	}
	
	/** This is the receiver that will get call back once the apk has been downloaded */
	private class AppUpdateDownloadReceiver extends ResultReceiver{
	    public AppUpdateDownloadReceiver( Handler handler ) {
	        super(handler);
	    }
	         
	    @Override
	    protected void onReceiveResult(int resultCode, Bundle resultData) {
	        super.onReceiveResult(resultCode, resultData);
	        // 5555 is the code AppUpdateService sends after a completed download; other codes are
	        // ignored.
	        if (resultCode == 5555 ) {
	        	String packageName = resultData.getString("appupdate.extra.packagename" );
	        	String md5 = resultData.getString("appupdate.extra.md5");
	        	String appName = resultData.getString("appupdate.app.name");
	        	// This must match the path AppUpdateService writes to.
	        	String updateApkFilePath =  Environment.getExternalStorageDirectory() + "/appupdate/" + packageName + ".apk";
	        	File updateApkFile = new File(updateApkFilePath);
	        	try {
	        		if(updateApkFile.exists() == false){
	        			return;
	        		}
	        		
	        		String md5CalculatedForDownload = Util.getMd5(updateApkFile);
	        		// The check is skipped when the expected md5 is null or blank; the comparison
	        		// ignores case.
	        		if( md5 != null && !md5.trim().isEmpty() && !md5.equalsIgnoreCase(md5CalculatedForDownload) ){
	        			Log.e("CubeTag" ,"Md5 doesnt match while installing app update ::" + packageName);
	        			return;
	        		}
	        		
					// This tests the host app's own package, not the package being updated.
					boolean isItSystemApp = Util.isPackageSystemApp(mContext, mContext.getPackageName()); 
					if ( isItSystemApp ){
						/**
						 * Silently install package if it is a system app.
						 */
						installPackage(updateApkFile);
					}else{
						showAppUpdateAlert(mContext, updateApkFile,appName);						
					}		
				} catch (Exception e) {
					Log.e("CubeTag" ,"Exception while installing app update ::" + e.getMessage());
				}
	           
	        }
	    }
	}
	
	private void showAppUpdateAlert(Context pContext,File apkFile,String appName){
		Intent intent = new Intent(pContext, AppUpdateAlertActivity.class);
		intent.putExtra("appupdate.apk.path", apkFile.getAbsolutePath() );
		intent.putExtra("appupdate.app.name", appName );
		// NEW_TASK is needed because pContext may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pContext.startActivity(intent);
	}

	
	/**
	 * Executes command using Runtime
	 * 
	 * @param command
	 * 
	 * @return the command's standard output
	 */
	private String executeShellCommand(String command){
		// Waits for the process to exit before reading its output. On an exception it returns
		// whatever was read so far, possibly empty.
		StringBuffer output = new StringBuffer();
		 try{
			Process p = Runtime.getRuntime().exec(command);
			p.waitFor();
			try (BufferedReader reader = 
                     new BufferedReader(new InputStreamReader(p.getInputStream()))) {
         
				String line = "";
				while ((line = reader.readLine())!= null) {
					output.append(line + "\n");
				}
			} finally {
				p.destroy();
			}
		 }
		 catch (Exception e) {
			e.printStackTrace();
		 }
		 return output.toString();
	}
	
	/**
	 * Installs package using pm
	 * 
	 * @param apkFile
	 */
	private void installPackage(File apkFile ){
		// -r replaces the installed package and keeps its data. The command runs off the main
		// thread because waitFor blocks.
		String command = "pm install -r " + apkFile.getAbsolutePath();
		new InstallAppAsyncTask().execute(command);
	}
	  
	
	
}
