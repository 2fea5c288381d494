/*
 * Defines an alert that decides whether a log event should be acted on, first by matching the
 * event's ID against a list of log event IDs and then against optional log filters. Each instance
 * gets a random "SE-" ID at construction, which fromMessage replaces with the one sent, and equals
 * compares that ID alone. State travels as a Message, written by toMessage and read back by
 * fromMessage in the same field order. copyStateFrom updates an existing event from a newer copy
 * while keeping its own ID.
 */
package com.syrorio.shelp.proxy.types;

import java.util.ArrayList;
import java.util.List;

import bcutil.BCUtil;

import com.syrorio.shelp.tech.hierarchy.model.TreeElement;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.filters.LogFilter;
import utils.loggingframework.logmapping.LogMapping;
import utils.loggingframework.targets.AbstractTarget;
import utils.message.Message;
import utils.string.StringUtil;

public class ServerEvent extends ActionableResourceContainer implements LogMapping
{
   public static final String SERIALISATION_ID = "ServerEvent";

   /**
    * Transient, and also left out of toMessage, so it never travels with the event.
    */
   private transient Object uiMetadata = null;   // server only object
   private String[] logEventIDs;
   private LogFilter[] filters = null;
   private MachineName eventName;
   private String id = nextID();

   public static String nextID() {
      // Builds the ID from the absolute value of a secure random long, giving "SE-" followed by up
      // to 19 digits.
      return "SE-" + Math.abs( BCUtil.getSecureRandom().nextLong());
   }

   public String[] getLogEventIDs() {
      return logEventIDs;
   }

   public void setLogEventIDs( String[] logIDs) {
      this.logEventIDs = logIDs;
   }
   
   public void setName( String s) {
      this.eventName = new MachineName( s);
   }

   public void setName( MachineName name) {
      this.eventName = name;
   }

   public MachineName getName() {
      return eventName;
   }

   public static ServerEvent createTestAlert()
   {
      ServerEvent sea = new ServerEvent();
      return sea;
   }
   
   public Machine.MachineChanges copyStateFrom( TreeElement sourceElement)
   {
      ServerEvent source = ( ServerEvent) sourceElement;
      Machine.MachineChanges changes = new Machine.MachineChanges();
      changes.nameChange = false;
      
      // This only flags a rename; neither the name itself nor the ID is copied.
      if ( !sourceElement.getName().equals( getName()))
         changes.nameChange = true;

      // The arrays are assigned, not cloned, so afterwards both events share the same filter, ID
      // and target arrays.
      filters = source.getFilters();
      logEventIDs = source.logEventIDs;
      targets = source.targets;

      return changes;
   }

   public AbstractTarget getTarget() {
      if (( targets != null) && ( targets.length >0))
         return targets[ 0];

      return null;
   }

   public void setTarget( AbstractTarget target) {
      // A one-slot array is created only when none exists; otherwise slot 0 is replaced and any
      // later targets are kept.
      if (( targets == null) || ( targets.length ==0))
         targets = new AbstractTarget[ 1];
      targets[ 0] = target;
   }

   public String getID() {
      return id;   
   }

   public boolean matchesFilter( String filter) {
      // Both the filter and the full group path are lower-cased, so "Disk" matches
      // "servers/disk-check".
      filter = filter.toLowerCase();

      // match any part of the full name (group path and name)
      MachineName name = getName();
      if ( name.toString().toLowerCase().contains( filter))
         return true;

      return false;
   }

   public Object getUIMetadata() {
      return uiMetadata;
   }

   public void setUIMetadata( Object metadata) {
      uiMetadata = metadata;
   }

   public String toString() {
      return getName().toString();
   }

   public long getPreviousTriggerTime() {
      return 0;
   }
   
   public long getTriggerDuration() {
      return 0;
   }

   public boolean equals( Object o) {

      if ( o instanceof ServerEvent) {
         final ServerEvent m = ( ServerEvent) o;
         return StringUtil.equal( m.getID(), getID());
      }

      return false;
   }

   @Override
   public void fromMessage( byte version, Message m)
   {
      super.fromMessage( version, m);
      id = m.getNextString();
      // The name arrives as one slash-joined string; a null string gives a null name.
      eventName = MachineName.extractFromNameWithGroup( m.getNextString());
      logEventIDs = m.getNextStringArray();

      // add in filters
      int filterCount = m.getNextInt();
      List<LogFilter> readFilters = new ArrayList<LogFilter>();
      for ( int i=0; i<filterCount; i++) {

         // each filter is sent as its own message
         Message filterMessage = m.getNextMessage();
         final LogFilter f = LogFilter.newFromMessage( filterMessage);
         readFilters.add( f);
      }
      // A count of 0, which toMessage also writes for null filters, yields an empty array rather
      // than null.
      filters = readFilters.toArray( new LogFilter[ readFilters.size()]);
   }

   @Override
   public void toMessage( Message m)
   {
      super.toMessage( m);
      m.append( id);
      // A null name is still written, as a null string, so every field keeps its place in the
      // message.
      if ( eventName == null)
         m.append(( String) null);
      else
         m.append( eventName.toString());
      m.append( logEventIDs);

      if ( filters != null)
      {
         m.append( filters.length);
         for ( LogFilter filter: filters)
         {
            Message filterMessage = new Message();
            filter.toMessage( filterMessage);
            m.append( filterMessage);
         }
      }
      else
         m.append( 0);
   }

   public LogFilter[] getFilters() {
      return filters;
   }

   @Override
   public String getSerialisationID()
   {
      return ServerEvent.SERIALISATION_ID;
   }

   public void setFilters( LogFilter[] filters) {
      this.filters = filters;
   }

   public String getLogMappingDescription()
   {
      return toString();
   }

   public boolean canLogEvent( LogEvent event)
   {
      // see if the alert is active
      if ( !isActive())
         return false;

      // see if correct ID
      if ( logEventIDs != null)
      {
         for ( String supportedID: logEventIDs)
         {
            // The ID comparison ignores case: a configured "disk.full" matches an event with ID
            // "DISK.FULL".
            if ( supportedID.equalsIgnoreCase( event.getID()))
            {
               // with no filters any matching event is accepted, otherwise one filter must include it
               if ( ( filters == null) || ( filters.length  == 0))
                  return true;
               for ( int i=0; i<filters.length; i++) {
                  LogFilter filter = filters[ i];
                  if ( filter.includeEvent( event))
                     return true;
               }
            }
         }
         
         // Reached when no configured ID matched, or when every filter rejected each match.
         return false;
      }
      // A null ID list accepts no event.
      return false;
   }
}
