/*
 * Settings screen loaded from XML that fills the language and polling-frequency list preferences
 * from NexoVision's value and title lists, selects the stored value or the first entry, and shows
 * the app version name. Choosing a language other than the current locale's shows a notice
 * summary. When the screen closes, it starts an AsyncBackgroundLoader for the fragment on the
 * current pager page.
 */
package eu.brirevel.android.nexovision.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

public class Preferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		DynamicListPreferenceWithCurrentEntry listPref = (DynamicListPreferenceWithCurrentEntry) findPreference("pref_language");

		listPref.setSummary(null);
		// Values and titles come from parallel lists, so both must have the same length and order.
		listPref.setEntryValues(NexoVision.LanguageCodeList
				.toArray(new CharSequence[NexoVision.LanguageCodeList.size()]));
		listPref.setEntries(NexoVision.LanguageList
				.toArray(new CharSequence[NexoVision.LanguageList.size()]));

		// With no stored choice, the first language code is selected.
		listPref.setValue(PreferenceManager.getDefaultSharedPreferences(this)
				.getString(listPref.getKey(), NexoVision.LanguageCodeList.get(0)));

		listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				// The summary is shown only when the chosen code differs from the running locale's
				// language, and is cleared when the user picks the current one again.
				if (!NexoVision.NV
						.getBaseContext()
						.getResources()
						.getConfiguration().locale.getLanguage()
						.equals((String) newValue)) {
					pref.setSummary(NexoVision.getContext().getString(
							R.string.PreferencesActivity_GlobalCat_Language_Summary));
				} else {
					pref.setSummary(null);
				}
				// Returning true lets the new value be saved.
				return true;
			}
		});

		listPref = (DynamicListPreferenceWithCurrentEntry) findPreference("pref_pollingfreq");

		listPref.setSummary(null);
		listPref.setEntryValues(NexoVision.PollingFreqValueList
				.toArray(new CharSequence[NexoVision.PollingFreqValueList
						.size()]));
		listPref.setEntries(NexoVision.PollingFreqTitleList
				.toArray(new CharSequence[NexoVision.PollingFreqTitleList
						.size()]));

		listPref.setValue(PreferenceManager.getDefaultSharedPreferences(this)
				.getString(listPref.getKey(), NexoVision.PollingFreqValueList.get(0)));

		final Preference versionPref = findPreference("pref_version");

		try {
			// If the package lookup fails, the summary shows "..." instead of a version.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionPref.setSummary(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			versionPref.setSummary("...");
			e.printStackTrace();
		}
	}

	public void changeTitleLabelProjectName(String name) {
		this.getWindow().setTitle(
				new StringBuilder().append(getString(R.string.APP_NAME))
						.append(": ").append(name).toString());
	}

	@Override
	public void onResume() {
		super.onResume();
		changeTitleLabelProjectName(NexoVision.getProjectFileName());
	}

	@Override
	public void onDestroy() {
		// The fragment comes from the pager's static map and is null when that page has not been
		// created or has been destroyed.
		Fragment frag = NexoVision.mMyPagerAdapter.getFragment(NexoVision.mViewPager.getCurrentItem());
		if (frag != null) {
			new AsyncBackgroundLoader(frag, 0, 1).execute();
		}
		super.onDestroy();
	}

}
