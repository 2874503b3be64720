/*
 * Adapter for a list of groups in which each position gets exactly one row view, built on first
 * request and kept in a position-keyed map, so later calls reuse that same view whatever
 * convertView is passed. A non-null entry is shown as a Group with its name and a rounded
 * background. A null entry becomes an empty slot with a hidden label and a "plus_nowy" icon. On
 * every call the icon for the position is decoded again into a mutable bitmap stored in a
 * per-position array, and the previous bitmap is recycled. refreshView repeats the getView steps
 * but honours a passed convertView and skips positions below a first index.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import eu.brirevel.android.nexovision.model.Group;

import java.util.HashMap;

public class GroupListAdapter extends BaseAdapter {
    private Context _context;
    private int _layout;

    /**
     * Entries are either Group instances or null; the casts below fail on any other non-null type.
     */
    private Object[] _objects;
    /**
     * One bitmap slot per position, the same length as _objects, and each slot is overwritten on
     * every redraw of that position.
     */
    private Bitmap[] _bitmaps;
    private LayoutInflater _inflater = null;

    /**
     * Entries are added and never removed, so each position keeps the first view inflated for it
     * for as long as this adapter lives.
     */
    private HashMap<Integer, View> POSITION_TO_VIEW_MAP = null;


    public GroupListAdapter(Context context, int layoutResId,
                            Object[] objects) {
        super();

        _objects = objects;
        _context = context;
        _layout = layoutResId;
        _bitmaps = new Bitmap[_objects.length];
        // The context must be an Activity, or this cast throws ClassCastException.
        _inflater = ((Activity)_context).getLayoutInflater();

        POSITION_TO_VIEW_MAP = new HashMap<Integer, View>();
    }

    static class ViewHolder {
        LinearLayout LL;
        IconLabel label;
        ImageView icon;
    }

    /**
     * Positions below first return without doing anything. A non-null convertView is used as
     * given, with its ViewHolder read from the tag, and for a reused view only the icon is
     * reloaded, not the label text.
     */
    public void refreshView(int first, int position, View convertView, ViewGroup parent) {
        if (first > position) return;
        ViewHolder holder = null;
        if (convertView == null) {
            if (POSITION_TO_VIEW_MAP.get(position) == null) {
                View viewCreated = _inflater.inflate(_layout, parent, false);
                holder = new ViewHolder();
                holder.LL = (LinearLayout) viewCreated.findViewById(R.id.box);
                holder.label = (IconLabel) viewCreated.findViewById(R.id.label);
                holder.icon = (ImageView) viewCreated.findViewById(R.id.icon);
                // The label is tagged with its position, so code holding the label can find its
                // row.
                holder.label.setTag(position);
                convertView = viewCreated;
                convertView.setTag(holder);
                holder.label.setSelected(true);
                holder.label.setEnabled(true);

                // The corner radius follows the font size: a fontSize of 20 gives a radius of 16.
                // The box background must be a GradientDrawable for this cast to work.
                if (_objects[position] != null) {
                    holder.label.setText(((Group) _objects[position]).getName());
                    holder.label.setVisibility(View.VISIBLE);
                    ((GradientDrawable) holder.LL.getBackground()).setCornerRadius(NexoVision.fontSize * 0.8f);
                } else {
                    // An empty slot has no background, and its label is hidden and given zero
                    // height.
                    holder.LL.setBackgroundDrawable(null);
                    holder.label.setVisibility(View.INVISIBLE);
                    holder.label.setHeight(0);
                }
                holder.label.setTextSize(NexoVision.fontSize);
                POSITION_TO_VIEW_MAP.put(position, convertView);
            } else {
                convertView = POSITION_TO_VIEW_MAP.get(position);
                holder = (ViewHolder) convertView.getTag();
            }
        } else { // convertView != null
            holder = (ViewHolder) convertView.getTag();
        }

        // getIdentifier returns 0 when no drawable has that name, which is why id <= 0 falls back
        // to i_1_3d_unknown.
        if (_objects[position] != null) {
            int id = _context.getResources()
                    .getIdentifier("drawable/" + ((Group) _objects[position]).getImage(0), null,
                            _context.getPackageName());
            if (id <= 0) {
                id = _context.getResources().getIdentifier("drawable/"
                        + "i_1_3d_unknown", null, _context.getPackageName());
            }
            { // put image to cache or refresh it
                // The slot's earlier bitmap is recycled before being replaced, so its pixel memory
                // is released instead of piling up on every redraw.
                if (_bitmaps[position] != null) {
                    _bitmaps[position].recycle();
                }
                // copy(ARGB_8888, true) gives a mutable bitmap, and the immutable decode result is
                // left unreferenced.
                _bitmaps[position] = BitmapFactory.decodeResource(_context.getResources(), id)
                        .copy(Bitmap.Config.ARGB_8888, true); // true - mutable
            }
            holder.icon.setImageBitmap(_bitmaps[position]);
        } else {
            holder.icon.setImageResource(_context.getResources()
                    .getIdentifier("drawable/" + "plus_nowy", null,
                            _context.getPackageName()));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The lookup is by position only and the incoming convertView is never reused, so a view
        // built for one row is never rebound to another row.
        if (POSITION_TO_VIEW_MAP.get(position) == null) {
            View vv = _inflater.inflate(_layout, parent, false);
            holder = new ViewHolder();
            holder.LL = (LinearLayout) vv.findViewById(R.id.box);
            holder.label = (IconLabel) vv.findViewById(R.id.label);
            holder.icon = (ImageView) vv.findViewById(R.id.icon);
            holder.label.setTag(position);
            convertView = vv;
            convertView.setTag(holder);

            holder.label.setSelected(true);
            holder.label.setEnabled(true);

            if (_objects[position] != null) {
                holder.label.setText(((Group) _objects[position]).getName());
                holder.label.setVisibility(View.VISIBLE);
                ((GradientDrawable) holder.LL.getBackground()).setCornerRadius(NexoVision.fontSize * 0.8f);
            } else {
                holder.LL.setBackgroundDrawable(null);
                holder.label.setVisibility(View.INVISIBLE);
                holder.label.setHeight(0);
            }
            holder.label.setTextSize(NexoVision.fontSize);
            POSITION_TO_VIEW_MAP.put(position, convertView);
        } else { // view for this position already cached
            convertView = POSITION_TO_VIEW_MAP.get(position);
            holder = (ViewHolder) convertView.getTag();
        }

        if (_objects[position] != null) {
            int id = _context.getResources()
                    .getIdentifier("drawable/" + ((Group) _objects[position]).getImage(0), null,
                            _context.getPackageName());
            if (id <= 0) {
                id = _context.getResources().getIdentifier("drawable/"
                        + "i_1_3d_unknown", null, _context.getPackageName());
            }
            { // put image to cache or refresh it
                if (_bitmaps[position] != null) {
                    _bitmaps[position].recycle();
                }
                _bitmaps[position] = BitmapFactory.decodeResource(_context.getResources(), id)
                        .copy(Bitmap.Config.ARGB_8888, true); // true - mutable
            }
            holder.icon.setImageBitmap(_bitmaps[position]);
        } else {
            holder.icon.setImageResource(_context.getResources()
                    .getIdentifier("drawable/" + "plus_nowy", null,
                            _context.getPackageName()));
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return _objects.length;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per item, so the list never hands a view built for one position to
        // another; at least one, as the list takes no fewer.
        return Math.max(1, _objects.length);
    }

    @Override
    public Object getItem(int position) {
        return _objects[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable if _objects changes order.
        return position;
    }
}
