/*
 * Draws one small bar per page, centred as a row across the view, with the selected bar taller and
 * brighter and the bar at the pager adapter's pos0 index tinted blue. setValue stores the page
 * count and selection and schedules a redraw. onDraw recomputes every size from the current view
 * height on each pass, so the view scales to whatever height the layout gives it. Nothing is drawn
 * while NexoVision.mMyPagerAdapter is null.
 */
package eu.brirevel.android.nexovision.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ViewPageIndicator extends ImageView
{
	/**
	 * Seven pages with index 3 selected are shown until setValue is first called.
	 */
	private int pages = 7;
	private int selected = 3;
	private Rect bounds;
	private float starting_point = 0;
	/**
	 * These sizes are only starting values: onDraw replaces rect_w, rect_h, rect_h_sel and space
	 * from the view height before each draw.
	 */
	private float rect_w = 4;
	private float rect_h = 8;
	private float rect_h_sel = 10;
	private float space = rect_w*2;
    /**
     * Overwritten by getWidth() and getHeight() at the start of every onDraw.
     */
    int width = 480;
    int height = 18;
	private Paint indicator_unselected = new Paint();
	private Paint indicator_selected = new Paint();
	
	public ViewPageIndicator(Context context) {
        super(context);
        
    }

    public ViewPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ViewPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
	
    /**
     * Sets up both paints. The colour of each paint is set again per bar in onDraw, so only
     * anti-aliasing, fill style and stroke width carry over from here.
     */
    public void initialize() {
    	width = 480;
    	height = 18;
        bounds = new Rect();  
        
        indicator_unselected.setColor(Color.rgb(200, 200, 200));
        indicator_unselected.setAntiAlias(true);
        indicator_unselected.setStyle(Paint.Style.FILL);
        indicator_unselected.setStrokeWidth(1);
        
        indicator_selected.setColor(Color.rgb(240, 240, 240));
        indicator_selected.setAntiAlias(true);
        indicator_selected.setStyle(Paint.Style.FILL);
        indicator_selected.setStrokeWidth(1);
    }
	
	/**
	 * selected is a zero-based bar index. A value outside 0..pages-1 leaves every bar drawn
	 * unselected. postInvalidate lets this be called from a non-UI thread.
	 */
	public void setValue(int pages, int selected)
    {
        this.pages = pages;            
        this.selected = selected;
        postInvalidate();
    }
	
	@Override
	protected void onDraw( Canvas c )
    {
		if(NexoVision.mMyPagerAdapter!=null){
			c.getClipBounds( bounds );
	        
			int pos0 = NexoVision.mMyPagerAdapter.getPos0();
			
			width = getWidth();
			height = getHeight();
			
	        // One pixel is left free at the top and bottom. For height 18 the usable 16 px gives
	        // bar width 2, bar height 8 and selected height about 11.4, with space 2.8.
	        rect_w = (height-2)/8f;
	        rect_h = (height-2)/2f;
	        rect_h_sel = (height-2)/1.4f;
	        
	        space = rect_w*1.4f;
	        // Centre of the first bar, so the whole row is centred: total length is pages*(w+space)
	        // minus one trailing space. With width 480, 7 pages, w 2, space 2.8:
	        // 240 - (33.6-2.8)/2 + 1 = 225.6.
	        starting_point = width/2.f - ((pages*(rect_w+space)-space)/2.f) + rect_w/2f;
	        for(int i = 0; i < pages; i++){
	          if( selected != i )
	           {
		           // The pos0 bar keeps the blue tint even when unselected, so it stands out from
		           // the grey bars.
		           if( i == pos0 )
		           {
		          	 indicator_unselected.setColor(0xFF6B74AD);
		           }
		           else
		          	 indicator_unselected.setColor(Color.rgb(200, 200, 200));
	            	
		           // Bar i is centred at starting_point + i*(w+space) and centred vertically. With
		           // the example above, i=1 sits at 230.4, giving x 229.4..231.4 and y 5..13.
		           c.drawRect( starting_point+(i*(rect_w+space))-rect_w/2f, (height-rect_h)/2f, starting_point+(i*(rect_w+space))+rect_w/2f, (height+rect_h)/2f, indicator_unselected );
	           }
	           else
	           {
		           // Selected and pos0 can fall on the same index. That bar gets the lighter blue
		           // at the taller selected height.
		           if( i == pos0 )
		           {
		          	 indicator_selected.setColor(0xFF8D94BE);
		           }
		           else
		          	 indicator_selected.setColor(Color.rgb(250, 250, 250));
		           
	               c.drawRect( starting_point+(i*(rect_w+space))-rect_w/2f, (height-rect_h_sel)/2f, starting_point+(i*(rect_w+space))+rect_w/2f, (height+rect_h_sel)/2f, indicator_selected );
	           }
	        }//End For         
		}
    }
}
