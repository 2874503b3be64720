/*
 * Grid adapter whose items are drawable resource ids, each shown in the ImageView of an inflated
 * cell, with recycled cells reused through a tag holder.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

public class IconListAdapter extends BaseAdapter {
	private Context _context;
	private int _layout;

	private Object[] _objects;
	private LayoutInflater inflater;
	private GridView gv;

	public IconListAdapter(Context context, int layoutResId,
			Object[] objects, GridView gv) {
		super();

		_objects = objects;
		_context = context;
		_layout = layoutResId;
		this.gv = gv;

		// The context must be an Activity for this cast.
		this.inflater = ((Activity) _context).getLayoutInflater();
	}

	class ViewHolder {
		ImageView icon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (_objects[position] == null)
			return null;

		Log.d("IconListAdapter", "getView(pos = " + position + ")");

		ViewHolder holder;

		// A fresh cell is inflated only when the grid offers no recycled one, and the holder saves
		// a findViewById on later reuse.
		if (convertView == null) {
			convertView = inflater.inflate(_layout, parent, false);

			holder = new ViewHolder();

			holder.icon = (ImageView) convertView
					.findViewById(R.id.ImageViewRoomICON);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// Each non-null entry must be an Integer drawable id.
		holder.icon.setImageResource((Integer) _objects[position]);

		return convertView;
	}

	@Override
	public int getCount() {
		return _objects.length;
	}

	@Override
	public Object getItem(int position) {
		return _objects[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
