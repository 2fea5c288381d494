/*
 * Describes a file or directory attached to a toolbox item (its ID, original file name, size,
 * source path and directory flag) and converts it to and from Message and XML. The File
 * constructor captures name, length and directory status once, so later changes on disk are not
 * reflected. Resource and catalogue URLs are built from a server host, port, item ID and this
 * resource's ID.
 */
package com.syrorio.shelp.common.toolbox;

import java.io.File;

import org.w3c.dom.Element;

import utils.message.Message;
import utils.xml.XML14Util;

public class ToolBoxResource
{
	/**
	 * An ID assigned to this resource item.
	 */
	private String id; 
	
	private String originalFilename;
	private long size;
	private File sourceFile = null;
	private boolean isDirectory = false;
	public ToolBoxResource(String id)
	{
		this.id = id;
	}
	
	
	private ToolBoxResource()
	{
		
	}
	public ToolBoxResource(String id, File file)
	{
		this(id);
		this.originalFilename = file.getName();
		this.size = file.length();
		this.sourceFile = file;
		this.isDirectory = file.isDirectory();
	}
	public long getSize()
	{
		return size;
	}
	public void toXML(StringBuffer result, int indent)
	{
		// Indents each element one level deeper than given, which is why ToolBoxItem passes its
		// own indent. Like toMessage it calls sourceFile.getAbsolutePath(), so it needs a resource
		// created from a File or loaded from XML or a message, not one made with only an ID.
		result.append(XML14Util.getIndent(indent + 1)).append("<ID>").append(id).append("</ID>\n");
		result.append(XML14Util.getIndent(indent + 1)).append("<Filename>").append(XML14Util.escape(originalFilename)).append("</Filename>\n");
		result.append(XML14Util.getIndent(indent + 1)).append("<Size>").append(size).append("</Size>\n");
		result.append(XML14Util.getIndent(indent + 1)).append("<SourceFile>").append(XML14Util.escape(sourceFile.getAbsolutePath())).append("</SourceFile>\n");
		result.append(XML14Util.getIndent(indent + 1)).append("<IsDirectory>").append(Boolean.toString(isDirectory)).append("</IsDirectory>\n");
	}
	
	public static ToolBoxResource loadFromXML(Element itemElement)
	{
		ToolBoxResource item = new ToolBoxResource();
		item.id = XML14Util.getChildText(itemElement, "ID", null);
		item.originalFilename = XML14Util.getChildText(itemElement, "Filename", null);
		// Size is required and parsed with Long.parseLong, while IsDirectory defaults to false
		// when missing.
		item.size = Long.parseLong(XML14Util.getChildText(itemElement, "Size", null));
		item.sourceFile = new File(XML14Util.getChildText(itemElement, "SourceFile", null));
		item.isDirectory = Boolean.parseBoolean(XML14Util.getChildText(itemElement, "IsDirectory", "false"));
		return item;
	}
	
	public Message toMessage()
	{
		Message m = new Message();
		m.append(id);
		m.append(originalFilename);
		m.append(size);
		// The absolute path is sent and fromMessage rebuilds a File from it; fromMessage reads the
		// fields back in this same order.
		m.append(sourceFile.getAbsolutePath());
		m.append(isDirectory);
		return m;
	}
	public static ToolBoxResource fromMessage(Message m)
	{
		ToolBoxResource resource = new ToolBoxResource();
		resource.id = m.getNextString();
		resource.originalFilename = m.getNextString();
		resource.size = m.getNextLong();
		resource.sourceFile = new File(m.getNextString());
		resource.isDirectory = m.getNextBoolean();
		return resource;
	}
	public String getFilename()
	{
		return originalFilename;
	}
	public String getID()
	{
		return id;
	}
	public File getSourceFile()
	{
		return sourceFile;
	}
	public String getResourceURL(String serverHostname, int serverPort, String itemID)
	{
		return "http://"+serverHostname+":"+serverPort+"/toolbox-resource/"+itemID+"/"+this.id;
	}
	public String getCatalogueURL(String serverHostname, int serverPort, String itemID)
	{
		return getResourceURL(serverHostname, serverPort, itemID)+"/"+this.id+".catalogue";
	}
	public boolean isDirectory()
	{
		return this.isDirectory;
	}
}
