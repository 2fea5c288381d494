/*
 * Decides whether a log event passes one condition: the event's ID must equal the configured ID,
 * and then either any one of its variables or one named variable is compared with a text using one
 * of six numbered actions. Less-than and greater-than try to parse both sides with the
 * default-locale number format and fall back to string order when either side doesn't parse. The
 * same fields are written to and read from a Message in a fixed order, and to and from a Filter
 * XML element, so newFromMessage, clone and loadFromXML can each rebuild an instance.
 */
package utils.loggingframework.filters;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.loggingframework.LoggingVersion;
import utils.loggingframework.events.LogEvent;
import utils.message.Message;
import utils.xml.XML14Util;

/**
 * Represents a filter on a log message, it determines what part of a log
 * should/shouldn't be included, based on a condition.
 */
public class LogFilter extends LoggingVersion
{
  /**
   * The action codes are stored as a plain int in checkAction and saved as that number in XML; a
   * value outside 0 to 5 makes every comparison exclude the event.
   */
  public final static int CHECK_ACTION_EQUALS = 0;
  public final static int CHECK_ACTION_NEQUALS = 1;
  public final static int CHECK_ACTION_CONTAINS = 2;
  public final static int CHECK_ACTION_NCONTAINS = 3;
  public final static int CHECK_ACTION_LESS_THAN = 4;
  public final static int CHECK_ACTION_GREATER_THAN = 5;

  private String eventIDToFilter;
  /**
   * When true, an event is included if any one of its variables matches; when false, only
   * fieldNameToFilter is tested.
   */
  private boolean checkAllFields = true;
  private String fieldNameToFilter;
  private int checkAction;
  private String checkActionText;

  /**
   * Used only by newFromMessage, whose fromMessage call then overwrites every field.
   */
  private LogFilter()
  {
    this(null, true, null, 0, "");
  }

  public static LogFilter newFromMessage(Message m)
  {
    LogFilter filter = new LogFilter();
    filter.fromMessage(m);
    return filter;
  }

  public LogFilter(String eventIDToFilter)
  {
    this(eventIDToFilter, true, null, 0, "");
  }

  public LogFilter(String eventIDToFilter, boolean checkAllFields, String fieldNameToFilter, int checkAction, String checkActionText)
  {
    super();
    this.eventIDToFilter = eventIDToFilter;
    this.checkAllFields = checkAllFields;
    this.fieldNameToFilter = fieldNameToFilter;
    this.checkAction = checkAction;
    this.checkActionText = checkActionText;
  }

  public Object clone()
  {
    return new LogFilter(this.eventIDToFilter, this.checkAllFields, this.fieldNameToFilter, this.checkAction, this.checkActionText);
  }

  public String getLogEventIDToFilter()
  {
    return eventIDToFilter;
  }

  public boolean isCheckAllFields()
  {
    return checkAllFields;
  }

  public String getFieldNameToFilter()
  {
    return fieldNameToFilter;
  }

  public int getCheckAction()
  {
    return checkAction;
  }

  public String getCheckActionText()
  {
    return checkActionText;
  }

  /**
   * Returns false for an event whose ID differs from eventIDToFilter. With checkAllFields it
   * returns true at the first variable whose value passes and false if none passes or the event
   * has no variables. Otherwise it tests just the named field, and a null field name includes
   * every event with the right ID.
   */
  public boolean includeEvent(LogEvent event)
  {
    boolean isIncluded;

    if (!canFilterEvent(event))
      return false; // if we can't filter it, it shouldn't be included.

    // OK, we can run the filter on it:

    if (this.checkAllFields)
    {
      LogEvent.LogEventVariable[] variables = event.getVariables();
      for (LogEvent.LogEventVariable variable:variables)
      {
        // Values are looked up by the variable's id, the same kind of key that fieldNameToFilter
        // holds in the branch below.
        String variableValue = event.getValueForVariable(variable.getId());

        isIncluded = checkIsIncludedByFilter(variableValue); // check if included. if included, then short-circuit view.
        if (isIncluded)
          return true;
      }

      // if we got here then we didn't match ANY variables
      return false;
    }
    else
    {
      if (this.fieldNameToFilter == null)
        return true; // no field to check, so the event is included.

      String variableValue = event.getValueForVariable(this.fieldNameToFilter);

      isIncluded = checkIsIncludedByFilter(variableValue);

      return isIncluded;
    }
  }

  /**
   * Example with checkActionText "err": CONTAINS includes "server error" because indexOf finds the
   * text, NCONTAINS excludes it, and EQUALS includes only the exact value "err".
   */
  private boolean checkIsIncludedByFilter(String variableValue)
  {
    switch (this.checkAction)
    {
    case CHECK_ACTION_EQUALS:
        return variableValue.equals(this.checkActionText);
    case CHECK_ACTION_NEQUALS:
        return !variableValue.equals(this.checkActionText);
    case CHECK_ACTION_CONTAINS:
        if (variableValue.indexOf(this.checkActionText) != -1)
          return true;
        else
          return false;
    case CHECK_ACTION_NCONTAINS:
        if (variableValue.indexOf(this.checkActionText) == -1)
          return true;
        else
          return false;
    case CHECK_ACTION_LESS_THAN:
        return isLessThan(variableValue, this.checkActionText);
    case CHECK_ACTION_GREATER_THAN:
        return isGreaterThan(variableValue, this.checkActionText);
    default:
        return false;
    }
  }

  /**
   * Created for the default locale, so grouping and decimal separators follow the JVM's locale;
   * one instance is shared by all filters.
   */
  private final static NumberFormat NUMBER_FORMAT = DecimalFormat.getNumberInstance();

