/*
 * Shows one page of elements as tiles over a background and sends taps either to switching or to
 * each element type's control screen. setView builds either a GridView, whose
 * RoomSwitchListAdapter ends with a null item as the "+" tile, or a DragAndDropGridView of tiles
 * tagged with their element; update fills whichever one exists from getElements. In reorder mode
 * updateItemsCurrPositions reads the tags back and passes them to setElements reversed.
 * AsyncBackgroundLoader calls loadBackground off the UI thread, then setBackground puts the bitmap
 * on WP; stripImageView clears it on stop and destroy.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import eu.brirevel.android.nexovision.communication.NexoTalk;
import eu.brirevel.android.nexovision.model.AnalogOutput;
import eu.brirevel.android.nexovision.model.Blind;
import eu.brirevel.android.nexovision.model.Dimmer;
import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.IPCam;
import eu.brirevel.android.nexovision.model.ISwitch;
import eu.brirevel.android.nexovision.model.Light;
import eu.brirevel.android.nexovision.model.Logic;
import eu.brirevel.android.nexovision.model.NVModel;
import eu.brirevel.android.nexovision.model.Output;
import eu.brirevel.android.nexovision.model.Partition;
import eu.brirevel.android.nexovision.model.RGBW;
import eu.brirevel.android.nexovision.model.Thermostat;
import eu.brirevel.android.nexovision.model.VidIP;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * A page of elements, the base of RoomFragment (a room's elements) and TypeFragment (a category's).
 * It is built the way GroupsFragment builds a tab: a GridView of tiles, or a DragAndDropGridView
 * while reordering, over the page's background.
 */
public abstract class ElementsFragment extends Fragment
{
	private LayoutInflater _inflater;
	private LinearLayout LL;
	/**
	 * Only a GridView is ever assigned here; after setView at most one of GV and DDGV is non-null.
	 */
	public AbsListView GV;
	public DragAndDropGridView DDGV;
	public ImageView WP;

	/**
	 * Soft, so the bitmap may be collected under memory pressure; setBackground then starts a
	 * reload.
	 */
	private SoftReference<Bitmap> _background;
	private AnimationSet animSet;
	private AlertDialog longpress_actions,delDialog;

	/**
	 * Null in reorder mode.
	 */
	public RoomSwitchListAdapter AA;
	public ArrayList<IElement> CURR_ELEMENTS = null;

	/**
	 * The page's elements in the order of their tiles (Group and Category give them last-ordered
	 * first).
	 */
	protected abstract ArrayList<IElement> getElements();

	/**
	 * Stores the elements in the model's order.
	 */
	protected abstract void setElements(ArrayList<IElement> els);

	/**
	 * The background image's file, or null for the page's drawable.
	 */
	protected abstract String getBackgroundFile();

	/**
	 * Drawable used when there is no background file or the file cannot be decoded.
	 */
	protected abstract int getBackgroundResource();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_inflater = NexoVision.NV.getLayoutInflater();

		// A 300 ms fade-in for the background; fill-after keeps it at full alpha when it ends.
		animSet = new AnimationSet(true);
		final AlphaAnimation ALPHA = new AlphaAnimation(0, 1);
		ALPHA.setDuration(300);
		animSet.addAnimation(ALPHA);
		animSet.setFillEnabled(true);
		animSet.setFillAfter(true);

		CURR_ELEMENTS = getElements();

