/*
 * Turns each entry of an object array into a tile with a name label and an icon bitmap drawn from
 * the element's current state. getView and refreshView run the same steps. They find or inflate
 * the tile for a position, resolve a drawable by name from the element's state, decode it scaled
 * to the column width, and paint a status mark and a value badge on top. Inflated tiles are cached
 * per position, and decoded bitmaps live in an array parallel to the objects, each recycled before
 * its replacement is made. Null entries show an add icon with a hidden label.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import eu.brirevel.android.nexovision.communication.Communication;
import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.ISwitch;
import eu.brirevel.android.nexovision.model.Logic;

import java.util.HashMap;

public class RoomSwitchListAdapter extends BaseAdapter {
	
	private Context _context;
	private int _layout;
	/**
	 * Items shown, one per position; null marks an empty slot, and any non-null entry must be an
	 * IElement, since its name is read through that cast.
	 */
	private Object[] _objects;
	/**
	 * Icon bitmap currently shown at each position, indexed like _objects; a position's old bitmap
	 * is recycled when the position is redrawn, so a bitmap handed to an ImageView stays usable
	 * only until then.
	 */
	private Bitmap[] _bitmaps;
	private LayoutInflater _inflater;
	/**
	 * Tile inflated for each position; once stored, getView returns it again and ignores
	 * convertView, so positions never share a tile.
	 */
	private HashMap<Integer, View> POSITION_TO_VIEW_MAP = null;
	
    public RoomSwitchListAdapter(Context context, int layoutResId, Object [] objects) {
    	_objects = objects;
        _context = context;
        _layout = layoutResId;
        _bitmaps = new Bitmap[_objects.length];
        // The context must be an Activity, or this cast throws ClassCastException.
        _inflater = ((Activity) _context).getLayoutInflater();
        POSITION_TO_VIEW_MAP = new HashMap<Integer, View>();
    }
    
    /**
     * Redraws one position's icon, for example after a state change; positions before
     * first_visible are skipped. The tile comes from view when one is passed, else from the cache,
     * else it is inflated and cached exactly as getView does.
     */
    public void refreshView(int first_visible, int position, final View view, ViewGroup parent){
    	if (first_visible <= position) {
	    	ViewHolder holder;
			if (view == null) {
				if (POSITION_TO_VIEW_MAP.get(position) == null) {
					final View newView = _inflater.inflate(_layout, parent, false);
	            	holder = new ViewHolder();
	            	
	            	holder.LL = (LinearLayout) newView.findViewById(R.id.box);
	            	holder.label = (IconLabel) newView.findViewById(R.id.label);
	            	holder.icon = (ImageView) newView.findViewById(R.id.icon);
	            	holder.label.setTag(position);
	
	                newView.setTag(holder);
	                
	            	holder.label.setSelected(true);
					holder.label.setEnabled(true);
					
					if (_objects[position] != null) {
						holder.label.setText(((IElement) _objects[position]).getName());
						holder.label.setVisibility(View.VISIBLE);
						((GradientDrawable) holder.LL.getBackground()).setCornerRadius(NexoVision.fontSize * 0.8f);
					} else {
						// Empty slot: drop the box background and collapse the label so only the
						// add icon shows.
						holder.LL.setBackgroundDrawable(null);
						holder.label.setVisibility(View.INVISIBLE);
						holder.label.setHeight(0);
					}
					
					holder.label.setTextSize(NexoVision.fontSize);
					
					POSITION_TO_VIEW_MAP.put(position, newView);
				} else {
					View _view = POSITION_TO_VIEW_MAP.get(position);
					holder = (ViewHolder) _view.getTag();
				}
			} else {
    			holder = (ViewHolder) view.getTag();
    		}
			
    		if (_objects[position] != null) {
    			int id = 0;
    			String value = null;
				if (_objects[position] instanceof Logic) {
					// Logic elements pick their image from getState(); getIdentifier returns 0
					// when no drawable has that name.
					id = _context.getResources().getIdentifier("drawable/" + ((Logic) _objects[position]).getImageByState(((Logic)_objects[position]).getState()), null, _context.getPackageName());
					if (id > 0 && Communication.isConnected()){
						// The badge is the number of recent events, shown only when the image was
						// found and the connection is up.
						value = "" + ((Logic) _objects[position]).getLastEvents().size();
					}
				} else
				if (_objects[position] instanceof IElement) {
					// Other elements use simple state 0, and only switches supply badge text,
					// through getInfo().
					id = _context.getResources().getIdentifier("drawable/" + ((IElement) _objects[position]).getImageByState(((IElement)_objects[position]).getSimpleState(0)), null, _context.getPackageName());
					if (id > 0 && Communication.isConnected()){
						if (_objects[position] instanceof ISwitch) {
							value = ((ISwitch)_objects[position]).getInfo();
						}
					}
				}
				// Any image that could not be resolved falls back to the unknown-device drawable.
				if (id <= 0) {
					id = _context.getResources().getIdentifier("drawable/i_1_3d_unknown", null, _context.getPackageName());
				}
				
				// Free this position's previous bitmap before a new one takes its slot.
				if (_bitmaps[position] != null) {
					_bitmaps[position].recycle();
				}
				
				// Tile width is the main layout width split across the columns minus a 24 px
				// margin, e.g. 720 / 3 - 24 = 216; the icon is decoded as a square at that target.
				int width = (NexoVision.mainLL.getWidth() / NexoVision.numOfColumns) - 24;
				_bitmaps[position] = decodeBitmapFromRes(_context.getResources(), id, width, width);
				
				// Drawing needs a mutable bitmap, which decodeBitmapFromRes returns.
				Canvas canv = new Canvas(_bitmaps[position]);
				drawPollIndicator(canv, _objects[position]);
				
				if ((value != null) && (value.length() > 0)) {
					Paint paint_bkg = new Paint();
					paint_bkg.setColor(Color.BLACK);
					paint_bkg.setAlpha(160);
					paint_bkg.setAntiAlias(true);
					
					Paint paint_text = new Paint();
					paint_text.setTypeface(Typeface.DEFAULT_BOLD);
					paint_text.setColor(Color.WHITE);
					paint_text.setTextSize(canv.getWidth() * 0.16f);
					paint_text.setAntiAlias(true);
					
					Rect bounds = new Rect();
					paint_text.getTextBounds(value, 0, value.length(), bounds);
					int x = canv.getWidth() - bounds.width() - 8;
					
					// Semi-transparent black pill spanning 0.2 to 0.4 of the width vertically. Its
					// right edge runs 16 px past the canvas, so only the left corners show
					// rounded. For a 256 px canvas it covers y 51.2 to 102.4, and the text, about
					// 41 px, sits on baseline 92.16, right-aligned 8 px from the edge.
					canv.drawRoundRect(new RectF(x - 6, (float) (canv.getWidth() * 0.2), canv.getWidth() + 16, (float) (canv.getWidth() * 0.4)), (float) (canv.getWidth() * 0.05), (float) (canv.getWidth() * 0.05), paint_bkg);
					canv.drawText(value, x, canv.getWidth() * 0.36f, paint_text);
				}
				
				holder.icon.setImageBitmap(_bitmaps[position]);
    		} else {
    			// Empty slot shows the add drawable as a plain resource, with no generated bitmap.
    			holder.icon.setImageResource(_context.getResources().getIdentifier("drawable/plus_nowy", null, _context.getPackageName()));
    		}
    	}
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = null;
    	ViewHolder holder;
    	
    	if (POSITION_TO_VIEW_MAP.get(position) == null) {
    		view = _inflater.inflate(_layout, parent, false);
        	holder = new ViewHolder();
        	
        	holder.LL = (LinearLayout) view.findViewById(R.id.box);
        	holder.label = (IconLabel) view.findViewById(R.id.label);
        	holder.icon = (ImageView) view.findViewById(R.id.icon);
        	
        	holder.label.setTag(position);
            view.setTag(holder);
            
        	holder.label.setSelected(true);
			holder.label.setEnabled(true);
			
			if (_objects[position] != null) {
				holder.label.setText(((IElement) _objects[position]).getName());
				holder.label.setVisibility(View.VISIBLE);
				((GradientDrawable) holder.LL.getBackground()).setCornerRadius(NexoVision.fontSize * 0.8f);
			} else {
				holder.LL.setBackgroundDrawable(null);
				holder.label.setVisibility(View.INVISIBLE);
				holder.label.setHeight(0);
			}
			
			holder.label.setTextSize(NexoVision.fontSize);
			POSITION_TO_VIEW_MAP.put(position, view);
		} else {
			view = POSITION_TO_VIEW_MAP.get(position);
			holder = (ViewHolder) view.getTag();
		}
    		
    	// A new bitmap is decoded and drawn on each call, replacing the one this position held.
    	if (_objects[position] != null) {
			int id = 0;
			String value = null;
			if (_objects[position] instanceof Logic) {
				id = _context.getResources().getIdentifier("drawable/" + ((Logic) _objects[position]).getImageByState(((Logic)_objects[position]).getState()), null, _context.getPackageName());
				if (id > 0 && Communication.isConnected()){
					value = "" + ((Logic) _objects[position]).getLastEvents().size();
				}
			} else
			if (_objects[position] instanceof IElement) {
				id = _context.getResources().getIdentifier("drawable/" + ((IElement) _objects[position]).getImageByState(((IElement)_objects[position]).getSimpleState(0)), null, _context.getPackageName());
				if (id > 0 && Communication.isConnected()){
					if (_objects[position] instanceof ISwitch) {
						value = ((ISwitch)_objects[position]).getInfo();
					}
				}
			}
			
			if (id <= 0) {
				id = _context.getResources().getIdentifier("drawable/i_1_3d_unknown", null, _context.getPackageName());
			}
			
			if (_bitmaps[position] != null) {
				_bitmaps[position].recycle();
			}
			
			int width = (NexoVision.mainLL.getWidth() / NexoVision.numOfColumns) - 24;
			_bitmaps[position] = decodeBitmapFromRes(_context.getResources(), id, width, width);
			
			Canvas canv = new Canvas(_bitmaps[position]);
			drawPollIndicator(canv, _objects[position]);
			
			if ((value != null) && (value.length() > 0)) {
				Paint paint_bkg = new Paint();
				paint_bkg.setColor(Color.BLACK);
				paint_bkg.setAlpha(160);
				paint_bkg.setAntiAlias(true);
				
				Paint paint_text = new Paint();
				paint_text.setTypeface(Typeface.DEFAULT_BOLD);
				paint_text.setColor(Color.WHITE);
				paint_text.setTextSize(canv.getWidth() * 0.16f);
				paint_text.setAntiAlias(true);
				
				Rect bounds = new Rect();
				paint_text.getTextBounds(value, 0, value.length(), bounds);
				int x = canv.getWidth() - bounds.width() - 8;
				
				canv.drawRoundRect(new RectF(x - 6, (float) (canv.getWidth() * 0.2), canv.getWidth() + 16, (float) (canv.getWidth() * 0.4)), (float) (canv.getWidth() * 0.05), (float) (canv.getWidth() * 0.05), paint_bkg);
				canv.drawText(value, x, canv.getWidth() * 0.36f, paint_text);
			}
			
			holder.icon.setImageBitmap(_bitmaps[position]);
		} else {
			holder.icon.setImageResource(_context.getResources().getIdentifier("drawable/plus_nowy", null, _context.getPackageName()));
		}
    	
    	return view;
    }

	@Override
	public int getCount() {
		// One tile per entry, empty slots included.
		return _objects.length;
	}

	@Override
	public int getViewTypeCount(){
		// Reports one view type per item, matching the per-position view cache instead of the
		// list's recycling; at least one, as the list takes no fewer.
		return Math.max(1, _objects.length);
	}
	
	@Override
	public Object getItem(int position) {
		return _objects[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}
	
	/**
	 * Widgets of one tile, looked up once and stored as the tile's tag so later refreshes skip
	 * findViewById.
	 */
	static class ViewHolder {
		IconLabel label;
        ImageView icon;
        LinearLayout LL;
    }
	
	/**
	 * Marks a switch whose state has not been updated with a '?' in a filled circle at the
	 * top-left, centred at 0.2 of the width with radius 0.15 and text size 0.26 of the width.
	 * Updated switches and all other objects get no mark.
	 */
	public void drawPollIndicator(Canvas canv, Object object){
		if (object instanceof ISwitch) {
			Paint paint_circle = new Paint();
			paint_circle.setColor(0xFF3C4682);
			paint_circle.setAntiAlias(true);
			
			Paint paint_text = new Paint();
			paint_text.setTypeface(Typeface.DEFAULT_BOLD);
			paint_text.setColor(Color.WHITE);
			paint_text.setTextSize(canv.getWidth() * 0.26f);
			paint_text.setAntiAlias(true);
			
			Rect bounds = new Rect();
			if (!((ISwitch) object).isUpdated()){
				paint_text.getTextBounds("?", 0, 1, bounds);
				canv.drawCircle(canv.getWidth() * 0.2f, canv.getWidth() * 0.2f, canv.getWidth() * 0.15f, paint_circle);
				canv.drawText("?", canv.getWidth() * 0.135f, canv.getWidth() * 0.29f, paint_text);
			}
		}
	}
	
	/**
	 * Decodes a drawable resource at a reduced power-of-two size no smaller than the requested
	 * box, and returns a mutable ARGB_8888 copy.
	 */
	public Bitmap decodeBitmapFromRes(Resources res, int res_id, int req_W, int req_H){
		// Targets below 8 px are raised to 8, so a zero or negative tile width still decodes.
		if (req_W <= 8) req_W = 8;
		if (req_H <= 8) req_H = 8;
		
		Options options = new Options();
		// First pass reads only the image dimensions without allocating pixels.
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeResource(res, res_id, options);
		
		// largest power-of-two sample size that keeps both sides at or above the requested size
		int inSampleSize = 1;
		// For a 1024 px square image and a 216 px target: 512 >= 216 gives 2, then 256 >= 216
		// gives 4, then 128 stops the loop, so the image decodes at 256 px.
		while (((options.outWidth / inSampleSize) / 2 >= req_W) &&
	           ((options.outHeight / inSampleSize) / 2 >= req_H)) {
	        inSampleSize *= 2;
	    }
		
		// Fresh options, so the second pass decodes pixels at the chosen sample size.
		options = new Options();
	    options.inSampleSize = inSampleSize;
		
	    // Bitmaps decoded from resources are immutable by default; the mutable copy is what lets
	    // the caller's Canvas paint overlays on it.
	    return BitmapFactory.decodeResource(res, res_id, options).copy(Bitmap.Config.ARGB_8888, true);
	}
}
