/*
 * Draws a window blind from stacked bitmaps and overlays the drag gesture reported by a parent
 * BlindViewGroup. initialize scales the window, frame and slat images from the smaller side of
 * NexoVision.mainLL, and setValue sets how many slats onDraw stacks between window and frame. When
 * attached to a BlindViewGroup the view registers as its listener. onGestureUpdate copies the
 * gesture rectangle and picks its colour, and onDraw clamps it and draws it as two mirrored bars
 * with arrowheads at the view's left and right edges. clearGesturePath hides the bars again.
 */
package eu.brirevel.android.nexovision.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class SlidingBlindView extends ImageView  implements BlindViewGroup.BlindViewGroupListener {
	
	private Bitmap blind_window, blind_frame, blind_slat;
	private Rect bounds;
	/**
	 * Number of slats onDraw stacks. setValue replaces it, and zero or less draws none.
	 */
	private int slats = 6;
	int width = 240;
	int height = 240;
	private final Path path = new Path();
	private Paint bitmap_paint = new Paint();
	private Paint gesture_path_paint = new Paint();
	/**
	 * Gesture bars. A rectangle whose top and bottom are both 0 counts as no gesture, so nothing
	 * is drawn until onGestureUpdate supplies one. Only top and bottom come from the gesture;
	 * onDraw recomputes left and right on every frame.
	 */
	private Rect gesture_path_rect1 = new Rect(10, 0, 30, 0),
			     gesture_path_rect2 = new Rect(10, 0, 30, 0);
	private int COLOR_GEST_DRAWING = Color.rgb(200, 220, 250),
				COLOR_GEST_DONE = Color.rgb(250, 240, 200); 
	    
    public SlidingBlindView(Context context) {
        super(context);		
        initialize();
    }

    public SlidingBlindView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SlidingBlindView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);		
        initialize();
    }

    public void initialize() {
    	// Every bitmap is sized from NexoVision.mainLL's current size, so that layout must already
    	// have a nonzero size when this view is constructed.
    	width = Math.min(NexoVision.mainLL.getWidth(), NexoVision.mainLL.getHeight());
    	height = width;
    	bounds = new Rect();
        bitmap_paint.setAntiAlias(true);
		bitmap_paint.setFilterBitmap(true);        
		blind_window = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.roleta_szyba), height, width);
		blind_frame = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.roleta_rama), height, width);
		// The slat is as wide as the window and 18/240 of it tall. For example, a 480 px side
		// gives a 480 by 36 px slat.
		blind_slat = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.roleta_skrzydelko), width*18/240, width);
	    gesture_path_paint.setAntiAlias(true);
	    gesture_path_paint.setColor(COLOR_GEST_DRAWING);	    
    }
    
    /**
     * Scales bm to exactly newWidth by newHeight with filtering. Height comes before width in the
     * parameters, so callers pass them in that order.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
    	int width = bm.getWidth();
    	int height = bm.getHeight();
    	float scaleWidth = ((float) newWidth) / width;
    	float scaleHeight = ((float) newHeight) / height;
    	// CREATE A MATRIX FOR THE MANIPULATION
    	Matrix matrix = new Matrix();
    	// RESIZE THE BIT MAP
    	matrix.postScale(scaleWidth, scaleHeight);
 	    // RECREATE THE NEW BITMAP
	    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	    return resizedBitmap;
    }
    
    /**
     * Rotates about the bitmap's centre without filtering.
     */
    public Bitmap getRotatedBitmap(Bitmap bm, int rotation) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation, width/2, height/2);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bm , 0, 0, width, height, matrix, false );
        return rotatedBitmap;
    }
    
    /**
     * postInvalidate queues a redraw and can be called from any thread.
     */
    public void setValue(int value) {
    	slats = value;
    	postInvalidate();
    }
       
    /**
     * Zeroing top and bottom makes onDraw's gesture check fail, so only the blind is drawn.
     */
    public void clearGesturePath() {
   	    gesture_path_rect1.top = 0; gesture_path_rect1.bottom = 0;
   	    gesture_path_rect2.top = 0; gesture_path_rect2.bottom = 0;	
   	    postInvalidate();
   	}
       
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers for onGestureUpdate only when the direct parent is a BlindViewGroup.
        if (getParent() instanceof BlindViewGroup) {
            ((BlindViewGroup) getParent()).addBlindViewGroupListener(this);
         }
    }

    @Override
    public void onDetachedFromWindow() {
    	// Unregisters before the superclass detaches, while getParent still returns the group.
    	if (getParent() instanceof BlindViewGroup) {
            ((BlindViewGroup) getParent()).removeBlindViewGroupListener(this);
         }
         super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {        	
        // Width and height are re-read from the clip on every frame, so the gesture sizes follow
        // the canvas and not initialize's values.
        canvas.getClipBounds(bounds);
        width = bounds.width();
        height = bounds.height();
        // The window is centred, slats start 42/240 of the window height below its top, and each
        // step is 14/18 of a slat height, so they overlap. For example, a 480 px window with 36 px
        // slats puts the first slat 84 px down and the next ones 28 px apart.
        canvas.drawBitmap(blind_window, width/2-blind_window.getWidth()/2,
        								height/2-blind_window.getHeight()/2, bitmap_paint);
        
        // blind slats stacked from the top of the window, overlapping each other
        for (int i=0;i<slats; i++) 
        	canvas.drawBitmap(blind_slat,  width/2-blind_slat.getWidth()/2, 
        								   height/2-blind_window.getHeight()/2 + (int)(42f*blind_window.getHeight()/240f)
        								   + (blind_slat.getHeight()*14/18*i), 
        								   bitmap_paint);
        // The frame is drawn last so it covers the slat ends. It is placed with the window's
        // offsets, which match because both were scaled to the same square.
        canvas.drawBitmap(blind_frame,  width/2-blind_window.getWidth()/2, 
				   					    height/2-blind_window.getHeight()/2, bitmap_paint);
        
        if (gesture_path_rect1.top != 0 || gesture_path_rect1.bottom != 0) {
        	// Integer arithmetic. For example, a height of 480 gives height/10 = 48, an arm of 12
        	// and an arrowhead 36 px tall, and the left bar spans x 12 to 36.
        	int arrow_arm = (height/10) * 1/4;
        	int arrow_height = arrow_arm * 3;

        	gesture_path_rect1.left = (height/10) * 1/4; 
        	gesture_path_rect1.right = (height/10) * 3/4;
        	
        	gesture_path_rect2.left = bounds.right - (height/10) * 3/4;
        	gesture_path_rect2.right = bounds.right - (height/10) * 1/4;
        	
        	// Tops may reach a tenth of the height above the view. Bottoms are kept at least an
        	// arrowhead plus a tenth away from either edge so the arrowhead stays visible.
        	if (gesture_path_rect1.top < bounds.top-height/10)
        		gesture_path_rect1.top = bounds.top-height/10;
        	if (gesture_path_rect1.bottom > bounds.bottom-arrow_height-height/10)
        		gesture_path_rect1.bottom = bounds.bottom-arrow_height-height/10;
        	// This lower limit is checked after the upper one, so it wins if a short view makes
        	// the two limits cross.
        	if (gesture_path_rect1.bottom < bounds.top+arrow_height+height/10)
        		gesture_path_rect1.bottom = bounds.top+arrow_height+height/10;
        	if (gesture_path_rect2.top < bounds.top-height/10)
        		gesture_path_rect2.top = bounds.top-height/10;
        	if (gesture_path_rect2.bottom > bounds.bottom-arrow_height-height/10)
        		gesture_path_rect2.bottom = bounds.bottom-arrow_height-height/10;
        	if (gesture_path_rect2.bottom < bounds.top+arrow_height+height/10)
        		gesture_path_rect2.bottom = bounds.top+arrow_height+height/10;
        	
        	canvas.drawRect(gesture_path_rect1, gesture_path_paint);
        	
        	// A positive height means the drag went down, so the arrowhead points down from
        	// bottom. A height below minus the arrowhead means the drag went up, so it points up.
        	// Anything in between draws the bar without an arrowhead.
        	if (gesture_path_rect1.height() > arrow_height) {
        		path.moveTo(gesture_path_rect1.left-  	   arrow_arm,   	 gesture_path_rect1.bottom);
        		path.lineTo(gesture_path_rect1.left+gesture_path_rect1.width()/2, gesture_path_rect1.bottom+  arrow_height);
        		path.lineTo(gesture_path_rect1.right+	   arrow_arm,    	 gesture_path_rect1.bottom);
        	    path.close();
        		canvas.drawPath(path, gesture_path_paint);
        	    // path is a shared field, so it is reset after each draw or the next triangle
        	    // would add to it.
        	    path.reset();
        	} else if (gesture_path_rect1.height() < -arrow_height) {
        		path.moveTo(gesture_path_rect1.left-		arrow_arm,  	 gesture_path_rect1.bottom);
        		path.lineTo(gesture_path_rect1.left+gesture_path_rect1.width()/2, gesture_path_rect1.bottom-  arrow_height);
        		path.lineTo(gesture_path_rect1.right+		arrow_arm,		 gesture_path_rect1.bottom);
        	    path.close();
        		canvas.drawPath(path, gesture_path_paint);
        	    path.reset();
        	}
        	
        	// The right bar mirrors the left one across the view's right edge.
        	gesture_path_rect2.left = bounds.right - gesture_path_rect1.right;
        	gesture_path_rect2.right = bounds.right - gesture_path_rect1.left;
        	canvas.drawRect(gesture_path_rect2, gesture_path_paint);
        	
        	if (gesture_path_rect2.height() > arrow_height) {
        		path.moveTo(gesture_path_rect2.left-  	   arrow_arm,    	 gesture_path_rect2.bottom);
        		path.lineTo(gesture_path_rect2.left+gesture_path_rect2.width()/2, gesture_path_rect2.bottom+  arrow_height);
        		path.lineTo(gesture_path_rect2.right+		arrow_arm,		 gesture_path_rect2.bottom);
        	    path.close();
        		canvas.drawPath(path, gesture_path_paint);
        	    path.reset();        		
        	} else if (gesture_path_rect2.height() < -arrow_height) {
        		path.moveTo(gesture_path_rect2.left-		arrow_arm,		 gesture_path_rect2.bottom);
        		path.lineTo(gesture_path_rect2.left+gesture_path_rect2.width()/2, gesture_path_rect2.bottom-  arrow_height);
        		path.lineTo(gesture_path_rect2.right+		arrow_arm,		 gesture_path_rect2.bottom);
        	    path.close();
        		canvas.drawPath(path, gesture_path_paint);
        	    path.reset();
        	}
        }	
    }
 
	@Override
	public void onGestureUpdate(Rect gesture_path, boolean gesture_ok) {
		Log.d("SlidingBlindView", "------------------- onGestureUpdate()");
		// Both are copies, so onDraw's clamping and clearGesturePath leave the group's path, which
		// its release still measures, alone.
		gesture_path_rect1 = new Rect(gesture_path);
		gesture_path_rect2 = new Rect(gesture_path);
	    // The paint is shared by both bars and their arrowheads, so one colour change restyles the
	    // whole overlay.
	    if (gesture_ok) gesture_path_paint.setColor(COLOR_GEST_DONE);
	    else			gesture_path_paint.setColor(COLOR_GEST_DRAWING);
		postInvalidate();
	}

}
