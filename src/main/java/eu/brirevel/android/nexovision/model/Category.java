/*
 * Holds a named list of elements plus an id list that fixes their position, and writes the
 * category as a Type XML tag. addElement and setElements keep the id list in step with the
 * elements, while getElements and toXML first sort the live list by each id's place in that id
 * list.
 */
package eu.brirevel.android.nexovision.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class Category {
	private String _name=null;
	private ArrayList<IElement> elements=null;
	/**
	 * Ids in display sequence; an element whose id is absent gets index -1 and sorts ahead of
	 * every listed one.
	 */
	private ArrayList<Integer> order;

	
	public Category( String name){
		_name=name;
		elements=new ArrayList<IElement>();
		order = new ArrayList<Integer>();
	}
	
	public void setName(String name){
		_name=name;
	}
	
	public String getName(){
		return _name;
	}
	
	


	public void setOrder(ArrayList<Integer> order) {
		this.order = order;
	}
	/**
	 * A null argument keeps the current order; any piece that is not an integer, such as the x in
	 * "3,x", makes parseInt throw NumberFormatException.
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
		elements.add(el);
		if(el!=null){
			// A repeated id keeps its first position, so adding an element again never moves it;
			// null elements enter the list but not the order.
			if(order.indexOf(el.getId())<0){
				order.add(el.getId());
			}
		}
	}
	
	public void setElements(ArrayList<IElement> els){
		elements.clear();
		elements=els;
		order.clear();
		for (Iterator<IElement> itre = elements.iterator(); itre.hasNext();) {
			final IElement el = itre.next();
			order.add(el.getId());
		}
	}
	
	public ArrayList<IElement> getElements(){
		// Sorting changes the stored list itself; the reversed copy means order [5,2,9] returns
		// elements with ids 9, 2, 5.
		Collections.sort(elements, new ElementPositionCompartor());
		final ArrayList<IElement> els=(ArrayList<IElement>) elements.clone();
		Collections.reverse(els);
		return els;
	}
	
	public boolean remElement(IElement el){
		return elements.remove(el);
	}
	
	
	/**
	 * Ids are written in the order field's sequence; null elements are skipped.
	 */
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
		sb.append("\t\t<Type"+" name=\""+getName()+"\""+" order=\""+order+"\""+">");
		sb.append("</Type>\n");
		return sb.toString();
	}
	
	private class ElementPositionCompartor implements Comparator<IElement> {

		public int compare(IElement a, IElement b) {
			int i=0;
			// Null elements sort before all others.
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
