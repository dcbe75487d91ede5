package com.evrevex.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.io.File;

/**
 * Shows an update prompt and, on OK, opens the system installer for the downloaded apk.
 */
public class AppUpdateAlertActivity extends Activity {
	
	private TextView alertLblTextView;
	private Button buttonSbmt;	
	private File apkFile;
	private String appName;
	private String apkFilePath;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		apkFilePath = getIntent().getStringExtra("appupdate.apk.path");
		appName = getIntent().getStringExtra("appupdate.app.name");
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); 
	    
		alertLblTextView = new TextView(this);
		buttonSbmt=new Button(this);
		
		// A null appName shows as "null" in this text.
		alertLblTextView.setText("A new Update to " + this.appName + " is available. Press OK to update.");
		alertLblTextView.setTextSize(18);
		buttonSbmt.setText("OK");
		
		
		linearLayout.addView(alertLblTextView,layoutParams);
		linearLayout.addView(buttonSbmt,layoutParams);
		setContentView(linearLayout);
		
        // apkFile stays null when the path extra is missing.
        if (this.apkFilePath != null) {
			apkFile = new File(this.apkFilePath);
		}
        
        //Add clicklistners for button
        buttonSbmt.setOnClickListener(new OnClickListener() 
        {
             public void onClick(View v) 
             {
                 Intent intent = new Intent(Intent.ACTION_VIEW);
                 // The apk MIME type makes the package installer handle this file URI.
                 intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 try {
                	 Log.d("CubeTag" ,"Starting installer for " + appName + " update :: " + intent);
                	 startActivity(intent);
                	 // Finishes only after the installer has started; if startActivity throws, the
                	 // prompt stays open.
                	 AppUpdateAlertActivity.this.finish();
				} catch (Exception e) {
					Log.e("CubeTag" ,"Exception ::"+ e.getMessage());
				}
                 
             }
        });
		
	}
}
