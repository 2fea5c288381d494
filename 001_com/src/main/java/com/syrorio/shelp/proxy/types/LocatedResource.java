/*
 * Base for resources with an AlertLocation. It serialises the location as a nested message right
 * after the superclass's fields. Subclasses may add fields before and after this call, as long as
 * their reads follow the same order.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.proxy.AlertRegistry;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;

import utils.message.Message;

public abstract class LocatedResource extends ActionableResourceContainer
{
	protected AlertLocation aloc;

	public LocatedResource( AlertLocation aloc )
    {
        this.aloc = aloc;
    }
	
    public abstract void setLocation(AlertLocation loc, AlertRegistry reg);

    public AlertLocation getLocation()
    {
        return aloc;
    }
    
    @Override
    public void fromMessage(byte version, Message m)
    {
    	super.fromMessage(version,m);
    	// Must follow super.fromMessage, because toMessage appends the location after the
    	// superclass's fields.
    	aloc = ResourceSerialiser.alocFromMessage( m.getNextMessage() );
    }
    
    @Override
    public void toMessage(Message m)
    {
    	super.toMessage(m);
    	m.append(ResourceSerialiser.alocToMessage(aloc));
    }
}
