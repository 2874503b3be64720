/*
 * Lets the user fetch named resources from the controller, grouped by element type, and turn the
 * selected ones into model elements. The list has two levels: root rows, one per entry of types,
 * and sub rows, which are the resource names imported for one type. An import goes through
 * NexoTalk.startResImport. Progress arrives in onImport, and onImportEnd stores the results in the
 * static switches map under the type index and rebuilds the list. The Add button builds one
 * element per selected name, files it under a category from type_to_category and gives it icons
 * from default_icons. All state is static and shared by the click handlers and the NexoTalk
 * callbacks, while type and list_level record which level is on screen.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import eu.brirevel.android.nexovision.communication.Communication;
import eu.brirevel.android.nexovision.communication.NexoTalk;
import eu.brirevel.android.nexovision.model.Category;
import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.ISwitch;
import eu.brirevel.android.nexovision.model.NVModel;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Implements both listener interfaces so that import progress from NexoTalk and check changes from
 * the list adapter reach this instance. It registers with NexoTalk in onCreate and unregisters in
 * onDestroy and on a root-level back press.
 */
public class Resources extends Activity implements NexoTalk.NexoTalkListener
, CheckListAdapter.CheckListAdapterListener
{
	/**
	 * Set in onCreate and returned by getContext, which the handlers, Toasts and posted runnables
	 * use. It is null until the first onCreate runs.
	 */
	private static Context context;

	private static final int list_level_root = 0;
	private static final int list_level_sub = 1;

	/**
	 * Holds list_level_root or list_level_sub. Item clicks use it to decide whether a tap toggles
	 * one row or opens or imports a type, and onCheckChanged uses it to decide when Add is
	 * enabled.
	 */
	private static int list_level;

	private static TextView edit_toplabel1;
	private static TextView edit_toplabel2;

	private static AlertDialog importFinishedDialog;

	private static Button ResourcesButton_Add;
	private static Button ResourcesButton_Import;

	/**
	 * The order of this list is the shared index. A root row position, a key in switches, an index
	 * passed to NexoTalk for import, and the type argument of onImport all refer to the same
	 * entry. For example, index 1 is EL_TYPE_SENSOR everywhere.
	 */
	private static ArrayList<String> types;

	/**
	 * Each type maps to three icon slots. Null slots are skipped when images are added to a new
	 * element.
	 */
	private static TreeMap<String, ArrayList<String>> default_icons;

	/**
	 * "All" has no entry, so adding under it falls back to CATEGORY_AUTOMATION.
	 */
	private static TreeMap<String, String> type_to_category;

	/**
	 * Null while the root list is shown; otherwise it holds the type string of the open sub list.
	 * The Add handler and the back key branch on it.
	 */
	public static String type = null;
	/**
	 * The total number of stored resource names across all checked root rows, recomputed in
	 * onCheckChanged.
	 */
	private static int selected_res_to_add;

	/**
	 * Keyed by type index, with the imported resource names of that type as the value. Because it
	 * is static, it outlives the Activity instance.
	 */
	private static TreeMap<Integer, ArrayList<String> > switches;

	private static CheckListAdapter res_adapter;

	private static ProgressDialog importDialog;

	private static ListView ResourcesList ;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	    context=this;
		
		// Registered before any import can start, so that onImport and onImportEnd reach this
		// instance.
		NexoTalk.addNexoTalkListener(this);
		
	    setContentView(R.layout.resources);
		
		// Navigation always restarts at the root level on each create, even when switches is kept.
		list_level = list_level_root;
		type = null;
		selected_res_to_add = 0;

		// Built once here and shown again by onImportEnd after every import.
		AlertDialog.Builder builder = new AlertDialog.Builder(Resources.this);
		builder.setTitle(Resources.getContext().getString(R.string.ResourcesActivity_ImportFinishedDialog_Title))
		.setMessage(Resources.getContext().getString(R.string.ResourcesActivity_ImportFinishedDialog_Message))
		.setCancelable(true).setPositiveButton(Resources.getContext().getString(R.string.OK), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				importFinishedDialog.dismiss();
			}
		});
		importFinishedDialog = builder.create();

	    final View ResourcesButtonsBar = findViewById(R.id.ResourcesButtonsBar);
		final View Resources_TopLL = findViewById(R.id.Resources_TopLL);
		// Hides the button bar when the root view is much taller than the top layout. For example,
		// a root of 1000 and a layout of 700 give 300*100/1000 = 30 under integer division, and 30
		// > 20 hides the bar.
		Resources_TopLL.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				final int heightDiff = Resources_TopLL.getRootView().getHeight() - Resources_TopLL.getHeight();
				if (heightDiff * 100/Resources_TopLL.getRootView().getHeight() > 20) { // if more than 20% then the keyboard is likely visible
					ResourcesButtonsBar.setVisibility(View.GONE);
				} else {
					ResourcesButtonsBar.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Entry 0 is "All", so real element types start at index 1.
		types = new ArrayList<String>();
		types.add("All");
		types.add(NVModel.EL_TYPE_SENSOR);
		types.add(NVModel.EL_TYPE_ANALOGSENSOR);
		types.add(NVModel.EL_TYPE_PARTITION);
		types.add(NVModel.EL_TYPE_PARTITION_GROUP);
		types.add(NVModel.EL_TYPE_OUTPUT);
		types.add(NVModel.EL_TYPE_OUTPUT_GROUP);
		types.add(NVModel.EL_TYPE_LIGHT);
		types.add(NVModel.EL_TYPE_DIMMER);
		types.add(NVModel.EL_TYPE_LIGHT_GROUP);
		types.add(NVModel.EL_TYPE_ANALOGOUTPUT);
		types.add(NVModel.EL_TYPE_ANALOGOUTPUT_GROUP);
		types.add(NVModel.EL_TYPE_RGBW);
		types.add(NVModel.EL_TYPE_RGBW_GROUP);
		types.add(NVModel.EL_TYPE_BLIND);
		types.add(NVModel.EL_TYPE_BLIND_GROUP);
		types.add(NVModel.EL_TYPE_THERMOMETER);
		types.add(NVModel.EL_TYPE_THERMOSTAT);
		types.add(NVModel.EL_TYPE_THERMOSTAT_GROUP);

	    default_icons = new TreeMap<String, ArrayList<String> >();
	    // new String[3] gives three nulls, so the get(0..2) calls in the Add handler stay in range
	    // for "All" as well.
	    default_icons.put("All",new ArrayList<String>(Arrays.asList(new String[3])));
	    default_icons.put(NVModel.EL_TYPE_SENSOR,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_czujka_on","i_1_3d_czujka_off",null})));
	    default_icons.put(NVModel.EL_TYPE_ANALOGSENSOR,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_czujka_on",null,null})));
	    default_icons.put(NVModel.EL_TYPE_PARTITION,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_partycja5a_arm","i_1_3d_partycja5a_disarm","i_1_3d_partycja5a_alarm"})));
	    default_icons.put(NVModel.EL_TYPE_PARTITION_GROUP,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_partycja5a_arm","i_1_3d_partycja5a_disarm","i_1_3d_partycja5a_alarm"})));
	    default_icons.put(NVModel.EL_TYPE_OUTPUT,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_automatyka_lacznik_on","i_1_3d_automatyka_lacznik_off",null})));
	    default_icons.put(NVModel.EL_TYPE_OUTPUT_GROUP,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_automatyka_lacznik_on","i_1_3d_automatyka_lacznik_off",null})));
	    default_icons.put(NVModel.EL_TYPE_LIGHT,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_zarowka1_on","i_1_3d_zarowka1_off",null})));
	    default_icons.put(NVModel.EL_TYPE_LIGHT_GROUP,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_zarowka1_on","i_1_3d_zarowka1_off",null})));
	    default_icons.put(NVModel.EL_TYPE_DIMMER,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_zarowka2_on","i_1_3d_zarowka2_off",null})));
	    default_icons.put(NVModel.EL_TYPE_ANALOGOUTPUT,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_automatyka_lacznik_on","i_1_3d_automatyka_lacznik_off",null})));
	    default_icons.put(NVModel.EL_TYPE_ANALOGOUTPUT_GROUP,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_automatyka_lacznik_on","i_1_3d_automatyka_lacznik_off",null})));
	    default_icons.put(NVModel.EL_TYPE_RGBW,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_rgbw2_on","i_1_3d_rgbw2_off",null})));
	    default_icons.put(NVModel.EL_TYPE_RGBW_GROUP,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_rgbw2_on","i_1_3d_rgbw2_off",null})));
	    default_icons.put(NVModel.EL_TYPE_BLIND,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_roleta4_up","i_1_3d_roleta4_down","i_1_3d_roleta4_stop"})));
	    default_icons.put(NVModel.EL_TYPE_BLIND_GROUP,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_roleta4_up","i_1_3d_roleta4_down","i_1_3d_roleta4_stop"})));
	    default_icons.put(NVModel.EL_TYPE_THERMOMETER,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_termometr",null,null})));
	    default_icons.put(NVModel.EL_TYPE_THERMOSTAT,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_termostat_on","i_1_3d_termostat_off","i_1_3d_termostat_inactive"})));
	    default_icons.put(NVModel.EL_TYPE_THERMOSTAT_GROUP,new ArrayList<String>(Arrays.asList(new String[] {"i_1_3d_termostat_on","i_1_3d_termostat_off","i_1_3d_termostat_inactive"})));

	    type_to_category = new TreeMap<String, String>();
	    
	    type_to_category.put(NVModel.EL_TYPE_SENSOR, NVModel.CATEGORY_SENSORS);
	    type_to_category.put(NVModel.EL_TYPE_ANALOGSENSOR, NVModel.CATEGORY_SENSORS);
	    type_to_category.put(NVModel.EL_TYPE_PARTITION, NVModel.CATEGORY_ALARM);
	    type_to_category.put(NVModel.EL_TYPE_PARTITION_GROUP, NVModel.CATEGORY_ALARM);
	    type_to_category.put(NVModel.EL_TYPE_OUTPUT, NVModel.CATEGORY_AUTOMATION);
	    type_to_category.put(NVModel.EL_TYPE_OUTPUT_GROUP, NVModel.CATEGORY_AUTOMATION);
	    type_to_category.put(NVModel.EL_TYPE_LIGHT, NVModel.CATEGORY_LIGHT);
	    type_to_category.put(NVModel.EL_TYPE_LIGHT_GROUP, NVModel.CATEGORY_LIGHT);
	    type_to_category.put(NVModel.EL_TYPE_DIMMER, NVModel.CATEGORY_LIGHT);
	    type_to_category.put(NVModel.EL_TYPE_ANALOGOUTPUT, NVModel.CATEGORY_AUTOMATION);
	    type_to_category.put(NVModel.EL_TYPE_ANALOGOUTPUT_GROUP, NVModel.CATEGORY_AUTOMATION);
	    type_to_category.put(NVModel.EL_TYPE_RGBW, NVModel.CATEGORY_LIGHT);
	    type_to_category.put(NVModel.EL_TYPE_RGBW_GROUP, NVModel.CATEGORY_LIGHT);
	    type_to_category.put(NVModel.EL_TYPE_BLIND, NVModel.CATEGORY_BLINDS);
	    type_to_category.put(NVModel.EL_TYPE_BLIND_GROUP, NVModel.CATEGORY_BLINDS);
	    type_to_category.put(NVModel.EL_TYPE_THERMOMETER, NVModel.CATEGORY_THERMOMETERS);
	    type_to_category.put(NVModel.EL_TYPE_THERMOSTAT, NVModel.CATEGORY_CLIMATE);
	    type_to_category.put(NVModel.EL_TYPE_THERMOSTAT_GROUP, NVModel.CATEGORY_CLIMATE);

		// Recreated after a configuration change, the screen keeps the resources imported so far.
		if (getLastNonConfigurationInstance() == null) switches = new TreeMap<Integer, ArrayList<String> >();

	    // Both buttons start disabled; onCheckChanged enables them once rows are checked.
	    ResourcesList = (ListView) findViewById(R.id.ResourcesList);
	    ResourcesButton_Add = (Button) findViewById(R.id.ResourcesButton_Add);
	    ResourcesButton_Add.setEnabled(false);
	    ResourcesButton_Import = (Button) findViewById(R.id.ResourcesButton_Import);
	    ResourcesButton_Import.setEnabled(false);

	    ResourcesButton_Add.setOnClickListener(new View.OnClickListener()
	            {  public void onClick(View v)
	                {
	            		int add_count = 0;
	            		// A null type means the root list is shown. Checked positions are then
	            		// type indexes, and each stored name under them becomes an element.
	            		if (type == null)
	            		{
	            			if (((CheckListAdapter) ResourcesList.getAdapter()).getCheckedItemPositions().size() > 0)
		            		{
			            		SparseBooleanArray checkedList = ((CheckListAdapter) ResourcesList.getAdapter()).getCheckedItemPositions();
	            				int c = 0;
			            		int r = 0;
		            			// When row 0 is checked, only what is stored under key 0 in
		            			// switches is added; the other types' names are added only if
		            			// their own rows are checked.
		            			for (c=0; c< ResourcesList.getAdapter().getCount(); c++)
			            		{
		            				if (checkedList.get(c))
		            				{
		            					ArrayList<String> res = switches.get(c);
		            					if (res != null)
			            				{
		            						for (r=0; r<res.size(); r++)
		            						{
		                    	    			Log.d("Resources","r="+r+" c="+c);
		                		    		    // The element is added to the model at the end of
		                		    		    // each pass, before the next findFirstFreeElementId
		                		    		    // call.
		                		    		    IElement temp_element = NVModel.newElement(types.get(c));
		                		    	        temp_element.setId(NVModel.findFirstFreeElementId());
		                		    	        temp_element.setName(res.get(r));
		                		    	        // A type without a category mapping goes to
		                		    	        // CATEGORY_AUTOMATION. The category is created and
		                		    	        // registered in NVModel the first time it is needed.
		                		    	        String cat = type_to_category.get(types.get(c));
		                		    	        if (cat==null) cat = NVModel.CATEGORY_AUTOMATION;
		                		    	        Category tmp_cat = NVModel.getCategory(cat);
		                		    	        if (tmp_cat == null)
		                		    	        {
		                		    	        	tmp_cat = new Category(cat);
		                		    	        	NVModel.addCategory(tmp_cat);
		                		    	        }
		                		    	        tmp_cat.addElement(temp_element);
		                		    	        // For switch elements the resource name also becomes
		                		    	        // the source, so the name and the source start out
		                		    	        // equal.
		                		    	        if (temp_element instanceof ISwitch)
		                		    	        {
		                			            	ISwitch temp_switch = (ISwitch)temp_element;
		                			            	temp_switch.setSource(res.get(r));
		                		    	        }
		                		    	        ArrayList<String> def_icons = default_icons.get(types.get(c));
		                		    	        // Existing images are cleared, then the non-null
		                		    	        // default slots are added in slot order 0, 1, 2.
		                		    	        temp_element.clearImages();
		                		    	        if (def_icons!=null && def_icons.get(0)!=null) temp_element.addImage(def_icons.get(0));
		                		    	        if (def_icons!=null && def_icons.get(1)!=null) temp_element.addImage(def_icons.get(1));
		                		    	        if (def_icons!=null && def_icons.get(2)!=null) temp_element.addImage(def_icons.get(2));
		                		    	        NVModel.addElement(temp_element);
		                		                add_count++;
		            						}
			            				}
		            				}
			            		}
	            				
		            			// After the loop c equals the adapter's row count, so this return
		            			// fires only when the list has no rows and no name was processed.
		            			if (c == 0 && r == 0) return;
		            			// The count is prefixed to the message, for example "5 : "
		            			// followed by the add-success text.
		            			if (add_count>0) Toast.makeText(Resources.getContext(), add_count+" : " + Resources.getContext().getString(R.string.ResourcesActivity_AddOKMessage), Toast.LENGTH_SHORT).show();
		            			else Toast.makeText(Resources.getContext(), Resources.getContext().getString(R.string.ResourcesActivity_NoAddMessage), Toast.LENGTH_SHORT).show();
		            		}
	            		} else {
		            		// At sub level the row position c indexes the names of the open type,
		            		// which are fetched from switches through types.indexOf(type).
		            		if (((CheckListAdapter) ResourcesList.getAdapter()).getCheckedItemPositions().size() > 0)
		            		{
			            		SparseBooleanArray checkedList = ((CheckListAdapter) ResourcesList.getAdapter()).getCheckedItemPositions();
			            		int c=0;
			            		for (c=0; c< ResourcesList.getAdapter().getCount(); c++)
			            		{
		            				if (checkedList.get(c))
		            				{
		            					ArrayList<String> res = switches.get(types.indexOf(type));
		            					if (res != null)
			            				{
		            		    	        IElement temp_element = NVModel.newElement(type);
		            		    	        temp_element.setId(NVModel.findFirstFreeElementId());
		            		    	        temp_element.setName(res.get(c));
		                		    	        String cat = type_to_category.get(type);
		                		    	        if (cat==null) cat = NVModel.CATEGORY_AUTOMATION;
		                		    	        Category tmp_cat = NVModel.getCategory(cat);
		                		    	        if (tmp_cat == null)
		                		    	        {
		                		    	        	tmp_cat = new Category(cat);
		                		    	        	NVModel.addCategory(tmp_cat);
		                		    	        }		                		    	        tmp_cat.addElement(temp_element);
		            		    	        if (temp_element instanceof ISwitch)
		            		    	        {
		                		            	ISwitch temp_switch = (ISwitch)temp_element;
		                		            	temp_switch.setSource(res.get(c));
		            		    	        }
		            		    	        ArrayList<String> def_icons = default_icons.get(type);
		            		    	        temp_element.clearImages();
		            		    	        if (def_icons!=null && def_icons.get(0)!=null) temp_element.addImage(def_icons.get(0));
		            		    	        if (def_icons!=null && def_icons.get(1)!=null) temp_element.addImage(def_icons.get(1));
		            		    	        if (def_icons!=null && def_icons.get(2)!=null) temp_element.addImage(def_icons.get(2));
		            		    	        NVModel.addElement(temp_element);
		            		    	        add_count++;
		            				    }
		            				}
			            		}
		            			// c ends at the row count, so the Toast is skipped only for an
		            			// empty list.
		            			if (c != 0)
		            			{
		            		    	if (add_count>0) Toast.makeText(Resources.getContext(), add_count+" : " + Resources.getContext().getString(R.string.ResourcesActivity_AddOKMessage), Toast.LENGTH_SHORT).show();
		            				else Toast.makeText(Resources.getContext(), Resources.getContext().getString(R.string.ResourcesActivity_NoAddMessage), Toast.LENGTH_SHORT).show();
		            			}
		            		}
	            		}
	                }
	            });
	    
	    // Acts only when rows are checked and Connection reports a connection. The checked root
	    // positions are collected as type indexes on a new thread kept in NexoVision.MAINC_THR,
	    // which then calls importResources.
	    ResourcesButton_Import.setOnClickListener(new View.OnClickListener()
	            {  public void onClick(View v)
	                {
	            		if (((CheckListAdapter) ResourcesList.getAdapter()).getCheckedItemPositions().size() > 0)
	            		{
		            		if (Connection.isConnected())
		            		{
		            			NexoVision.connectDialog = new ProgressDialog(getContext());
		            		    
		            		    NexoVision.MAINC_THR = new Thread(new Runnable()
		            		    {
		            				public void run()
		            		        {
		            		        	SparseBooleanArray checkedList = ((CheckListAdapter) ResourcesList.getAdapter()).getCheckedItemPositions();
		            		        	ArrayList<Integer> res = new ArrayList<Integer> ();
		            		            for (int c=0;c< ResourcesList.getAdapter().getCount();c++)
		            		            {
		            	    	            if (checkedList.get(c))
		            	    	            {
		            	    	            	res.add(c);
		            	    	            }
		            		            }
		            		        	importResources(res);
		            		        }
		            		    });
		            		    NexoVision.MAINC_THR.start();
		            		}
	            		}
	                }
	            });
	    
        // Builds the root rows. A type that already has imported names gets its count appended,
        // such as a label ending in " (4)" with value "4". When getElementTypeName returns null,
        // the raw type string is shown. The counter i keeps row positions equal to the indexes of
        // types.
        ArrayList<String> labelList = new ArrayList<String>();
        ArrayList<String> valueList = new ArrayList<String>();
		Iterator<String> itrt = types.iterator();
		int i = 0;
		while (itrt.hasNext())
		{
	    	String t = itrt.next();
			if (NVModel.getElementTypeName(context,t) != null)
			{
				if (switches.get(i) != null && switches.get(i).size() > 0)
				{
					labelList.add(NVModel.getElementTypeName(context,t)+" ("+switches.get(i).size()+")");
					valueList.add(""+switches.get(i).size());
				} else {
					labelList.add(NVModel.getElementTypeName(context,t));
					valueList.add(null);
				}
			} else {
				labelList.add(t);
				valueList.add(null);
			}
			i++;
		}
		// The last argument is true only for root lists. The position 0 "select all" handling
		// depends on that flag through firstRowChecksAll.
		res_adapter = new CheckListAdapter (this, labelList, valueList , false, true);
	    // Every adapter built in this class is given this listener, so check changes always reach
	    // onCheckChanged.
	    res_adapter.setCheckListAdapterListener(this);
	    ResourcesList.setAdapter(res_adapter);
	    ResourcesButton_Add.setEnabled(false);
	    // Import is shown only on the root list; the sub lists hide it.
	    ResourcesButton_Import.setVisibility(View.VISIBLE);
	    
	    ResourcesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	    	{
	    		// In a sub list a tap only flips that row's check.
	    		if (list_level == list_level_sub)
	    		{
		    		Boolean checked = res_adapter.checkList.get(position);
		    		res_adapter.checkList.put(position, checked?false:true);
		    		res_adapter.refresh();
	    		} else {
	    		
	    			// Row 0 sets every row to the opposite of row 0's current state, so it checks
	    			// or clears all rows together.
	    			if (position == 0 && res_adapter.firstRowChecksAll)
		    		{
		    			Boolean checked = res_adapter.checkList.get(position);
		    			for (int c=0;c<res_adapter.getCount();c++) res_adapter.checkList.put(c, checked?false:true);
		    			res_adapter.refresh();
		    		} else {
			    		// If the tapped type already has names, its sub list opens. Otherwise only
			    		// that type is imported, and only when both Connection and Communication
			    		// report a connection.
			    		if (switches.get(position) != null && switches.get(position).size() > 0)
			    		{
							type = types.get(position);
							
							// A sub list carries the names with no values and passes false as its
							// last argument.
							res_adapter = new CheckListAdapter (getContext(), switches.get(position), null, false, false);
						    res_adapter.setCheckListAdapterListener(Resources.this);
			            	list_level = list_level_sub;
						    ResourcesList.setAdapter(res_adapter);
						    ResourcesList.invalidate();
						    ResourcesButton_Add.setEnabled(false);
						    // onCheckChanged toggles Import only while it is visible, so it stays
						    // unused at sub level.
						    ResourcesButton_Import.setVisibility(View.INVISIBLE);
			    		} else {
				    		if (Connection.isConnected() && Communication.isConnected())
				    		{
				    			ArrayList<Integer> res = new ArrayList<Integer> ();
				            	res.add(position);
				        		importResources(res);
				    		}
			    		}
		    		}
		    	}
	    	}
	    });
	    
	    // The returned object is not used.
	    getLastNonConfigurationInstance();
	    
	    edit_toplabel1 = (TextView)findViewById(R.id.edit_toplabel1);
	    edit_toplabel2 = (TextView)findViewById(R.id.edit_toplabel2);
	    edit_toplabel1.setText(getString(R.string.ResourcesActivity_TitleLabel));	    
	}
	
	public void onStart()
    {
    	super.onStart();
    }
    
    public static Context getContext()
    {
    	return context;
    }
	
    /**
     * Returning a non-null value lets the recreated Activity see a non-null result in onCreate and
     * keep switches.
     */
    public Object onRetainNonConfigurationInstance()
    {
    	return true;
    }
    
    public void changeTitleLabelProjectName(String projectName)
    {
    	getWindow().setTitle(getString(R.string.APP_NAME)+": "+projectName);
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
    	// Shows the current project file name in the window title each time the screen comes to
    	// the front.
    	changeTitleLabelProjectName(NexoVision.getProjectFileName());
	}
	
	public void onDestroy()
	{
		// Before the screen goes away, the pager's current fragment is reloaded in the background
		// so it can reflect newly added elements.
		NexoVision.refreshCurrFragments(false);
		NexoTalk.removeNexoTalkListener(this);
		
		Fragment frag = NexoVision.mMyPagerAdapter.getFragment(NexoVision.mViewPager.getCurrentItem());
		if (frag != null)
		{
            new AsyncBackgroundLoader (frag,0,1).execute();
        }
		
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
			// Only request code 1 with RESULT_OK is handled, and only the "resId" extra is read.
			case 1:
			{
				switch (resultCode)
	        	{
		        	// The value read from the extras is not stored.
		        	case Activity.RESULT_OK:
		        	{
		                Bundle extras = data.getExtras();
		                if (extras != null)
		                {       	
		                	extras.getInt("resId");
		                }
	        		}
		        }
            }
        }
    }
	
	/**
	 * Matches only by lowercase file suffix, so a name ending in ".PNG" is rejected.
	 */
	class IMGFileFilter implements FileFilter
	{
		@Override
		public boolean accept(File pathname)
		{
			return pathname.getName().endsWith(".png")
					|| pathname.getName().endsWith(".jpg")
					|| pathname.getName().endsWith(".bmp")
					|| pathname.getName().endsWith(".gif")
					;
		}
	}
	
	/**
	 * Can run on the Import button's worker thread or on the UI thread from an item click.
	 * Creating and showing the dialog is therefore posted to NexoVision.handler, and the import is
	 * started right after. onImport and onImportEnd use importDialog, so they expect this posted
	 * runnable to have run first.
	 */
	private void importResources(ArrayList<Integer> indexes)
	{
		NexoVision.handler.post(new Runnable ()
		{
			public void run()
			{
				importDialog = new ProgressDialog (getContext());
				importDialog.setTitle(Resources.getContext().getString(R.string.ResourcesActivity_ImportDialog_Title));
				// Placeholder text until the first onImport call replaces it.
				importDialog.setMessage("?: 0");
				importDialog.show();
			}
		});		
		NexoTalk.startResImport(indexes);
	}
	
	@Override
	public void onImport(final int type, final int iterator)
	{
		NexoVision.handler.post(new Runnable ()
		{
			public void run()
			{
				importDialog.setMessage(NVModel.getElementTypeName(Resources.context,types.get(type))+": "+iterator);
			}
		});
	}

	@Override
	public void onImportEnd(final ArrayList<Integer> indexes)
	{
		// Copies each requested type's names from NexoTalk into switches, replacing any earlier
		// result for that type. This happens before the post, so the rebuilt list sees the new
		// counts.
		for (int t =0; t < indexes.size(); t++)
		{
			switches.put(indexes.get(t), NexoTalk.getImportedResources().get(indexes.get(t)));
		}
		NexoVision.handler.post(new Runnable ()
		{
			public void run()
			{
				importDialog.dismiss();
				importFinishedDialog.show();
				// Only when NexoTalk holds imported data: several requested types rebuild the root
				// list with counts, and exactly one type opens its sub list directly.
				if (NexoTalk.getImportedResources().size() > 0)
				{
					if (indexes.size()!=1)
					{
						type = null;
				        ArrayList<String> labelList = new ArrayList<String>();
				        ArrayList<String> valueList = new ArrayList<String>();
						Iterator<String> itrt = types.iterator();
						int i = 0;
						while (itrt.hasNext())
						{
					    	String t = itrt.next();
							if (NVModel.getElementTypeName(context,t) != null)
							{
								if (switches.get(i) != null && switches.get(i).size() > 0)
								{
									labelList.add(NVModel.getElementTypeName(context,t)+" ("+switches.get(i).size()+")");
									valueList.add(""+switches.get(i).size());
								} else {
									labelList.add(NVModel.getElementTypeName(context,t));
									valueList.add(null);
								}
							} else {
								labelList.add(t);
								valueList.add(null);
							}
							i++;
						}
						res_adapter = new CheckListAdapter (getContext(), labelList, valueList, false, true);
					    res_adapter.setCheckListAdapterListener(Resources.this);
					    ResourcesButton_Add.setEnabled(false);
					    ResourcesButton_Import.setVisibility(View.VISIBLE);
					    list_level = list_level_root;
					    ResourcesList.setAdapter(res_adapter);
					    ResourcesList.invalidate();
					} else {
						// A single requested index is treated like a tap on that type's root row.
						type = types.get(indexes.get(0));
						res_adapter = new CheckListAdapter (getContext(), switches.get(indexes.get(0)), null, false, false);
					    res_adapter.setCheckListAdapterListener(Resources.this);
					    ResourcesButton_Add.setEnabled(false);
					    ResourcesButton_Import.setVisibility(View.INVISIBLE);
					    list_level = list_level_sub;
					    ResourcesList.setAdapter(res_adapter);
					    ResourcesList.invalidate();
					}
				}
				// Waiting for the import and stopping it runs on a separate thread, so the handler
				// thread is not blocked.
				new Thread (new Runnable ()
			    {
					public void run()
					{
						NexoTalk.waitForResImport();
						NexoTalk.stopResImport();
					}
			    }).start();
			}
		});
	}
	
	@Override
	public void onStatusUpdate(IElement el, boolean finish)
	{
	
	}
	
	/**
	 * Only the first back event counts, so a held key acts once.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{  
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount()==0)
	    {  
	    	// In a sub list, back rebuilds the root list and consumes the event by returning true,
	    	// so the Activity stays open.
	    	if (type != null)
	    	{
				type = null;
	            ArrayList<String> labelList = new ArrayList<String>();
	            ArrayList<String> valueList = new ArrayList<String>();
	            Iterator<String> itrt = types.iterator();
	            int i = 0;
	            while (itrt.hasNext())
	            {
	        	    String t = itrt.next();
	                if (NVModel.getElementTypeName(context,t) != null)
	                {
	                    if (switches.get(i) != null && switches.get(i).size() > 0)
	                    {
	                    	labelList.add(NVModel.getElementTypeName(context,t)+" ("+switches.get(i).size()+")");
	                        valueList.add(""+switches.get(i).size());
	                    } else {
	                    	labelList.add(NVModel.getElementTypeName(context,t));
	                        valueList.add(null);
	                    }
	                } else {
		        	    labelList.add(t);
		        	    valueList.add(null);
	                }
	                i++;
	            }
	            res_adapter = new CheckListAdapter(this, labelList, valueList, false, true);
	            res_adapter.setCheckListAdapterListener(this);
	            ResourcesButton_Add.setEnabled(false);
	            ResourcesButton_Import.setVisibility(View.VISIBLE);
	            list_level = list_level_root;
	            ResourcesList.setAdapter(res_adapter);
	            ResourcesList.invalidate();
	            return true;
	    	}
	    	// At root level, any running import is awaited and stopped off the UI thread. The
	    	// listener is then removed, and the default key handling that follows closes the
	    	// screen.
	    	if (Connection.isConnected())
	    	{
				new Thread(new Runnable ()
			    {
					public void run()
					{
						NexoTalk.waitForResImport();
						NexoTalk.stopResImport();
					}
			    }).start();
	    	}	    	
	    	NexoTalk.removeNexoTalkListener(this);
	    } 
	    return super.onKeyDown(keyCode, event);  
	} 

	@Override
	public void onCheckChanged(boolean checked)
	{
		// With nothing checked, both buttons are disabled.
		if (((CheckListAdapter) ResourcesList.getAdapter()).getCheckedItemPositions().size() > 0)
    	{
			if (list_level == list_level_root)
			{
				selected_res_to_add = 0;
				SparseBooleanArray checkedList = ((CheckListAdapter) ResourcesList.getAdapter()).getCheckedItemPositions();
				// Resources of every import so far are looked up by the root row index, which
				// matches their type index. For example, two checked types holding 3 and 5
				// resources give selected_res_to_add = 8.
				for (int c=0;c<ResourcesList.getAdapter().getCount();c++)
	            {
					if (checkedList.get(c))
					{
						if (switches.get(c) != null)
						{
							selected_res_to_add = selected_res_to_add + switches.get(c).size();
						}
					}
	            }
				// At root level, Add is enabled only when the checked types hold at least one
				// stored name. Checked types with nothing imported leave Add disabled.
				if (selected_res_to_add > 0) ResourcesButton_Add.setEnabled(true);
				else ResourcesButton_Add.setEnabled(false);
			} else {
				// In a sub list every row is a name, so any check enables Add.
				ResourcesButton_Add.setEnabled(true);
			}
    		// Import's enabled state follows the checks only while the button is visible, which
    		// means on the root list.
    		if (ResourcesButton_Import.getVisibility() == View.VISIBLE) ResourcesButton_Import.setEnabled(true);
    	} else {
    		ResourcesButton_Add.setEnabled(false);
    		if (ResourcesButton_Import.getVisibility() == View.VISIBLE) ResourcesButton_Import.setEnabled(false);
    	}
	}
	
	@Override
	public void connectionStatus(boolean connected)
	{

	}

}
