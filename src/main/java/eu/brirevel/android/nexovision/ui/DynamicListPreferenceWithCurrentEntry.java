package eu.brirevel.android.nexovision.ui;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * ListPreference whose entries are given in code; while no summary is set it shows the current
 * entry as its summary.
 */
public class DynamicListPreferenceWithCurrentEntry extends ListPreference {

	public DynamicListPreferenceWithCurrentEntry(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public CharSequence getSummary() {
		// A summary set in XML or by setSummary wins, and the entry shows only without one.
		CharSequence summary = super.getSummary();
		// getEntry is null until a value matching one of the entry values has been set.
		return summary != null ? summary : getEntry();
	}
}
