/*
 * Activity for picking an icon from drawable resources sorted into four named styles by
 * resource-name prefix; the sets are built once, when the class loads. The style names fill a
 * spinner, and choosing a style refills a four-column grid with that style's icons. Tapping an
 * icon returns its resource id under the "resId" extra with RESULT_OK and closes the activity. The
 * chosen style and the grid's scroll position are kept in static fields, so a later instance opens
 * where the last one left off.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.Semaphore;

public class IconPicker extends Activity {
	private Context _context;

	private LinearLayout LL4Grid = null;
	private GridView GV = null;
	private IconListAdapter AA;
	private Spinner Style_SP = null;

	public static Semaphore ICONSET_SEM = null;
	private boolean ONCE_DONE = false;
	private static int scroll_pos = 0;
	private static int SelectedStyle = 0;
	private static LinkedHashMap<String, Integer[]> icons = null;

	static {
		// A semaphore created with zero permits and released once starts with a single permit.
		ICONSET_SEM = new Semaphore(0);
		ICONSET_SEM.release();

		// Insertion order is kept, so spinner position 0 to 3 matches these four puts in order and
		// SelectedStyle indexes them directly. NexoVision.getContext() must already be usable when
		// this class loads.
		icons = new LinkedHashMap<String, Integer[]>();
		icons.put(NexoVision.getContext().getString(
				R.string.IconPickerActivity_IconsStyleName_3DStyle_ForResources),
				getAllResourceIDs(R.drawable.class, "^i_1_3d_.*"));
		icons.put(NexoVision.getContext().getString(
				R.string.IconPickerActivity_IconsStyleName_3DStyle_ForGroups),
				getAllResourceIDs(R.drawable.class, "^i_5_grupy_3d_.*"));
		icons.put(
				NexoVision
						.getContext()
						.getString(
								R.string.IconPickerActivity_IconsStyleName_PaintingFlatStyle_ForResources),
				getAllResourceIDs(R.drawable.class, "^i_2_rysunkoweplaskie_.*"));
		icons.put(
				NexoVision
						.getContext()
						.getString(
								R.string.IconPickerActivity_IconsStyleName_PaintingFlatStyle_ForGroups),
				getAllResourceIDs(R.drawable.class,
						"^i_5_grupy_rysunkowe_.*"));
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_context = this;
		setContentView(R.layout.icon_picker);

		LL4Grid = (LinearLayout) findViewById(R.id.LL4Grid);

		// The grid is built in code rather than inflated and is added to LL4Grid further down.
		GV = new GridView(NexoVision.getContext());
		GV.setSelector(R.drawable.rounded_rectangle_light);
		GV.setLayoutParams(new TableLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		GV.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		GV.setNumColumns(4);
		// 16 px gaps between cells and 16 px padding on every side but the right, which gets 10.
		GV.setHorizontalSpacing(4 * 4);
		GV.setVerticalSpacing(4 * 4);
		GV.setPadding(4 * 4, 4 * 4, 10, 4 * 4);
		GV.setFadingEdgeLength(8);
		GV.setVerticalFadingEdgeEnabled(true);

		GV.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		GV.setGravity(Gravity.TOP);
		GV.setSmoothScrollbarEnabled(true);

		// Any child added to or removed from the grid sets ONCE_DONE, which changes how fill
		// treats the saved scroll position.
		GV.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewRemoved(View parent, View child) {
				if (!ONCE_DONE) {
					ONCE_DONE = true;
				}
			}

			@Override
			public void onChildViewAdded(View parent, View child) {
				if (!ONCE_DONE) {
					ONCE_DONE = true;
				}
			}
		});

		LL4Grid.addView(GV);

		{ // IconsStyle_SP
			Style_SP = (Spinner) findViewById(R.id.SpinnerIP01);
			// Icon style names as spinner entries
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, new ArrayList<String>(
							icons.keySet()));
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			Style_SP.setAdapter(dataAdapter);

			Style_SP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapter, View v,
						int position, long id) {
					// Stored statically so the next picker instance reopens on the same style.
					SelectedStyle = Style_SP.getSelectedItemPosition();

					// The spinner items are the map keys, so the selected item looks up that
					// style's icon ids directly.
					fill(0, icons.get(Style_SP.getSelectedItem()));
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			// The grid is not filled here; the selection listener above fills it when the spinner
			// reports this selection.
			Style_SP.setSelection(SelectedStyle);
		}

	}

	public static void setSelectedStyle(int style) {
		SelectedStyle = style;
	}

	public static int getSelectedStyle() {
		return SelectedStyle;
	}

	public Context getContext() {
		return _context;
	}

	/**
	 * Each call builds a new adapter and click handler for the given icon ids.
	 */
	public void fill(int group, Object[] icons) {
		AA = new IconListAdapter(NexoVision.getContext(),
				R.layout.iconpicker_cell, icons, GV);
		GV.setAdapter(AA);

		GV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent data = new Intent();
				// The clicked item is the Integer drawable id that the adapter holds for that
				// cell.
				data.putExtra("resId",
						(Integer) GV.getItemAtPosition(position));

				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});

		AA.notifyDataSetChanged();
		GV.requestLayout();

		// Only the first fill, while ONCE_DONE is still false, restores the scroll position saved
		// by an earlier instance; any later fill, such as a style change, scrolls back to the top.
		if (!ONCE_DONE) {
			ONCE_DONE = true;
		} else {
			scroll_pos = 0;
		}
		GV.setSelection(scroll_pos);
	}

	/**
	 * Reads every public field of the class by reflection, takes its int value as a resource id,
	 * and keeps the id when the resource entry name matches the whole regexp. For example,
	 * "^i_1_3d_.*" keeps i_1_3d_lamp but not i_5_grupy_3d_lamp. The result follows getFields
	 * order. Any failure, such as a non-int field or an unknown id, becomes an
	 * IllegalArgumentException with no cause.
	 */
	private static Integer[] getAllResourceIDs(Class<?> aClass, String regexp)
			throws IllegalArgumentException {
		final Field[] IDFields = aClass.getFields();

		final ArrayList<Integer> IDs = new ArrayList<Integer>();

		try {
			for (int j = 0; j < IDFields.length; j++) {
				final int resourceID = IDFields[j].getInt(null);

				final String name = NexoVision.getContext().getResources()
						.getResourceEntryName(resourceID);

				if (name.matches(regexp)) {
					IDs.add(Integer.valueOf(resourceID));
				}
			}
		} catch (final Exception e) {
			throw new IllegalArgumentException();
		}
		return IDs.toArray(new Integer[0]);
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
		// The first visible cell is saved so the next instance's first fill can scroll back to it.
		scroll_pos = GV.getFirstVisiblePosition();
		super.onDestroy();
	}
}
