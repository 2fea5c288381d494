/*
 * Includes a machine only if it matches every text filter in its conjunctions array, an AND over
 * Machine.matchesFilter. Each instance gets a string id built from the current millisecond time
 * and a static counter, and returns that id as its metadata. saveToXML writes the root group's
 * name and each conjunction, and fromXML reads that form back, building a new non-temporary
 * FilterResultsGroup under the saved name as the root.
 */
package com.syrorio.shelp.tech.access.model.machine.filters;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.subgroups.FilterResultsGroup;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.xml.XML14Util;

public class TextMachineFilter extends  TreeNodeFilterProcessor<MachineGroup,Machine>{

	private MachineGroup rootGroup;
	private String[] conjunctions;
	private String id;

	
	/**
	 * Shared by all instances and incremented for each new id, so two filters made in the same
	 * millisecond T still differ, as T-0 and T-1.
	 */
	private static int offset = 0;
	
	
	//--------------------------------------------------------------------
	public TextMachineFilter(MachineGroup rootGroup, String[] conjunction){
		// Delegates to the private constructor to get a fresh id, then sets the root group and
		// conjunctions.
		this();
		this.rootGroup = rootGroup;
		this.conjunctions = conjunction;
	}

	//--------------------------------------------------------------------
	private TextMachineFilter() {
		id = System.currentTimeMillis()+"-"+(offset++);
	}

	//--------------------------------------------------------------------
	public void setConjunctionFilters(String[] conjunctions) {
		this.conjunctions = conjunctions;
	}

	//--------------------------------------------------------------------
	public TextMachineFilter(MachineGroup rootGroup){
		this.rootGroup = rootGroup;
		this.conjunctions = null;
		// This id is the millisecond time with the shared counter suffix.
		this.id = System.currentTimeMillis()+"-"+(offset++);
	}	
	
	//--------------------------------------------------------------------
	public void setRootGroup(MachineGroup rootGroup) {
		this.rootGroup = rootGroup;
	}
	
	//--------------------------------------------------------------------
	@Override
	public boolean includes(Machine m){
		// A null array includes nothing, while an empty array includes every machine, because the
		// loop never runs.
		if (conjunctions == null) return false;
		for (String filter: conjunctions)
			if (!m.matchesFilter(filter))return false;
		return true;
	}
		
	//--------------------------------------------------------------------
	@Override
	public MachineGroup getRoot() {
		return rootGroup;
	}
	
	//--------------------------------------------------------------------
	@Override
	public String getMetadata(){
		return id;
	}

	//--------------------------------------------------------------------
	@Override
	public String getXMLIdentifier(){
		return "TextMachineFilter";
	}
	//--------------------------------------------------------------------
	@Override
	public void saveToXML(StringBuffer xml){
		// The escaped group name is stored as an attribute so that fromXML can build a group with
		// that name again.
		xml.append("<FilterProcessor groupName=\""+XML14Util.escape(rootGroup.groupName)+"\" class=\""+getXMLIdentifier()+"\">\n");
		for (String id : conjunctions)
			xml.append("\t<Conjunction>"+XML14Util.escape(id)+"</Conjunction>\n");
		xml.append("</FilterProcessor>\n");
	}

	//--------------------------------------------------------------------
    public void fromXML(AbstractTreeModel<MachineGroup, Machine> model, Element filterProcessorElement) {
	
    	String groupName = filterProcessorElement.getAttribute("groupName");
    	// getElementsByTagName searches all descendants, not only direct children, and each text
    	// is trimmed, so whitespace around a conjunction is dropped.
    	NodeList conjunctionElements = filterProcessorElement.getElementsByTagName("Conjunction");
    	ArrayList<String> conjunctions = new ArrayList<>(); 
		for (int i=0;i < conjunctionElements.getLength();i++){
			Element e = (Element)conjunctionElements.item(i);
			String conj = e.getTextContent().trim();
			conjunctions.add(conj);
		}
		
		// A fresh group is created from the saved name rather than looked up, and it is marked
		// non-temporary.
		FilterResultsGroup group = FilterResultsGroup.newResultsGroup(groupName);
		group.setTemporary(false);
		this.rootGroup = group;
		this.conjunctions = conjunctions.toArray(new String[0]);
    }

	//--------------------------------------------------------------------
	@Override
	public boolean removeIfEmpty() {
		// Returns false, while every other machine filter here returns true.
		return false;
	}
}
