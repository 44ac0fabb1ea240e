package org.bratebex.gpi;

import android.os.Bundle;
import android.preference.Preference;

import org.bratebex.gpi.util.CacheHandler;

/**
 * Shows the preference screen whose XML id the "prefId" extra holds: the app settings or the
 * user's contact details.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getIntent().getIntExtra("prefId", R.xml.pref_app));

        // Only the app settings hold the entry that clears the saved photos.
        Preference clearCache = findPreference("clear_cache");
        if (clearCache != null) {
            clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new CacheHandler(PreferenceActivity.this).clearPhotoCache();
                    return true;
                }
            });
        }
    }
}
