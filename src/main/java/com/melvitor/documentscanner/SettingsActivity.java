/*
 * Preference screen built from the preferences XML, with one entry dropped when
 * BuildInfo.restricted is set and another when AppUtils.isEnabled() is false. It fills in the
 * external storage directory as the storage location when none is stored. It handles the
 * clear-auth entry itself by emptying the stored upload token and secret.
 */
package com.melvitor.documentscanner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import unnamed.BuildInfo;
import unnamed.AppUtils;

public class SettingsActivity extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource( R.xml.preferences );
		if ( BuildInfo.restricted )
		{
			try
			{
				getPreferenceScreen().removePreference( findPreference( getString( R.string.pref_restricted_key ) ) );
			}
			catch( final Throwable t )
			{
				// removal failed, disable the preference instead
				findPreference( getString( R.string.pref_restricted_key )  ).setEnabled( false );
			}
		}
		if ( !AppUtils.isEnabled() )
		{
			try
			{
				getPreferenceScreen().removePreference( findPreference( getString( R.string.pref_feature_key ) ) );
			}
			catch( final Throwable t )
			{
				// removal failed, disable the preference instead
				findPreference( getString( R.string.pref_feature_key )  ).setEnabled( false );;
			}
		}

		// set the default storage location
		try
		{
			final String key = getString( R.string.pref_storage_location_key );
			// The default is written through the preference's own SharedPreferences, so it lands
			// in the same file the preference reads.
			SharedPreferences settings = findPreference( key ).getSharedPreferences();
			String value = settings.getString( key, "" );
			if ((value == null) || "".equals( value ))
			{
				// commit() writes synchronously, so the value is stored before the screen is
				// shown.
				settings.edit().putString( key, Environment.getExternalStorageDirectory().getAbsolutePath() ).commit();
			}
		}
		catch( final Exception e )
		{
			// log and continue
			AppUtils.logError( this, e, false );
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick( PreferenceScreen preferenceScreen, Preference preference )
	{
		final String key = preference.getKey();
		boolean result;
		// Returning true marks the click as handled, so the platform takes no further action for
		// it.
		if ( getString( R.string.pref_clear_auth_key ).equals( key ) )
		{
			UploadActivity.clearAuthToken( this );
			AppUtils.showToast( this, R.string.auth_cleared );
			result = true;
		}
		else
		{
			result = super.onPreferenceTreeClick( preferenceScreen, preference );
		}
		
		return result;
	}
	
}
