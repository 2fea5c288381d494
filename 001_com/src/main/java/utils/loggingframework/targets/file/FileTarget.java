package utils.loggingframework.targets.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.TargetUI;
import utils.message.Message;
import utils.xml.XML14Util;

public class FileTarget extends AbstractTarget
{
  public String logFileName=null;
  public String logFileLocation=null;
  public boolean timestamp = true;
  public boolean logAsXML = false;

  
  /**
   * Returns the display name of this target
   */
  public String getName()
  {
    return bundle.getString("FILE_TARGET_NAME");
  }
  
  /**
   * Returns the desciption of this target
   */
  public String getDescription()
  {
    return bundle.getString("FILE_TARGET_DESC");
  }
  
  /**
   * Returns a user displayable string summarizing the configuration of this
   * target.  Note this string does not have to be configured to be unerstood by
   * the machine.  It is only for displaying purposes.
   */
  public String getTargetSummary()
  {
    return getName() + " ["+logFileName+"]";
  }

  
  /**
   * Appends the event to the configured log file
   */
  public void logEvent(LogEvent event) throws Exception
  {
    // An empty or null location falls back to "./", so the file is resolved against the process
    // working directory.
    String logFile = logFileLocation;
    if ((logFileLocation==null)||(logFileLocation.length()==0))
      logFile = "./";
    File logLocation = new File(logFile);
    File targetFile = new File(logLocation,logFileName);
    BufferedOutputStream fout = null;
    // An existing file is opened in append mode so earlier events are kept, and a missing one is
    // created. The file is opened and closed again for every event.
    if (targetFile.exists())
    {
      fout = new BufferedOutputStream(new FileOutputStream(targetFile,true));    
    }
    else
    {
      fout = new BufferedOutputStream(new FileOutputStream(targetFile));        
    }
    try
    {
      if (!logAsXML)
      {
        // Trimming and then adding "\r\n" gives exactly one CRLF-terminated line per event on
        // every platform.
        String logLine = event.getLogText().trim()+"\r\n";
        if (timestamp)
          logLine = getTimeStamp()+logLine;
        // ISO-8859-1 writes one byte per character, and characters outside it are written as '?'.
        fout.write(logLine.getBytes("ISO-8859-1"));
      }
      else
      {
        String logLine = event.toXML().trim()+"\r\n";
        fout.write(logLine.getBytes("ISO-8859-1"));
      }
    }
    finally
    {
      // Closing also flushes the buffer, and it runs even when a write throws.
      fout.close();
    }
    
  }
 
  
  /**
   * Creates a target UI for this target
   */
  public TargetUI getTargetUI()
  {
    return new FileTargetUI();
  }

  /**
   * All implementations of this class now support logging
   */
  public boolean isAvailableTarget() 
  {
    return true;
  }


  public final static String ID = "FileTarget";

  /**
   * Returns a string that uniquely identifies this tarrget.
   */
  public String getID()
  {
    return ID;
  }


  /**
   * Implementation of externalizable
   */
  public void toMessage(Message m)
  {
    // These fields follow the superclass data in this order, and fromMessage must read them back
    // in the same order.
    super.toMessage(m);
    m.append(logFileName);
    m.append(logFileLocation);
    m.append(timestamp);
    m.append(logAsXML);
  }


  /**
   * Implementation of externalizable 
   */
  public void fromMessage(byte verison, Message m)
  {
    logFileName = m.getNextString();
    logFileLocation = m.getNextString();
    this.timestamp = m.getNextBoolean();
    this.logAsXML = m.getNextBoolean();
  }
  

  /**
   * We will store the state of this object as XML
   */
  protected void saveToXML(StringBuffer buffer,int indent)
  {
    buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
    XML14Util.appendTextNode(buffer,indent+1,"ID",getID());
    XML14Util.appendTextNode(buffer,indent+1,"logFileName",logFileName);
    XML14Util.appendTextNode(buffer,indent+1,"logFileLocation",logFileLocation);
    XML14Util.appendTextNode(buffer,indent+1,"timestamp",Boolean.toString(timestamp));
    XML14Util.appendTextNode(buffer,indent+1,"logAsXML",Boolean.toString(logAsXML));
    buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
  }
  

  /**
   * We will load the state of this object from XML
   */
  protected void loadFromXML(Element root)
  {
    logFileName = XML14Util.getChildText(root,"logFileName",null);
    logFileLocation = XML14Util.getChildText(root,"logFileLocation",null);
    try { 
      // An absent value or any text other than "true", in any case, reads as false.
      this.logAsXML = Boolean.parseBoolean(XML14Util.getChildText(root,"logAsXML",null)); }
    catch (Throwable t) { t.printStackTrace(); logAsXML = false; }
    try { 
  	  this.timestamp = Boolean.parseBoolean(XML14Util.getChildText(root,"timestamp",null));  }
    catch (Throwable t) { t.printStackTrace(); timestamp = false; }
	}
}
