package eu.brirevel.android.nexovision.ui;

import android.os.Bundle;

import eu.brirevel.android.nexovision.model.Group;
import eu.brirevel.android.nexovision.model.IElement;
import eu.brirevel.android.nexovision.model.NVModel;

import java.util.ArrayList;

/**
 * The page of a room: the elements of the n-th group of the model.
 */
public class RoomFragment extends ElementsFragment
{
	public String GroupName;

	public static RoomFragment newInstance(int i)
	{
		RoomFragment frag = new RoomFragment();
		Bundle args = new Bundle();
		args.putInt("index", i);
		frag.setArguments(args);
		// getGroup reads the arguments, so this must come after setArguments.
		frag.GroupName = frag.getGroup() != null ? frag.getGroup().getName() : null;
		// The pager may poll the page before it is created
		frag.CURR_ELEMENTS = frag.getElements();
		return frag;
	}

	/**
	 * The n-th group, counting only the groups that are there: the Groups page keeps a null
	 * "new group" entry in the list.
	 */
	private Group getGroup()
	{
		// Example: with groups [null, A, B], index 0 gives A and index 1 gives B.
		int n = getArguments().getInt("index");
		for( Group grp : NVModel.getGroups() )
			if( grp!=null && n-- == 0 )
				return grp;
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// A fragment the system recreates skips newInstance, so the name is read again here from
		// the saved arguments.
		GroupName = getGroup() != null ? getGroup().getName() : null;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected ArrayList<IElement> getElements()
	{
		// An index past the last group gives an empty list, never null.
		return getGroup() != null ? getGroup().getElements() : new ArrayList<IElement>();
	}

	@Override
	protected void setElements(ArrayList<IElement> els)
	{
		if( getGroup() != null )
			getGroup().setElements(els);
	}

	@Override
	protected String getBackgroundFile()
	{
		return getGroup() != null ? getGroup().getBackground() : null;
	}

	@Override
	protected int getBackgroundResource()
	{
		return R.drawable.bg_miejsca_3d;
	}
}
