/*
 * Keeps a few per-machine settings (port-forward XML, a UDP port-scan flag and a local/remote
 * transport pair) as string properties, read and written through the controller's machine-specific
 * preference calls. Each setter reads the whole property set, changes its keys and writes the set
 * back through save, while each getter reads the set afresh and converts its value. All public
 * methods and save lock this object, so two updates made through the same instance cannot
 * interleave their read and write.
 */
package com.syrorio.sdesktop.client.controller;

import java.util.Properties;

/**
 * Machine-specific preference storage.
 *
 */
public class MachinePrefs
{

   //
   // Machine-specific preferences
   //
   private static final String UDP_PORT_SCAN    = "UDP_PS_OK";
   private static final String PORT_FORWARD     = "PORT_FORWARD";
   private static final String TRANSPORT_LOCAL  = "TRANSPORT_LOCAL";
   private static final String TRANSPORT_REMOTE = "TRANSPORT_REMOTE";


   /**
    * Owner of the preference store; every read and write goes through it, so it must not be null.
    */
   Controller controller;

   /**
    *  Constructor for the MachinePrefs object
    *
    * @param  controller  the main controller for the program
    */
   public MachinePrefs( Controller controller )
   {
      this.controller = controller;
   }

   //*****************************************************
   // Machine-specific preferences
   //*****************************************************

   private synchronized void save( Properties props )
   {
      // Write failures are printed and swallowed, so setters return normally even when nothing was
      // saved.
      try
      {
         controller.writeMachineSpecificPreferences( props );
      }
      catch( Exception x )
      {
         System.out.println( "[MachinePrefs] Failed to save properties: " + x );
         x.printStackTrace();
      }
   }

   public synchronized void setPortForwards( String portForwardXML )
   {
      Properties props = controller.readMachineSpecificPreferences();
      props.setProperty( PORT_FORWARD, portForwardXML );
      save( props );
   }

   public synchronized String getPortForwards()
   {
      Properties props = controller.readMachineSpecificPreferences();
      return props.getProperty( PORT_FORWARD );
   }

   public synchronized void setUdpPortScansOK( boolean b )
   {
      Properties props = controller.readMachineSpecificPreferences();
      props.setProperty( UDP_PORT_SCAN, "" + b );
      save( props );
   }

   public synchronized boolean areUdpPortScansOK()
   {
      Properties props = controller.readMachineSpecificPreferences();
      String prop = props.getProperty( UDP_PORT_SCAN );
      // A missing key counts as false; otherwise only "true" in any case, ignoring surrounding
      // spaces, is true, so " TRUE " gives true and "yes" gives false.
      if( prop == null ) return false;
      return prop.trim().equalsIgnoreCase( "true" );
   }

   public synchronized int[] getDesiredLocalAndRemoteTransport()
   {
      Properties props = controller.readMachineSpecificPreferences();
      String localProp = props.getProperty( TRANSPORT_LOCAL );
      String remoteProp = props.getProperty( TRANSPORT_REMOTE );
      // Both keys must be present, else null; with "2" and "5" stored the result is {2, 5}, and a
      // non-numeric value makes parseInt throw NumberFormatException.
      if( localProp == null || remoteProp == null )
         return null;
      else
      {
         int[] result = new int[2];
         result[0] = Integer.parseInt( localProp );
         result[1] = Integer.parseInt( remoteProp );
         return result;
      }
   }

   public synchronized void setDesiredTransports( int local, int remote )
   {
      System.out.println( "[MachinePrefs] Saving desired transports: " + local + "," + remote );
      Properties props = controller.readMachineSpecificPreferences();
      props.setProperty( TRANSPORT_LOCAL, Integer.toString( local ) );
      props.setProperty( TRANSPORT_REMOTE, Integer.toString( remote ) );
      save( props );
   }
}
