/*
 * Connects the sign-in SDK to native game code, which polls for results. login posts a message to
 * the handler, which shows a spinner and starts SDK sign-in. The activity passes the result to
 * onActivityResult, which stores the account ID, session code, guest flag and a JSON token, then
 * raises a notify flag. Native code learns the outcome only when it calls update, which reports
 * through nativeOnLoginDone once for each raised flag. The getters return these cached fields.
 */
package com.zennobex.android.platform.innova;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import eu.welvador.sdk4game.AuthType;
import eu.welvador.sdk4game.Sdk4GameHelper;
import eu.welvador.sdk4game.SignInResult;

import org.json.JSONException;
import org.json.JSONObject;

public class InnovaPlatform {
	private static final String TAG = "InnovaPlatform";	
	static public final class Info {
		static public String AppId = null;
		/**
		 * AppId must be a decimal integer string before sign-in, because doLogin parses it with
		 * parseInt.
		 */
		static public String Waiting = "Loading...";
	}
	
	private Activity mMainActivity = null;	
	
	/**
	 * Raised by login and onActivityResult and cleared by update, so it holds a result until
	 * native code collects it.
	 */
	private boolean mNeedNotifyLoginStatus = false;
	private boolean mIsLogined = false;
	private String mPlatformUID = "";
	private boolean mPlatformIsGuest;
	private String mPlatformSessionId = "";
	private String mLoginToken;	
	private ProgressDialog mProgressDialog = null;
    private Handler mHandler = null;
	    
	/**
	 * Message codes that mHandler handles.
	 */
	private final int kLogin = 0;
	private final int kShowTip = 4;

	private Sdk4GameHelper sdk4GameHelper;

	static {
        System.loadLibrary("jgxinnova");
    }
	
	public InnovaPlatform(Activity activity) {
        this.mMainActivity = activity;
        
        // A Handler built with no looper uses the constructing thread's looper, so sign-in and
        // toasts run on that thread whichever thread calls login.
        mHandler = new Handler( )
        {
        	@Override
        	public void handleMessage( Message msg )
        	{
                switch( msg.what )
                {
                    case kLogin:
                    	doLogin();
                        break;
                    case kShowTip:
            	        Toast.makeText(mMainActivity, (String) (msg.obj), Toast.LENGTH_SHORT).show();
            	        break;
                    default:
                        break;
                }
            }	
        };
        
        sdk4GameHelper = new Sdk4GameHelper(mMainActivity);
        
        setJavaObject();  
	}
	
	public void free() {
		hideProgressDialog();
		sdk4GameHelper.onDestroy();
		sdk4GameHelper = null;
	}
    
	public void login()
	{
		// If already signed in, no new sign-in starts and the next update reports 1.
		if( mIsLogined )
		{
			mNeedNotifyLoginStatus = true;
		}
		else
		{
			mHandler.sendEmptyMessage( kLogin );
		}
	}
	
	public String getUID()
	{
		return mPlatformUID;
	}

	public boolean isGuest()
	{
		return mPlatformIsGuest;
	}

	public String getSessionId()
	{
		return mPlatformSessionId;
	}
	
	public String getToken()
	{
		return mLoginToken;
	}
	
	public String getAppId()
	{
		return Info.AppId;
	}
	
	public boolean isLogined()
	{
		return mIsLogined;
	}
	
	public void logout()
	{
		sdk4GameHelper.signOut();		
		// Only the flag is cleared; UID, session ID and token keep their last values.
		mIsLogined = false;	
	}
	
	public void update()
	{
		// Reports once for each raised flag; after a failed sign-in, update calls
		// nativeOnLoginDone(0) and clears the flag.
		if( mNeedNotifyLoginStatus )
		{
			mNeedNotifyLoginStatus = false;
	        nativeOnLoginDone(mIsLogined ? 1 : 0);			
		}
	}
	
	private void doLogin()
	{
        showProgressDialog();
        sdk4GameHelper.signIn(Integer.parseInt(Info.AppId, 10), AuthType.Any);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 7196 is the sign-in request code used by the SDK
		if (requestCode == 7196) {
			if (resultCode == Activity.RESULT_OK) {
				SignInResult result = sdk4GameHelper.getSignInResult(intent);

				mIsLogined = true;
				mPlatformUID = String.valueOf(result.getAccountId());
				mPlatformSessionId = result.getSignInCode();
				mPlatformIsGuest = result.isEmbryo();
				// Builds a token such as {"type":"innova","accountId":"123","signInCode":...} from
				// the stored fields.
				JSONObject json = new JSONObject( );
				try {
					json.put("type", "innova");
					json.put("accountId", mPlatformUID);
					json.put("signInCode", mPlatformSessionId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mLoginToken = json.toString();
				Log.i(TAG, "login succeeded. accountId:" + mPlatformUID);
				
				mNeedNotifyLoginStatus = true;
			} else {
				this.ShowToast(sdk4GameHelper.getError(intent));
				Log.e(TAG, "login failed. error:" + sdk4GameHelper.getError(intent));
				Log.e(TAG, "login failed. resultCode:" + resultCode);
				// Failures also raise the flag, so native code receives 0.
				mNeedNotifyLoginStatus = true;
				mIsLogined = false;
			}			
		}				
        hideProgressDialog();
	}
	
    private void showProgressDialog()
    {
        // Only one dialog exists at a time; if one is already showing, the call does nothing.
        if ( mProgressDialog == null )
        {
        	mProgressDialog = new ProgressDialog( mMainActivity );
        	mProgressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
        	mProgressDialog.setMessage( InnovaPlatform.Info.Waiting );
        	mProgressDialog.setCancelable( true );
        	mProgressDialog.setOnCancelListener( new DialogInterface.OnCancelListener( ) {
				public void onCancel( DialogInterface dialog ) {
					// Cancelling only drops the reference; sign-in goes on, and the next
					// showProgressDialog creates a new dialog.
					mProgressDialog = null;
				}
			});
        	mProgressDialog.show( );
        }
    }

    private void hideProgressDialog()
    {
        if ( mProgressDialog != null )
        {
        	mProgressDialog.dismiss( );
        	mProgressDialog = null;
        }
    }
    
    public void ShowToast(final String cStr)
    {
    	Toast.makeText(mMainActivity, cStr, Toast.LENGTH_SHORT ).show( );
    }
	
    private native void setJavaObject( );
    /**
     * Receives 1 for signed in and 0 otherwise.
     */
    private native void nativeOnLoginDone(int success);   
}
