/*
 * Turns vertical swipes on this layout into up, down or stop commands for
 * SwitchControl_Blind.CURR_ELEMENT, sent through NexoTalk, and reports the swipe's vertical span
 * to listeners. onTouchEvent passes each event to a GestureDetector that calls onDown and onFling,
 * and handles the events it does not consume itself. gesture_path and DOWN are shared by both
 * paths. Listeners get false during a drag and true once a command is sent.
 */
package eu.brirevel.android.nexovision.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import eu.brirevel.android.nexovision.communication.NexoTalk;
import eu.brirevel.android.nexovision.model.Blind;
import eu.brirevel.android.nexovision.model.ISwitch;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Touch view that turns vertical swipes into blind commands on the blind screen's element, which
 * must be a Blind that is also an ISwitch, or the casts throw.
 */
public class BlindViewGroup extends LinearLayout implements GestureDetector.OnGestureListener{
	
	/**
	 * Called on each update with the current span; gesture_ok is true only after a command was
	 * sent.
	 */
	public interface BlindViewGroupListener {
		
		public void onGestureUpdate(Rect gesture_path, boolean gesture_ok);
	}
	
	private ArrayList<BlindViewGroupListener> listeners = null;
	/**
	 * Left 10 and right 30 fix the width at 20; only top and bottom follow the finger.
	 */
	private Rect gesture_path = new Rect (10,0,30,0);
	private boolean DOWN = false;
	
    public BlindViewGroup(Context context) {
        super(context);
        this.listeners = new ArrayList<BlindViewGroupListener>();
    }
    
    public BlindViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.listeners = new ArrayList<BlindViewGroupListener>();
    }
    
	public void addBlindViewGroupListener (BlindViewGroupListener l) {
		this.listeners.add(l);
	}
	
	public void removeBlindViewGroupListener (BlindViewGroupListener l) {
		this.listeners.remove(l);
	}
    
    
    /**
     * Hands every listener the same Rect object, so later changes to the span show through it.
     */
    private void notifyListeners (boolean gesture_ok){
    	
    	if (this.listeners != null){
    		Iterator<BlindViewGroupListener> itrl = this.listeners.iterator();
        	BlindViewGroupListener listener;
        	
        	while (itrl.hasNext()){
        		listener = itrl.next();
        		listener.onGestureUpdate(this.gesture_path, gesture_ok);
        	}
    	}
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Built with this view as its listener; field initializers run before the constructor bodies,
     * so it exists before any touch arrives.
     */
    private GestureDetector gestureScanner = new GestureDetector(this);
    

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		this.DOWN = false;
		
		int x1 = (int) e1.getX();
		int y1 = (int) e1.getY();
		
		int x2 = (int) e2.getX();
		int y2 = (int) e2.getY();
		
		float Xdiff = Math.abs(x1 - x2);
		float Ydiff = Math.abs(y1 - y2);

		// A fling counts only if it is mostly vertical and more than 40 px tall, e.g. y1=300,
		// y2=200 with x moved 10 gives up(); a shallow or sideways fling stops the blind.
		if (Xdiff < Ydiff && Ydiff > 40) {
			if (y1 > y2) {
				NexoTalk.sendActionAndUpdate((ISwitch)SwitchControl_Blind.CURR_ELEMENT, ((Blind)SwitchControl_Blind.CURR_ELEMENT).up());
			} else {
				NexoTalk.sendActionAndUpdate((ISwitch)SwitchControl_Blind.CURR_ELEMENT, ((Blind)SwitchControl_Blind.CURR_ELEMENT).down());
			}
		} else {
			NexoTalk.sendActionAndUpdate((ISwitch)SwitchControl_Blind.CURR_ELEMENT, ((Blind)SwitchControl_Blind.CURR_ELEMENT).stop());
		}	
		
		notifyListeners(true);
		
		return true;
	}

	public boolean onDown(MotionEvent me) {
		
		this.DOWN = true;	
		
		this.gesture_path.top = (int)me.getY();
		this.gesture_path.bottom = (int)me.getY();
		
		notifyListeners(false);
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		boolean result = false;
		// The detector consumes downs through onDown and flings through onFling; moves get false
		// from onScroll, and a lift that is not a fling falls through to the branches below.
		if (gestureScanner.onTouchEvent(me)) {
			result = true;
		} else {
			
			if (me.getAction() == MotionEvent.ACTION_MOVE){
				
				this.gesture_path.bottom = (int)me.getY();
				notifyListeners(false);
			}else	if (me.getAction() == MotionEvent.ACTION_DOWN){
				
				this.DOWN = true;
				
				this.gesture_path.top = (int)me.getY();
				this.gesture_path.bottom = (int)me.getY();
				
				notifyListeners(false);
				
			} else if (me.getAction() == MotionEvent.ACTION_UP){
				this.DOWN = false;
				
				// a vertical drag longer than 40 px moves the blind, otherwise it stops
				if (Math.abs ((int)me.getY() - this.gesture_path.top) > 40)
				{
					// Screen y grows downward, so lifting at 500 after starting at 400 sends
					// down().
					if ((int)me.getY() > this.gesture_path.top)
					{
						NexoTalk.sendActionAndUpdate((ISwitch)SwitchControl_Blind.CURR_ELEMENT, ((Blind)SwitchControl_Blind.CURR_ELEMENT).down());
					}else{
						NexoTalk.sendActionAndUpdate((ISwitch)SwitchControl_Blind.CURR_ELEMENT, ((Blind)SwitchControl_Blind.CURR_ELEMENT).up());
					}
				}else{
					
					// On a short drag the span becomes a 20 px mark starting at mid-height, e.g. a
					// height of 400 gives top 200 and bottom 220.
					this.gesture_path.top = this.getHeight()/2;
					this.gesture_path.bottom = this.gesture_path.top + this.gesture_path.width();
					NexoTalk.sendActionAndUpdate((ISwitch)SwitchControl_Blind.CURR_ELEMENT, ((Blind)SwitchControl_Blind.CURR_ELEMENT).stop());
				}
				notifyListeners(true);
				
				return true;
			}
			result = super.onTouchEvent(me);
		}

		return result;
	}

	
	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * True from a touch going down until a fling or lift ends it.
	 */
	public boolean isDown() {
		return DOWN;
	}
}
