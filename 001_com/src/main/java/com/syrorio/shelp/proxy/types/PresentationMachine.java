/*
 * Carries a machine's OS description on top of AbstractMachine state, filled from XML elements,
 * from a Customer, or with random test values. toMessage writes the parent's fields first and then
 * the four OS fields. handleXMLElement passes any element it does not handle itself up to the
 * parent.
 */
package com.syrorio.shelp.proxy.types;

import java.util.Random;

import utils.message.Message;

public class PresentationMachine extends AbstractMachine
{
   private String osSummary;
   private int osBaseType;
   private int osVariant;
   private int osLinuxArch;
   
   public PresentationMachine()
   {
   }
   
   public String getRootTag()
   {
      return "PresentationMachine";
   }
   
   @Override
   public Message toMessage()
   {
      Message m = new Message();
      toMessage( m);

      return m;
   }

   @Override
   public void toMessage( Message m)
   {
      super.toMessage( m);
      // The fields go in this order: base type, variant, architecture, summary. Any reader must
      // take them in this order after the parent's fields.
      m.append( osBaseType);
      m.append( osVariant);
      m.append( osLinuxArch);
      m.append( osSummary);
   }

   @Override
   public String getOsSummary()
   {
      return osSummary;
   }

   @Override
   public int getOsBaseType()
   {
      return osBaseType;
   }

   @Override
   public int getOsVariant()
   {
      return osVariant;
   }

   @Override
   public int getOsLinuxArch()
   {
      return osLinuxArch;
   }

   @Override
   public void handleXMLElement( String element, String value, String attribute)
   {
      // Integer.parseInt throws NumberFormatException when the value of a numeric element is not a
      // whole number.
      if ( element.equals( "OSBaseType"))
         osBaseType = Integer.parseInt( value);

      else if ( element.equals( "OSVariant"))
         osVariant = Integer.parseInt( value);

      else if ( element.equals( "OSLinuxArch"))
         osLinuxArch = Integer.parseInt( value);

      else if ( element.equals( "OSSummary"))
         osSummary = value;

      else
         super.handleXMLElement( element, value, attribute);
   }
   
   public static PresentationMachine createTestMachine()
   {
      PresentationMachine machine = new PresentationMachine();
      
      Random r = new Random();
      // Base type falls in 0 to 2 and variant in 1 to 7, while osLinuxArch stays 0. For example,
      // base type 1 with a draw of 42 gives the second label followed by " v42".
      machine.osBaseType = r.nextInt( 3);
      machine.osVariant = r.nextInt( 7) + 1;
      switch ( machine.osBaseType)
      {
      case 0:
         machine.osSummary = "Windows v" + r.nextInt( 1000);
         break;
      case 1:
         machine.osSummary = "MacOS v" + r.nextInt( 1000);
         break;
      case 2:
         machine.osSummary = "Linux v" + r.nextInt( 1000);
         break;
      }
      
      return machine;
   }
   
   public static PresentationMachine createFrom( Customer customer)
   {
      PresentationMachine machine = new PresentationMachine();
      // Only the four OS fields are copied from the customer; other AbstractMachine state keeps
      // its defaults.
      machine.osSummary = customer.getOsSummary();
      machine.osBaseType = customer.getOsBaseType();
      machine.osVariant = customer.getOsVariant();
      machine.osLinuxArch = customer.getOsLinuxArch();
      return machine;
   }
}
