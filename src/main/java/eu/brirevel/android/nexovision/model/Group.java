/*
 * Holds a named group of elements with a background, a list of icon paths and an id list that
 * fixes element position, and writes it as a Group XML tag. addElement and setElements keep the id
 * list in step with the elements, and getElements and toXML sort the live list by each id's place
 * in that id list before reading it.
 */
package eu.brirevel.android.nexovision.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class Group {
	private String _name=null;
	private String _background=null;
	private ArrayList<IElement> elements=null;
	private ArrayList<String> _images;
	/**
	 * An element whose id is absent from this list gets index -1 and sorts ahead of listed ones.
	 */
	private ArrayList<Integer> order;

	
	public Group( String name){
		_name=name;
		elements=new ArrayList<IElement>();
		_images= new ArrayList<String>();
		order = new ArrayList<Integer>();
	}
	
	public void setName(String name){
		_name=name;
	}
	
	public String getName(){
		return _name;
	}
	
	public void setBackground(String background){
		Log.e("Group","setBackground("+background+")");
		_background=background;
	}
	
	public String getBackground(){
		return _background;
	}


	public void setOrder(ArrayList<Integer> order) {
		this.order = order;
	}
	/**
	 * A null argument keeps the current order; a piece that is not an integer makes parseInt throw
	 * NumberFormatException.
	 */
	public void setOrder(String order) {
		String[] array = (order!=null) ? order.split(",") : new String[0];
		if(order!=null && array.length>0){
			this.order = new ArrayList<Integer>();
			for(String el:array){
				this.order.add(Integer.parseInt(el));
			}
		}
	}
	public ArrayList<Integer> getOrder() {
		return order;
	}

	public void addElement(IElement el){
		Log.d("Group",getName()+".addElement("+(el!=null?el.getName():null)+"):"+elements.size()+" || "+order);
		elements.add(el);
		if(el!=null){
			if(order.indexOf(el.getId())<0){
				order.add(el.getId());
			}
			Log.d("Group",getName()+".addElement("+el.getName()+"):"+elements.size());
		}
	}
	
	public void setElements(ArrayList<IElement> els){
		Log.d("Group","swtElements(): elements.size()="+elements.size());
		elements.clear();
		elements=els;
		// Rebuilt from the new list in its given sequence, so ids of earlier elements are dropped.
		order.clear();
		for (Iterator<IElement> itre = elements.iterator(); itre.hasNext();) {
			final IElement el = itre.next();
			order.add(el.getId());
		}
		Log.d("Group","swtElements(): elements.size()="+elements.size());
	}
	
	public ArrayList<IElement> getElements(){
		Collections.sort(elements, new ElementPositionCompartor());
		final ArrayList<IElement> els=(ArrayList<IElement>) elements.clone();
		// Sorting changes the stored list itself; the reversed copy means order [5,2,9] yields ids
		// 9, 2, 5.
		Collections.reverse(els);
		return els;
	}
	
	public boolean remElement(IElement el){
		// Only the element list changes; the id stays in order, so adding the element back
		// restores its old position.
		return elements.remove(el);
	}
	
	public void clearImages(){
		_images.clear();
	}
	public void addImage(String img){
		_images.add(img);
	}
	public void setImage(Integer i,String img){
		if(i!=null){
			// A null slot is filled in place; otherwise img is inserted at i and later entries
			// shift, so [a,null,c] with x at 1 becomes [a,x,c], and then y at 1 gives [a,y,x,c].
			if(i < _images.size() && _images.get(i)==null){
				_images.set(i,img);
			}else{
				_images.add(i, img);
			}
		}
	}
	public String getImage(Integer i){
		if(i>(_images.size()-1))
			return null;
		return _images.get(i);
	}
	public ArrayList<String> getImages(){
		return _images;
	}
	
	
	public String toXML(String spec_args){
		// Written in the order's sequence, which the list follows only once it is sorted
		Collections.sort(elements, new ElementPositionCompartor());
		String order="";
		for(Iterator<IElement> itre=elements.iterator();itre.hasNext();){
			final IElement el=itre.next();
			if(el!=null){
				if(itre.hasNext())
					order+=el.getId()+",";
				else
					order+=el.getId();
			}
		}
		final StringBuffer sb=new StringBuffer();
		// With no images the icon attribute becomes the text null, and an unset background also
		// reads null.
		sb.append("\t\t<Group"+" name=\""+TextUtils.htmlEncode(String.valueOf(getName()))+"\""+" background=\""+TextUtils.htmlEncode(String.valueOf(_background))+"\""+" icon=\""+getImage(0)+"\""+" order=\""+order+"\""+">");
		sb.append("</Group>\n");
		return sb.toString();
	}
	
	private class ElementPositionCompartor implements Comparator<IElement> {

		public int compare(IElement a, IElement b) {
			int i=0;
			if(a==null)
				i=-1;
			else if(b==null)
				i=1;
			else {
				final Integer A=order.indexOf(a.getId());
				final Integer B=order.indexOf(b.getId());
				i= A.compareTo(B);
			}
			return i;
		}
	}

}
