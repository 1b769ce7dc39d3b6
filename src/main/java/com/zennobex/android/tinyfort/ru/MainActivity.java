/*
 * Sets up a game activity on the InnovaActivity base: onCreate loads Russian dialog texts, a font
 * name and the Innova app id into mMainApp, then starts the AppsFlyer wrapper and the purchase
 * helper. That helper lives from onCreate to onDestroy and sees activity results first, while
 * Flurry sessions span onStart to onStop.
 */
package com.zennobex.android.tinyfort.ru;

import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.zennobex.android.gpv3purchase.GPV3Purchase;
import com.zennobex.android.platform.appsflyer.AppsFlyer;
import com.zennobex.android.platform.appsflyer.AppsFlyerActivityWrap;
import com.zennobex.android.platform.innova.InnovaActivity;
import com.zennobex.android.platform.innova.InnovaPlatform;

public class MainActivity extends InnovaActivity {

	GPV3Purchase mGPV3Platform = null;
	
	private AppsFlyerActivityWrap mAppsFlyerActivityWrap = new AppsFlyerActivityWrap(this, mMainApp);
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
    	// These values are set before super.onCreate so the base class's setup already finds them.
    	mMainApp.setProperty("OK", "Да");
		mMainApp.setProperty("Cancel", "Нет");
		mMainApp.setProperty("Preparing","Идет подготовка файлов..." );
		mMainApp.setProperty("Extracting","Идет извлечение файлов..." );
		mMainApp.setProperty("ExtractError","Извлечь файлы не удалось. Пожалуйста, освободите место на носителе и попробуйте снова.");
		mMainApp.setProperty("LoadingGame","Идет загрузка. Пожалуйста, подождите...");

		InnovaPlatform.Info.AppId = "YOUR_INNOVA_APP_ID";
		
		mMainApp.setProperty("FontName","font.ttf");
        super.onCreate( savedInstanceState );
        
        // The dev key is assigned before the wrapper's onCreate, which runs only after the base
        // activity is set up.
        AppsFlyer.strings.DevKey = "YOUR_APPSFLYER_DEV_KEY";
        mAppsFlyerActivityWrap.onCreate(savedInstanceState);
        
        mGPV3Platform = new GPV3Purchase(this);
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop()
    {
    	super.onStop();
    	FlurryAgent.onEndSession(this); 
    }
    
    @Override
    protected void onDestroy()
    {
    	mGPV3Platform.free();
    	
    	super.onDestroy();
    }
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Results the purchase helper reports as handled stop here, and all others go to the base
	  // class.
	  if (! mGPV3Platform.handleActivityResult(requestCode, resultCode, data) ) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
