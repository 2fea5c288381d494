package utils.loggingframework.targets.httppost;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Element;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.TargetUI;
import utils.message.Message;
import utils.xml.XML14Util;

/**
 * Performs a simple HTTP POST of an event, either as XML or using "application/x-www-form-urlencoded" encoding.  
 */
public class HTTPPostTarget extends AbstractTarget
{

  public boolean postAsXML = false;

  
  /**
   * Returns the display name of this target
   */
  public String getName()
  {
    return bundle.getString("HTTP_POST_TARGET_NAME");
  }
  
  /**
   * Returns the desciption of this target
   */
  public String getDescription()
  {
    return bundle.getString("HTTP_POST_TARGET_DESC");
  }
  
  /**
   * Returns a user displayable string summarizing the configuration of this
   * target.  Note this string does not have to be configured to be unerstood by
   * the machine.  It is only for displaying purposes.
   */
  public String getTargetSummary()
  {
    return getName() + " ["+postURL+"]";
  }

  
  /**
   * Builds "key=value" pairs joined by "&", with each side URL-encoded as UTF-8. For example, a=1
   * and b=x y give "a=1&b=x+y", or the reverse order, because Properties iterates in hash order.
   * An event with no properties gives "".
   */
  public static String getURLEncodingOfEvent(LogEvent event) throws Exception
  {
    StringBuffer buffer = new StringBuffer();

    Properties properties = event.toProperties();
    Set keyset = properties.keySet();
    Iterator keyIterator = keyset.iterator();
    boolean first = true;
    while (keyIterator.hasNext())
    {
      // Keys are cast to String, so a property stored under a non-String key throws
      // ClassCastException here.
      String key = (String)keyIterator.next();
      String value = properties.getProperty(key);
      // getProperty returns null for a non-String value, so such entries are left out.
      if (value == null)
        continue;
      // The flag puts "&" only between pairs, never in front of the first pair written.
      if (!first)
        buffer.append("&");
      buffer.append(URLEncoder.encode(key,"UTF-8")).append("=").append(URLEncoder.encode(value,"UTF-8"));
      first = false;
    }    
    return buffer.toString();
  }
  
  /**
   * Performs an HTTP POST request to the configured url with the encoded event
   */
  public void logEvent(LogEvent event) throws Exception
  {

    // setDoOutput makes an HTTP connection send a POST. The connect and read timeouts are 20
    // seconds each.
    URL url = new URL(postURL);
    URLConnection con = url.openConnection();
    con.setDoInput(true);
    con.setDoOutput(true);
    con.setConnectTimeout(20000);
    con.setReadTimeout(20000);
    con.setUseCaches(false);
    // The declared charset matches the UTF-8 bytes written below.
    if (postAsXML)
    	con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
    else  
    	con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    
    OutputStream out = con.getOutputStream();
    BufferedInputStream in = null;
    int readCount = 0;
    try
    {
    if (postAsXML)
    	out.write(event.toXML().getBytes("UTF-8"));
    else
    	out.write(getURLEncodingOfEvent(event).getBytes("UTF-8"));
    out.flush();
    
    // Reading the response completes the exchange. For HTTP, an error status makes getInputStream
    // throw, so the failure reaches the caller. The body is discarded and only its length is
    // logged.
    in = new BufferedInputStream(con.getInputStream());
    while (in.read()!=-1)
    {
      readCount++;
    }
    }
    finally
    {
      try
      {
        if (in != null)
          in.close();
        else if (con instanceof HttpURLConnection)
          ((HttpURLConnection) con).disconnect();
      }
      finally
      {
        out.close();
      }
    }
    System.out.println("[HTTPPostTarget] Sent event data to '"+postURL+"' and got response ("+readCount+" bytes).");
  }
  
  
  /**
   * Creates a target UI for this target
   */
  public TargetUI getTargetUI()
  {
    return new HTTPPostTargetUI();
  }

  /**
   * All implementations of this class now support logging
   */
  public boolean isAvailableTarget() 
  {
    return true;
  }


  public final static String ID = "HTTPPostTarget";

  /**
   * Returns a string that uniquely identifies this tarrget.
   */
  public String getID()
  {
    return ID;
  }
  

  /**
   * We will store the state of this object as XML
   */
  protected void saveToXML(StringBuffer buffer,int indent)
  {
    buffer.append(XML14Util.getIndent(indent)).append("<").append(getID()).append(">\n");
    XML14Util.appendTextNode(buffer,indent+1,"postURL",postURL);
    XML14Util.appendTextNode(buffer,indent+1,"postAsXML",Boolean.toString(postAsXML));
    buffer.append(XML14Util.getIndent(indent)).append("</").append(getID()).append(">\n");
  }
  

  /**
   * We will load the state of this object from XML
   */
  protected void loadFromXML(Element root)
  {
    postURL = XML14Util.getChildText(root,"postURL",null);
    try { 
      // A missing value or any text other than "true" reads as false, which means form encoding.
      this.postAsXML = Boolean.parseBoolean(XML14Util.getChildText(root,"postAsXML",null)); }
    catch (Throwable t) { postAsXML = false;  }
	}


  public void toMessage(Message m)
  {
    super.toMessage(m);
    // The order must match fromMessage: the URL first, then the format flag.
    m.append(postURL);
    m.append(postAsXML);
   }

  public void fromMessage(byte verison,Message m)
  {
    postURL = m.getNextString();
    postAsXML = m.getNextBoolean();
  }

  /**
   * This stays null until it is loaded or set from the UI.
   */
  public String postURL = null;
}
