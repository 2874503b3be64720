/*
 * Models one switchable element: an id, name and type, a map from state numbers to image paths,
 * and the current and previous state. Image indices are turned into states through
 * _images_to_states_MAP, so the index-based setters and getters need that list filled first. toXML
 * writes a Switch tag whose Images entries follow that list.
 */
package eu.brirevel.android.nexovision.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class Element implements IElement
{
	private int		_id		= -1;
	private String	_name	= null;
	private String	_type	= null;

	/**
	 * Slot 0 is the current state and slot 1 the previous; both start null, and any other index
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private Integer[]	_states=new Integer[2];
	
	protected TreeMap<Integer,String> _images;
	/**
	 * Position i holds the state number used as the _images key for image index i.
	 */
	protected ArrayList<Integer> _images_to_states_MAP;

	public Element()
	{
		super();
		setId(NVModel.findFirstFreeElementId()); // singny to bude mit unikatni id
		_images = new TreeMap<Integer,String>();
		_images_to_states_MAP=new ArrayList<Integer>();
	}


	
	public void setId(int id)
	{
		this._id = id;
	}

	public int getId()
	{
		return _id;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

	public void setType(String type)
	{
		_type = type;
	}

	public String getType()
	{
		return _type;
	}

	public void clearImages()
	{
		_images.clear();
	}

	public void addImage(String img)
	{
		// The next image goes to the state found at the index equal to the current image count, so
		// mapping [0,1,3] makes three calls fill states 0, 1 and 3. The mapping must be longer
		// than the map, or get throws IndexOutOfBoundsException.
		final Integer i=_images.size();
		final Integer s=_images_to_states_MAP.get(i);
		if(s!=null)
			_images.put(s, img);
	}
	
	public void setImageForState(Integer i,String img)
	{
		// Here i is an index into the mapping, not a state number; a null entry in the mapping
		// stores nothing.
		final Integer s=_images_to_states_MAP.get(i);
		if(s!=null) //pokud exituje priorazeni state->index tak ho pouzit
			_images.put(s, img);
	}
	
	public void setImage(Integer i, String img)
	{
		_images.put(i, img);
	}

	public void setImage(String img)
	{
		setImage(0, img);
	}
	public String getImage()
	{
		return getImage(0);
	}
	public String getImage(Integer i)
	{
		final Integer s=_images_to_states_MAP.get(i);
		return _images.get(s);
	}

	public String getImageByState(Integer s)
	{
		// With exactly one image it serves every state; otherwise a state without an image gives
		// null.
		return (_images.size()==1) ? _images.get(_images.firstKey()):_images.get(s);
	}

	public ArrayList<String> getImagesList()
	{
		final ArrayList<String> imgs=new ArrayList<String>();
		Integer s;
		for (final Iterator<Integer> itr = _images_to_states_MAP.iterator(); itr.hasNext();)
		{
			s = itr.next();
			// A mapped state with no image adds null, which toXML writes as an empty src.
			imgs.add(_images.get(s));
		}
		return imgs;
	}
	
	public TreeMap<Integer,String> getImagesMap()
	{
		return _images;
	}
	
	public void saveState(Integer state)
	{
		// The old current state moves to the previous slot before the new one is stored.
		_states[1]=_states[0];
		_states[0]=state;
	}
	
	/*
	 * pro zjisteni aktualniho stavu nebo predchoziho stavu
	 * @param s - cislo aktualniho(0) nebo predchoziho(1) stavu
	 * @return ulozeny stav zarizeni
	 */
	public Integer getState(Integer s)
	{
		return _states[s];
	}
	
	
	/*
	 * Metoda urcena k prekryti se s jinou technikou hledani aktualniho stavu,
	 * tennoto pracuje se skutecnym stavem, jaky je v nem ulozen. Muze byt
	 * jinak pojmout u podtypu
	 * @param s cislo stavu 0-aktualni 1-predchozi
	 */
	public Integer getSimpleState(Integer s){
		return getState(s);
	}
	
	
	public String switchState()
	{
		return null;
	}
	

	public String toXML(String spec_attrs,String spec_tags)
	{
		final StringBuffer sb=new StringBuffer();
		if(spec_attrs!=null){
			// String.valueOf turns a null name into the text null before encoding; spec_attrs is
			// appended as given inside the tag.
			sb.append("\t<Switch"+" id=\""+getId()+"\""+" name=\""+TextUtils.htmlEncode(String.valueOf(getName()))+"\""+" type=\""+getType()+"\""+spec_attrs+">\n");
		}else{
			sb.append("\t<Switch"+" id=\""+getId()+"\""+" name=\""+TextUtils.htmlEncode(String.valueOf(getName()))+"\""+" type=\""+getType()+"\""+">\n");
		}
		sb.append("\t\t<Images>\n");
		final ArrayList<String> itri = getImagesList();
		for (Iterator<String> itr = itri.iterator(); itr.hasNext();)
		{
			final String img = itr.next();
			if (img != null)
			{
				sb.append("\t\t\t<Image src=\"" + img + "\"/>\n");
			} else
			{
				sb.append("\t\t\t<Image src=\"\"/>\n");
			}
		}
		sb.append("\t\t</Images>\n");
		// Extra child tags go after Images and before the closing Switch tag.
		if (spec_tags != null)
			sb.append(spec_tags);
		sb.append("\t</Switch>\n");
		return sb.toString();
	}
	
}
