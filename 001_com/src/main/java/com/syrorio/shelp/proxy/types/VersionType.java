/*
 * Gives each subclass instance a version byte, set to VERSION on construction.
 */
package com.syrorio.shelp.proxy.types;

public abstract class VersionType
{
   // versioning support
   protected static final byte VERSION = 6;
   protected byte version;
   
   public VersionType() {
      version = VERSION;
   }
}
