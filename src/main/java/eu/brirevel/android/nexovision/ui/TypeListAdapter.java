/*
 * Adapts an array of categories into icon tiles with labels. A null entry becomes a "new" tile
 * with a plus icon and its own label. Each position inflates its view once and caches it by
 * position, so convertView is never used by getView. Each call decodes that position's icon into a
 * mutable bitmap kept per position and recycles the one it replaces. refreshView repeats the same
 * work for one position on demand.
 */
package eu.brirevel.android.nexovision.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import eu.brirevel.android.nexovision.model.Category;
import eu.brirevel.android.nexovision.model.NVModel;

import java.util.HashMap;

public class TypeListAdapter extends BaseAdapter {

	private Context _context;
	private Object[] _objects;
	private LayoutInflater _inflater;
	private int _layout;

	/**
	 * One bitmap per position. Each getView or refreshView for a position replaces it and recycles
	 * the previous one.
	 */
	private Bitmap[] _bitmaps;

	/**
	 * Caches one inflated view per position, so each position keeps its own view instead of
	 * recycling; getViewTypeCount equals the item count (at least one) to match this.
	 */
	private HashMap<Integer, View> POSITION_TO_VIEW_MAP = null;


	/**
	 * The objects array must not be null, since its length sizes the bitmap array and the count.
	 */
	public TypeListAdapter(Context context, int layoutResId,
			Object[] objects) {
		this._objects = objects;
		this._context = context;
		_layout = layoutResId;
		_bitmaps = new Bitmap[_objects.length];
		this._inflater = LayoutInflater.from(_context.getApplicationContext());
		POSITION_TO_VIEW_MAP = new HashMap<Integer, View>();
	}

	
	/**
	 * Redraws position i in place and returns nothing; it does nothing when i is below
	 * _min_position. A supplied convertView must carry this adapter's ViewHolder tag.
	 */
	public void refreshView(int _min_position, int i, View convertView, ViewGroup parent) {
		
		if (_min_position > i) {
			return;
		}
		
		View v;
		ViewHolder holder;

		if (convertView == null) {
			// CACHE PRESENCE CHECK:
			if (POSITION_TO_VIEW_MAP.get(i) == null) {
				// FIRST TIME PASSING THROUGH HERE WITH THIS POSITION:
				v = _inflater.inflate(_layout, parent, false);
				holder = new ViewHolder();
				holder.label = (IconLabel) v.findViewById(R.id.label);
				holder.icon = (ImageView) v.findViewById(R.id.icon);
				// The label is tagged with its position so handlers can find which tile it belongs
				// to.
				holder.label.setTag(Integer.valueOf(i));
				v.setTag(holder);
				
				holder.label.setSelected(true);
				holder.label.setEnabled(true);
				
		  if (_objects[i]!=null) {
						holder.label.setText(NVModel.getCategoryTitleByName(_context, ((Category)_objects[i]).getName()));
					} else {
		    holder.label.setText(_context.getString(R.string.RoomFragment_SWNewIconLabel));
					}
				holder.label.setTextSize(NexoVision.fontSize);
				// Later calls for this position take this cached view instead of inflating a new
				// one.
				POSITION_TO_VIEW_MAP.put(i, v);
			} 
			else {
				// GET VIEW FROM CACHE:
				v = POSITION_TO_VIEW_MAP.get(i);
				holder = (ViewHolder)v.getTag();
			}
		} else {
			v = convertView;
			holder = (ViewHolder)v.getTag();
		}
		
		if (_objects[i] != null) {

			int _ICON = NVModel.getIconByCategoryName(((Category) _objects[i]).getName());
			
 			// getIdentifier returns 0 when no drawable matches; the fallback suffix runs 1 to 6,
 			// e.g. position 7 gives 7 % 6 + 1 = 2.
 			if (_ICON <= 0) {
 				// No icon for this category: fall back to a default icon picked by position
 				_ICON = _context.getResources().getIdentifier("drawable/i_2_rysunkoweplaskie_logika_kostka"
 						+ (((i % 6) + 1)), null, _context.getPackageName());
 			}
		
 			// Frees the previous bitmap for this position before it is replaced; the ImageView is
 			// given the new one just after.
 			if (_bitmaps[i] != null) {
		    _bitmaps[i].recycle();
 			}
			// The decoded resource is copied into a mutable ARGB_8888 bitmap, and only the copy is
			// kept.
			_bitmaps[i] = BitmapFactory.decodeResource(_context.getResources(), _ICON).copy(Bitmap.Config.ARGB_8888, true);
 			
 			holder.icon.setImageBitmap(_bitmaps[i]);
		} else {
		// Null entries show the plus drawable as a resource, so no bitmap is stored for them.
		holder.icon.setImageResource(_context.getResources().getIdentifier("drawable/plus_nowy", null, _context.getPackageName()));
		}

	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder holder;

		// Lookup is by position only, so convertView is ignored and no view is shared between
		// positions.
		if (POSITION_TO_VIEW_MAP.get(position) == null) {
			// FIRST TIME PASSING THROUGH HERE WITH THIS POSITION:
			v = _inflater.inflate(_layout, parent, false);
			holder = new ViewHolder();
			holder.label = (IconLabel) v.findViewById(R.id.label);
			holder.icon = (ImageView) v.findViewById(R.id.icon);
			holder.label.setTag(Integer.valueOf(position));
			v.setTag(holder);
			
			holder.label.setSelected(true);
			holder.label.setEnabled(true);
			
				if (_objects[position]!=null) {
					holder.label.setText(NVModel.getCategoryTitleByName(_context, ((Category)_objects[position]).getName()));
				} else {
					holder.label.setText(_context.getString(R.string.RoomFragment_SWNewIconLabel));
				}
			holder.label.setTextSize(NexoVision.fontSize);
			POSITION_TO_VIEW_MAP.put(position, v);
		} 
		else {
			// GET VIEW FROM CACHE:
			v = POSITION_TO_VIEW_MAP.get(position);
			holder = (ViewHolder)v.getTag();
		}

		if (_objects[position] != null) {

			int _ICON = NVModel.getIconByCategoryName(((Category) _objects[position]).getName());
			
 			if (_ICON <= 0) {
 				// No icon for this category: fall back to a default icon picked by position
 				_ICON = _context.getResources().getIdentifier("drawable/i_2_rysunkoweplaskie_logika_kostka"
 						+ (((position % 6) + 1)), null, _context.getPackageName());
 			}
		
 			if (_bitmaps[position]!=null) {
   		_bitmaps[position].recycle();
 			}
   	_bitmaps[position] = BitmapFactory.decodeResource(_context.getResources(), _ICON).copy(Bitmap.Config.ARGB_8888, true);
 			
 			holder.icon.setImageBitmap(_bitmaps[position]);
		} else {
			holder.icon.setImageResource(_context.getResources().getIdentifier("drawable/plus_nowy", null, _context.getPackageName()));
		}

		return v;
	}


	static class ViewHolder {
		IconLabel label;
		ImageView icon;
	}
	


	@Override
	public int getCount() {
		// Null entries are counted as items and shown as "new" tiles.
		return _objects.length;
	}

	@Override
	public int getViewTypeCount() {
		// At least one, as the list takes no fewer.
		return Math.max(1, _objects.length);
	}
	
	@Override
	public Object getItem(int position) {
		return _objects[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so ids are not stable if the array changes.
		return position;
	}

}
