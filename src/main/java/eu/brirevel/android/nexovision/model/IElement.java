/*
 * Contract shared by elements kept in groups and categories: identity, images keyed by state or
 * index, current and previous state, and Switch XML output.
 */
package eu.brirevel.android.nexovision.model;

import java.util.ArrayList;
import java.util.TreeMap;

public interface IElement
{
	public void setId(int id);

	public int getId();

	public void setName(String name);

	public String getName();

	public void setType(String type);

	public String getType();

	public void clearImages();

	public void addImage(String img);
	
	public void setImageForState(Integer i,String img);

	public void setImage(Integer i, String img);
	
	public void setImage(String img);
	
	public String getImage();

	public String getImage(Integer i);

	public String getImageByState(Integer state);

	public ArrayList<String> getImagesList();
	
	public TreeMap<Integer,String> getImagesMap();

	public void saveState(Integer state);
	
	public Integer getSimpleState(Integer state);
	
	/**
	 * In Element, s of 0 reads the current state and 1 the previous.
	 */
	public Integer getState(Integer s);
	
	public String switchState();
	
	public String toXML(String spec_args,String spec_tags);
	
}
