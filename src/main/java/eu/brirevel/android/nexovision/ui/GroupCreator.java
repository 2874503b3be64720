/*
 * Creates a new group or edits, renames or removes the group selected in
 * GroupsFragment.CURR_GROUP. The group's single icon is chosen through IconPicker. Widgets, the
 * edited group and the Images list of drawable names are static fields shared with the static
 * helpers editGroup, loadIcons, setImage and getImage, so onCreate must look them up before those
 * helpers run. onCreate puts a default icon name in Images and, when a group is selected, loads
 * its name and icon. The picker's result replaces the icon in onActivityResult. onDestroy
 * refreshes whichever fragment the main screen shows.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import eu.brirevel.android.nexovision.model.Group;
import eu.brirevel.android.nexovision.model.NVModel;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class GroupCreator extends Activity {
	/**
	 * Drawable resource names, where index 0 is the group's icon; rebuilt in every onCreate.
	 */
	private static ArrayList<String> Images = null;
	
	private static TextView labelName;
	private static EditText EditTextName;
	private static TableRow CreatorRow_Name;
	private static Button CreatorButton_Save;
	private static Button CreatorButton_Add;
	private static Button CreatorButton_Remove;
	private static AlertDialog delDialog;
	private static Group CURR_GROUP = null;
	private static ImageView icon1;
	private static TextView edit_toplabel1;
	private static TextView edit_toplabel2;
    private static Context context;
    /**
     * Id of the ImageView that the picker result updates.
     */
    private static int currIMGView;
    /**
     * Index in Images that the picker result writes to.
     */
    private static int currICONo;
	
	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		
		setContentView(R.layout.group_creator);
		
		//===============================================================
        // - hide the buttons bar while the soft keyboard is shown
        //===============================================================	
        final View CreatorButtonsBar = findViewById(R.id.CreatorButtonsBar);
        final View Creator_TopLL=findViewById(R.id.Creator_TopLL);
        
        Creator_TopLL.getViewTreeObserver().addOnGlobalLayoutListener(         
        		new ViewTreeObserver.OnGlobalLayoutListener() { 
        			
        			
        			@Override 
        			public void onGlobalLayout() {
        				// When the layout is more than 20% shorter than the root view, the soft
        				// keyboard is taken to be open. Example: root 1000, layout 700 gives
        				// 300*100/1000 = 30 > 20, so the bar is hidden.
        				int heightDiff = Creator_TopLL.getRootView().getHeight() - Creator_TopLL.getHeight(); 
        				if(heightDiff*100/Creator_TopLL.getRootView().getHeight()>20) {
        					CreatorButtonsBar.setVisibility(View.GONE);
        					}
        				else{
        					CreatorButtonsBar.setVisibility(View.VISIBLE);}
        			}
        	});
        
        //===============================================================
        // - dialogs
        //=============================================================== 
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.GroupCreatorActivity_RemoveGrpDialog_Question)
         .setCancelable(false)
       .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
       		public void onClick(DialogInterface dialog, int id) {
        		// The group is removed by the name of GroupsFragment.CURR_GROUP, and then the
        		// screen closes.
        		NVModel.removeGroup(GroupsFragment.CURR_GROUP.getName());
        		((Activity) context).finish();
           }
   		})
        .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        	dialog.cancel();
        }
   });
   delDialog = builder.create();
		
		//===============================================================
        // - elements 
        //=============================================================== 
		icon1=(ImageView)findViewById(R.id.ImageViewCR01);
		CreatorRow_Name=(TableRow)findViewById(R.id.CreatorRow_Name);
		
		labelName=(TextView)findViewById(R.id.TextViewCR02);
		  
		EditTextName=(EditText)findViewById(R.id.EditTextCR02);
		
		CreatorButton_Save=(Button)findViewById(R.id.CreatorButton_Save);
		CreatorButton_Add=(Button)findViewById(R.id.CreatorButton_Add);
		CreatorButton_Remove=(Button)findViewById(R.id.CreatorButton_Remove);		

		CreatorButton_Save.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Save acts only while a group is being edited; for a new group the button is
				// disabled in onCreate.
				if (CURR_GROUP!=null){
					
					if(EditTextName.getText().toString()==null || EditTextName.getText().toString().equals("")) {
						Toast.makeText(getContext(), 
								getContext().getString(R.string.GroupCreatorActivity_FormErrMessage), 
								Toast.LENGTH_LONG).show();
					} else if (NVModel.getGroupsNames().contains(EditTextName.getText().toString()) && NVModel.getGroup(EditTextName.getText().toString())!=CURR_GROUP) {
						Toast.makeText(getContext(), 
								getContext().getString(R.string.GroupCreatorActivity_SaveErrMessage), 
								Toast.LENGTH_LONG).show();
					} else {
					CURR_GROUP.setName(EditTextName.getText().toString());
					// loadIcons always enables icon1, so the icon at Images index 0 is written
					// back.
					if(icon1.isEnabled()) {CURR_GROUP.setImage(0,getImage(0));}
					Toast.makeText(getContext(), 
					getContext().getString(R.string.GroupCreatorActivity_SaveOKMessage), 
					Toast.LENGTH_SHORT).show();
					((Activity) context).finish();
				}
				} 
			}
		});
		
		CreatorButton_Add.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(EditTextName.getText().toString()==null || EditTextName.getText().toString().equals("")) {
					Toast.makeText(getContext(), 
							getContext().getString(R.string.GroupCreatorActivity_FormErrMessage), 
							Toast.LENGTH_LONG).show();
				} else if (NVModel.getGroupsNames().contains(EditTextName.getText().toString())) {
						Toast.makeText(getContext(), 
								getContext().getString(R.string.GroupCreatorActivity_AddErrMessage), 
								Toast.LENGTH_LONG).show();
				} else {
				Group grp=new Group(EditTextName.getText().toString());
				
				NVModel.addGroup(grp);
				// The new group gets only Images index 0, which is the picked icon or the default
				// one.
				grp.clearImages();
				grp.addImage(getImage(0)); 
				Toast.makeText(getContext(),
					getContext().getString(R.string.GroupCreatorActivity_AddOKMessage), 
					Toast.LENGTH_SHORT).show();
				CreatorButton_Save.setEnabled(true);
				((Activity) context).finish();
				}
		 }
			
				});
		
		CreatorButton_Remove.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(delDialog!=null){delDialog.show();}
				}
		});
		//===============================================================
        // - images
        //=============================================================== 
        // add button click actions
		findViewById(R.id.ImageViewCR01).setOnClickListener(new Button.OnClickListener() {
		     public void onClick(View v) {
		    	 currIMGView=R.id.ImageViewCR01;
		    	 currICONo=0;
		    	 // An even selected style is moved to the next odd one before the picker opens.
		    	 // Request code 1 is the one matched in onActivityResult.
		    	 if (IconPicker.getSelectedStyle() % 2 == 0) IconPicker.setSelectedStyle(IconPicker.getSelectedStyle()+1);
		    	 Intent intent = new Intent().setClass(NexoVision.getContext(), IconPicker.class);
		    	 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	 startActivityForResult(intent, 1);
		     }
		 });
		
		// onRetainNonConfigurationInstance returns true, so only a fresh start resets the target
		// view and index; after a configuration change the static values carry over.
		if (getLastNonConfigurationInstance() == null) {
			currIMGView = R.id.ImageViewCR01;
			currICONo = 0;
		}
		
		
		
		// init
		Images = new ArrayList<String>(3);
		addImage("i_1_3d_unknown");
		loadIcons(null, null);
	    
		
		//===============================================================
        // - top fields
        //=============================================================== 
        
		edit_toplabel1 = (TextView) findViewById(R.id.edit_toplabel1);
    	edit_toplabel2 = (TextView) findViewById(R.id.edit_toplabel2);
    	// Whether the screen edits or creates a group depends only on GroupsFragment.CURR_GROUP.
    	if(GroupsFragment.CURR_GROUP!=null) {
    		editGroup(GroupsFragment.CURR_GROUP);
    		edit_toplabel1.setText(getString(R.string.GroupCreatorActivity_TitleLabel_Edit));
    		edit_toplabel2.setText(CURR_GROUP.getName());
    		CreatorButton_Save.setEnabled(true);
    		
    	} else {
    		edit_toplabel1.setText(getString(R.string.GroupCreatorActivity_TitleLabel_New));
    		CreatorButton_Save.setEnabled(false);	 		
    		CreatorButton_Remove.setEnabled(false);
    	}
		
		Log.d("GroupCreator", "onCreate()");
	}
	
	@Override
    public void onStart() {
    	super.onStart();
      
	}
	
	/**
	 * Uses the static widgets and context, so it needs onCreate to have run first.
	 */
	public static void editGroup(Group grp) {
		CURR_GROUP = grp;
		loadIcons(CURR_GROUP, null);
		EditTextName.setText(CURR_GROUP.getName());
	}
	
	public static void loadIcons(Group group, Object lastNonConfigInstance) {
		int resId;
		
			if(group!=null) {
				Log.e("GroupCreator", "loadIcons("+group.getName()+")");
				icon1.setEnabled(true);
				icon1.setVisibility(View.VISIBLE);
				if(icon1.isEnabled()) {
					// getIdentifier returns 0 for an unknown name, and the icon then falls back to
					// the name at Images index 0.
					resId = context.getResources().getIdentifier("drawable/" + group.getImage(0), null, context.getPackageName());
					
					if(resId<=0) resId = context.getResources().getIdentifier("drawable/" + getImage(0), null, context.getPackageName());
					icon1.setImageResource(resId);
					// setImage inserts rather than replaces. For example, ["i_1_3d_unknown"] with
					// group image "x" becomes ["x", "i_1_3d_unknown"], so getImage(0) now returns
					// the group's icon.
					setImage(0, group.getImage(0));
				}
			}
		
			// This is a new group
			else if (lastNonConfigInstance == null) {
		
			icon1.setEnabled(true);
			
			// A new group shows the default icon at Images index 0 when the list is not empty.
			if(Images!=null && icon1.isEnabled() && Images.size()>0) {
				icon1.setImageResource(context.getResources().getIdentifier("drawable/" + getImage(0), null, context.getPackageName())); 
			}
			
		}
	}

	public static Context getContext() {
		return context;
	}
	
	public void clearImages() {
		Images.clear();
	}
	
	public void addImage(String img) {
		Images.add(new String(img));
	}
	
	
	public static void setImage(int i,String img) {
		// ArrayList.add(index, element) shifts later entries right and throws
		// IndexOutOfBoundsException when i is greater than the size.
		Images.add(i,img);
	}
	
	public static String getImage(int i) {
		return Images.get(i);
	}
	
	@Override
  	public Object onRetainNonConfigurationInstance() {
  		// A non-null value here makes getLastNonConfigurationInstance non-null in the recreated
  		// activity.
  		return true;
  	}
	
	public void changeTitleLabelProjectName(String projectName) {
    	getWindow().setTitle(getString(R.string.APP_NAME)+": "+projectName);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		changeTitleLabelProjectName(NexoVision.getProjectFileName());
	}
	
	@Override
	public void onDestroy() {
		// Each supported fragment type is refreshed in its own way, so that the added, renamed or
		// removed group appears when this screen closes.
		if(NexoVision.getCurrFragment()!=null) {
			if (NexoVision.getCurrFragment() instanceof TypeFragment) {
				((TypeFragment) NexoVision.getCurrFragment()).update();
			} else if (NexoVision.getCurrFragment() instanceof GroupsFragment) {
				((GroupsFragment) NexoVision.getCurrFragment()).updateView(NexoVision.GroupsFragment_LastTab);
			} else if (NexoVision.getCurrFragment() instanceof RoomFragment) {
				((RoomFragment) NexoVision.getCurrFragment()).update();
			}
		}
		Fragment frag = NexoVision.mMyPagerAdapter.getFragment(NexoVision.mViewPager.getCurrentItem());
		if (frag != null) {
			new AsyncBackgroundLoader(frag,0,1).execute();	
		}
		super.onDestroy();
	}
	
	@SuppressWarnings("rawtypes")
	class IMGFileFilter implements FileFilter {
		public boolean accept(File pathname) {
			// The match is case-sensitive, so "photo.PNG" is rejected.
			if (pathname.getName().endsWith(".png") ||
				pathname.getName().endsWith(".jpg") ||
				pathname.getName().endsWith(".bmp") ||
				pathname.getName().endsWith(".gif")) {
				
				return true;
			}
			return false;
		}
	}
	
	
	// Every time any intent is finished - this method is run
	@SuppressWarnings("unused")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		  if (requestCode == 1){
		  // Make sure the request was successful
		  if (resultCode == RESULT_OK) {
			  // Get bundle for extra data
			  Bundle extras = data.getExtras();
			  if(extras!=null) {
				  // resId is read from the picker's extras and defaults to 0 when it is missing.
				  // getResourceEntryName turns it back into the bare drawable name stored at
				  // currICONo.
				  int resId = extras.getInt("resId");
		    	  ((ImageView) findViewById(currIMGView)).setImageResource(resId);
		    	  setImage(currICONo,context.getResources().getResourceEntryName(resId));
			  }
		  }
		  } 
	}
}
