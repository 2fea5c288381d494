/*
 * Links a list of event IDs, optional filters and one target, answering whether an event should go
 * to that target, and saves or loads itself as a LogMapping XML element. canLogEvent first matches
 * the event ID ignoring case, then accepts the event if there are no filters or if any one filter
 * includes it. loadFromXML reads the EventName and Filter children and hands the first other child
 * element to AbstractTarget.fromXML as the target; saveMappingToXML writes the names, then the
 * target, then the filters.
 */
package utils.loggingframework.logmapping;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.filters.LogFilter;
import utils.loggingframework.targets.AbstractTarget;
import utils.xml.XML14Util;

/**
 * This is an implementation of a LogMapping.
 */
public class LogMappingImpl implements LogMapping
{
  private String name;
  private String[] eventIDs;
  /**
   * Null and an empty array both mean no filtering in canLogEvent, and saveMappingToXML skips a
   * null array.
   */
  private LogFilter[] filters = null;
  private AbstractTarget eventTarget;

  /**
   * Creates a new log mapping without filters.
   */
  public LogMappingImpl(String name, String[] eventIDs, AbstractTarget target)
  {
    this(name, eventIDs, target, new LogFilter[0]);
  }

  public LogMappingImpl(String name, String[] eventIDs, AbstractTarget target, LogFilter[] filters)
  {
    this.name = name;
    this.eventTarget = target;
    this.filters = filters;
    this.eventIDs = eventIDs;
  }

  public String toString()
  {
    return this.name;
  }

  public String getLogMappingDescription()
  {
    return this.name;
  }

  public String getTargetName()
  {
    return this.eventTarget.getName();
  }

  public String getTargetSummary()
  {
    return this.eventTarget.getTargetSummary();
  }

  /**
   * Filters are ORed: with filters A and B, an event that A rejects but B includes is logged. Each
   * filter also compares the event ID itself, case-sensitively, so a filter whose ID differs from
   * the event's only in case rejects it.
   */
  public boolean canLogEvent(LogEvent event)
  {
    for (String supportedID: this.eventIDs)
    {
      if (supportedID.equalsIgnoreCase(event.getID()))
      {
        // if we got this far then we've got an ID match, now we need to check the filters.
        if (filters==null || filters.length==0)
          return true; // no filters, then it's OK.
        else
        {
          for (int ii=0;ii<this.filters.length;ii++)
          {
            LogFilter filter = this.filters[ii];
            if (filter.includeEvent(event))
              return true; // filter has allowed this, so it's OK to log.
          }
        }
      }
    }

    // if we got this far then no event ID matched, or the filters rejected the event
    return false;
  }

  public AbstractTarget getTarget()
  {
    return this.eventTarget;
  }

  /**
   * Parses the string with external general and parameter entities disabled and entity references
   * left unexpanded, then builds the mapping from the document's root element.
   */
  public static LogMappingImpl loadFromXML(String xml, ResourceBundle bundle) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setExpandEntityReferences(false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document dom = builder.parse(new InputSource(new StringReader(xml)));
    Element root = dom.getDocumentElement();
    return loadFromXML(root, bundle);
  }

  public static LogMappingImpl loadFromXML(Element logMappingElement, ResourceBundle bundle) throws Exception
  {
    String name = logMappingElement.getAttribute("name");

    ArrayList<String> eventIDs = new ArrayList<String>();
    ArrayList<Element> childElements = XML14Util.getChildren(logMappingElement, "EventName");
    for (Element childElement:childElements)
    {
      // Each EventName text is trimmed, so whitespace around the ID in the XML doesn't stop
      // canLogEvent from matching it.
      String eventName = XML14Util.getTextContent(childElement).trim();
      eventIDs.add(eventName);
    }

    ArrayList<LogFilter> filters = new ArrayList<LogFilter>();
    childElements = XML14Util.getChildren(logMappingElement, "Filter");
    for (int i = 0; i < childElements.size(); i++)
    {
      Element childElement = childElements.get(i);
      filters.add(LogFilter.loadFromXML(childElement));
    }

    LogFilter[] filterArray = filters.toArray(new LogFilter[0]);

    // now load the event target
    NodeList list = logMappingElement.getChildNodes();
    // Child nodes are scanned in document order and non-element nodes are skipped. The first
    // element that is neither EventName nor Filter becomes the target, later elements are ignored,
    // and the method returns null if there is no such element.
    for (int i=0;i<list.getLength();i++)
    {
      Node node = list.item(i);
      if (node instanceof Element)
      {
        if (!((Element) node).getTagName().equals("EventName") && !((Element) node).getTagName().equals("Filter"))
        {
          // should be our target now
          AbstractTarget target = AbstractTarget.fromXML((Element)node, bundle);
          return new LogMappingImpl(name, eventIDs.toArray(new String[0]), target, filterArray);
        }
      }
    }

    // got this far and no target found
    return null;
  }

  public String saveMappingToXML() throws Exception
  {
    StringBuffer buffer = new StringBuffer();
    // Writes the mapping tag at two tabs and the target and filters at three, the target before
    // the filters; loadFromXML picks the target by tag name, so it doesn't depend on this order.
    buffer.append("\t\t<LogMapping name=\"").append(XML14Util.escape(this.name)).append("\">\n");
    for (String id:this.eventIDs)
       buffer.append("\t\t\t<EventName>").append(XML14Util.escape(id)).append("</EventName>\n");
    buffer.append(this.eventTarget.saveToXML(3));

    if (this.filters != null)
    {
      for (int i=0;i<this.filters.length;i++)
        buffer.append(this.filters[i].saveToXML(3));
    }

    buffer.append("\t\t</LogMapping>\n");

    return buffer.toString();
  }

  /**
   * Returns the stored array itself, so changes to its elements change what canLogEvent accepts.
   */
  public LogFilter[] getFilters()
  {
    return this.filters;
  }

  public String[] getLogEventIDs()
  {
    return this.eventIDs;
  }
}
