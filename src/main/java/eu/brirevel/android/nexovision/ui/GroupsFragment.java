/*
 * Shows a two-tab grid screen. Tab 0 lists the used categories and tab 1 lists the groups, and
 * each tab has its own content view, thumbnail, wallpaper and grid container. Each tab is drawn in
 * one of two modes chosen by NexoVision.DDMODE. In drag-and-drop mode, a DragAndDropGridView is
 * filled directly with tagged cell views, and updateItemsCurrPositions later writes their order
 * back to NVModel. Otherwise a plain GridView is bound to an adapter whose clicks move
 * NexoVision.mViewPager or open GroupCreator. Switching tabs strips the old tab's bitmaps and
 * adapter, rebuilds the new one, and loads a display-scaled thumbnail.
 * NexoVision.GroupsFragment_LastTab carries the shown tab index across view rebuilds.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TextView;

import eu.brirevel.android.nexovision.model.Category;
import eu.brirevel.android.nexovision.model.Group;
import eu.brirevel.android.nexovision.model.ISwitch;
import eu.brirevel.android.nexovision.model.NVModel;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

public class GroupsFragment extends Fragment
{
	private LayoutInflater _inflater;
	
	/**
	 * Must be set up in onCreateView before any tab, thumbnail or background method runs, because
	 * they all read its current tab.
	 */
	private TabHost TAB_HOST;
	
	/**
	 * Every per-tab array here is indexed by tab: 0 is the categories tab, 1 is the groups tab.
	 */
	private View[] tab_content_view = new View[2];
	/**
	 * Holds the plain grid a tab uses outside drag-and-drop mode; an entry stays null until
	 * setView builds that tab in that mode.
	 */
	public AbsListView[] GV = new AbsListView[2];
	/**
	 * Holds the grid a tab uses in drag-and-drop mode. setView removes the other mode's grid
	 * before adding one of these, so a container shows only one grid at a time.
	 */
	public DragAndDropGridView[] DDGV = new DragAndDropGridView[2];
	
	private LinearLayout[] LL = new LinearLayout[2];
	
	public ImageView[] TH = new ImageView[2];
	/**
	 * TH holds the thumbnail view and WP the wallpaper view of each tab; stripImageView recycles
	 * whatever bitmaps they show.
	 */
	public ImageView[] WP = new ImageView[2];
	
	/**
	 * Both decoded bitmaps sit behind soft references, so the system may clear them under memory
	 * pressure; setThumb and setBackground check for a cleared or recycled bitmap before use.
	 */
	private SoftReference<Bitmap> _background;
	private SoftReference<Bitmap> _thumb;

	private AnimationSet animSet;
	
	/**
	 * The group picked by a long press, shared with the remove dialog and readable through
	 * getCurrGroup; it is set to null before GroupCreator is opened to make a new group.
	 */
	public static Group CURR_GROUP = null;
	private AlertDialog longpress_actions,delDialog;
	
	public GroupListAdapter AA_GROUP;
	public TypeListAdapter	AA_TYPE;
	
	/**
	 * The first visible grid position, clamped so it never exceeds item count minus on-screen
	 * children; with 20 items, 6 children and first visible 16 it becomes 14.
	 */
	private int SELECTION = 0;
	
	public ArrayList<Group> GROUPS = null;
	public ArrayList<ISwitch> SWITCHES = null;
	public ArrayList<Category> CATEGORIES = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The activity's inflater is preferred when the main activity exists; otherwise one comes
		// from the application context's system service.
		if(NexoVision.NV!=null)
			_inflater=NexoVision.NV.getLayoutInflater();
		else
			_inflater = (LayoutInflater)NexoVision.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Fade-in used by setBackground: alpha goes from 0 to 1 over 300 ms, and fill-after keeps
		// the wallpaper fully opaque when it ends.
		animSet = new AnimationSet(true);
		final AlphaAnimation ALPHA = new AlphaAnimation(0, 1);
		ALPHA.setDuration(300);
		animSet.addAnimation(ALPHA);
		animSet.setFillEnabled(true);
		animSet.setFillAfter(true);
		
		// The long-press menu on a group has two entries, edit and remove, matched by index 0 and
		// 1 in the switch below.
		final CharSequence[] lpa_items = { getString(R.string.GroupsFragment_GrpLongPressDialog_EditItem),
				getString(R.string.GroupsFragment_GrpLongPressDialog_RemoveItem) };
		AlertDialog.Builder builder = new AlertDialog.Builder(NexoVision.getContext());
		builder.setTitle(getString(R.string.GroupsFragment_GrpLongPressDialog_Title));
		builder.setItems(lpa_items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				switch (item)
				{
					case 0:
						 // Starting an activity from a fragment that is not attached would fail,
						 // so edit does nothing once the fragment is detached.
						 if (GroupsFragment.this.isAdded()) 
						 {
							Intent intent = new Intent().setClass(NexoVision.getContext(), GroupCreator.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivityForResult(intent, 0);
						 }
						break;

					case 1:
						// Remove does not delete at once; it opens the confirmation dialog built
						// below.
						if (delDialog != null) delDialog.show();
						break;

				}
			}
		});
		longpress_actions = builder.create();

		AlertDialog.Builder removeBuilder = new AlertDialog.Builder(NexoVision.getContext());
		removeBuilder.setMessage(R.string.GroupsFragment_GrpRemoveDialog_Question).setCancelable(false).setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// CURR_GROUP is non-null here because the long-press listener only shows the menu
				// for a real group. After removal the pages are rebuilt with the current count of
				// used categories.
				NVModel.removeGroup( CURR_GROUP.getName() );
				NexoVision.setFragments( NVModel.getUsedCategories().size(), true );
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

	private void setupTab(final View tabContent, String tag)
	{
		// The tag string serves both as the tab's identifier and as the text on its indicator, so
		// setCurrentTabByTag below looks tabs up by their visible title.
		View tabview = createTabView(TAB_HOST.getContext(), tag);
		TabHost.TabSpec setContent = TAB_HOST.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory()
		{
			public View createTabContent(String tag)
			{
				return tabContent;
			}
		});
		if (TAB_HOST == null)
			Log.e("GroupsFragment", "TAB_HOST == null");
		
		TAB_HOST.addTab(setContent);
	}

	private static View createTabView(final Context context, final String text)
	{
		// The tab indicator is inflated from tabs_bg, and only its text view is filled.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("GroupsFragment", "onCreateView()");
		View view = inflater.inflate(R.layout.main_groupsview, container, false);
		TAB_HOST = (TabHost) view.findViewById(android.R.id.tabhost);
		// setup() must run before tabs are added, because the TabHost here is not hosted by a
		// TabActivity.
		TAB_HOST.setup();

		TAB_HOST.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		
		// Keeps the last shown tab index so the value can be put back after the tab contents and
		// tabs are built.
		int tmpCurrTab = NexoVision.GroupsFragment_LastTab;
		
		// the last shown tab is built first, the other one afterwards
		int i=NexoVision.GroupsFragment_LastTab;
		{
			// Builds the last shown tab first, so its grid is ready before the hidden one; the
			// loop below then builds only the other index.
			tab_content_view[i] = LayoutInflater.from(NexoVision.getContext()).inflate(R.layout.tabs_content, null);
			TH[i] = (ImageView)tab_content_view[i].findViewById(R.id.ImageViewRoomThumb);
			WP[i] = (ImageView)tab_content_view[i].findViewById(R.id.ImageViewRoomWallpaper);
			LL[i] = (LinearLayout)tab_content_view[i].findViewById(R.id.LinearLayout01);
			
			setView(i);
		}
		
		for(i=0; i<2; i++)
			if( i!=NexoVision.GroupsFragment_LastTab )
			{
				tab_content_view[i] = LayoutInflater.from(NexoVision.getContext()).inflate(R.layout.tabs_content, null);
				TH[i] = (ImageView)tab_content_view[i].findViewById(R.id.ImageViewRoomThumb);
				WP[i] = (ImageView)tab_content_view[i].findViewById(R.id.ImageViewRoomWallpaper);
				LL[i] = (LinearLayout)tab_content_view[i].findViewById(R.id.LinearLayout01);
				
				setView(i);
			}
		
		// The add order fixes the indexes: the types tab becomes tab 0 and the places tab tab 1,
		// matching the per-tab arrays and releaseView/updateView.
		setupTab(tab_content_view[0], getString(R.string.GroupsFragment_TypesTabTitle));
		setupTab(tab_content_view[1], getString(R.string.GroupsFragment_PlacesTabTitle));
		
		NexoVision.GroupsFragment_LastTab = tmpCurrTab;
		
		Log.e("GroupsFragment", "GET NexoVision.GroupsFragment_LastTab = " + NexoVision.GroupsFragment_LastTab);
		
		// A negative stored index falls back to the places (groups) tab, found by its title tag.
		if( NexoVision.GroupsFragment_LastTab >= 0 )
			TAB_HOST.setCurrentTab( NexoVision.GroupsFragment_LastTab );
		else
			TAB_HOST.setCurrentTabByTag(getString(R.string.GroupsFragment_PlacesTabTitle));
		
		TAB_HOST.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				// At this point GroupsFragment_LastTab still holds the tab being left, so its
				// bitmaps are recycled and its adapter or drag content released before the field
				// takes the new index.
				stripImageView(TH[NexoVision.GroupsFragment_LastTab]);
				stripImageView(WP[NexoVision.GroupsFragment_LastTab]);		
				releaseView(NexoVision.GroupsFragment_LastTab);

				NexoVision.GroupsFragment_LastTab = TAB_HOST.getCurrentTab();
				Log.e("GroupsFragment", "SET NexoVision.GroupsFragment_LastTab = " + NexoVision.GroupsFragment_LastTab + " | tabId = " + tabId);
				updateView(NexoVision.GroupsFragment_LastTab);
				
				// The thumbnail is decoded at one eighth of the display size in each direction,
				// then shown at once; the background loader is started afterwards.
				loadThumb(8);
				setThumb();
				new AsyncBackgroundLoader(GroupsFragment.this, NexoVision.GroupsFragment_LastTab, 1).execute(); //thumb is loaded
			}
		});
		
		TabWidget tabWidget = TAB_HOST.getTabWidget();
		for(int t=0;t<tabWidget.getTabCount();t++)
		{
			// Returning NexoVision.DDMODE from onTouch consumes every touch on the tab indicators
			// while drag-and-drop mode is on, so tabs cannot be switched mid-arrangement.
			tabWidget.getChildAt(t).setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return NexoVision.DDMODE;
				}
			});
		}

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	public void setViews()
	{
		for(int i=0; i<2; i++)
			setView(i);
	}
	
	public void setView(int i)
	{
		// Does nothing for a tab whose content has not been inflated yet.
		if( LL[i]!=null )
		{
			// Whichever grid kind is about to be shown, both old grids are taken out of the
			// container first; a drag grid has its content released before removal.
			if( NexoVision.DDMODE )
			{
				if( GV[i]!=null )
					LL[i].removeView( GV[i] );
					
				if( DDGV[i]!=null )
				{
					DDGV[i].releaseContent();
					LL[i].removeView( DDGV[i] );
				}
				
				// A fresh drag grid is created on every call rather than reused, and updateView
				// then fills it with cell views.
				DDGV[i] = new DragAndDropGridView(NexoVision.getContext());
				DDGV[i].setNumColumns(NexoVision.numOfColumns);
				DDGV[i].setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT));
				DDGV[i].setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				DDGV[i].setPadding(24, 24, 24, 24);
				DDGV[i].setFadingEdgeLength(8);
				DDGV[i].setVerticalFadingEdgeEnabled(true);
				LL[i].addView( DDGV[i] );
				updateView(i);
			}
			else
			{
				if( DDGV[i]!=null )
				{
					DDGV[i].releaseContent();
					LL[i].removeView( DDGV[i] );					
				}
				
				if( GV[i]!=null )
					LL[i].removeView( GV[i] );
			
				// A fresh plain grid is created on every call; updateView(i) then binds its
				// adapter and listeners.
				GV[i] = new GridView(NexoVision.getContext());
				
				((GridView)GV[i]).setSelector(R.drawable.rounded_rectangle_light);
				((GridView)GV[i]).setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT));
				((GridView)GV[i]).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				((GridView)GV[i]).setPadding(24, 24, 14, 8);
				((GridView)GV[i]).setNumColumns(NexoVision.numOfColumns);
				((GridView)GV[i]).setHorizontalSpacing(DragAndDropGridView.H_SPACING);
				((GridView)GV[i]).setVerticalSpacing(DragAndDropGridView.V_SPACING);
				((GridView)GV[i]).setFadingEdgeLength(8);
				((GridView)GV[i]).setVerticalFadingEdgeEnabled(true);
				((GridView)GV[i]).setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				((GridView)GV[i]).setGravity(Gravity.TOP);
				LL[i].addView( GV[i] );
				
				updateView(i);
			}
		}
	}
	
	public void releaseView(int view)
	{
		// Only indexes 0 and 1 are handled; any other value does nothing.
		if( view==0 )
		{
			// Dropping the adapter field and detaching it from the grid lets the cell views and
			// their bitmaps go once the tab is hidden.
			AA_TYPE = null;
			// A tab built in drag-and-drop mode has no plain grid yet.
			if( GV[0] != null )
				GV[0].setAdapter(null);
			if( DDGV[0] != null )
				DDGV[0].releaseContent();
		}
		else
			if( view==1 )
			{
				AA_GROUP = null;
				if( GV[1] != null )
					GV[1].setAdapter(null);
				if( DDGV[1] != null )
					DDGV[1].releaseContent();
			}
	}
	
	public void updateView( int view )
	{
		if( view==0 )
			updateTypesView( NexoVision.DDMODE );
		else
			if( view==1 )
				updateGroupsView( NexoVision.DDMODE );
	}

	public void updateCurrView()
	{
		// Like updateView, but reads the index from the TabHost instead of taking it as an
		// argument.
		int i = TAB_HOST.getCurrentTab();
		if( i==0 )
			updateTypesView( NexoVision.DDMODE );
		else
			if( i==1 )
				updateGroupsView( NexoVision.DDMODE );
	}
	
	public void updateGroupsView( boolean DDMODE )
	{
		if( DDMODE )
		{
			// In drag-and-drop mode the new-group placeholder (a null entry) is left out.
			// List.remove(null) drops only the first null, so each call removes one placeholder.
			GROUPS = NVModel.getGroups();
			
			if( GROUPS != null )
			{
				if( GROUPS.contains( null ) )
					GROUPS.remove( null );
				
				Object[] _objects = GROUPS.toArray();
				for(int i=0;i<_objects.length;i++)
				{
					// Each cell is inflated by hand and added straight to the drag grid, without
					// an adapter.
					View V = _inflater.inflate(R.layout.cell, null, false);
					
					LinearLayout ll = (LinearLayout)V.findViewById(R.id.box);
					ll.setBackgroundDrawable( NexoVision.getContext().getResources().getDrawable( NexoVision.getContext().getResources().getIdentifier( "drawable/rounded_rectangle_dd", null, NexoVision.getContext().getPackageName() ) ) );
					IconLabel LAB = (IconLabel)V.findViewById(R.id.label);
					ImageView IMG = (ImageView)V.findViewById(R.id.icon);
					
					LAB.setSelected(true);
					LAB.setEnabled(true);
	
					if(_objects[i]!=null)
					{
						LAB.setText(((Group) _objects[i]).getName());
					}
					else
					{
						LAB.setText( NexoVision.getContext().getString(R.string.GroupsFragment_GrpNewIconLabel) );
					}
					LAB.setTextSize(NexoVision.fontSize);
	
					int image = 0;
					if(_objects[i]!=null)
					{
						// The icon is found by the resource name returned by getImage(0); a name
						// with no matching drawable gives an id of 0 or below, and the generic
						// unknown icon is used instead.
						int resId = NexoVision.getContext().getResources().getIdentifier("drawable/" + ((Group) _objects[i]).getImage(0), null, NexoVision.getContext().getPackageName());
	
						if (resId <= 0)
							resId = NexoVision.getContext().getResources().getIdentifier("drawable/i_1_3d_unknown", null, NexoVision.getContext().getPackageName());
	
						image = resId;
						
						// The decoded resource is copied into a mutable ARGB_8888 bitmap, so the
						// view holds its own bitmap that stripImageView can later recycle.
						IMG.setImageBitmap(BitmapFactory.decodeResource(NexoVision.getContext().getResources(), image).copy(Bitmap.Config.ARGB_8888, true));
	
						Log.d("refreshView()", "---------------------");
					}
					else
					{
						image = NexoVision.getContext().getResources().getIdentifier("drawable/plus_nowy", null, NexoVision.getContext().getPackageName());
						IMG.setImageResource(image);
					}
					// The group object is stored as the cell's tag; updateItemsCurrPositions reads
					// these tags back in on-screen order to save the arrangement.
					V.setTag( _objects[i] );
					DDGV[1].addView(V);
				}
			}
		}
		else
		{
			// A tab built in drag-and-drop mode gets its plain grid first; setView comes back here.
			if( GV[1]==null )
			{
				setView(1);
				return;
			}
			GROUPS = NVModel.getGroups();
			
			if( GROUPS != null )
			{
				// The null placeholder cell, which opens GroupCreator, is offered only while
				// disconnected. When connected, one null entry is removed.
				if( Connection.isConnected() )
				{
					GROUPS.remove( null );
				}
				else
					if( !GROUPS.contains( null ) ) 
					{
						// When disconnected, exactly one null is kept at the end. If absent it is
						// appended; if present, removing and re-adding moves it to the end, e.g.
						// [null, A, B] becomes [A, B, null].
						GROUPS.add( null );
						Log.e("GroupsFragment", "updateGroupsView(1)");
					}
					else
					{
						GROUPS.remove( null );
						GROUPS.add( null );
						Log.e("GroupsFragment", "updateGroupsView(2)");
					}
				
 				if (GROUPS.size() > 0)
				{
					GroupsFragment.this.AA_GROUP = new GroupListAdapter(getActivity(), R.layout.cell, GROUPS.toArray());
					GV[1].setAdapter(AA_GROUP);
			
					GV[1].setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id)
						{
							// A null item is the placeholder cell. It opens GroupCreator for a new
							// group only while disconnected, and CURR_GROUP is cleared first so no
							// existing group is edited.
							if ( GV[1].getItemAtPosition(position) == null )
							{
								if( !Connection.isConnected() )
								{
									CURR_GROUP = null;
									Intent intent = new Intent().setClass(NexoVision.getContext(), GroupCreator.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									NexoVision.NV.startActivityForResult(intent, 0);
								}
							}
							else
							{
								// Group pages follow the category pages in the pager: with
								// getPos0() returning 3, the group at grid position 2 opens page 3
								// + 1 + 2 = 6.
								NexoVision.mViewPager.setCurrentItem(NexoVision.mMyPagerAdapter.getPos0() + 1 + position, false);
							}
						}
					});
			
					GV[1].setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
					{
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long iD)
						{
							// Long-press is always consumed, but the edit/remove menu only appears
							// for a real group while disconnected.
							CURR_GROUP = (Group) GroupsFragment.this.AA_GROUP.getItem(position);
							if( !Connection.isConnected() && CURR_GROUP!=null )
								longpress_actions.show();
			
							return true;
						}
					});
					GV[1].setOnScrollListener(new AbsListView.OnScrollListener()
					{
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
						{
						}
			
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState)
						{
							if (scrollState == SCROLL_STATE_IDLE)
							{
								// Remembers the first visible position only once scrolling stops,
								// clamped as described on the field.
								SELECTION = GV[1].getFirstVisiblePosition();
								if (SELECTION > AA_GROUP.getCount() - GV[1].getChildCount())
									SELECTION = AA_GROUP.getCount() - GV[1].getChildCount();
							}
						}
					});
				}
			}
		}
	}
	
	public void updateTypesView( boolean DDMODE )
	{	
		if( DDMODE )
		{
			// prepare content
			ArrayList<Category> cats = NVModel.getUsedCategories();
			// Categories are shown in reverse of the model's order: inserting each at index 0
			// turns [A, B, C] into [C, B, A].
			CATEGORIES = new ArrayList<Category>();
		    
			Iterator<Category> itret = cats.iterator();
			
			while(itret.hasNext())
				CATEGORIES.add(0,itret.next());
	
			if( CATEGORIES != null )
			{
				Object[] _objects = CATEGORIES.toArray();
				for(int i=0;i<_objects.length;i++)
				{
					View V = _inflater.inflate(R.layout.cell, null, false);
					
					LinearLayout ll = (LinearLayout)V.findViewById(R.id.box);
					ll.setBackgroundDrawable( NexoVision.getContext().getResources().getDrawable( NexoVision.getContext().getResources().getIdentifier( "drawable/rounded_rectangle_dd", null, NexoVision.getContext().getPackageName() ) ) );
					IconLabel LAB = (IconLabel)V.findViewById(R.id.label);
					ImageView IMG = (ImageView)V.findViewById(R.id.icon);
					
					LAB.setSelected(true);
					LAB.setEnabled(true);
	
					if(_objects[i]!=null)
					{
						LAB.setText( NVModel.getCategoryTitleByName(NexoVision.getContext(), ((Category) _objects[i]).getName() ) );
					}
					else
					{
						LAB.setText( NexoVision.getContext().getString(R.string.RoomFragment_SWNewIconLabel) );
					}
					LAB.setTextSize(NexoVision.fontSize);
	
					int image = 0;
					if(_objects[i]!=null)
					{
						// Category icons come from NVModel by category name; a non-positive id
						// falls back to the generic unknown icon.
						int resId = NVModel.getIconByCategoryName( ((Category) _objects[i]).getName() );
	
						if (resId <= 0)
							resId = NexoVision.getContext().getResources().getIdentifier("drawable/i_1_3d_unknown", null, NexoVision.getContext().getPackageName());
	
						image = resId;
						
						IMG.setImageBitmap(BitmapFactory.decodeResource(NexoVision.getContext().getResources(), image).copy(Bitmap.Config.ARGB_8888, true));
	
						Log.d("refreshView()", "---------------------");
					}
					V.setTag( _objects[i] );
					DDGV[0].addView(V);
				}
			}
		}
		else
		{
			if( GV[0]==null )
			{
				setView(0);
				return;
			}
			ArrayList<Category> cats = NVModel.getUsedCategories();
			CATEGORIES = new ArrayList<Category>();
		    
			Iterator<Category> itret = cats.iterator();
			
			while(itret.hasNext())
				CATEGORIES.add(0,itret.next());
	
			if (CATEGORIES != null && CATEGORIES.size() > 0)
			{
				GroupsFragment.this.AA_TYPE = new TypeListAdapter(getActivity(), R.layout.cell, CATEGORIES.toArray());
				GV[0].setAdapter(AA_TYPE);
				
				GV[0].setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id)
					{
						// Undoes the reversal to reach the category's index in the model's order:
						// with 3 categories, grid position 0 shows the last category and opens
						// page 3 - 1 - 0 = 2.
						NexoVision.mViewPager.setCurrentItem(GroupsFragment.this.AA_TYPE.getCount() - 1 - position, false);
					}
				});
		
				GV[0].setOnScrollListener(new AbsListView.OnScrollListener()
				{
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
					{
					}
		
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState)
					{
						if (scrollState == SCROLL_STATE_IDLE)
						{
							SELECTION = GV[0].getFirstVisiblePosition();
			
							if (SELECTION > AA_TYPE.getCount() - GV[0].getChildCount())
								SELECTION = AA_TYPE.getCount() - GV[0].getChildCount();
						}
					}
				});
			}
		}
	}
	
	public static Group getCurrGroup()
	{
		return CURR_GROUP;
	}
	
	
	public void loadThumb( int THUMB_DIVIDER )
	{
		// Picks the background drawable of the current tab; any index other than 0 or 1 loads
		// nothing.
		int i = TAB_HOST.getCurrentTab();
		if( i>=0 && i<=1 )
		{
			int resId=R.drawable.bg_typy_3d;
			if( i==0 )
				resId = R.drawable.bg_typy_3d;
			else
				resId = R.drawable.bg_miejsca_3d;
				
			// The display size is read in pixels through the deprecated width/height getters, and
			// it sets the target size for the decode.
			WindowManager WM = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			Display display = WM.getDefaultDisplay(); 
			Point DISPLAY_SIZE = new Point(1,1);
			DISPLAY_SIZE.y = display.getHeight();  // deprecated
			DISPLAY_SIZE.x = display.getWidth();  // deprecated
			
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode only fills outWidth and outHeight without allocating pixels, so the
			// sample size can be chosen before the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource( NexoVision.getContext().getResources(), resId, options);

			options.inJustDecodeBounds = false;
			// The target is the display size divided by THUMB_DIVIDER; with a 1080x1920 display
			// and divider 8 that is 135x240 pixels.
			options.inSampleSize = calculateInSampleSize( options, DISPLAY_SIZE.x / THUMB_DIVIDER, DISPLAY_SIZE.y / THUMB_DIVIDER);
			
			// Replaces any earlier thumbnail reference; setThumb must run afterwards to show it.
			_thumb = new SoftReference<Bitmap>( BitmapFactory.decodeResource( NexoVision.getContext().getResources(), resId, options) );
			Log.d( "GroupsFragment", "THUMB load" );
		}
	}
	
	public void setThumb()
	{
		int viewId = TAB_HOST.getCurrentTab();
		
		if( TH[viewId]!=null )
		{
			// A missing, cleared or recycled thumbnail is only logged and nothing is shown; the
			// view keeps its current image.
			if( this._thumb == null || this._thumb.get() == null || this._thumb.get().isRecycled() )
			{
				if( this._thumb == null )
					Log.e( "GroupsFragment", "this._thumb == null" );
				else
					if( this._thumb.get() == null )
						Log.e( "GroupsFragment", "this._thumb.get() == null" );
					else
						if( this._thumb.get().isRecycled() )
							Log.e( "GroupsFragment", "this._thumb.get().isRecycled() == true" );
			}
			else
			{
				// The old bitmap in the view is recycled before the new one is set.
				stripImageView( TH[viewId] );
				TH[viewId].setImageBitmap( this._thumb.get() );
				Log.d( "GroupsFragment", "THUMB SET" );
			}
		}
		else
			Log.e( "GroupsFragment", "TH["+viewId+"] == null" );
	}
	
	public void loadBackground( int BACKGROUND_DIVIDER )
	{
		int viewId = TAB_HOST.getCurrentTab();
		
		if( viewId>=0 && viewId<=1 )
		{
			int resId=R.drawable.bg_typy_3d;
			if( viewId==0 )
				resId = R.drawable.bg_typy_3d;
			else
				resId = R.drawable.bg_miejsca_3d;
				
			WindowManager WM = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			Display display = WM.getDefaultDisplay(); 
			Point DISPLAY_SIZE = new Point(1,1);
			DISPLAY_SIZE.y = display.getHeight();  // deprecated
			DISPLAY_SIZE.x = display.getWidth();  // deprecated
			
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource( NexoVision.getContext().getResources(), resId, options);

			options.inJustDecodeBounds = false;
			options.inSampleSize = calculateInSampleSize( options, DISPLAY_SIZE.x / BACKGROUND_DIVIDER, DISPLAY_SIZE.y / BACKGROUND_DIVIDER);
			
			_background = new SoftReference<Bitmap>( BitmapFactory.decodeResource( NexoVision.getContext().getResources(), resId, options) );
			Log.d( "GroupsFragment", "BACKGROUND load" );
		}
	}
	
	public void setBackground()
	{
		int viewId = TAB_HOST.getCurrentTab();
		
		if( WP[viewId]!=null )
		{
			if( this._background == null || this._background.get() == null || this._background.get().isRecycled() )
			{
				if( this._background == null )
					Log.e( "GroupsFragment", "this._background == null" );
				else
					if( this._background.get() == null )
						Log.e( "GroupsFragment", "this._background.get() == null" );
					else
						if( this._background.get().isRecycled() )
							Log.e( "GroupsFragment", "this._background.get().isRecycled() == true" );
				
				// When the background bitmap is unavailable, an AsyncBackgroundLoader is started
				// instead of showing anything now.
				new AsyncBackgroundLoader(this, 0, 1).execute();
			}
			else
			{
				stripImageView( WP[viewId] );
				WP[viewId].setImageBitmap( this._background.get() );
				Log.d( "GroupsFragment", "BACKGROUND SET" );
			}
			
			// The fade-in runs in both branches, whether a bitmap was just set or a load was
			// started.
			WP[viewId].startAnimation(animSet);
		}
		else
			Log.e( "GroupsFragment", "WP[" + viewId + "] == null" );
		
	}
	
	/**
	 * Returns the subsampling factor for BitmapFactory from the bounds in options, which a
	 * bounds-only decode must have filled before this call.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Nothing is subsampled if the image already fits. Otherwise the smaller rounded ratio is
		// used so that neither side drops far below the request: a 1000x2000 image (width x
		// height) with a 270x480 request gives width ratio 4 and height ratio 4, so factor 4; a
		// 2000x1000 image gives width ratio 7 and height ratio 2, so factor 2.
		if (height > reqHeight || width > reqWidth)
		{
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);

			// Choose the smallest ratio as inSampleSize value
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		Log.d("GroupsFragment", "onStart()");
		
		// The thumbnail is reloaded only when the fragment is visible, because onStop and onDetach
		// recycle the shown bitmaps.
		if( isVisible() )
		{
			loadThumb(8);
			setThumb();
		}
	}
	
	@Override
	public void onStop()
	{
		Log.d("GroupsFragment", "onStop()");
		int viewId = TAB_HOST.getCurrentTab();
		
		// Only the current tab's images are recycled; the hidden tab's images were already
		// stripped when the tab was left.
		stripImageView( WP[viewId] );
		stripImageView( TH[viewId] );
		
		super.onStop();
	}
	
	@Override		
	public void onDetach()
	{
		Log.d("GroupsFragment", "onDetach()");
		int viewId = TAB_HOST.getCurrentTab();
		
		stripImageView( WP[viewId] );
		stripImageView( TH[viewId] );
		
		super.onDetach();
	}
	
	@Override
	public void onDestroy()
	{
		Log.d("GroupsFragment", "onDestroy()");
		int viewId = TAB_HOST.getCurrentTab();
		
		stripImageView( WP[viewId] );
		stripImageView( TH[viewId] );
		
		// Both tabs give up their adapters and drag content as the fragment is destroyed.
		releaseView(0);
		releaseView(1);
		
		super.onDestroy();
	}
	
	public static void stripImageView(ImageView iv)
	{
		// Null views are ignored; a view with no drawable or no bitmap is left as it is.
		if (iv != null)
	    {
	      if ((iv.getDrawable() != null) && ((BitmapDrawable)iv.getDrawable()).getBitmap() != null)
	      {
	        if ((iv.getDrawable() instanceof BitmapDrawable))
	        	if( !((BitmapDrawable)iv.getDrawable()).getBitmap().isRecycled() )
	        		((BitmapDrawable)iv.getDrawable()).getBitmap().recycle();
	        
	        // The drawable's callback is cleared and the drawable removed, so the view no longer
	        // refers to the recycled bitmap.
	        iv.getDrawable().setCallback(null);
	        iv.setImageDrawable(null);
	        iv.getResources().flushLayoutCache();
	        iv.destroyDrawingCache();
	      }
	    }
	}
	
	public void updateItemsCurrPositions()
	{		
		int i = TAB_HOST.getCurrentTab();
		if( i==0 )
		{
			// The cached list is reused when present and rebuilt from the drag grid's children.
			if( CATEGORIES != null )
				CATEGORIES.clear();
			else
				CATEGORIES = new ArrayList<Category>();
			
			// Inserting each tag at index 0 reverses the on-screen order back into the model's
			// order, undoing the reversal made when the grid was filled.
			for(int g=0; g<DDGV[i].getChildCount(); g++)
				CATEGORIES.add(0, (Category)DDGV[i].getChildAt(g).getTag() );
			
			NVModel.setCategories( CATEGORIES );
			NexoVision.setFragments( NVModel.getUsedCategories().size(), true );
		}
		else
			if( i==1 )
			{
				if( GROUPS != null )
					GROUPS.clear();
				else
					GROUPS = new ArrayList<Group>();
				
				// Groups are shown in model order, so their tags are saved in on-screen order
				// without reversal.
				for(int g=0; g<DDGV[i].getChildCount(); g++)
					GROUPS.add( (Group)DDGV[i].getChildAt(g).getTag() );
				
				NVModel.setGroups( GROUPS );
				// After saving either order, the pager's pages are rebuilt with the current count
				// of used categories.
				NexoVision.setFragments( NVModel.getUsedCategories().size(), true );
			}
	}
	
}
