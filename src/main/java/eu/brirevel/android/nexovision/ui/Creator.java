/*
 * Provides one form to create, edit and delete model elements through NVModel, with a type
 * spinner, group and category spinners, text fields and up to three state icons. onCreate binds
 * every widget to a static field, wires the listeners, fills Images with three placeholder
 * drawable names and calls loadIcons, then calls editElement when the model has a current element.
 * editElement and loadIcons read those static fields, so they need onCreate to have run first.
 * Each icon slot picks a drawable through IconPicker, and onActivityResult writes the chosen name
 * into Images at the slot recorded on click. Add and Save build an element from the form, put it
 * into its group, its category and the model, and finish; onDestroy then refreshes the calling
 * fragments.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import eu.brirevel.android.nexovision.model.Blind;
import eu.brirevel.android.nexovision.model.Category;
import eu.brirevel.android.nexovision.model.Group;
import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.IPCam;
import eu.brirevel.android.nexovision.model.ISwitch;
import eu.brirevel.android.nexovision.model.Logic;
import eu.brirevel.android.nexovision.model.NVModel;
import eu.brirevel.android.nexovision.model.Thermostat;
import eu.brirevel.android.nexovision.model.VidIP;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class Creator extends Activity
{
	/**
	 * Drawable resource names for the three icon slots, by index 0 to 2. loadIcons, setImage and
	 * getImage index it directly, so it must hold three entries before any of them run; onCreate
	 * adds them before its loadIcons call. Add and Save copy from it only the slots whose
	 * ImageView is enabled.
	 */
	private static ArrayList<String> Images = null; 

	/**
	 * The last created Creator, kept statically so the static methods and the anonymous listeners
	 * can resolve strings and drawables and finish the activity; getContext returns it.
	 */
	private static Context context = null;

	/**
	 * Confirmation dialog for Remove, built once in onCreate; its Yes button removes the model's
	 * current element and closes the form.
	 */
	private static AlertDialog delDialog = null;
	  

    /**
     * Widget handles bound in onCreate and kept static so the static editElement and loadIcons can
     * reach them; they point at the views of the last created Creator.
     */
    private static TextView labelName = null, labelType = null, labelSource = null, labelGroup = null, labelEvent = null, labelAction = null, labelCategory = null,
                            labelMin = null, labelMax = null, labelSizeXY = null, labelSizeXY2 = null, labelReaction = null;
    private static Spinner SpinnerType = null, SpinnerPlaces = null, SpinnerCategories = null;
    private static ImageView icon1 = null, icon2 = null, icon3 = null;
    private static TextView icontxt1 = null, icontxt2 = null, icontxt3 = null; 
    private static EditText EditTextName = null, EditTextSource = null, EditTextEvent = null, EditTextAction = null, EditTextMin = null, EditTextMax = null,
    						EditTextSizeX = null, EditTextSizeY = null, EditTextReaction = null;
    private static TableRow CreatorRow_Name = null, CreatorRow_Type = null, CreatorRow_Category = null, CreatorRow_SizeXY = null, CreatorRow_Source = null, 
    						CreatorRow_Group = null, CreatorRow_Event = null, CreatorRow_Action = null, CreatorRow_Min = null, CreatorRow_Max = null, CreatorRow_InvertLogic = null,
    						CreatorRow_Reaction = null;
    private static CheckBox CheckBox_InvertLogic = null;
    private static Button CreatorButton_Save = null,  CreatorButton_Add = null, CreatorButton_Remove = null;
    /**
     * types_adapter lists the type names; groups_adapter holds group names and is also used by
     * editElement to find a group's position.
     */
    private static ArrayAdapter<String> types_adapter = null;
    private static ArrayAdapter<String> groups_adapter = null, categories_adapter = null;
    private static AlertDialog alertGroup = null;
    private static TextView edit_toplabel1 = null, edit_toplabel2 = null;

    /**
     * currIMGView is the ImageView id of the slot whose icon is being picked and currICONo its
     * index in Images (0, 1 or 2). An icon click sets both before IconPicker starts, and
     * onActivityResult reads them when the pick comes back.
     */
    private static int currIMGView, currICONo;
    
	/**
	 * Element being edited, set by editElement and replaced by the element that Add or Save
	 * writes. Save does nothing while it is null; in onCreate, editElement runs only when NVModel
	 * has a current element.
	 */
	private static IElement CURR_ELEMENT = null;  
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// Stored first, before any listener or static helper calls getContext.
    	context = this; 

        setContentView(R.layout.creator);

        final View CreatorButtonsBar = findViewById(R.id.CreatorButtonsBar);
        final View Creator_TopLL = findViewById(R.id.Creator_TopLL);
        
        // Hide the button bar while the soft keyboard takes up the screen
        Creator_TopLL.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
             @Override
             public void onGlobalLayout() {
            	 // Height the root view has beyond this layout, which grows when the soft keyboard
            	 // shrinks the content area.
            	 int heightDiff = Creator_TopLL.getRootView().getHeight() - Creator_TopLL.getHeight();
             	// Integer math on the gap as a percentage of root height: a root of 1920 px with
             	// content of 1200 px gives 720*100/1920 = 37, above 20, so the bar goes; content
             	// of 1800 px gives 120*100/1920 = 6, so the bar stays.
             	if (heightDiff*100/Creator_TopLL.getRootView().getHeight() > 20) {
             		CreatorButtonsBar.setVisibility(View.GONE);
             	} else {
             		CreatorButtonsBar.setVisibility(View.VISIBLE);
             	}
             }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed with Back or by tapping outside, so the user must answer
        // Yes or No.
        builder.setMessage(R.string.CreatorActivity_RemoveSWDialog_Question)
               .setCancelable(false)
               .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // Removes the element the model marks as current, the same one onCreate
                	   // passed to editElement, then closes the form without saving.
                	   NVModel.removeElement(NVModel.CURR_ELEMENT);
                	   ((Activity)context).finish();
                   }
               })
               .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        
        delDialog = builder.create();


        icon1 = (ImageView)findViewById(R.id.ImageViewCR01);
        icon2 = (ImageView)findViewById(R.id.ImageViewCR02);
        icon3 = (ImageView)findViewById(R.id.ImageViewCR03);
        icontxt1 = (TextView)findViewById(R.id.TextViewCRI01);
        icontxt2 = (TextView)findViewById(R.id.TextViewCRI02);
        icontxt3 = (TextView)findViewById(R.id.TextViewCRI03);
        
        CreatorRow_Type = (TableRow)findViewById(R.id.CreatorRow_Type);
        CreatorRow_Name = (TableRow)findViewById(R.id.CreatorRow_Name);
        CreatorRow_Source = (TableRow)findViewById(R.id.CreatorRow_Source);
        CreatorRow_SizeXY = (TableRow)findViewById(R.id.CreatorRow_SizeXY);
        CreatorRow_Group = (TableRow)findViewById(R.id.CreatorRow_Group);
        CreatorRow_Category = (TableRow)findViewById(R.id.CreatorRow_Category);
        CreatorRow_InvertLogic = (TableRow)findViewById(R.id.CreatorRow_InvertLogic);
        CreatorRow_Event = (TableRow)findViewById(R.id.CreatorRow_Event);
        CreatorRow_Action = (TableRow)findViewById(R.id.CreatorRow_Action);
        CreatorRow_Min = (TableRow)findViewById(R.id.CreatorRow_Min);
        CreatorRow_Max = (TableRow)findViewById(R.id.CreatorRow_Max);

        labelType = (TextView)findViewById(R.id.TextViewCR01);
        labelName = (TextView)findViewById(R.id.TextViewCR02);
        labelSource = (TextView)findViewById(R.id.TextViewCR03);
        labelGroup = (TextView)findViewById(R.id.TextViewCR04);
        labelCategory = (TextView)findViewById(R.id.TextViewCR_Category);
        labelEvent = (TextView)findViewById(R.id.TextViewCR05);
        labelAction = (TextView)findViewById(R.id.TextViewCR07);
        labelMin = (TextView)findViewById(R.id.TextViewCR08);
        labelMax = (TextView)findViewById(R.id.TextViewCR09);
        labelSizeXY = (TextView)findViewById(R.id.TextViewCR10);
        labelSizeXY2 = (TextView)findViewById(R.id.TextViewCR11);
        


        SpinnerType = (Spinner)findViewById(R.id.SpinnerCR01);
        EditTextName = (EditText)findViewById(R.id.EditTextCR02);
        EditTextSource = (EditText)findViewById(R.id.EditTextCR03);
        SpinnerPlaces = (Spinner)findViewById(R.id.SpinnerCR04);
        SpinnerCategories = (Spinner)findViewById(R.id.SpinnerCR_Category);
        CheckBox_InvertLogic = (CheckBox)findViewById(R.id.CheckBoxCR01);
        EditTextEvent = (EditText)findViewById(R.id.EditTextCR05);
        EditTextAction = (EditText)findViewById(R.id.EditTextCR07);
        EditTextMin = (EditText)findViewById(R.id.EditTextCR08);
        EditTextMax = (EditText)findViewById(R.id.EditTextCR09);
        EditTextSizeX = (EditText)findViewById(R.id.EditTextCR10);
        EditTextSizeY = (EditText)findViewById(R.id.EditTextCR11);

        CreatorButton_Save = (Button)findViewById(R.id.CreatorButton_Save);
        CreatorButton_Add = (Button)findViewById(R.id.CreatorButton_Add);
        CreatorButton_Remove = (Button)findViewById(R.id.CreatorButton_Remove);
        
        // Rows used only by some types start hidden; the type spinner's listener and editElement
        // show them as the chosen type needs.
        CreatorRow_InvertLogic.setVisibility(View.GONE);
        CreatorRow_SizeXY.setVisibility(View.GONE);
        CreatorRow_Event.setVisibility(View.GONE);
        CreatorRow_Action.setVisibility(View.GONE);
        CreatorRow_Min.setVisibility(View.GONE);
        CreatorRow_Max.setVisibility(View.GONE);
        

        CreatorButton_Save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Save applies only in edit mode; with no element loaded the click does nothing,
				// and onCreate keeps the button disabled then.
				if(CURR_ELEMENT != null) {
	    			// The form is checked against the type now selected in the spinner, which may
	    			// differ from the stored element's type, so Save can change an element's type.
	    			if (checkForm(NVModel.getElementTypes().get(SpinnerType.getSelectedItemPosition()))) { 
	    				// An empty name gets the same form error message as a failed checkForm.
	    				if (EditTextName.getText().toString() != null && !EditTextName.getText().toString().equals("")) {
	    					// A name used by another element is rejected, but keeping the
	    					// element's own name passes, because the map then returns this same
	    					// element.
	    					if (NVModel.getElementsMap().containsKey(EditTextName.getText().toString()) && NVModel.getElementsMap().get(EditTextName.getText().toString()) != CURR_ELEMENT) {
	    						Toast.makeText(getContext(), getContext().getString(R.string.CreatorActivity_SaveErrMessage), Toast.LENGTH_LONG).show();
	    					} else {
	    						// Save does not alter the stored element; it builds a fresh one of
	    						// the selected type and fills it from the form.
	    						IElement temp_element = NVModel.newElement(NVModel.getElementTypes().get(SpinnerType.getSelectedItemPosition()));
	    						
	    						// Each enabled slot's image name is stored under its state index
	    						// 0, 1 or 2; disabled slots are not set here.
	    						if(icon1.isEnabled())
	    							temp_element.setImageForState(0, getImage(0));
	    						if(icon2.isEnabled())
	    							temp_element.setImageForState(1, getImage(1));
	    						if(icon3.isEnabled())
	    							temp_element.setImageForState(2, getImage(2));
	    					
	    						// The old element leaves the model before the new one takes its
	    						// id, so the id is reused instead of a new one being allocated.
	    						NVModel.removeElement(CURR_ELEMENT);
	    						temp_element.setId(CURR_ELEMENT.getId());
	    						
	    						temp_element.setName(EditTextName.getText().toString());

	    						Group tmp_grp = null;
	    				    	// The group comes from the selected place name; when the model has
	    				    	// no group of that name it is created and fetched again, so
	    				    	// tmp_grp is not null when the element is added. With no selection
	    				    	// the element joins no group.
	    				    	if(SpinnerPlaces.getSelectedItem() != null) { 
	    				    		tmp_grp = NVModel.getGroup((String) SpinnerPlaces.getSelectedItem());
	    				    		if(tmp_grp == null) {
	    				    			NVModel.addGroup(new Group((String) SpinnerPlaces.getSelectedItem()));
	    				       			tmp_grp = NVModel.getGroup((String) SpinnerPlaces.getSelectedItem());
	    				    		}
	    				    		tmp_grp.addElement(temp_element);
	    				    	}				    	
	    				    	
	    				    	// The category spinner shows titles but its position indexes the
	    				    	// names list, so both NVModel lists must share one order; a
	    				    	// missing category is created and added under that name.
	    				    	Category tmp_cat = NVModel.getCategory(NVModel.getCategoriesNames().get(SpinnerCategories.getSelectedItemPosition()));
	    				    	if(tmp_cat == null) { 
    				    			tmp_cat = new Category(NVModel.getCategoriesNames().get(SpinnerCategories.getSelectedItemPosition()));
    				    			NVModel.addCategory(tmp_cat);
	    				    	}				    	
	    				    	tmp_cat.addElement(temp_element);

	    				    	// Switches store the source as typed; cameras and video phones
	    				    	// store it Uri-encoded, so "a b" is kept as "a%20b", and
	    				    	// editElement decodes it again for display.
	    				    	if(temp_element instanceof ISwitch) {
		    						ISwitch temp_switch = (ISwitch)temp_element;
		    						temp_switch.setSource(EditTextSource.getText().toString());
		    					} else if(temp_element instanceof IPCam) {
		    						final IPCam EL_CAMERA = (IPCam)temp_element;
		    						
		    						EL_CAMERA.setSource(Uri.encode(EditTextSource.getText().toString()));

		    						// An empty size field gives 0, so leaving both blank stores
		    						// Point(0, 0).
		    						int x = 0, y = 0;
		    						if (EditTextSizeX.getText().toString() != null && EditTextSizeX.getText().toString().length() > 0)
		    							x = Integer.parseInt(EditTextSizeX.getText().toString());
		    						if (EditTextSizeY.getText().toString() != null && EditTextSizeY.getText().toString().length() > 0)
		    							y = Integer.parseInt(EditTextSizeY.getText().toString());
		    							
		    						EL_CAMERA.setSize(new Point(x, y));
		    					} else if(temp_element instanceof VidIP) {
		    						final VidIP EL_VIDEOPHONE = (VidIP)temp_element;
		    						
		    						EL_VIDEOPHONE.setSource(Uri.encode(EditTextSource.getText().toString()));
		    						
		    						// Same size handling as for cameras: a blank field gives 0.
		    						int x = 0, y = 0;
		    						if (EditTextSizeX.getText().toString() != null && EditTextSizeX.getText().toString().length() > 0)
		    							x = Integer.parseInt(EditTextSizeX.getText().toString());
		    						if (EditTextSizeY.getText().toString() != null && EditTextSizeY.getText().toString().length() > 0)
		    							y = Integer.parseInt(EditTextSizeY.getText().toString());
		    							
		    						EL_VIDEOPHONE.setSize(new Point(x, y));
		    					} else if(temp_element instanceof Logic) {
		    						final Logic SW_LOGIC = (Logic)temp_element;
		    						
		    						// Event and action text are stored exactly as typed; checkForm
		    						// accepts them empty.
		    						SW_LOGIC.setEvent(EditTextEvent.getText().toString());
		    						SW_LOGIC.setAction(EditTextAction.getText().toString());
		    					} 
	    					
		    					// A second chain, not an else of the one above, so an element
		    					// already given a source there can still take min and max or the
		    					// inverted flag here.
		    					if(temp_element instanceof Thermostat) {
		    						final Thermostat SW_THERMOSTAT = (Thermostat)temp_element;
		    						
		    						// checkForm has already matched both fields against a number
		    						// pattern for thermostats, so text such as "-.5" or "21."
		    						// reaches parseFloat and becomes -0.5 or 21.0.
		    						SW_THERMOSTAT.setMin(Float.parseFloat(EditTextMin.getText().toString()));
		    						SW_THERMOSTAT.setMax(Float.parseFloat(EditTextMax.getText().toString()));
		    					} else if(temp_element instanceof Blind) {
		    						final Blind SW_BLIND = (Blind)temp_element;
		    						
		    						SW_BLIND.setInvertedLogic(CheckBox_InvertLogic.isChecked());
		    					}
	    						
						    	// The new element joins the model only after its group and
						    	// category hold it and all its fields are set.
						    	NVModel.addElement(temp_element);
						    	
						    	// Points the static current element at the saved copy before the
						    	// activity finishes.
						    	CURR_ELEMENT = temp_element;
	    				       	Toast.makeText(getContext(), getContext().getString(R.string.CreatorActivity_SaveOKMessage), Toast.LENGTH_SHORT).show();
	    						((Activity)context).finish();
	    					}		
	    				} else {
	    					Toast.makeText(getContext(), getContext().getString(R.string.CreatorActivity_FormErrMessage), Toast.LENGTH_LONG).show();
	    				}
	    			} else {
	    				Toast.makeText(getContext(), getContext().getString(R.string.CreatorActivity_FormErrMessage), Toast.LENGTH_LONG).show();
	    			}
				}
			}
	    	
        }); 
        CreatorButton_Add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

    			// Add runs the same form and name checks as Save, but any element already holding
    			// the name blocks it, with no exception for an element being edited.
    			if (checkForm(NVModel.getElementTypes().get(SpinnerType.getSelectedItemPosition()))) { 
    				if (EditTextName.getText().toString() != null && !EditTextName.getText().toString().equals("")) {
    					if (NVModel.getElementsMap().containsKey(EditTextName.getText().toString())) {
    						Toast.makeText(getContext(), getContext().getString(R.string.CreatorActivity_AddErrMessage), Toast.LENGTH_LONG).show();
    					} else {
    						IElement temp_element = NVModel.newElement(NVModel.getElementTypes().get(SpinnerType.getSelectedItemPosition()));
    						// A new element gets the first id the model reports as free, never the
    						// id of an element loaded for editing.
    						temp_element.setId(NVModel.findFirstFreeElementId());
    						temp_element.setName(EditTextName.getText().toString());
    						
    						Group tmp_grp = null;
    				    	if(SpinnerPlaces.getSelectedItem() != null) { 
    				    		tmp_grp = NVModel.getGroup((String) SpinnerPlaces.getSelectedItem());
    				    		if(tmp_grp == null) {
    				    			NVModel.addGroup(new Group((String) SpinnerPlaces.getSelectedItem()));
    				       			tmp_grp = NVModel.getGroup((String) SpinnerPlaces.getSelectedItem());
    				    		}
    				    		tmp_grp.addElement(temp_element);
    				    	}			

    				    	// Category lookup and creation work as in Save, by spinner position
    				    	// into the names list.
    				    	Category tmp_cat = NVModel.getCategory(NVModel.getCategoriesNames().get(SpinnerCategories.getSelectedItemPosition()));
    				    	if(tmp_cat == null) { 
	    				    	tmp_cat = new Category(NVModel.getCategoriesNames().get(SpinnerCategories.getSelectedItemPosition()));
	    				    	NVModel.addCategory(tmp_cat);
    				    	}				    	
    				    	tmp_cat.addElement(temp_element);
    				    	
    				    	// Fields are copied by type as in Save: raw source for switches,
    				    	// encoded source and size for cameras and video phones, event and
    				    	// action for logic.
    				    	if(temp_element instanceof ISwitch) {
	    						((ISwitch)temp_element).setSource(EditTextSource.getText().toString());
	    					} else if(temp_element instanceof IPCam) {
	    						((IPCam)temp_element).setSource(Uri.encode(EditTextSource.getText().toString()));
	    						
	    						int x = 0, y = 0;
	    						if (EditTextSizeX.getText().toString() != null && EditTextSizeX.getText().toString().length() > 0)
	    							x = Integer.parseInt(EditTextSizeX.getText().toString());
	    						if (EditTextSizeY.getText().toString() != null && EditTextSizeY.getText().toString().length() > 0)
	    							y = Integer.parseInt(EditTextSizeY.getText().toString());
	    							
	    						((IPCam)temp_element).setSize(new Point(x, y));
	    					} else if(temp_element instanceof VidIP) {
	    						((VidIP)temp_element).setSource(Uri.encode(EditTextSource.getText().toString()));
	    						
	    						int x = 0, y = 0;
	    						if (EditTextSizeX.getText().toString() != null && EditTextSizeX.getText().toString().length() > 0)
	    							x = Integer.parseInt(EditTextSizeX.getText().toString());
	    						if (EditTextSizeY.getText().toString() != null && EditTextSizeY.getText().toString().length() > 0)
	    							y = Integer.parseInt(EditTextSizeY.getText().toString());
	    							
	    						((VidIP)temp_element).setSize(new Point(x, y));
	    					} else if(temp_element instanceof Logic) {
	    						final Logic SW_LOGIC = (Logic)temp_element;
	    						
	    						SW_LOGIC.setEvent(EditTextEvent.getText().toString());
	    						SW_LOGIC.setAction(EditTextAction.getText().toString());
	    					} 
    					
	    					// As in Save, this second chain can add min and max or the inverted
	    					// flag on top of the fields set above.
	    					if(temp_element instanceof Thermostat) {
	    						final Thermostat SW_THERMOSTAT = (Thermostat)temp_element;
	    						
	    						SW_THERMOSTAT.setMin(Float.parseFloat(EditTextMin.getText().toString()));
	    						SW_THERMOSTAT.setMax(Float.parseFloat(EditTextMax.getText().toString()));
	    					} else if(temp_element instanceof Blind) {
	    						final Blind SW_BLIND = (Blind)temp_element;
	    						
	    						SW_BLIND.setInvertedLogic(CheckBox_InvertLogic.isChecked());
	    					}
 				    	
    						// Unlike Save, images are appended in slot order after clearing, so
    						// the element's list holds one name per enabled slot: three for a
    						// blind, two for a light, one for a thermometer.
    						temp_element.clearImages();
	    					if(icon1.isEnabled())
    							temp_element.addImage(getImage(0));
	    					if(icon2.isEnabled())
    							temp_element.addImage(getImage(1));
	    					if(icon3.isEnabled())
    							temp_element.addImage(getImage(2));
    						
    				    	// Registered with the model last, as in Save.
    				    	NVModel.addElement(temp_element);
					       	Toast.makeText(getContext(), getContext().getString(R.string.CreatorActivity_AddOKMessage), Toast.LENGTH_SHORT).show();

    				       	CURR_ELEMENT = temp_element;
    	    				
    				       	// Enables Save for the element just added, although the activity
    				       	// finishes right after.
    				       	CreatorButton_Save.setEnabled(true);
    	    				
    	    				((Activity)context).finish();
    					}		
    				} else {
    					Toast.makeText(getContext(), getContext().getString(R.string.CreatorActivity_FormErrMessage), Toast.LENGTH_LONG).show();
    				}
    			} else {
    				Toast.makeText(getContext(), getContext().getString(R.string.CreatorActivity_FormErrMessage), Toast.LENGTH_LONG).show();
    			}
			}
	    	
        }); 
        
        CreatorButton_Remove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        if ( delDialog != null )
		        	delDialog.show();
			}
	    	
        }); 
        
        // The spinner shows localized type names while the listeners map its position into
        // getElementTypes, so both lists must keep the same order and length.
        types_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, NVModel.getElementTypeNames(getContext()));

        types_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinnerType.setAdapter(types_adapter);
        SpinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterview, View view, int position, long id) {
				// Keeps the position inside the list of names before it is used as an index into
				// getElementTypes.
				if (position < NVModel.getElementTypeNames(getContext()).size()) {
					String Type = NVModel.getElementTypes().get(position);
					
					// State names are string resource ids; only as many labels as there are states
					// are rewritten, so a label beyond that keeps its previous text.
					ArrayList<Integer> States = NVModel.getElementStateNames(Type);
					
					if(States.size() > 0) 
						icontxt1.setText(getContext().getString(States.get(0)));
					if(States.size() > 1)
						icontxt2.setText(getContext().getString(States.get(1)));
					if(States.size() > 2)
						icontxt3.setText(getContext().getString(States.get(2)));
					
					// Types with three states show all three icon slots, the next lists two slots
					// and the last one slot; a type in none of the lists leaves the slots as they
					// were. A slot's enabled flag decides whether Add and Save store its image.
					if(Type.equals(NVModel.EL_TYPE_BLIND) || Type.equals(NVModel.EL_TYPE_PARTITION) || Type.equals(NVModel.EL_TYPE_THERMOSTAT)) {
						icon1.setEnabled(true);
						icon1.setVisibility(View.VISIBLE);
						icon2.setEnabled(true);
						icon2.setVisibility(View.VISIBLE);
						icon3.setEnabled(true);
						icon3.setVisibility(View.VISIBLE);
						
						icontxt1.setEnabled(true);
						icontxt1.setVisibility(View.VISIBLE);
						icontxt2.setEnabled(true);
						icontxt2.setVisibility(View.VISIBLE);
						icontxt3.setEnabled(true);
						icontxt3.setVisibility(View.VISIBLE);
					} else if(Type.equals(NVModel.EL_TYPE_OUTPUT) || Type.equals(NVModel.EL_TYPE_LIGHT) || Type.equals(NVModel.EL_TYPE_DIMMER) || Type.equals(NVModel.EL_TYPE_SENSOR) || Type.equals(NVModel.EL_TYPE_LOGIC) || Type.equals(NVModel.EL_TYPE_RGBW) || Type.equals(NVModel.EL_TYPE_ANALOGOUTPUT)) {
		    				icon1.setEnabled(true);
		    				icon1.setVisibility(View.VISIBLE);
		    				icon2.setEnabled(true);
		    				icon2.setVisibility(View.VISIBLE);
		    				icon3.setEnabled(false);
		    				icon3.setVisibility(View.INVISIBLE);
		    				
		    				icontxt1.setEnabled(true);
		    				icontxt1.setVisibility(View.VISIBLE);
		    				icontxt2.setEnabled(true);
		    				icontxt2.setVisibility(View.VISIBLE);
		    				icontxt3.setEnabled(false);
		    				icontxt3.setVisibility(View.INVISIBLE);
	    			} else if(Type.equals(NVModel.EL_TYPE_THERMOMETER) || Type.equals(NVModel.EL_TYPE_ANALOGSENSOR) || Type.equals(NVModel.EL_TYPE_CAMERA) || Type.equals(NVModel.EL_TYPE_VIDEOPHONE)) {
	    				icon1.setEnabled(true);
	    				icon1.setVisibility(View.VISIBLE);
	    				icon2.setEnabled(false);
	    				icon2.setVisibility(View.INVISIBLE);
	    				icon3.setEnabled(false);
	    				icon3.setVisibility(View.INVISIBLE);
	    				
	    				icontxt1.setEnabled(true);
	    				icontxt1.setVisibility(View.VISIBLE);
	    				icontxt2.setEnabled(false);
	    				icontxt2.setVisibility(View.INVISIBLE);
	    				icontxt3.setEnabled(false);
	    				icontxt3.setVisibility(View.INVISIBLE);
	    			}
					
					// Blinds add the invert-logic checkbox and keep the source row.
					if(Type.equals(NVModel.EL_TYPE_BLIND)) {
						CreatorRow_InvertLogic.setVisibility(View.VISIBLE);
						CreatorRow_Source.setVisibility(View.VISIBLE);
						CreatorRow_SizeXY.setVisibility(View.GONE);
						CreatorRow_Event.setVisibility(View.GONE);
						CreatorRow_Action.setVisibility(View.GONE);
						CreatorRow_Min.setVisibility(View.GONE);
						CreatorRow_Max.setVisibility(View.GONE);
					} else if(Type.equals(NVModel.EL_TYPE_THERMOSTAT)) {
						CreatorRow_InvertLogic.setVisibility(View.GONE);
						CreatorRow_Source.setVisibility(View.VISIBLE);
						CreatorRow_SizeXY.setVisibility(View.GONE);
						CreatorRow_Event.setVisibility(View.GONE);
						CreatorRow_Action.setVisibility(View.GONE);
						CreatorRow_Min.setVisibility(View.VISIBLE);
						CreatorRow_Max.setVisibility(View.VISIBLE);
					} else if (Type.equals(NVModel.EL_TYPE_LOGIC)) {
						CreatorRow_InvertLogic.setVisibility(View.GONE);
						CreatorRow_Source.setVisibility(View.GONE);
						CreatorRow_SizeXY.setVisibility(View.GONE);
						CreatorRow_Event.setVisibility(View.VISIBLE);
						CreatorRow_Action.setVisibility(View.VISIBLE);
					} else if (Type.equals(NVModel.EL_TYPE_CAMERA) || Type.equals(NVModel.EL_TYPE_VIDEOPHONE)) {
						CreatorRow_InvertLogic.setVisibility(View.GONE);
						CreatorRow_Source.setVisibility(View.VISIBLE);
						CreatorRow_SizeXY.setVisibility(View.VISIBLE);
						CreatorRow_Event.setVisibility(View.GONE);
						CreatorRow_Action.setVisibility(View.GONE);
						CreatorRow_Min.setVisibility(View.GONE);
						CreatorRow_Max.setVisibility(View.GONE);
					} else {
						CreatorRow_InvertLogic.setVisibility(View.GONE);
						CreatorRow_Source.setVisibility(View.VISIBLE);
						CreatorRow_SizeXY.setVisibility(View.GONE);
						CreatorRow_Event.setVisibility(View.GONE);
						CreatorRow_Action.setVisibility(View.GONE);
						CreatorRow_Min.setVisibility(View.GONE);
						CreatorRow_Max.setVisibility(View.GONE);
					}
			    	
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterview) {
			}
        	
        });
        // The places list holds group names; when the pager's current fragment is a RoomFragment,
        // the group it names is preselected.
        groups_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, NVModel.getGroupsNames());
        groups_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinnerPlaces.setAdapter(groups_adapter);
        if(NexoVision.getCurrFragment() != null && NexoVision.getCurrFragment() instanceof RoomFragment)
        {
        	SpinnerPlaces.setSelection(groups_adapter.getPosition(((RoomFragment)NexoVision.getCurrFragment()).GroupName));
        }
        
        // Titles are shown, but the selection is set by index into the names list, relying on both
        // lists sharing order; without a TypeFragment the automation category is chosen.
        categories_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, NVModel.getCategoriesTitles(getContext()));
        categories_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinnerCategories.setAdapter(categories_adapter);
        if(NexoVision.getCurrFragment() != null && NexoVision.getCurrFragment() instanceof TypeFragment)
        	SpinnerCategories.setSelection(NVModel.getCategoriesNames().indexOf(((TypeFragment)NexoVision.getCurrFragment()).TypeName));  
        else
        	SpinnerCategories.setSelection(NVModel.getCategoriesNames().indexOf(NVModel.CATEGORY_AUTOMATION));

        findViewById(R.id.ImageViewCR01).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	        	// Records which slot the picker result belongs to: the view to redraw and its
	        	// index in Images.
	        	currIMGView = R.id.ImageViewCR01;
	        	currICONo = 0;
	    		// An odd IconPicker style is stepped down to the even one below it before the
	    		// picker opens, so style 3 becomes 2 and style 2 stays 2.
	    		if(IconPicker.getSelectedStyle() % 2 == 1) {
	    			IconPicker.setSelectedStyle(IconPicker.getSelectedStyle()-1);
	    		}
	    		// FLAG_ACTIVITY_CLEAR_TOP means that if an IconPicker is already in the task, the
	    		// activities above it are closed instead of another copy being stacked.
	    		Intent intent = new Intent().setClass(NexoVision.getContext(), IconPicker.class);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		// Request code 1 is the case onActivityResult handles.
	    		startActivityForResult(intent, 1);
			}
	    	
        });
        findViewById(R.id.ImageViewCR02).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	        	currIMGView = R.id.ImageViewCR02;
	        	currICONo = 1;
	    		if(IconPicker.getSelectedStyle() % 2 == 1) {
	    			IconPicker.setSelectedStyle(IconPicker.getSelectedStyle()-1);
	    		}
	    		Intent intent = new Intent().setClass(NexoVision.getContext(), IconPicker.class);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivityForResult(intent, 1);
			}
	    	
        });
        findViewById(R.id.ImageViewCR03).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	        	currIMGView = R.id.ImageViewCR03;
	        	currICONo = 2;
	    		if(IconPicker.getSelectedStyle() % 2 == 1) {
	    			IconPicker.setSelectedStyle(IconPicker.getSelectedStyle()-1);
	    		}
	    		Intent intent = new Intent().setClass(NexoVision.getContext(), IconPicker.class);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivityForResult(intent, 1);
			}
	    	
        });
        // On a fresh start the pick target resets to the first slot; after a configuration change
        // the retained object is non-null and the static fields keep the slot in progress.
        if ( getLastNonConfigurationInstance() == null ) {
        	currIMGView = R.id.ImageViewCR01;
        	currICONo = 0;
        }

        // Three placeholder names fill every slot so loadIcons and setImage can index 0 to 2;
        // editElement later overwrites them with the element's own images where those resolve.
        Images = new ArrayList<String>(3);
        addImage("i_1_3d_unknown");
        addImage("i_1_3d_unknown");
        addImage("i_1_3d_unknown");

        // With both arguments null this resets the form to the first type and shows the
        // placeholders, before editElement, if called, loads real values.
        loadIcons(null, null);
		
        edit_toplabel1 = (TextView)findViewById(R.id.edit_toplabel1);
        edit_toplabel2 = (TextView)findViewById(R.id.edit_toplabel2);

		// Edit mode loads the model's current element into the form. Save and Remove stay disabled
		// for a new element, which leaves only Add.
		if ( NVModel.CURR_ELEMENT != null ) {
			editElement(NVModel.CURR_ELEMENT);

    		edit_toplabel1.setText( getString(R.string.CreatorActivity_TitleLabel_Edit) );
    		edit_toplabel2.setText( NVModel.CURR_ELEMENT.getName() );
    		
		    CreatorButton_Save.setEnabled(true); 			
		} else {
    		edit_toplabel1.setText( getString(R.string.CreatorActivity_TitleLabel_New) );
			CreatorButton_Save.setEnabled(false); 
			CreatorButton_Remove.setEnabled(false);
		}

    }


    @Override
    public void onStart() {
    	super.onStart();
    }
	
	/**
	 * Fills the form from el and makes it the element that Save replaces. It needs onCreate to
	 * have bound the views, filled Images and built groups_adapter. Icons load first so slot state
	 * and Images match the element before the type spinner, text fields and rows are set.
	 */
	public static void editElement(IElement el) {
		CURR_ELEMENT = el;
		
        loadIcons(CURR_ELEMENT, null);
		
		// A type missing from getElementTypes leaves the spinner where it was.
		if(NVModel.getElementTypes().indexOf(CURR_ELEMENT.getType()) >= 0)
			SpinnerType.setSelection(NVModel.getElementTypes().indexOf(CURR_ELEMENT.getType()));
		
		EditTextName.setText( CURR_ELEMENT.getName() );
		// Switches show their source raw; cameras and video phones decode it and show width and
		// height; any other element gets blank source and size fields with both rows hidden.
		if(CURR_ELEMENT instanceof ISwitch) {
			EditTextSource.setText( ((ISwitch)CURR_ELEMENT).getSource() );
			CreatorRow_Source.setVisibility(View.VISIBLE);
		} else if(CURR_ELEMENT instanceof IPCam) {
			EditTextSource.setText( Uri.decode(((IPCam)CURR_ELEMENT).getSource()) );
			CreatorRow_Source.setVisibility(View.VISIBLE);
			EditTextSizeX.setText( ((IPCam)CURR_ELEMENT).getSize().x+"" );
			EditTextSizeY.setText( ((IPCam)CURR_ELEMENT).getSize().y+"" );
			CreatorRow_SizeXY.setVisibility(View.VISIBLE);
		} else if(CURR_ELEMENT instanceof VidIP) {
			EditTextSource.setText( Uri.decode(((VidIP)CURR_ELEMENT).getSource()) );
			CreatorRow_Source.setVisibility(View.VISIBLE);
			EditTextSizeX.setText( ((VidIP)CURR_ELEMENT).getSize().x+"" );
			EditTextSizeY.setText( ((VidIP)CURR_ELEMENT).getSize().y+"" );
			CreatorRow_SizeXY.setVisibility(View.VISIBLE);
		} else {
			EditTextSource.setText( "" );
			CreatorRow_Source.setVisibility(View.GONE);
			EditTextSizeX.setText( "" );
			EditTextSizeY.setText( "" );
			CreatorRow_SizeXY.setVisibility(View.GONE);
		}
		
		// Only the first group and the first category holding the element's id are selected, and
		// only if there is one.
		if(NVModel.getGroupsByElementId(CURR_ELEMENT.getId()).size() > 0 && NVModel.getGroupsByElementId(CURR_ELEMENT.getId()).get(0) != null)
			SpinnerPlaces.setSelection( groups_adapter.getPosition(NVModel.getGroupsByElementId(CURR_ELEMENT.getId()).get(0).getName()) );
		
		if(NVModel.getCategoriesByElementId(CURR_ELEMENT.getId()).size() > 0 && NVModel.getCategoriesByElementId(CURR_ELEMENT.getId()).get(0) != null)
			SpinnerCategories.setSelection( NVModel.getCategoriesNames().indexOf(NVModel.getCategoriesByElementId(CURR_ELEMENT.getId()).get(0).getName()) );
		
		// Each type shows only its own extra rows; the last branch clears and hides all of them.
		if(CURR_ELEMENT instanceof Logic) {
			CreatorRow_Event.setVisibility(View.VISIBLE);
			CreatorRow_Action.setVisibility(View.VISIBLE);
			EditTextEvent.setText( ((Logic)CURR_ELEMENT).getEvent() );
			EditTextAction.setText( ((Logic)CURR_ELEMENT).getAction() );
		} else if(CURR_ELEMENT instanceof Thermostat) {
			CreatorRow_Min.setVisibility(View.VISIBLE);
			CreatorRow_Max.setVisibility(View.VISIBLE);
			// Min and max are shown as stored, less a trailing ".0": 21.7 is shown as 21.7 and
			// 15.0 as 15.
			EditTextMin.setText( ((Thermostat)CURR_ELEMENT).getMin().toString().replaceFirst("\\.0$", "") );
			EditTextMax.setText( ((Thermostat)CURR_ELEMENT).getMax().toString().replaceFirst("\\.0$", "") );
		} else if(CURR_ELEMENT instanceof Blind) {
			CreatorRow_InvertLogic.setVisibility(View.VISIBLE);
			CheckBox_InvertLogic.setChecked( ((Blind)CURR_ELEMENT).isLogicInverted() );   
		} else {
			EditTextEvent.setText( "" );
			EditTextAction.setText( "" );
			EditTextMin.setText( "" );
			EditTextMax.setText( "" );
			CreatorRow_Event.setVisibility(View.GONE);
			CreatorRow_Action.setVisibility(View.GONE);
			CreatorRow_Min.setVisibility(View.GONE);
			CreatorRow_Max.setVisibility(View.GONE);
			CreatorRow_InvertLogic.setVisibility(View.GONE);
		}
		
	}
	
    /**
     * Sets icon slots from el when it is given. When el is null and lastNonConfigInstance is null,
     * it resets the form to the first type with the placeholder images. When el is null and
     * lastNonConfigInstance is not null, nothing changes.
     */
    public static void loadIcons(IElement el, Object lastNonConfigInstance) {
    	// With an element, slots follow its type; camera and video phone types match no branch
    	// here, so their slots keep the state set before the call.
    	if(el != null) {
			// Logs the element type at error level each time an element's icons load.
			Log.e("Creator", "loadIcons("+el.getType()+")");
			
			if(el.getType().equals(NVModel.EL_TYPE_BLIND) || el.getType().equals(NVModel.EL_TYPE_PARTITION) || el.getType().equals(NVModel.EL_TYPE_THERMOSTAT)) {
				icon1.setEnabled(true);
				icon1.setVisibility(View.VISIBLE);
				icon2.setEnabled(true);
				icon2.setVisibility(View.VISIBLE);
				icon3.setEnabled(true);
				icon3.setVisibility(View.VISIBLE);
				
				icontxt1.setEnabled(true);
				icontxt1.setVisibility(View.VISIBLE);
				icontxt2.setEnabled(true);
				icontxt2.setVisibility(View.VISIBLE);
				icontxt3.setEnabled(true);
				icontxt3.setVisibility(View.VISIBLE);
			} else if(el.getType().equals(NVModel.EL_TYPE_OUTPUT) || el.getType().equals(NVModel.EL_TYPE_LIGHT) || el.getType().equals(NVModel.EL_TYPE_DIMMER) || el.getType().equals(NVModel.EL_TYPE_SENSOR) || el.getType().equals(NVModel.EL_TYPE_RGBW) || el.getType().equals(NVModel.EL_TYPE_LOGIC) || el.getType().equals(NVModel.EL_TYPE_ANALOGOUTPUT)) {
				icon1.setEnabled(true);
				icon1.setVisibility(View.VISIBLE);
				icon2.setEnabled(true);
				icon2.setVisibility(View.VISIBLE);
				icon3.setEnabled(false);
				icon3.setVisibility(View.INVISIBLE);
				
				icontxt1.setEnabled(true);
				icontxt1.setVisibility(View.VISIBLE);
				icontxt2.setEnabled(true);
				icontxt2.setVisibility(View.VISIBLE);
				icontxt3.setEnabled(false);
				icontxt3.setVisibility(View.INVISIBLE);
			} else if(el.getType().equals(NVModel.EL_TYPE_THERMOMETER) || el.getType().equals(NVModel.EL_TYPE_ANALOGSENSOR)) {
				icon1.setEnabled(true);
				icon1.setVisibility(View.VISIBLE);
				icon2.setEnabled(false);
				icon2.setVisibility(View.INVISIBLE);
				icon3.setEnabled(false);
				icon3.setVisibility(View.INVISIBLE);
				
				icontxt1.setEnabled(true);
				icontxt1.setVisibility(View.VISIBLE);
				icontxt2.setEnabled(false);
				icontxt2.setVisibility(View.INVISIBLE);
				icontxt3.setEnabled(false);
				icontxt3.setVisibility(View.INVISIBLE);
			}
			
			// States only decides how many labels to rewrite; the label text comes from
			// getElementStateNames.
			ArrayList<Integer> States = NVModel.getElementStates(el.getType());
			if(icon1.isEnabled()) {
				// getIdentifier returns 0 when no drawable has the element's image name; the slot
				// then shows and keeps its current name from Images, otherwise the element's name
				// is copied into Images. Images thus holds what a later Save or Add stores for the
				// slot.
				int resId = context.getResources().getIdentifier("drawable/"+el.getImage(0), null, context.getPackageName());
				if(resId <= 0) {
					resId = context.getResources().getIdentifier("drawable/"+getImage(0), null, context.getPackageName());
					setImage(0, getImage(0));
				} else {
					setImage(0, el.getImage(0));
				}
				icon1.setImageResource(resId);
				if(States.size() > 0) 
					icontxt1.setText(getContext().getString(NVModel.getElementStateNames(el.getType()).get(0)));
			}
			if(icon2.isEnabled()) {
				int resId = context.getResources().getIdentifier("drawable/"+el.getImage(1), null, context.getPackageName());
				if(resId <= 0) {
					resId = context.getResources().getIdentifier("drawable/"+getImage(1), null, context.getPackageName());
					setImage(1, getImage(1));
				} else {
					setImage(1, el.getImage(1));
				}
				icon2.setImageResource(resId);
				if(States.size() > 1)
					icontxt2.setText(getContext().getString(NVModel.getElementStateNames(el.getType()).get(1)));
			}
			if(icon3.isEnabled()) {
				int resId = context.getResources().getIdentifier("drawable/"+el.getImage(2), null, context.getPackageName());
				if(resId <= 0) {
					resId = context.getResources().getIdentifier("drawable/"+getImage(2), null, context.getPackageName());
					setImage(2, getImage(2));
				} else {
					setImage(2, el.getImage(2));
				}
				icon3.setImageResource(resId);
				if(States.size() > 2)
					icontxt3.setText(getContext().getString(NVModel.getElementStateNames(el.getType()).get(2)));
			}
    	} else if( lastNonConfigInstance == null ) {

			// Reset path: the first type is selected without animation, slots one and two are
			// enabled and slot three hidden. The labels read state names 0 and 1 without a size
			// check, so the first type needs at least two state names.
			SpinnerType.setSelection(0, false);
			icon1.setEnabled(true);
			icon2.setEnabled(true);
			icon3.setEnabled(false);
			icon3.setVisibility(View.INVISIBLE);
			
			icontxt1.setEnabled(true);
			icontxt2.setEnabled(true);
			icontxt3.setEnabled(false);
			icontxt3.setVisibility(View.INVISIBLE);
    		
    		String Type = NVModel.getElementTypes().get(SpinnerType.getSelectedItemPosition());

    		icontxt1.setText(getContext().getString(NVModel.getElementStateNames(Type).get(0)));
    		icontxt2.setText(getContext().getString(NVModel.getElementStateNames(Type).get(1)));


    		// Each enabled slot shows the drawable named in Images; during onCreate these are the
    		// three placeholders.
    		if(Images != null) {
				ArrayList<Integer> States = NVModel.getElementStateNames(Type);

				if(icon1.isEnabled() && Images.size() > 0) {
	    			icon1.setImageResource( context.getResources().getIdentifier("drawable/"+getImage(0), null, context.getPackageName()) );
	    			if(Type != null) {
	    				icontxt1.setEnabled(true);
						if(States.size() > 0) 
			    			icontxt1.setText( getContext().getString(States.get(0)) );
	    			}
	    		}
	    		if(icon2.isEnabled() && Images.size() > 1) {
	    			icon2.setImageResource( context.getResources().getIdentifier("drawable/"+getImage(1), null, context.getPackageName()) );
	    			if(Type != null) {
	    				icontxt2.setEnabled(true);
						if(States.size() > 1) 
			    			icontxt2.setText( getContext().getString(States.get(1)) );
	    			}
	    		}
	    		if(icon3.isEnabled() && Images.size() > 2) {
	    			icon3.setImageResource( context.getResources().getIdentifier("drawable/"+getImage(2), null, context.getPackageName()) );
	    			if(Type != null) {
	    				icontxt3.setEnabled(true);
						if(States.size() > 2) 
			    			icontxt3.setText( getContext().getString(States.get(2)) );
	    			}
	    		}
    		} else  {
    			if(icon1.isEnabled())
    				icon1.setImageResource( context.getResources().getIdentifier("drawable/"+getImage(0), null, context.getPackageName()) );
    			if(icon2.isEnabled())
	    			icon2.setImageResource( context.getResources().getIdentifier("drawable/"+getImage(1), null, context.getPackageName()) );
    			if(icon3.isEnabled())
	    			icon3.setImageResource( context.getResources().getIdentifier("drawable/"+getImage(2), null, context.getPackageName()) );
    		}
		}
    }

    /**
     * Returns the last Creator created, or null before any onCreate has run.
     */
    public static Context getContext() {
    	return context; 
    }
    

    /**
     * Empties the shared slot list; getImage and setImage then throw for every index until names
     * are added back.
     */
    public void clearImages() {
    	Images.clear();
    }
    
    
    /**
     * Appends a copy of img as the next slot; onCreate calls it three times to create slots 0 to
     * 2.
     */
    public void addImage(String img) {
    	Images.add( new String(img) );
    }

    /**
     * Replaces the name held for slot i, which must be inside the list.
     */
    public static void setImage(int i, String img) {
    	Images.set( i, new String(img));
    }

    /**
     * Returns the drawable name held for slot i; ArrayList throws IndexOutOfBoundsException when i
     * is not below the list size.
     */
    public static String getImage(int i) {
    	return Images.get(i);
    }

    /**
     * Marks that the activity is being recreated after a configuration change.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Any non-null value works here, since onCreate only tests getLastNonConfigurationInstance
    	// for null.
    	return ( true );
	}
 
 	/**
 	 * Change title label to show loaded project name.
 	 * @param projectName
 	 */
 	public void changeTitleLabelProjectName(String projectName) {
    	// The window title becomes the app name, a colon and a space, then the project name.
    	getWindow().setTitle( getString(R.string.APP_NAME)+": "+projectName );
    }

 	@Override
 	public void onResume() {
 		super.onResume();

 		// Runs on every resume, including the return from IconPicker, so the title follows the
 		// project currently loaded.
 		changeTitleLabelProjectName( NexoVision.getProjectFileName() );
 	}

    @Override
	public void onDestroy() {
		// Before the activity goes, the calling fragments are refreshed and the fragment on the
		// visible pager page is reloaded in the background, so it reflects what Add, Save or
		// Remove changed.
		NexoVision.refreshCurrFragments(false);
		Fragment frag = NexoVision.mMyPagerAdapter.getFragment(NexoVision.mViewPager.getCurrentItem()); 
		if ( frag != null )
			new AsyncBackgroundLoader( frag, 0, 1 ).execute();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data); 
	    // Only request code 1, sent by the three icon slots, is handled; other codes pass through.
	    switch(requestCode) { 
	    case (1) : 
	        if (resultCode == Activity.RESULT_OK) { 

		        // A cancelled pick does not return RESULT_OK and leaves the slot unchanged.
		        Bundle extras = data.getExtras();

		    	if(extras != null) {
			    	// The picker returns a drawable resource id; the slot shows it and Images
			    	// stores its entry name, the bare name without package or type, which
			    	// getIdentifier with "drawable/" resolves again.
			    	int resId = extras.getInt("resId");
			    	((ImageView) findViewById(currIMGView)).setImageResource(resId);
			    	setImage(currICONo, context.getResources().getResourceEntryName(resId));
		    	}
	        }
	        break; 
	    } 
	}
	
	/**
	 * Accepts files whose names end in .png, .jpg, .bmp or .gif; the test is case-sensitive, so
	 * "photo.PNG" is rejected.
	 */
	class IMGFileFilter implements FileFilter {
		 @Override
		 public boolean accept(File f) {
		  return ( f.getName().endsWith(".png") || f.getName().endsWith(".jpg")  || f.getName().endsWith(".bmp")  || f.getName().endsWith(".gif") );
		 }
	}
	
	/**
	 * Rules: the name is always required. The source is required for every type except logic.
	 * Thermostats also need min and max matching an optional sign, digits and an optional decimal
	 * point, with at least one digit. Size, event and action are never checked.
	 */
	private boolean checkForm( String type ) {
		// Examples: a logic element with a name and an empty source passes; a thermostat with min
		// "18" and max "abc" fails; any type with an empty name fails.
		return ( EditTextName.getText() != null && EditTextName.getText().length() >= 1 && (  type.equals(NVModel.EL_TYPE_LOGIC) || ( EditTextSource.getText() != null && EditTextSource.getText().length() >= 1 && ( !type.equals(NVModel.EL_TYPE_THERMOSTAT) || (EditTextMin.getText() != null && EditTextMin.getText().length() >= 1 && EditTextMin.getText().toString().matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)") && EditTextMax.getText() != null && EditTextMax.getText().length() >= 1 && EditTextMax.getText().toString().matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)") ) ) ) ) );
	}

}