  private boolean isNumber(String value)
  {
    try
    {
      // parse(String) reads a leading number and ignores the rest, so "12 ms" counts as a number
      // and compares as 12.
      NUMBER_FORMAT.parse(value);
      return true;
    }
    catch (Throwable t)
    {
      return false;
    }
  }

  /**
   * Example: "10" and "9" both parse, so 10.0 > 9.0 gives true, whereas the string fallback would
   * give false because '1' sorts before '9'.
   */
  private boolean isGreaterThan(String value1, String value2)
  {
    // see if we can compare numbers:
    if (isNumber(value1) && isNumber(value2))
    {
      try
      {
        double val1 = NUMBER_FORMAT.parse(value1).doubleValue();
        double val2 = NUMBER_FORMAT.parse(value2).doubleValue();

        if (val1 > val2)
          return true;
        else
          return false;
      }
      catch (ParseException e)
      {
        // ignore
      }
    }

    // if we got here then they were not numbers, so do normal comparison.
    if (value1.compareTo(value2) > 0)
      return true;
    else
      return false;
  }

  /**
   * Mirrors isGreaterThan with the comparison reversed; when the two values are equal, both
   * methods return false.
   */
  private boolean isLessThan(String value1, String value2)
  {
    // see if we can compare numbers:
    if (isNumber(value1) && isNumber(value2))
    {
      try
      {
        double val1 = NUMBER_FORMAT.parse(value1).doubleValue();
        double val2 = NUMBER_FORMAT.parse(value2).doubleValue();

        if (val1 < val2)
          return true;
        else
          return false;
      }
      catch (ParseException e)
      {
        // ignore
      }
    }

    // if we got here then they were not numbers, so do normal comparison.
    if (value1.compareTo(value2) < 0)
      return true;
    else
      return false;
  }

  /**
   * An exact, case-sensitive ID match, unlike LogMappingImpl.canLogEvent, which ignores case.
   */
  private boolean canFilterEvent(LogEvent event)
  {
    return event.getID().equals(this.eventIDToFilter);
  }

  /**
   * Builds size tab characters; zero or a negative size gives an empty string.
   */
  private String indentation(int size)
  {
    StringBuffer buffer = new StringBuffer();
    for (int i=0;i<size;i++)
      buffer.append("\t");
    return buffer.toString();
  }

  /**
   * Writes the inherited version and then the five fields; fromMessage reads them back in exactly
   * this order and with these types, so any change here must be mirrored there.
   */
  public void toMessage(Message m)
  {
      m.append(this.version);
      m.append(this.eventIDToFilter);
      m.append(this.checkAllFields);
      m.append(this.fieldNameToFilter);
      m.append(this.checkAction);
      m.append(this.checkActionText);
  }

  public void fromMessage(Message m)
  {
      this.version = m.getNextByte();
      this.eventIDToFilter = m.getNextString();
      this.checkAllFields = m.getNextBoolean();
      this.fieldNameToFilter = m.getNextString();
      this.checkAction = m.getNextInt();
      this.checkActionText = m.getNextString();
  }

  /**
   * Child elements sit one tab deeper than the Filter tag. FieldNameToFilter is left out when
   * null, and loadFromXML reads its absence back as null.
   */
  public String saveToXML(int indentationTabs)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(indentation(indentationTabs)).append("<Filter>\n");
    buffer.append(indentation(indentationTabs+1)).append("<EventToFilter>").append(XML14Util.escape(this.eventIDToFilter)).append("</EventToFilter>\n");
    buffer.append(indentation(indentationTabs+1)).append("<CheckAllFields>").append(this.checkAllFields).append("</CheckAllFields>\n");
    if (this.fieldNameToFilter != null)
      buffer.append(indentation(indentationTabs+1)).append("<FieldNameToFilter>").append(XML14Util.escape(this.fieldNameToFilter)).append("</FieldNameToFilter>\n");
    buffer.append(indentation(indentationTabs+1)).append("<CheckAction>").append(this.checkAction).append("</CheckAction>\n");
    buffer.append(indentation(indentationTabs+1)).append("<CheckActionText>").append(XML14Util.escape(this.checkActionText)).append("</CheckActionText>\n");
    buffer.append(indentation(indentationTabs)).append("</Filter>\n");
    return buffer.toString();
  }

  public static LogFilter loadFromXML(Element childElement)
  {
    // getElementsByTagName searches all descendants and item(0) takes the first match, so
    // EventToFilter, CheckAllFields, CheckActionText and CheckAction must be present.
    // Boolean.parseBoolean gives false for any text other than "true" in any case.
    String eventID = childElement.getElementsByTagName("EventToFilter").item(0).getTextContent();
    boolean checkAllFields = Boolean.parseBoolean(childElement.getElementsByTagName("CheckAllFields").item(0).getTextContent());
    String fieldNameToFilter;
    NodeList childList = childElement.getElementsByTagName("FieldNameToFilter");
    if (childList.getLength()>0)
      fieldNameToFilter = childList.item(0).getTextContent();
    else
      fieldNameToFilter = null;
    String checkActionText = childElement.getElementsByTagName("CheckActionText").item(0).getTextContent();
    // CheckAction is stored as its int code, so the text must be a plain integer, such as 2 for
    // CONTAINS.
    int checkAction = Integer.parseInt(childElement.getElementsByTagName("CheckAction").item(0).getTextContent());
    return new LogFilter(eventID, checkAllFields, fieldNameToFilter, checkAction, checkActionText);
  }
}