		final CharSequence[] lpa_items = { getString(R.string.AllRoomsFragment_SWLongPressDialog_EditItem),
				getString(R.string.AllRoomsFragment_SWLongPressDialog_RemoveItem) };
		AlertDialog.Builder longPressBuilder = new AlertDialog.Builder(NexoVision.getContext());
		longPressBuilder.setTitle(getString(R.string.AllRoomsFragment_SWLongPressDialog_Title));
		longPressBuilder.setItems(lpa_items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				switch (item)
				{
					case 0:
					{
						// Edits NVModel.CURR_ELEMENT, which the long click set just before showing
						// this dialog.
						Intent intent = new Intent().setClass(NexoVision.getContext(), Creator.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, 0);
					}
						break;

					case 1:
						if (delDialog != null) delDialog.show();
						break;

				}
			}
		});
		longpress_actions = longPressBuilder.create();

		AlertDialog.Builder removeBuilder = new AlertDialog.Builder(NexoVision.getContext());
		removeBuilder.setMessage(R.string.AllRoomsFragment_SWRemoveDialog_Question).setCancelable(false).setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Removes the element that the long click chose, then rebuilds the visible pages.
				NVModel.removeElement(NVModel.CURR_ELEMENT);
				NexoVision.refreshCurrFragments(false);
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		delDialog = removeBuilder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.tabs_content, container, false);
		WP = (ImageView) view.findViewById(R.id.ImageViewRoomWallpaper);
		LL = (LinearLayout) view.findViewById(R.id.LinearLayout01);

		setView();

		return view;
	}

	/**
	 * Replaces the grid with a fresh drag-and-drop grid or a plain GridView, depending on DDMODE.
	 */
	public void setView()
	{
		// LL exists only after onCreateView, which calls this method itself, so an earlier call
		// does nothing.
		if( LL==null )
			return;

		if( DDGV!=null )
		{
			// Recycles the tiles' bitmap copies before the grid is dropped.
			DDGV.releaseContent();
			LL.removeView( DDGV );
			DDGV = null;
		}
		if( GV!=null )
		{
			LL.removeView( GV );
			GV = null;
			AA = null;
		}

		if( NexoVision.DDMODE )
		{
			DDGV = new DragAndDropGridView(NexoVision.getContext());
			DDGV.setNumColumns(NexoVision.numOfColumns);
			DDGV.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT));
			DDGV.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			DDGV.setPadding(24, 24, 24, 24);
			DDGV.setFadingEdgeLength(8);
			DDGV.setVerticalFadingEdgeEnabled(true);
			LL.addView( DDGV );
		}
		else
		{
			GV = new GridView(NexoVision.getContext());

			((GridView)GV).setSelector(R.drawable.rounded_rectangle_light);
			((GridView)GV).setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT));
			((GridView)GV).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			((GridView)GV).setPadding(24, 24, 14, 8);
			((GridView)GV).setNumColumns(NexoVision.numOfColumns);
			((GridView)GV).setHorizontalSpacing(DragAndDropGridView.H_SPACING);
			((GridView)GV).setVerticalSpacing(DragAndDropGridView.V_SPACING);
			((GridView)GV).setFadingEdgeLength(8);
			((GridView)GV).setVerticalFadingEdgeEnabled(true);
			((GridView)GV).setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			((GridView)GV).setGravity(Gravity.TOP);
			LL.addView( GV );

			GV.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					// The last item is null, the "+" tile.
					final IElement el = (IElement) AA.getItem(position);
					// The "+" tile imports from the controller while connected, else opens a new
					// element's form
					if( el==null )
					{
						NVModel.CURR_ELEMENT = null;
						Intent intent = new Intent().setClass(NexoVision.getContext(), Connection.isConnected() ? Resources.class : Creator.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, 0);
					}
					else
						openElement(el);
				}
			});

			GV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
				{
					final IElement el = (IElement) AA.getItem(position);
					// Long clicks work only while offline; returning true consumes the long press
					// even when no dialog is shown.
					if( !Connection.isConnected() && el!=null )
					{
						NVModel.CURR_ELEMENT = el;
						longpress_actions.show();
					}
					return true;
				}
			});
		}
		update();
	}

	/**
	 * Refreshes the tiles: the visible ones in place while the page shows the same elements, else
	 * the whole grid.
	 */
	public void update()
	{
		CURR_ELEMENTS = getElements();

		if( DDGV!=null )
		{
			DDGV.releaseContent();
			for( IElement el : CURR_ELEMENTS )
			{
				// Inflated without a parent; the tile gets its size from DragAndDropGridView's
				// cells.
				View V = _inflater.inflate(R.layout.cell, null, false);

				LinearLayout ll = (LinearLayout)V.findViewById(R.id.box);
				ll.setBackgroundDrawable( NexoVision.getContext().getResources().getDrawable( NexoVision.getContext().getResources().getIdentifier( "drawable/rounded_rectangle_dd", null, NexoVision.getContext().getPackageName() ) ) );
				IconLabel LAB = (IconLabel)V.findViewById(R.id.label);
				ImageView IMG = (ImageView)V.findViewById(R.id.icon);

				LAB.setSelected(true);
				LAB.setEnabled(true);
				LAB.setText(el.getName());
				LAB.setTextSize(NexoVision.fontSize);

				// The icon follows the element's current simple state; a name with no drawable
				// falls back to the unknown icon.
				int resId = NexoVision.getContext().getResources().getIdentifier("drawable/" + el.getImageByState(el.getSimpleState(0)), null, NexoVision.getContext().getPackageName());
				if (resId <= 0)
					resId = NexoVision.getContext().getResources().getIdentifier("drawable/i_1_3d_unknown", null, NexoVision.getContext().getPackageName());
				// A mutable copy, because releaseContent recycles only mutable bitmaps and leaves
				// shared resource bitmaps alone.
				IMG.setImageBitmap(BitmapFactory.decodeResource(NexoVision.getContext().getResources(), resId).copy(Bitmap.Config.ARGB_8888, true));

				// updateItemsCurrPositions reads the element back from this tag after a drag.
				V.setTag( el );
				DDGV.addView(V);
			}
		}
		else if( GV!=null )
		{
			final ArrayList<IElement> objects = new ArrayList<IElement>(CURR_ELEMENTS);
			// Three elements give four items, the last being the "+" tile.
			objects.add(null);

			// Compared by identity and position, so a reordered, added or removed element forces a
			// new adapter.
			boolean same = AA!=null && AA.getCount()==objects.size();
			for( int i=0; same && i<objects.size(); i++ )
				same = AA.getItem(i)==objects.get(i);

			if( same )
			{
				// Child i of the grid shows adapter position first visible plus i; only those rows
				// are redrawn.
				for( int i=0; i<GV.getChildCount(); i++ )
					AA.refreshView(GV.getFirstVisiblePosition(), GV.getFirstVisiblePosition() + i, GV.getChildAt(i), GV);
			}
			else
			{
				// An adapter needs at least one view type, so an empty page has none
				AA = objects.size()>0 ? new RoomSwitchListAdapter(getActivity(), R.layout.cell, objects.toArray()) : null;
				GV.setAdapter(AA);
			}
		}
	}

	/**
	 * Switches an output or a light, or opens the element's control, which polls only its element
	 * and restarts the page's polling when it closes.
	 */
	private void openElement(IElement el)
	{
		NVModel.CURR_ELEMENT = el;
		if( el instanceof Output || el instanceof Light )
		{
			// While offline, a tap on an output or light does nothing.
			if( Connection.isConnected() )
				NexoTalk.sendActionAndUpdate((ISwitch) el, el.switchState());
			return;
		}
		if( el instanceof Partition )
		{
			new SwitchControl_Partition((Partition) el).show();
			return;
		}

		// VidIP is tested before IPCam because a VidIP is also an IPCam and would otherwise open
		// the camera screen.
		final Class<?> control = el instanceof Dimmer ? SwitchControl_Dimmer.class
				: el instanceof AnalogOutput ? SwitchControl_AnalogOutput.class
				: el instanceof RGBW ? SwitchControl_RGBW.class
				: el instanceof Blind ? SwitchControl_Blind.class
				: el instanceof Thermostat ? SwitchControl_Thermostate.class
				: el instanceof Logic ? SwitchControl_Logic.class
				: el instanceof VidIP ? ElementControl_Videophone.class
				// A camera's http URL is read by the MJPEG screen; the other one takes RTP
				: el instanceof IPCam ? (Uri.decode(((IPCam) el).getSource()).startsWith("http") ? ElementControl_VideophoneIP.class : ElementControl_Camera.class)
				: null;
		// For any other type, polling keeps running and nothing opens.
		if( control==null )
			return;

		// The page's polling stops before the control starts its own.
		NexoTalk.stopUpdate();
		startActivity(new Intent().setClass(NexoVision.getContext(), control));
	}

	/**
	 * Stores the order that the user left in the drag grid.
	 */
	public void updateItemsCurrPositions()
	{
		final ArrayList<IElement> els = new ArrayList<IElement>();
		for( int g=0; DDGV!=null && g<DDGV.getChildCount(); g++ )
			els.add(0, (IElement) DDGV.getChildAt(g).getTag());
		setElements(els);
	}

	public void loadBackground( int BACKGROUND_DIVIDER )
	{
		// Runs on the loader's worker thread, which calls it only while the fragment is added.
		WindowManager WM = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = WM.getDefaultDisplay();
		Point DISPLAY_SIZE = new Point(1,1);
		display.getSize(DISPLAY_SIZE);

		final String file = getBackgroundFile();
		final BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bmp = null;

		// A file that is gone or no image leaves the page's own background
		if( file!=null && new File(file).exists() )
		{
			// The first decode reads only the image size, so the sample size can shrink the image
			// toward the display size divided by BACKGROUND_DIVIDER.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = GroupsFragment.calculateInSampleSize( options, DISPLAY_SIZE.x / BACKGROUND_DIVIDER, DISPLAY_SIZE.y / BACKGROUND_DIVIDER);
			bmp = BitmapFactory.decodeFile(file, options);
		}
		// Also reached when the file exists but does not decode.
		if( bmp==null )
		{
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource( NexoVision.getContext().getResources(), getBackgroundResource(), options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = GroupsFragment.calculateInSampleSize( options, DISPLAY_SIZE.x / BACKGROUND_DIVIDER, DISPLAY_SIZE.y / BACKGROUND_DIVIDER);
			bmp = BitmapFactory.decodeResource( NexoVision.getContext().getResources(), getBackgroundResource(), options);
		}

		_background = new SoftReference<Bitmap>( bmp );
		Log.d( "ElementsFragment", "BACKGROUND load" );
	}

	public void setBackground()
	{
		if( WP==null )
			return;

		// The loader runs with divider 1 and calls this method again when it finishes, and then
		// the bitmap is present.
		if( this._background == null || this._background.get() == null || this._background.get().isRecycled() )
		{
			new AsyncBackgroundLoader(this, 0, 1).execute();
		}
		else
		{
			// Clears the old image before the new bitmap is set.
			stripImageView( WP );
			WP.setImageBitmap( this._background.get() );
			Log.d( "ElementsFragment", "BACKGROUND SET" );
		}

		// Runs in both branches, so a page that waits for its loader fades in again once the
		// bitmap arrives.
		WP.startAnimation(animSet);
	}

	@Override
	public void onStop()
	{
		// The wallpaper is released whenever the page leaves the screen; onDestroy repeats this
		// for a page destroyed without stopping.
		stripImageView( WP );
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		stripImageView( WP );
		// Detaching the adapter lets the grid drop its tile views.
		if( GV!=null )
			GV.setAdapter(null);
		if( DDGV!=null )
			DDGV.releaseContent();
		super.onDestroy();
	}

	public static void stripImageView(ImageView iv)
	{
		GroupsFragment.stripImageView(iv);
	}
}
