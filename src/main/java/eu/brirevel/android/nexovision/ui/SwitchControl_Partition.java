/*
 * Builds a dialog that asks for a numeric code to switch a partition. OK reads the typed text and
 * sends the action from switchState with it; both OK and Cancel hide the soft keyboard. The
 * constructor creates the dialog and show() displays it, then requests the keyboard for the input
 * field after a short delay. The dialog uses NexoVision's context.
 */
package eu.brirevel.android.nexovision.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import eu.brirevel.android.nexovision.communication.NexoTalk;
import eu.brirevel.android.nexovision.model.Partition;

public class SwitchControl_Partition {
	private Partition CURR_SWITCH;
	private Context context;
	private EditText input;
	private AlertDialog alert;
	
	//*********************************************************************	
	public SwitchControl_Partition(Partition sw)
	{
		CURR_SWITCH = sw;
		//-------------------------------------------------------
		context = NexoVision.getContext();
		//-------------------------------------------------------
		AlertDialog.Builder alertbuilder = new AlertDialog.Builder(context);
		// Without a partition the title is the plain label, with no name appended.
		if(CURR_SWITCH != null)
			alertbuilder.setTitle(context.getString(R.string.SWCPartitionActivity_TitleLabel) + ": " + CURR_SWITCH.getName());
		else
			alertbuilder.setTitle(context.getString(R.string.SWCPartitionActivity_TitleLabel));
		alertbuilder.setMessage(context.getString(R.string.SWCPartitionActivity_Message));
		//-------------------------------------------------------
		input = new EditText(context);
		// Numeric input only; the digits are read as text when OK is pressed.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setGravity(Gravity.CENTER);
		alertbuilder.setView(input);
		//-------------------------------------------------------
		alertbuilder.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
					String password = input.getText().toString();
					// The typed text goes to switchState as is, and sendActionAndUpdate sends the
					// resulting action for this partition.
					NexoTalk.sendActionAndUpdate(CURR_SWITCH, CURR_SWITCH.switchState(password));
					InputMethodManager keyboard = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
				}
			});
		
		//-------------------------------------------------------
		alertbuilder.setNegativeButton(context.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
					InputMethodManager keyboard = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
				}
			});
		//-------------------------------------------------------
		alert = alertbuilder.create();
		

	}
	
	//*********************************************************************
	public void show()
	{
		alert.show();
		//-------------------------------------------------------
		input.postDelayed(new Runnable() {
			@Override
			public void run() {
			    InputMethodManager keyboard = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			    keyboard.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 50);
	}
}
