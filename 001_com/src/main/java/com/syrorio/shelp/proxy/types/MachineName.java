/*
 * Represents a name that may sit under a path of groups, with the path held as an array ordered
 * outermost first, and converts it to and from a slash-joined string and a transport Message.
 * extractFromNameWithGroup and toString mirror each other: "a/b/c" parses to group {a, b} and name
 * c, and prints back as "a/b/c". equals treats a null group and an empty group as the same, and
 * compareTo orders by the printed path, ignoring case.
 */
package com.syrorio.shelp.proxy.types;

import java.util.Arrays;

import utils.message.Message;
import utils.string.SafeCmp;

public class MachineName implements Comparable<MachineName>
{
   private String name;
   private String[] group = new String[0];

   public MachineName( String name) {
      this.name = name;   
   }

   public MachineName( String name, String[] group)
   {
      this.name = name;
      this.group = group;
   }
      
   public String getName() {
      return name;   
   }
   
   public String[] getGroup() {
      return group;
   }

   @Override
   public boolean equals( Object o)
   {
      if (o == null)
         return false;

      if (!( o instanceof MachineName))
         return false;

      MachineName mName = ( MachineName) o;
      if (!mName.name.equals( name))
         return false;

      boolean firstEmpty = (( mName.group == null) || ( mName.group.length == 0));
      boolean secondEmpty = (( group == null) || ( group.length == 0));
      if ( firstEmpty && secondEmpty)
         return true;
      if (( !firstEmpty) && ( !secondEmpty))
         return SafeCmp.equal( mName.group, group);

      return false;
   }

   @Override
   public int hashCode()
   {
      int h = ( name == null) ? 0 : name.hashCode();
      // A null group and an empty group hash the same, matching equals.
      if (( group != null) && ( group.length > 0))
         h = 31 * h + Arrays.hashCode( group);
      return h;
   }

   public static MachineName extractFromNameWithGroup( String nameWithGroup)
   {
      if ( nameWithGroup == null)
         return null;

      // lastSlash only decides whether there is any group; with no slash the whole string becomes
      // the name and the group is null.
      int lastSlash = nameWithGroup.lastIndexOf( '/');
      if ( lastSlash == -1)
         return new MachineName( nameWithGroup, null);

      // split the data
      String[] result = nameWithGroup.split( "/");
      // Every part before the last becomes a group level, in the same order.
      String[] group = new String[ result.length - 1];
      for (int i=0; i<group.length; i++)
         group[ i] = result[ i];

      return new MachineName( result[ result.length - 1], group);
   }

   public String toString()
   {
      if (( group == null) || ( group.length == 0))
         return name;

      StringBuffer buffer = new StringBuffer();
      for (String g: group)
         buffer.append( g).append( "/");

      buffer.append( name);
      return buffer.toString();
   }

   public static MachineName fromMessage( Message m) {

      String name = m.getNextString();
      // The count is read as an unsigned byte, 0 to 255, so a null group written by toMessage as 0
      // comes back as an empty array, which equals treats as the same.
      int groupCount = m.getNextByte() & 0xFF;
      String[] group = new String[ groupCount];
      for (int i=0; i<groupCount; i++)
         group[ i] = m.getNextString();

      return new MachineName( name, group);
   }

   public void toMessage( Message m) {
      m.append( name);
      if ( group != null) {
         // The length is sent as a single byte, matching the unsigned read in fromMessage.
         m.append(( byte) group.length);
         for (int i=0; i<group.length; i++) {
            m.append( group[ i]);
         }
      } else
         m.append(( byte) 0);
   }

   public int compareTo( MachineName o)
   {
      // Compares full group paths without regard to case, so "Grp/Host" and "grp/host" give 0.
      return toString().toLowerCase().compareTo( o.toString().toLowerCase());
   }

   public boolean isInGroup() {
      if (( group != null) && ( group.length >0))
         return true;
      
      return false;
   }

   public void setGroup( String[] groupPath) {
      group = groupPath;
   }

   public String getGroupString() {
      if (( group == null) || ( group.length == 0))
         return null;
      
      StringBuffer buffer = new StringBuffer();
      for (int i=0; i<group.length; i++) {
         if ( i>0)
            buffer.append( "/");
         buffer.append( group[ i]);
      }
      return buffer.toString();
   }

   /**
    * Returns the innermost group: for {a, b} that is b.
    */
   public String getParentGroup() {
      if (( group == null) || ( group.length == 0))
         return null;
      
      return group[ group.length - 1];
   }
   
   public void setName( String name)
   {
      this.name = name;
   }
}
