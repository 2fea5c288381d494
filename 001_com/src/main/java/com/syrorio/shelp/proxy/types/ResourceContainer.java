package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;

import utils.message.Message;

///////////////////////////////////////////////////////////////////////
// this is the root of resources that can contain sub resources such as alerts on a machine
////////////////////////////////////////////////////////////////////////
public abstract class ResourceContainer extends VersionType implements TreeElement
{
   // return the alerts string id so this object can be built correctly
   abstract public String getSerialisationID();

   // read the state back from a transport message
   public void fromMessage( byte version, Message m) {
   }

   /**
    * The default writes nothing, matching the default fromMessage, which reads nothing. A subclass
    * that overrides one must override the other with the same field order.
    */
   public void toMessage( Message m) {
   }

   public Message toMessage() {
      return ResourceSerialiser.toMessage( this);
   }
}
