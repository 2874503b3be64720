package eu.brirevel.android.nexovision.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Grid of tiles for reorder mode. Children fill numColumns equal cells row by row and the grid
 * scrolls vertically. A long-pressed child follows the finger and the other children move aside
 * as it passes them, so after a drop the child order is the order the user left.
 */
public class DragAndDropGridView extends ViewGroup {

	// The same spacing as the plain GridView of normal mode, so tiles keep their places.
	static final int H_SPACING = 40;
	/**
	 * The spacings are in pixels and are also used by ElementsFragment's GridView.
	 */
	static final int V_SPACING = 12;

	private int numColumns = 1;
	private int cellW, cellH, contentH;
	private int touchSlop;

	private float downX, downY, lastY;
	private boolean scrolling = false;
	/** Index of the dragged child, or -1 when nothing is dragged. */
	private int dragged = -1;
	/** Finger position inside the dragged tile when it was picked up. */
	private float grabX, grabY;

	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			// Runs on the UI thread after the timeout and uses the down point, since a move past
			// the slop cancels it.
			int i = cellAt(downX, downY);
			// This happens only when there are no children.
			if (i < 0) {
				return;
			}
			View tile = getChildAt(i);
			// downY is in view coordinates while tile bounds are in content coordinates, so the
			// scroll is added.
			float y = downY + getScrollY();
			// A press on the spacing or below the last tile picks up nothing.
			if (downX < tile.getLeft() || downX >= tile.getRight() || y < tile.getTop() || y >= tile.getBottom()) {
				return;
			}
			dragged = i;
			grabX = downX - tile.getLeft();
			grabY = y - tile.getTop();
			tile.setAlpha(0.7f);
			tile.setScaleX(1.1f);
			tile.setScaleY(1.1f);
			// Keeps the parent from taking the drag over as its own scroll.
			getParent().requestDisallowInterceptTouchEvent(true);
			invalidate();
		}
	};

	public DragAndDropGridView(Context context) {
		this(context, null);
	}

	public DragAndDropGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Without this, getChildDrawingOrder is never consulted.
		setChildrenDrawingOrderEnabled(true);
		// The lifted tile may pass over the padding without being cut.
		setClipToPadding(false);
		setVerticalScrollBarEnabled(true);
		// Fading edges and the scroll bar are drawn in draw(), which a ViewGroup skips by default.
		setWillNotDraw(false);
	}

	public void setNumColumns(int numColumns) {
		this.numColumns = numColumns;
		requestLayout();
	}

	/**
	 * Recycles the tiles' own icon bitmaps and removes the tiles.
	 */
	public void releaseContent() {
		removeCallbacks(longPress);
		dragged = -1;
		for (int i = 0; i < getChildCount(); i++) {
			ImageView icon = (ImageView) getChildAt(i).findViewById(R.id.icon);
			Drawable drawable = icon.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				icon.setImageDrawable(null);
				// Only the tiles' copies are mutable; a bitmap from setImageResource is shared
				// through the resource cache and must stay.
				if (bitmap != null && bitmap.isMutable() && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
		removeAllViews();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// For example, width 1000, padding 24+24 and 3 columns give (1000 − 48 − 80) / 3 = 290.
		// The floor of 1 keeps cells positive on narrow widths.
		cellW = Math.max(1, (width - getPaddingLeft() - getPaddingRight() - (numColumns - 1) * H_SPACING) / numColumns);
		int wSpec = MeasureSpec.makeMeasureSpec(cellW, MeasureSpec.EXACTLY);

		// Every cell is as tall as the tallest tile; the icons keep their aspect, so cells come
		// out about square.
		cellH = 0;
		for (int i = 0; i < getChildCount(); i++) {
			// The first pass, with an unspecified height, finds each tile's natural height. The
			// second pass fixes every tile to cellH.
			getChildAt(i).measure(wSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			cellH = Math.max(cellH, getChildAt(i).getMeasuredHeight());
		}
		int hSpec = MeasureSpec.makeMeasureSpec(cellH, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(wSpec, hSpec);
		}

		// Ceiling division: for example, 7 children in 3 columns make 3 rows.
		int rows = (getChildCount() + numColumns - 1) / numColumns;
		// For example, 3 rows of 300 give 24 + 24 + 900 + 2 × 12 = 972.
		contentH = getPaddingTop() + getPaddingBottom() + rows * cellH + Math.max(0, rows - 1) * V_SPACING;
		setMeasuredDimension(width, resolveSize(contentH, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			// Layout ignores the scroll, because scrollTo shifts the drawing.
			getChildAt(i).layout(cellLeft(i), cellTop(i), cellLeft(i) + cellW, cellTop(i) + cellH);
		}
	}

	private int cellLeft(int i) {
		return getPaddingLeft() + (i % numColumns) * (cellW + H_SPACING);
	}

	private int cellTop(int i) {
		return getPaddingTop() + (i / numColumns) * (cellH + V_SPACING);
	}

	/**
	 * Index of the cell under the point (x, y) of this view, clamped to the existing children; -1
	 * when there are none.
	 */
	private int cellAt(float x, float y) {
		// The floor makes a point in the left padding negative before clamping. The spacing right
		// of a cell belongs to that cell: with cellW 290, an offset of 300 is still column 0.
		int col = (int) Math.floor((x - getPaddingLeft()) / (cellW + H_SPACING));
		int row = (int) Math.floor((y + getScrollY() - getPaddingTop()) / (cellH + V_SPACING));
		col = Math.max(0, Math.min(numColumns - 1, col));
		// A point past the last tile in a partial row maps to the last child.
		return Math.min(getChildCount() - 1, Math.max(0, row) * numColumns + col);
	}

	private void scrollToClamped(int y) {
		// max is applied last, so content shorter than the view pins the scroll at 0.
		scrollTo(0, Math.max(0, Math.min(contentH - getHeight(), y)));
		awakenScrollBars();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			lastY = y;
			scrolling = false;
			// Cancelled by a move past the slop, by UP, or by CANCEL.
			postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			break;

		case MotionEvent.ACTION_MOVE:
			if (dragged >= 0) {
				drag(x, y);
			} else {
				if (!scrolling && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
					// Moved before the long press: this is a scroll, not a pick-up.
					scrolling = true;
					removeCallbacks(longPress);
				}
				if (scrolling) {
					// A finger moving up scrolls the content up.
					scrollToClamped(getScrollY() + (int) (lastY - y));
				}
			}
			lastY = y;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPress);
			if (dragged >= 0) {
				// Clearing the offsets lets the tile settle into the cell it now owns.
				View tile = getChildAt(dragged);
				tile.setTranslationX(0);
				tile.setTranslationY(0);
				tile.setAlpha(1.0f);
				tile.setScaleX(1.0f);
				tile.setScaleY(1.0f);
				dragged = -1;
				invalidate();
			}
			break;
		}
		// Always consumes, so the whole gesture comes here.
		return true;
	}

	private void drag(float x, float y) {
		// Near the top or bottom edge the grid scrolls, so cells out of sight can be reached.
		if (y < cellH / 3) {
			scrollToClamped(getScrollY() - V_SPACING);
		} else if (y > getHeight() - cellH / 3) {
			scrollToClamped(getScrollY() + V_SPACING);
		}

		int target = cellAt(x, y);
		View tile = getChildAt(dragged);
		if (target != dragged) {
			// The dragged child takes the index under the finger; those between shift by one.
			detachViewFromParent(dragged);
			attachViewToParent(tile, target, tile.getLayoutParams());
			dragged = target;
			requestLayout();
		}
		// Offsets from the cell the child is laid out in, so it stays under the finger.
		tile.setTranslationX(x - grabX - cellLeft(dragged));
		tile.setTranslationY(y + getScrollY() - grabY - cellTop(dragged));
		invalidate();
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// The dragged child is drawn last, above the others.
		if (dragged < 0 || i < dragged) {
			return i;
		}
		return i == childCount - 1 ? dragged : i + 1;
	}

	@Override
	protected int computeVerticalScrollRange() {
		// Together with the default extent, the view height, this sizes the scroll bar.
		return contentH;
	}
}
