/*
 * Serves a pager page listing the elements of the category at a given index in NVModel's used
 * categories. Each accessor looks the category up again from the "index" argument, so the page
 * reads whatever the list holds at that moment rather than keeping a category. newInstance stores
 * the index and caches the name and elements before the fragment is created. onCreate refreshes
 * the name, and that name chooses the background drawable.
 */
package eu.brirevel.android.nexovision.ui;

import android.os.Bundle;

import eu.brirevel.android.nexovision.model.Category;
import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.NVModel;

import java.util.ArrayList;

/**
 * The page of a category: the elements of the n-th used category.
 */
public class TypeFragment extends ElementsFragment
{
	public String TypeName;

	public static TypeFragment newInstance(int i)
	{
		TypeFragment frag = new TypeFragment();
		Bundle args = new Bundle();
		args.putInt("index", i);
		frag.setArguments(args);
		// getCategory reads the bundle set just above, so setArguments must come before this line.
		frag.TypeName = frag.getCategory() != null ? frag.getCategory().getName() : null;
		// The pager may poll the page before it is created
		frag.CURR_ELEMENTS = frag.getElements();
		return frag;
	}

	private Category getCategory()
	{
		final int i = getArguments().getInt("index");
		final ArrayList<Category> cats = NVModel.getUsedCategories();
		// An index past the end gives null instead of throwing: with three used categories, index
		// 3 gives an empty page whose name is null.
		return i < cats.size() ? cats.get(i) : null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Reread here so the name matches the category at this index when the page is created, not
		// when it was made.
		TypeName = getCategory() != null ? getCategory().getName() : null;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected ArrayList<IElement> getElements()
	{
		// A missing category yields a fresh empty list, so callers never get null, but changes
		// made to that list are lost.
		return getCategory() != null ? getCategory().getElements() : new ArrayList<IElement>();
	}

	@Override
	protected void setElements(ArrayList<IElement> els)
	{
		// Without a category the new order is dropped silently.
		if( getCategory() != null )
			getCategory().setElements(els);
	}

	@Override
	protected String getBackgroundFile()
	{
		return null;
	}

	@Override
	protected int getBackgroundResource()
	{
		// Falls back to bg_typy_3d when the model has no background for this name.
		final Integer res = NVModel.getBackgroundByCategoryName(TypeName);
		return res != null ? res : R.drawable.bg_typy_3d;
	}
}
