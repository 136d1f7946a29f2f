/*
 * Screen for acting on one finished PDF: view it, send it to another app, save or print it through
 * an export task, or upload it through UploadActivity. onCreate loads the document named in the
 * intent and passes this activity as click listener to the views under the root layout. When
 * launched non-interactively, it runs the action stored in the default-action preference at once.
 * Request codes carry meaning in their bits: 0x1000 marks a non-interactive run, 0x100 an upload
 * and 0x80 a send to another app, and onActivityResult decodes them to report the outcome and, for
 * non-interactive runs, finish. Dialogs are managed by numeric id: onCreateDialog builds them and
 * showDialog shows them.
 */
package com.melvitor.documentscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;

import unnamed.GestureHelper;
import unnamed.MenuHelper;
import unnamed.Document;
import unnamed.PdfViewerInstallListener;
import unnamed.InstallAppListener;
import unnamed.ExportTask;
import unnamed.UploadWarningListener;
import unnamed.BuildInfo;
import unnamed.AppUtils;
import unnamed.ResultNotifier;

public class PDFManageActivity extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate from the opened document; the send, open and upload actions all read it.
     */
    public File pdfFile;


    private String documentName;
    /**
     * Either 0 or 0x1000; it is OR-ed into each request code this screen starts, so
     * onActivityResult knows whether to finish after a result.
     */
    private int requestFlags = 0;
    
    /**
     * The preference is stored as a string; a missing value reads as "0" and a non-numeric one
     * falls back to 0, which no action below matches.
     */
    public static final int readActionPreference(Activity activity)
    {
    	int action;
    	try
    	{
        action = Integer.valueOf( PreferenceManager.getDefaultSharedPreferences( activity ).getString( activity.getString( R.string.pref_default_action_key ), "0" ) );
    	}
    	catch( final NumberFormatException e )
    	{
    		action = 0;
    	}
        
        return action;
    }
    
    /**
     * Maps the same action values that onCreate dispatches on to a drawable id, returning 0 when
     * no action is set or the value is unknown; 256 and 768 share one icon because both are
     * uploads, differing only in OCR.
     */
    public static final int getActionIcon( Activity activity )
    {
        switch( readActionPreference( activity ) )
        {
            case 2:
                return R.drawable.ic_email;

            case 32:
                return R.drawable.ic_save;

            case 64:
            		return R.drawable.ic_print;

            case 129:
            		return R.drawable.ic_dropbox;

            case 130:
            		return R.drawable.ic_evernote;

            case 131:
                return R.drawable.ic_skydrive;

            case 132:
            		return R.drawable.ic_box;

            case 134:
            		return android.R.drawable.ic_menu_share;
            		
            case 135:
	        		return R.drawable.ic_cloudprint;
	        		
            case 136:
	        		return R.drawable.ic_breezy;

            case 256:
            case 768:
            		return R.drawable.ic_drive;

            default:
                return 0;
        }
    }
    
    /**
     * Static wrapper so code outside this class can show progress dialog 10, which onCreateDialog
     * builds.
     */
    public static void showProgress( PDFManageActivity activity )
    {
    	activity.showProgress();
    }
    
    private void showProgress()
    {
        showDialog( 10 );
    }

    public static void dismissProgress( PDFManageActivity activity )
    {
    	activity.dismissProgress();
    }

    private void dismissProgress()
    {
        // dismissDialog throws when dialog 10 was never shown, so the failure is swallowed; this
        // lets onPause and onStop call it unconditionally.
        try
        {
            dismissDialog( 10 );
        }
        catch( final Throwable t )
        {
            // ignore
        }
    }
    
    @Override
    protected void onPause()
    {
    	dismissProgress();
    	super.onPause();
    }

    @Override
    protected void onStop()
    {
    	dismissProgress();
    	super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AppUtils.enforceExpiry(this);

        Intent intent = getIntent();
        // A missing extra gives a null name, which is passed straight to Document.open.
        this.documentName = intent.getStringExtra("com.melvitor.documentscanner.EXTRA_NAME");
		Document document = null;
       try
       {
    	 document = Document.open( this, documentName );
    	 pdfFile = document.getPdfFile();
       }
       catch( final IOException e)
       {
    	   // Without the document there is no PDF to act on, so the screen closes.
    	   AppUtils.logError( this, e, true );
    	   finish();
    	   return;
       }
       setTitle(AppUtils.formatWithAppName( this, this.documentName));	
       setContentView(R.layout.pdf_manage);
       
       // Gesture handling is set up only on SDK 4 and above; below that, a null helper is passed.
       final boolean gesturesEnabled = BuildInfo.sdkVersion >= 4;
       
       final GestureHelper gestureHelper = gesturesEnabled ? new GestureHelper() : null;
       final LinearLayout base = (LinearLayout) findViewById( R.id.manage_root );
       PDFCreationActivity.setListenersRecursively( base, this, gestureHelper );
       
       // disable unused support buttons 
       if ( !BuildInfo.extraServicesEnabled )
       {
   		findViewById( R.id.button_evernote ).setVisibility( View.GONE );
   		findViewById( R.id.button_box ).setVisibility( View.GONE );
    	   }
       
       // On SDK 4 and below the print buttons and header are hidden; a missing view makes
       // findViewById return null and setVisibility throw, which is ignored so the rest of
       // onCreate still runs.
       if (BuildInfo.sdkVersion <=4){
    	   try {
  	    	  findViewById( R.id.button_cloudprint ).setVisibility( View.GONE );
  	    	  findViewById( R.id.button_breezy ).setVisibility( View.GONE );
  	    	  findViewById( R.id.print_header ).setVisibility( View.GONE );
  	       }
  	       catch (Exception e){
  	    	   // ignore
  	       }
       }
       
       // move on to an auto-task if we have auto flags set; 0x1000 marks a non-interactive run
       requestFlags = getIntent().getBooleanExtra( "com.melvitor.documentscanner.NON_INTERACTIVE", false ) ? 0x1000 : 0;
       // -805 is a sentinel meaning no result was passed in; any other value is replayed as if it
       // came back from an upload.
       final int result = getIntent().getIntExtra( "com.melvitor.documentscanner.EXTRA_RESULT", -805 );
       if ( result != -805 )
       {
       	// prevent duplicate auto-invocations
       	getIntent().removeExtra( "com.melvitor.documentscanner.EXTRA_RESULT" );
       	
       	// OR-ing 0x100 sends it down the upload branch of onActivityResult; if 0x1000 is also set,
       	// a RESULT_OK or 15 result finishes the screen there.
       	onActivityResult( requestFlags | 0x100, result, null );
       }
       // A non-null savedInstanceState means the activity is being recreated, so the auto action
       // is not repeated. Email and local save start nothing that returns a result, so they finish
       // right away; the others return and leave finishing to onActivityResult, except print,
       // which returns without finishing.
       if ( ( requestFlags != 0 ) && ( savedInstanceState == null ) )
       {
       	switch(readActionPreference(this))
       	{
	            case 2:
	            		shareByEmail();
	            		finish();
	            		return;

	            case 32:
	            		runLocalTask();
	            		finish();
	            		return;

	            case 64:
	            		printPdf();
	            		return;

	            case 129:
	            		shareWithDropbox();
	                return;
	
	            case 130:
	            		shareWithEvernote();
	                return;
	
	            case 131:
	            		shareWithSkyDrive();
	                return;
	
	            case 134:
	            		shareWithChooser();
	                return;
	                
	            case 135:
	        			shareWithCloudprint();
	            		return;
	            		
	            case 136:
	        			shareWithBreezy();
	            		return;

	            case 256:
	            		uploadPdf( false );
	                return;

	            case 768:
	            		uploadPdf( true );
	                return;
	
	            // Values with no auto action here, including 0 and 132, land in this case.
	            default:
	                // clear this flag so we behave normally
	                requestFlags = 0;
	                break;
	        }
       	
       }
    }
    
    @Override
	public void onClick(View v) 
    {        
		// Dispatch is by view id; ids not listed are ignored.
		if( v.getId() == R.id.button_email ) shareByEmail(); 
			else if( v.getId() == R.id.button_open ) openPdf(); 
			else if( v.getId() == R.id.button_save_local ) runLocalTask();
			else if( v.getId() == R.id.button_share_any ) shareWithAnyApp();
			else if( v.getId() == R.id.button_upload ) uploadPdf( false );
			else if( v.getId() == R.id.button_upload_ocr )
	        {
	            // The OCR upload goes through warning dialog 12 until the dontShowAgain flag is
	            // set; the plain upload button never shows it.
	            if ( shouldShowUploadWarning() )
	            {
	                showDialog( 12 );
	            }
	            else
	            {
	                uploadPdf( true );
	            }
	        }
	        else if( v.getId() == R.id.button_dropbox ) shareWithDropbox();
	        else if( v.getId() == R.id.button_skydrive ) shareWithSkyDrive();
	        else if( v.getId() == R.id.button_evernote) shareWithEvernote();
	        else if( v.getId() == R.id.button_box ) shareWithBox();
	        else if( v.getId() == R.id.button_share ) shareWithChooser();
	        else if( v.getId() == R.id.button_print) printPdf();
	        else if( v.getId() == R.id.button_cloudprint) shareWithCloudprint();
	        else if( v.getId() == R.id.button_breezy) shareWithBreezy();
	}
    
    public static void uploadPdf( PDFManageActivity activity, boolean ocr )
    {
    	activity.uploadPdf( ocr );
    }
    
    private void uploadPdf( boolean ocr )
    {
        // On SDK 7 and above, a non-OCR upload is a plain send to the named package, with request
        // code 133 (0x85) and install prompt 16; 0x85 has the 0x80 bit set, so its result is
        // reported as a share, not an upload. OCR uploads always go through UploadActivity.
        if ( ( BuildInfo.sdkVersion >= 7 ) && !ocr )
        {
            shareWithApp( "com.google.android.apps.docs", 133, 16 );
        }
        else
        {
            // Example: in a non-interactive run this is 0x1000 | 0x100 = 0x1100, which
            // onActivityResult masks back to 0x100.
            final int action = requestFlags | 0x100;
            
            final Intent intent = new Intent( this, UploadActivity.class )
                .putExtra( "com.melvitor.documentscanner.EXTRA_FILENAME", pdfFile.getAbsolutePath() )
                .putExtra( "com.melvitor.documentscanner.EXTRA_DOCUMENT_NAME", documentName )
                .putExtra( "com.melvitor.documentscanner.EXTRA_OCR", ocr )
                .addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );

            startActivityForResult( intent, action );
        }        
    }
    
    /**
     * Each target pairs a package with a request code (its auto-action value, which has the 0x80
     * bit set) and the id of the install prompt built for it in onCreateDialog; these numbers must
     * stay in step with getActionIcon, onCreate and onCreateDialog.
     */
    private void shareWithDropbox()
    {
        shareWithApp( "com.dropbox.android", 129, 11 );        
    }
    
    private void shareWithSkyDrive()
    {
    	shareWithApp( "com.microsoft.skydrive", 131, 21 );
    }
    
    private void shareWithEvernote()
    {
        shareWithApp( "com.evernote", 130, 14 );        
    }
    
    private void shareWithCloudprint(){
    	shareWithApp("com.pauloslf.cloudprint", 135, 19);
    }
    
    private void shareWithBreezy(){
    	shareWithApp("com.breezy.android", 136, 20);
    }
    
    private void shareWithBox()
    {
        shareWithApp( "com.box.android", 132, 15 );
    }
    
    /**
     * Sends the PDF as application/pdf to one package. If AppUtils.resolveIntentPackage reports
     * false, or the launch throws ActivityNotFoundException, dialog dialogCode is shown so the
     * user can install the app, and any failure to show it is ignored.
     */
    private final void shareWithApp( final String packageName, final int code, final int dialogCode )
    {
    	final Uri filePath = Uri.fromFile( this.pdfFile );
    	 
    	final Intent intent = new Intent( Intent.ACTION_SEND )
            .addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
        
        intent.putExtra( Intent.EXTRA_STREAM, filePath );
        intent.setType( "application/pdf" );
        
        boolean intentOk = AppUtils.resolveIntentPackage( intent, packageName, getPackageManager() ); 
        
        if ( intentOk )
        {
        	try
        	{
	            // Example: a non-interactive send with code 129 uses 0x1000 | 0x81 = 0x1081.
	            startActivityForResult( intent, requestFlags | code );
        	}
        	catch( final ActivityNotFoundException e )
        	{
        		intentOk = false;
        	}
        	catch( final NullPointerException e )
        	{
        		// still treated as handled
        	}
        }
        
    	if ( !intentOk )
    	{
	        // otherwise prompt the user to install the app we need
	    	try
	    	{
	    		showDialog( dialogCode );
	    	}
	    	catch( final Exception e )
	    	{
	    		// ignore
	    	}
	    }
    }
    
    /**
     * Lets the user pick any app that accepts a PDF; 0x86 equals 134, the chooser's value in the
     * action preference, and carries the 0x80 bit, so any result other than cancelled counts as a
     * share.
     */
    private final void shareWithChooser()
    {
    	final Uri filePath = Uri.fromFile( this.pdfFile );
    	
    	final Intent intent = new Intent( Intent.ACTION_SEND ).addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
        
        intent.putExtra( Intent.EXTRA_STREAM, filePath );
        intent.setType( "application/pdf" ); 
        
        final Intent chooserIntent = Intent.createChooser( intent, getString( R.string.share_chooser_title ) );

        try
        {
	        startActivityForResult( chooserIntent, requestFlags | 0x86 );
        }
        catch( final ActivityNotFoundException e )
        {
        	// Dialog 17 tells the user that no app can receive the file.
        	showDialog( 17 );
        }
    }

	/**
	 * Shows a toast first, then starts an ExportTask with one string argument; runLocalTask starts
	 * the same task with none.
	 */
	private void printPdf() 
    {
	    AppUtils.showToastText( this, getString( R.string.print_started ) );	    
	    new ExportTask( this, (byte) 0 ).execute(new String[] { "pdf-document-scanner" });
	}	 
    
    /**
     * Decodes requestCode by its bits rather than its exact value, so the 0x1000 non-interactive
     * bit can travel with any code.
     */
    @Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
    	// Clearing 0x1000 before comparing makes both 0x100 and 0x1100 reach the upload branch;
    	// result codes 2 and 15 match those UploadActivity sets when no network is active and when
    	// it hands the upload to its service.
    	if (( requestCode & ~0x1000 ) == 0x100)
    	{
    		switch( resultCode )
    		{
    			case RESULT_OK:
    			{
			        AppUtils.showToast( this, R.string.upload_success );
			        
			        if ( (requestCode & 0x1000) != 0 )
			        {
			        	finish();
			        }
			        break;
    			}
    			case 2:
    			{
    		        final AlertDialog.Builder builder = new AlertDialog.Builder( this );
    		        builder.setTitle( R.string.no_network_title );
    		        builder.setMessage( R.string.no_network_message );
    		        builder.setNeutralButton( android.R.string.ok, null );
    		        builder.show();
    				break;
    			}
    			case 3:
    			{
    				showDialog( 13 );
    				break;
    			}
    			case 15:
    			{
			        AppUtils.showToast( this, R.string.upload_pending );
			        
			        if ( (requestCode & 0x1000) != 0 )
			        {
			        	finish();
			        }
			        break;
    			}
    			// Any other code lands here, including RESULT_CANCELED, which the platform returns
    			// when UploadActivity finishes without setting a result, for example when the user
    			// backs out of it.
    			default:
    			{
    		        final AlertDialog.Builder builder = new AlertDialog.Builder( this );
    		        builder.setTitle( R.string.upload_failed_title );
    		        builder.setMessage( R.string.upload_failed_message );
    		        builder.setNeutralButton( android.R.string.ok, null );
    		        builder.show();
			        break;
    			}
    		}
    	}
    	else
    	{
    		// called by another app
    		if ( ( ( requestCode & ~0x1000 & 0x80 ) != 0 ) && ( resultCode != RESULT_CANCELED ) )
    		{
    			ResultNotifier.show( this, R.string.share_success );
	            if ( (requestCode & 0x1000) != 0 )
	            {
	            	finish();
	            }
    		}
	    }
		
		super.onActivityResult( requestCode, resultCode, intent );
	}

	/**
	 * Opens the file in whatever app handles ACTION_VIEW for PDFs; any failure to start one is
	 * taken to mean no viewer is installed, and the user is offered an install.
	 */
	private void openPdf()
    {
        final Intent intent = new Intent( Intent.ACTION_VIEW ).addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
        intent.setDataAndType( Uri.fromFile( pdfFile ), "application/pdf" );
        
        try
        {
            startActivity( intent );
        }
        catch ( Throwable t )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setMessage( R.string.no_pdf_viewer_message );
            builder.setTitle( R.string.no_pdf_viewer_title );
            
            builder.setPositiveButton( R.string.install_pdf_viewer, new PdfViewerInstallListener( this ) );
            builder.setNegativeButton( android.R.string.cancel, null );
            
            builder.show();            
        }

    }
	
	private void runLocalTask()
	{
        new ExportTask( PDFManageActivity.this, (byte) 0 ).execute(new String[] {});
	}
    
    private void shareWithAnyApp()
    {        
        final Uri filePath = Uri.fromFile( pdfFile );
        
        final Intent intent = new Intent( Intent.ACTION_SEND );

        intent.putExtra( Intent.EXTRA_STREAM, filePath );
        intent.setType( "*/*" );
        
        startActivity( intent );
    }
    
    /**
     * Starts a generic ACTION_SEND with the file name as subject; it names no package, so the
     * platform picks the handler, and requests no result, which is why the auto action finishes
     * right after calling it.
     */
    private void shareByEmail(){
        final Uri filePath = Uri.fromFile( pdfFile );

        final Intent intent = new Intent( Intent.ACTION_SEND ).addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );

        intent.putExtra( Intent.EXTRA_STREAM, filePath );
        intent.putExtra(Intent.EXTRA_SUBJECT, pdfFile.getName());
        intent.setType( "application/pdf" );
        startActivity( intent );
    }
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate( R.menu.main_menu, menu );
        
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // The helper gets the first chance at each menu item; only items it does not handle go to
        // the platform.
        return MenuHelper.handleMenuItem( this, item )
            || super.onOptionsItemSelected( item );
    }

    /**
     * Called for an id the first time showDialog is used with it; the platform keeps that dialog
     * and reuses it for later calls with the same id.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        final Dialog dialog;

        switch (id)
        {
            case 12:
                final View view = getLayoutInflater().inflate( R.layout.upload_warning, null );
                final UploadWarningListener listener = new UploadWarningListener( this, view );
                
                dialog = new AlertDialog.Builder( this )
                    .setTitle( R.string.upload_warning_title )
                    .setView( view )
                    .setPositiveButton( android.R.string.ok, listener )
                    .create();
                break;
            
            case 10:
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setTitle( getText( R.string.please_wait ) );
                progressDialog.setMessage( getText( R.string.processing ) );
                progressDialog.setIndeterminate( true );
                // Not cancelable, so the user cannot dismiss it with Back; only dismissProgress
                // closes it.
                progressDialog.setCancelable( false );
                progressDialog.setOnCancelListener( null );
                break;
                
            case 3:
            	dialog = MenuHelper.createAboutDialog( this );
            	break;
            	
            case 4:
            	dialog = MenuHelper.createDisclaimerDialog( this );
            	break;
            	
            case 1:
            	dialog = MenuHelper.createRateDialog( this );
            	break;

            case 13:
            	dialog = new AlertDialog.Builder( this )
                .setTitle( R.string.clear_data_title )
                .setMessage( R.string.clear_data_message )
                .setNeutralButton( android.R.string.ok, null )
                .create();
            	break;
                
            // Install prompts; each id must match the dialogCode that its send method passes to
            // shareWithApp.
            case 11:
            		dialog = createAppPromptDialog( "Dropbox", "com.dropbox.android" );
            		break;
            		
            case 21:
            	dialog = createAppPromptDialog( "SkyDrive", "com.microsoft.skydrive" );
            	break;
            		
            case 14:
            		dialog = createAppPromptDialog( "Evernote", "com.evernote" );
            		break;
            		
            case 15:
            		dialog = createAppPromptDialog( "Box.net", "com.box.android" );
            		break;

            case 16:
            		dialog = createAppPromptDialog( "Google Drive", "com.google.android.apps.docs" );
            		break;
            		
            case 19:
            		dialog = createAppPromptDialog( "Cloudprint", "com.pauloslf.cloudprint" );
            		break;
            		
            case 20:
        		dialog = createAppPromptDialog( "Breezy", "com.breezy.android" );
        		break;
            		
            case 17:
        		dialog = new AlertDialog.Builder( this )
                .setTitle( R.string.no_share_app_title )
                .setMessage( R.string.no_share_app_message )
                .setNeutralButton( android.R.string.ok, null )
                .create();
            break;
                
            default:
                // Unknown ids fall through to the platform, which returns null.
                dialog = super.onCreateDialog( id );
                break;
        }
        
        return dialog;
    }

    /**
     * Builds a two-button prompt whose title, message and install button text are formatted with
     * appName; the install button hands the package name to InstallAppListener.
     */
    private AlertDialog createAppPromptDialog( final String appName, final String appPackageName )
    {
    	return new AlertDialog.Builder( PDFManageActivity.this )
        .setTitle( getString( R.string.app_missing_title, appName ) )
        .setMessage( getString( R.string.app_missing_message, appName ) )
        .setNegativeButton( android.R.string.cancel, null )
        .setPositiveButton( getString( R.string.install_app, appName ),  new InstallAppListener( this, appPackageName ) )
        .create();
    }
    
    private boolean shouldShowUploadWarning()
    {
        // The flag lives in this activity's own preferences file, not the default one.
        SharedPreferences settings = getPreferences( MODE_PRIVATE );
        // Returns true until true has been stored under dontShowAgain.
        return !settings.getBoolean( "dontShowAgain", false );
    }
    
}
