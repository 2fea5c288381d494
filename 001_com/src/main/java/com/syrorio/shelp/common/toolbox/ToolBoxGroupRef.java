/*
 * Points at a group owned by another user through an owner ID and a group ID, and writes or reads
 * those two values as XML elements; ToolBox keeps these references server-side and resolves them
 * through the server configuration when building its message.
 */
package com.syrorio.shelp.common.toolbox;

import org.w3c.dom.Element;

import utils.xml.XML14Util;

public class ToolBoxGroupRef
{
	public int techUserID;
	public long groupID;
	public void toXML(StringBuffer result, int indent)
	{
		result.append(XML14Util.getIndent(indent)).append("<TechUserID>")
			.append(techUserID).append("</TechUserID>\n");
		result.append(XML14Util.getIndent(indent)).append("<ToolBoxGroupID>")
			.append(groupID).append("</ToolBoxGroupID>\n");
	}
	public static ToolBoxGroupRef loadFromXML(Element element)
	{
		ToolBoxGroupRef groupRef = new ToolBoxGroupRef();
		groupRef.techUserID = Integer.parseInt(XML14Util.getChildText(element, "TechUserID", null));
		groupRef.groupID = Long.parseLong(XML14Util.getChildText(element, "ToolBoxGroupID", null));
		return groupRef;
	}
}
