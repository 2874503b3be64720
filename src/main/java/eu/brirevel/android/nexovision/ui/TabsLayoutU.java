/*
 * A plain LinearLayout subclass that adds no behaviour beyond the two standard constructors.
 */
package eu.brirevel.android.nexovision.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TabsLayoutU extends LinearLayout {

  public TabsLayoutU (Context context) {
    super(context);
  }

  public TabsLayoutU (Context context, AttributeSet attrs) {
    super (context, attrs);
  }

}
