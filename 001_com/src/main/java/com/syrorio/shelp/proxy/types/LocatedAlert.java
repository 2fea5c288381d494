/*
 * Ties an Alert to an AlertLocation and a MachineName, and tracks which machine ids currently have
 * the alert triggered. Those ids sit in a duplicate-free list guarded by triggered_LOCK, and each
 * change under the lock pushes the list's emptiness into the alert's triggered state. The name is
 * kept here and copied into the alert by getAlert. Serialisation writes the name, the alert, the
 * inherited fields including the location, and then the triggered ids, and reads them back in the
 * same order.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.proxy.AlertRegistry;
import com.syrorio.shelp.proxy.types.alertlocs.ServerSideAloc;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;

import java.util.ArrayList;
import java.util.Random;

import utils.loggingframework.targets.AbstractTarget;
import utils.message.Message;
import utils.string.StringUtil;

public class LocatedAlert extends LocatedResource
{
    public static final String SERIALISATION_ID ="LocatedAlert";
        
    /**
     * Supplies the ID, active flag and serialised content; the name set on it is overwritten from
     * this object's name whenever getAlert is called.
     */
    Alert alert;
    
    /**
     * Guards each read-modify-write of triggeredMachines together with the triggered-state update.
     */
    Object triggered_LOCK = new Object();
    /**
     * Ids of machines on which the alert is currently triggered; machineTriggered keeps each id at
     * most once.
     */
    ArrayList<String> triggeredMachines = new ArrayList<String>();
    
    private transient Object uiMetadata = null; 
    
    private MachineName name;
    
    /**
     * Adding an id that is already present changes nothing, but the alert's triggered state is
     * still refreshed.
     */
    public void machineTriggered(String id)
    {
    	synchronized(triggered_LOCK)
    	{
    		if(triggeredMachines.contains(id)==false)
    		{
    			triggeredMachines.add(id);
    		}
    		alert.setTriggeredState(triggeredMachines.size()>0);
    	}
    }
    
    /**
     * With A and B triggered, resetting A leaves size 1, so the alert stays triggered until B is
     * reset too.
     */
    public void machineReset(String id)
    {
    	synchronized(triggered_LOCK)
    	{
    		triggeredMachines.remove(id);
    		alert.setTriggeredState(triggeredMachines.size()>0);
    	}
    }
    
    @Override
    public void setLocation(AlertLocation loc,AlertRegistry reg)
    {
    	// Only a non-null registry advances the alert's modified clock, so a null registry just
    	// moves the alert.
    	this.aloc = loc;
    	if(reg!=null)
    	{
    		alert.updateModifiedClock(reg);
    	}
    }
    
    /**
     * Swaps in the given list itself without taking the lock or updating the alert's triggered
     * state.
     */
    public void setTriggeredMachines(ArrayList<String> list)
    {
    	triggeredMachines = list;
    }
    
    public ArrayList<String> getTriggeredMachines()
    {
    	synchronized(triggered_LOCK)
    	{
    		// Returns a copy taken under the lock, so callers can iterate it while machines
    		// trigger or reset.
    		return new ArrayList<String>(triggeredMachines);
    	}
    }

    /**
     * Removes the id without locking and without updating the alert's triggered state.
     */
    public void forceRemoveTriggeredMachine(String id)
    {
    	triggeredMachines.remove(id);
    }

    
    public LocatedAlert(Alert alert,AlertLocation aloc)
    {
    	// The name comes only from the alert's name; with a null alert or null alert name it stays
    	// null until setName or fromMessage sets it.
    	super(aloc);
        this.alert = alert;
        
        if(alert!=null && alert.getName()!=null)
        {
        	//Take the name from the alert's name field
            setName(new MachineName(alert.getName()));
        }
    }
    
    public LocatedAlert(Alert alert)
    {
        this(alert,new ServerSideAloc());
    }
    
    public LocatedAlert()
    {
        // Leaves alert, location and name null, so getID, toString and isActive fail until
        // fromMessage or the setters fill them.
        this(null,null);
    }
    
    public static LocatedAlert createTestAlert()
    {    	
    	Random r = new Random();
    	LocatedAlert la = new LocatedAlert(Alert.createTestAlert());
    	// The name is built from a "Test Group/<0-9>/Alert <0-99>" path, e.g. "Test Group/4/Alert
    	// 57".
    	la.setName(MachineName.extractFromNameWithGroup("Test Group/"+r.nextInt(10)+"/Alert "+r.nextInt(100)));
    	return la;
    }
    
	/**
	 * Takes the source's triggered list, alert, location and targets by reference, so both objects
	 * share them afterwards. The name is not copied, so nameChange reports whether the two names
	 * differ; no other field of the returned changes is set here.
	 */
	public Machine.MachineChanges copyStateFrom( TreeElement sourceElement )
	{
		LocatedAlert source = (LocatedAlert)sourceElement;
		Machine.MachineChanges changes = new Machine.MachineChanges();
		
		//This should allow us to detect moves or name changes
		changes.nameChange = false;
		if( sourceElement.getName().equals( this.getName() ) == false )
		{
			changes.nameChange = true;
		}
		
		this.triggeredMachines = source.triggeredMachines;
		this.alert = source.alert;
		this.aloc = source.aloc;
		this.targets = source.targets;
		
		return changes;
	}
	

	@Override
	public String getID()
	{
		// Identity, and so equals, rests on the alert's ID rather than on the name or location.
		return alert.getID();
	}


	@Override
	public MachineName getName()
	{
		return name;
	}

	@Override
	public void setName( MachineName name )
	{
		this.name = name;
	}

	@Override
	public boolean matchesFilter( String filter )
	{
		// Both sides are lowercased, so "ALERT" matches a name containing "Alert 5"; a null name
		// throws.
		filter = filter.toLowerCase();  //ensure that search is case insensitive
		MachineName name = getName();
		if(name.toString().toLowerCase().contains(filter)==true)
			return true;

		return false;
	}
	


	@Override
	public Object getUIMetadata()
	{
		return uiMetadata;
	}

	@Override
	public void setUIMetadata( Object metadata )
	{
		uiMetadata = metadata;
	}
	
	public String toString()
	{
		return getName().toString();
	}

	@Override
	public long getPreviousTriggerTime()
	{
		return 0;
	}

	@Override
	public long getTriggerDuration()
	{
		return 0;
	}

	@Override
	public boolean isTriggered()
	{
		// Reads the list size without taking triggered_LOCK.
		if(triggeredMachines.size()>0)
			return true;
		
		return false;
	}
	@Override
	public boolean equals(Object o)
	{    
	    if(o instanceof LocatedAlert)
	    {
	        LocatedAlert m = (LocatedAlert)o;
	        return StringUtil.equal(m.getID(),getID());
	    }
	    return false;
	}

	@Override
	public void fromMessage(byte version, Message m)
	{
		// Read order must mirror toMessage: name, alert sub-message, inherited fields and
		// location, then the triggered-ids sub-message.
		name = MachineName.fromMessage( m );
		alert = ResourceSerialiser.alertFromMessage( m.getNextMessage() );
		super.fromMessage(version, m);
		
		//location in parent super.fromMessage
		Message sub = m.getNextMessage();
		ArrayList<String> trigs = new ArrayList<String>();
		// The sub-message holds a count followed by that many id strings.
		int count = sub.getNextInt();
		for (int i = 0; i < count; i++)
		{
			trigs.add(sub.getNextString());
		}
		setTriggeredMachines(trigs);
	}

	public Alert getAlert()
	{
		// Copies the current name into the alert each time, so the serialised alert carries the
		// located name.
		alert.setName(getName() + "");
		return alert;
	}

	public void setAlert( Alert alert )
	{
		this.alert = alert;
	}

	@Override
	public void toMessage(Message m)
	{
		name.toMessage( m );
		m.append( ResourceSerialiser.alertToMessage(getAlert()));
		super.toMessage(m);  
		//location referenced in parent toMessage
		Message sub = new Message(PC.ALERT_TRIGGERED_MACHINES);
		ArrayList<String> trigs = getTriggeredMachines();	
		sub.append(trigs.size());
		for( String trig : trigs )
		{
			sub.append(trig);
		}
		m.append(sub);
	}

	@Override
	public String getSerialisationID()
	{
		return SERIALISATION_ID;
	}
	
	public AbstractTarget getTriggerTarget()
	{
		// Slot 0 of targets holds the trigger target and slot 1 the reset target.
		if(targets!=null && targets.length>0)
			return targets[0];
		else
			return null;
	}

	public AbstractTarget getResetTarget()
	{
		if(targets!=null && targets.length>1)
			return targets[1];
		else
			return null;
	}
	
	public void setTriggerTarget(AbstractTarget target)
	{
		// Allocates both slots when targets is missing or empty, so setting one leaves the other
		// null.
		if(targets==null || targets.length==0)
			targets = new AbstractTarget[2];
		
		targets[0] = target;
	}
	
	public void setResetTarget(AbstractTarget target)
	{
		if(targets==null || targets.length==0)
			targets = new AbstractTarget[2];
		
		targets[1] = target;
	}

	@Override
	public boolean isActive()
	{
		return alert.isActive();
	}

	@Override
	public void setActive(boolean isActive)
	{
		// Updates both the alert and the inherited field, though isActive reads only the alert.
		alert.setActive(isActive);
		this.isActive = isActive;
	}

}
