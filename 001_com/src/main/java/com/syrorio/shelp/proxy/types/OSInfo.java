/*
 * Holds a machine's operating-system description as three integer codes (base type, variant and
 * Linux architecture) plus a free-text summary, each read and written through a plain getter and
 * setter with no checks.
 */
package com.syrorio.shelp.proxy.types;

public class OSInfo
{
   private int osBaseType;
   private int osVariant;
   private int osLinuxArch;
   private String osSummary;
   
   public OSInfo()
   {
   }


   public String getOsSummary() {
      return osSummary;
   }


   public void setOsSummary( String osSummary) {
      this.osSummary = osSummary;
   }


   public int getOsBaseType() {
      return osBaseType;
   }


   public void setOsBaseType( int osBaseType) {
      this.osBaseType = osBaseType;
   }


   public int getOsVariant() {
      return osVariant;
   }


   public void setOsVariant( int osVariant) {
      this.osVariant = osVariant;
   }


   public int getOsLinuxArch() {
      return osLinuxArch;
   }


   public void setOsLinuxArch( int osLinuxArch) {
      this.osLinuxArch = osLinuxArch;
   }
}
