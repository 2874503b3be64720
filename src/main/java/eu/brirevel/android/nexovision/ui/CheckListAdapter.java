package eu.brirevel.android.nexovision.ui;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List of rows with a check box each: a label, and a value shown as a count badge when it is not
 * null. With firstRowChecksAll, row 0 ("All") checks or unchecks every row. Each change of the
 * checks tells the listener.
 */
public class CheckListAdapter extends BaseAdapter {

	public interface CheckListAdapterListener {
		/**
		 * The checks changed; checked tells whether any row is checked now.
		 */
		void onCheckChanged(boolean checked);
	}

	/**
	 * The check of each row, by position. Every row has an entry.
	 */
	public HashMap<Integer, Boolean> checkList = new HashMap<Integer, Boolean>();
	/**
	 * The flag is read on every tap, so a change takes effect without rebinding.
	 */
	public boolean firstRowChecksAll;

	private ArrayList<String> _labels;
	private ArrayList<String> _values;
	private LayoutInflater inflater;
	private CheckListAdapterListener _listener = null;

	/**
	 * values may be null, and so may any of its entries (no badge). Every row starts with the
	 * check given.
	 */
	public CheckListAdapter(Context context, ArrayList<String> labels,
			ArrayList<String> values, boolean checked, boolean firstRowChecksAll) {
		super();

		_labels = labels;
		_values = values;
		this.firstRowChecksAll = firstRowChecksAll;

		// getView unboxes checkList.get(position), so a row without an entry would throw. Rows
		// added later need an entry too.
		for (int i = 0; i < labels.size(); i++)
			checkList.put(i, checked);

		this.inflater = LayoutInflater.from(context);
	}

	class ViewHolder {
		TextView label;
		TextView value;
		CheckBox check;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.checklist_row, parent, false);

			holder = new ViewHolder();

			holder.label = (TextView) convertView.findViewById(R.id.TextViewCL01);
			holder.value = (TextView) convertView.findViewById(R.id.TextViewCL02);
			holder.check = (CheckBox) convertView.findViewById(R.id.CheckBoxCL01);

			// Only a tap on the box itself comes here; a tap elsewhere on the row goes to the
			// list's onItemClick.
			holder.check.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The tag is reset on every bind, so a recycled box reports the row it shows
					// now.
					int pos = (Integer) v.getTag();
					boolean checked = ((CheckBox) v).isChecked();
					// A tap on any other row changes only that row; row 0 keeps its check.
					if (pos == 0 && firstRowChecksAll) {
						for (int c = 0; c < getCount(); c++)
							checkList.put(c, checked);
					} else
						checkList.put(pos, checked);
					// Redraws the list, so every row shows the new check after an "All" tap.
					refresh();
				}
			});

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.label.setText(_labels.get(position));

		// When values is given, it must be at least as long as labels.
		String value = _values != null ? _values.get(position) : null;
		if (value != null) {
			holder.value.setText(value);
			holder.value.setVisibility(View.VISIBLE);
		} else
			holder.value.setVisibility(View.GONE);

		// setChecked does not fire the click listener, so binding never changes checkList.
		holder.check.setTag(position);
		holder.check.setChecked(checkList.get(position));

		return convertView;
	}

	/**
	 * Shows the checks again and tells the listener.
	 */
	public void refresh() {
		notifyDataSetChanged();
		if (_listener != null)
			_listener.onCheckChanged(getCheckedItemPositions().size() > 0);
	}

	/**
	 * The checked rows only, so that size() > 0 means that a row is checked.
	 */
	public SparseBooleanArray getCheckedItemPositions() {
		SparseBooleanArray checked = new SparseBooleanArray();
		// Every row up to getCount() must have an entry in checkList.
		for (int c = 0; c < getCount(); c++)
			if (checkList.get(c))
				checked.put(c, true);
		return checked;
	}

	public void setCheckListAdapterListener(CheckListAdapterListener listener) {
		_listener = listener;
	}

	@Override
	public int getCount() {
		return _labels.size();
	}

	@Override
	public Object getItem(int position) {
		return _labels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
