/*
 * Keeps a set of machine ID strings and includes only machines whose ID is in that set.
 * setFavourite adds or removes entries. saveToXML writes each entry as an ID child of a
 * FilterProcessor element whose class is the ID constant. loadStateFrom replaces the set with the
 * text of a given element's ID children, so saving and then loading gives back the same entries.
 */
package com.syrorio.shelp.tech.access.model.machine.filters;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

import utils.xml.XML14Util;

public class FavouriteMachineFilter extends  TreeNodeFilterProcessor<MachineGroup,Machine>{

	/**
	 * Written as the class attribute by saveToXML and also returned by getXMLIdentifier.
	 */
	public static final String ID = "FavouritesFilter";
	
	private MachineGroup rootGroup;
	/**
	 * Being a HashSet, adding the same ID twice keeps a single entry, and the order of saved ID
	 * elements is not fixed.
	 */
	private Set<String>favouritesSet = new HashSet<>();
	private static final Object INCLUDED = new Object();
	
	//--------------------------------------------------------------------
	public FavouriteMachineFilter(MachineGroup rootGroup){
		this.rootGroup = rootGroup;
	}
	
	//--------------------------------------------------------------------
	@Override
	public boolean includes(Machine m){
		return favouritesSet.contains(m.getID());
	}
		
	//--------------------------------------------------------------------
	@Override
	public MachineGroup getRoot() {
		return rootGroup;
	}
	
	//--------------------------------------------------------------------
	@Override
	public String getMetadata(){
		return "FAV";
	}

	
	//--------------------------------------------------------------------
	@Override
	public void saveToXML(StringBuffer xml){
		// Each ID is passed through XML14Util.escape before it is written, while the class
		// attribute is the constant ID written as is.
		xml.append("<FilterProcessor class=\""+getXMLIdentifier()+"\">\n");
		for (String id : favouritesSet)
			xml.append("\t<ID>"+XML14Util.escape(id)+"</ID>\n");
		xml.append("</FilterProcessor>\n");
	}
	
	//--------------------------------------------------------------------
	@Override
	public boolean removeIfEmpty() {
		return true;
	}
	
	//--------------------------------------------------------------------
	@Override
	public String getXMLIdentifier() {
		return ID;
	}

	//--------------------------------------------------------------------
	public void setFavourite(Machine machine, boolean favourite) {
		if (favourite)
			favouritesSet.add(machine.getMachineID());
		else
			favouritesSet.remove(machine.getMachineID());
	}


	//--------------------------------------------------------------------
	public void loadStateFrom(Element filterProcessor) {
		System.out.println("------------------------- LOADING");
		// Clearing first makes the loaded element replace the current favourites rather than merge
		// with them; an element with no ID children leaves the set empty.
		favouritesSet.clear();
		ArrayList<Element> machineIDList = XML14Util.getChildrenByName(filterProcessor, "ID");
		for (Element e:machineIDList){
			String id = e.getTextContent();
			favouritesSet.add(id);
		}
	}
}
