/*
 * Signs the user in through a WebView and then hands the upload of one file to UploadService.
 * onCreate reads the file path and title from the intent. It sets result 2 and finishes when no
 * network is active; otherwise it starts OAuthLoginTask with the reauthenticate flag. The static
 * accessors expose the auth preferences, the WebView, dialog display and the two hand-off methods
 * to code outside the class. startUpload and startVerify each forward the intent's extras to the
 * service, set result 15 and finish.
 */
package com.melvitor.documentscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import unnamed.OAuthLoginTask;
import unnamed.AppUtils;

public class UploadActivity extends Activity {

    public String authUrl;
    public CommonsHttpOAuthConsumer consumer;
    public CommonsHttpOAuthProvider provider;
    
	/**
	 * Assigned only when a network is active, so this and webView stay null after an early finish.
	 */
	private SharedPreferences authPrefs;
	private WebView webView;
	
	private String documentTitle;
	private String filePath;
	private int step;

	public static SharedPreferences getAuthPrefs( UploadActivity activity )
	{
		return activity.authPrefs;
	}
	
	public static WebView getWebView( UploadActivity activity )
	{
		return activity.webView;
	}
	
	/** Records the sign-in step reached (2: the sign-in page is loading). */
	public static void setStep( UploadActivity activity, int step )
	{
		activity.step = step;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final Intent intent = getIntent();
        
        filePath = intent.getStringExtra( "com.melvitor.documentscanner.EXTRA_FILENAME" );
        documentTitle = intent.getStringExtra( "com.melvitor.documentscanner.EXTRA_DOCUMENT_NAME" );
        intent.getBooleanExtra( "com.melvitor.documentscanner.EXTRA_OCR", false );
        
        // Without a document name, the file path is shown in the title instead.
        if ( documentTitle == null )
        {
        	documentTitle = filePath;
        }

        setTitle( AppUtils.formatWithAppName( this, documentTitle ) );
        setContentView( R.layout.upload );        
        
        ConnectivityManager conMgr =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // Calling finish() in onCreate makes the platform go straight to onDestroy, so onResume
        // and onPause never run on this path; that matters because they use CookieSyncManager,
        // which is only created below.
        if ((activeNetwork == null || !activeNetwork.isConnected())){
        	// no network connection
        	setResult(2);
        	finish();
        }
        else{
        	// The same file that clearAuthToken empties.
        	authPrefs = getSharedPreferences( "authentication_google", Context.MODE_PRIVATE );
        	CookieSyncManager.createInstance( this );
        	webView = (WebView) findViewById( R.id.web_view );
        	final boolean reauth = intent.getBooleanExtra( "com.melvitor.documentscanner.EXTRA_REAUTHENTICATE", false );
 			try
 			{
        		new OAuthLoginTask( this, (byte) 0 ).execute(new Boolean[] { reauth });
 			}
 			catch( final Exception e )
 			{
 				// ignore
 			}
        }
    }
	
	/**
	 * Any Throwable from showDialog is swallowed, so the caller sees no error even when the dialog
	 * does not appear.
	 */
	public static void showDialogSafely( UploadActivity activity, int id )
	{
		activity.showDialogSafely( id );
	}
	
	private void showDialogSafely( int id )
	{
		try
		{
			showDialog( id );
		}
		catch( final Throwable t )
		{
			// ignore
		}
	}
	
	public static void startVerify( UploadActivity activity, String verifier )
	{
		activity.startVerify( verifier );
	}
	
	/**
	 * Sends the original extras plus the verifier to the service. Result 15 makes the caller
	 * report the upload as pending.
	 */
	private void startVerify( String verifier )
    {
        final Intent i = new Intent( this, UploadService.class );
        i.setAction( "com.melvitor.documentscanner.ACTION_VERIFY" );
        i.putExtras( getIntent() );
        i.putExtra( "com.melvitor.documentscanner.EXTRA_VERIFY", verifier );
        startService( i );
        setResult( 15 );
        finish();
    }

	public static void startUpload( UploadActivity activity )
	{
		activity.startUpload();
	}
	
	private void startUpload()
    {
        final Intent i = new Intent( this, UploadService.class );
        i.setAction( "com.melvitor.documentscanner.ACTION_UPLOAD" );
        // Copying all extras forwards the file name, document name, OCR flag and reauthenticate
        // flag unchanged to the service.
        i.putExtras( getIntent() );
        startService( i );
        // PDFManageActivity reports result 15 as a pending upload and, in a non-interactive run,
        // finishes.
        setResult( 15 );
        finish();
    }

	@Override
	protected void onResume()
	{
		super.onResume();
		
	    CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause()
	{
	    CookieSyncManager.getInstance().stopSync();
	    
	    super.onPause();
	}

    @Override
    protected Dialog onCreateDialog( int id )
    {    
        final Dialog dialog;
        
        switch( id )
        {
        // Ids 0 and 1 are progress dialogs the user cannot cancel; 2 and 3 are error alerts that
        // close on OK.
        case 0:
            ProgressDialog loading = new ProgressDialog( this );
            dialog = loading;
            loading.setTitle( R.string.please_wait );
            loading.setMessage( getText( R.string.waiting_for_verify ) );
            loading.setIndeterminate( true );
            loading.setCancelable( false );
            loading.setOnCancelListener( null );
            break;
            
        case 1:
            loading = new ProgressDialog( this );
            dialog = loading;
            loading.setTitle( R.string.please_wait );
            loading.setMessage( getText( R.string.upload_pending ) );
            loading.setIndeterminate( true );
            loading.setCancelable( false );
            loading.setOnCancelListener( null );
            break;
            
        case 2:
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this );
            dialogBuilder.setPositiveButton( android.R.string.ok, null );
            dialogBuilder.setTitle( R.string.upload_error_title );
            dialogBuilder.setMessage( AppUtils.getFormattedString( getResources(),  R.string.verify_failed_message ) );
            dialog = dialogBuilder.create();
            break;
            
        case 3:
            dialogBuilder = new AlertDialog.Builder( this );
            dialogBuilder.setPositiveButton( android.R.string.ok, null );
            dialogBuilder.setTitle( R.string.upload_error_title );
            dialogBuilder.setMessage( R.string.upload_error_message );
            dialog = dialogBuilder.create();
            break;
            
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }
    
	   @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Check if the key event was the Back button and if there's history
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	            webView.goBack();
	            return true;
	        }
	        // If it wasn't the Back key or there's no web page history, bubble up to the default
	        // system behavior (probably exit the activity)
	        return super.onKeyDown(keyCode, event);
	    }

	public static void clearAuthToken( Context context )
	{
        // Writes empty strings instead of removing the keys, in the same file onCreate opens as
        // authPrefs; commit() writes synchronously, so the values are stored before the caller's
        // toast appears.
        SharedPreferences authPrefs = context.getSharedPreferences( "authentication_google", MODE_PRIVATE );
        authPrefs.edit()
            .putString( "token", "" )
            .putString( "secret", "" )
            .commit();
	}
}
