package com.evrevex.appupdate;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Each intent is handled in turn on a worker thread. The apk is downloaded to external storage
 * under appupdate/<package>.apk, and 5555 is reported to the caller's receiver.
 */
public class AppUpdateService extends IntentService {
	
	
	private ResultReceiver receiver;
	
	public AppUpdateService() {
		super("AppUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String urlToDownload = intent.getStringExtra("appupdate.extra.url");
		String packagename = intent.getStringExtra("appupdate.extra.packagename");
		String md5 = intent.getStringExtra("appupdate.extra.md5");
		String appName = intent.getStringExtra("appupdate.app.name");
		receiver = intent.getParcelableExtra("receiver");
		// This must match the path used by the receiver in AppUpdate.
		String externalStorage = Environment.getExternalStorageDirectory() + "/appupdate/";
		
		String externalStoragePath = externalStorage  + packagename + ".apk";
		File apkFile = new File(externalStoragePath);
		File externalStorageDir = new File(externalStorage);
		if(externalStorageDir.exists() == false){
			externalStorageDir.mkdirs();
		}	
		
		// Removes an earlier download so an old apk does not remain at this path.
		if( apkFile.exists() ){
			apkFile.delete();
		}
		
		try {
			
			// With no network the service returns without calling the receiver.
			if(Util.isNetworkAvailable(this.getApplicationContext() ) == false ){
				Log.w("CubeTag" ,"Internet Connection Not Available, can't update app ::"+ packagename);
				return;
			}
			
			URL url = new URL(urlToDownload);
			URLConnection conection = url.openConnection();
			conection.connect();
			try (InputStream input = new BufferedInputStream(url.openStream());
					OutputStream output = new FileOutputStream(externalStoragePath)) {
				// Only the count bytes actually read are written each pass.
				byte data[] = new byte[10240];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				output.flush();
			}
			Bundle resultData = new Bundle();
			resultData.putString("appupdate.extra.packagename", packagename);
			resultData.putString("appupdate.extra.md5", md5);
			resultData.putString("appupdate.app.name", appName);
			// Sent only after the file is fully written and closed; an IOException means no
			// callback.
			receiver.send(5555, resultData);
			
		} catch (IOException e) {
			Log.e("CubeTag" ,"IOException while downloading update apk for package name ::" + packagename +" and exception ::" + e.getMessage());
		}

	}

}
