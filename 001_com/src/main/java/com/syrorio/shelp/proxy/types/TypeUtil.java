/*
 * Writes and reads the simple XML used for these types. Each append overload adds one indented
 * line of the form <tag>content</tag>. fromXML walks a string with a CharStack and hands each
 * opening element's subtree to an XMLListener, together with any attribute value.
 */
package com.syrorio.shelp.proxy.types;

import utils.string.CharStack;
import utils.xml.XML14Util;

public class TypeUtil
{
   public static void append( StringBuffer xml, String tag, String content, int indent)
   {
      // Null text content writes nothing, so the element is absent; non-null text is escaped with
      // XML14Util.
      if ( content != null)
      {
         for (int i=0; i<indent; i++)
            xml.append( "\t");
         xml.append( "<").append( tag).append( ">").append( XML14Util.escape(content)).append( "</").append( tag).append( ">\n");
      }
   }

   public static void append( StringBuffer xml, String tag, boolean content, int indent)
   {
      // Booleans and longs are always written: tag "Active", true, indent 2 gives two tabs
      // followed by <Active>true</Active>.
      for (int i=0; i<indent; i++)
         xml.append( "\t");
      xml.append( "<").append( tag).append( ">").append( Boolean.toString( content)).append( "</").append( tag).append( ">\n");
   }


   /**
    * Adds an id attribute to the opening tag; like the plain String form, it writes nothing for
    * null content.
    */
   public static void append( StringBuffer xml, String tag, String content, String id, int indent)
   {
      if ( content != null)
      {
         for (int i=0; i<indent; i++)
            xml.append( "\t");
         xml.append( "<").append( tag).append( " id=\"").append( id).append( "\">").append( XML14Util.escape(content)).append( "</").append( tag).append( ">\n");
      }
   }

   public static void append( StringBuffer xml, String tag, long content, int indent) {
      for (int i=0; i<indent; i++)
         xml.append( "\t");
      xml.append( "<").append( tag).append( ">").append( Long.toString( content)).append( "</").append( tag).append( ">\n");
   }

   public static void fromXML( String xml, TypeUtil.XMLListener listener) {
      fromXML( xml, listener, true);
   }

   /////////////////////////////////////////////////////////////////////////////////////////////
   // managed the open and closing of root tag here
   ////////////////////////////////////////////////////////////////////////////////////////////
   public static void fromXML( String xml, TypeUtil.XMLListener listener, boolean popRoot)
   {
      CharStack stack = new CharStack( xml);
      String rootTag = null;
      // With popRoot, the first element is taken as the root and its name is kept, so the loop can
      // stop when that name is read again. Without it, rootTag stays null and the loop ends only
      // when the stack is exhausted or no element is read.
      if ( popRoot) {
         rootTag = stack.popXmlElementStart();
         stack.popXmlElementEnd();
      }
      
      String element = stack.popXmlElementStart();
      String attributeName = stack.popXmlAttributeName();
      String attributeValue = null;
      if (( attributeName != null) && ( attributeName.length() > 0))
         attributeValue = stack.popXmlAttributeValue();

      stack.popXmlElementEnd();

      while ( !stack.isEmpty() && ( element != null))   // did not exhaust
      {
         if ( element.equals( rootTag))   // if end of main machine, stop
            break;

         // Tags read with a leading slash are closing tags and are skipped; the subtree of every
         // other element is popped and passed to the listener.
         if ( !element.startsWith( "/")) {
            if ( attributeName == null)
               listener.handleXMLElement( element, stack.popXmlSubTree( true), null);
            else
               listener.handleXMLElement( element, stack.popXmlSubTree( true), attributeValue);
         }

         element = stack.popXmlElementStart();
         // If the stack is empty after this read, the continue below goes straight to the loop
         // test, which then ends the loop.
         attributeName = stack.popXmlAttributeName();

         // if EOF, break
         if ( stack.isEmpty())
            continue;
         
         // if an attribute, get the value
         if (( attributeName != null) && ( attributeName.length() > 0))
            attributeValue = stack.popXmlAttributeValue();
         else
            attributeValue = null;
         
         // skip the close of the tag (eg >)
         stack.popXmlElementEnd();
      }
   }
   
   interface XMLListener {
      public void handleXMLElement( String element, String value, String attribute);
   }

   public static String getTabString( int tabCount) {
      if ( tabCount == 0)
         return "";

      // add in tabs for each indent
      StringBuffer buffer = new StringBuffer();
      // A negative count also yields an empty string, since the loop does not run; 3 gives three
      // tabs.
      for (int i=0; i<tabCount; i++)
         buffer.append( "\t");

      return buffer.toString();
   }
}
