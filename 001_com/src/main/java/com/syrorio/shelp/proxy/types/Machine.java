/*
 * Represents one remote machine as a tree element: its id, ping and in-use times, service version
 * and build, availability, auto-update flag, problem bits and an optional MachineInfo that
 * supplies its name, OS and monitoring details. State arrives through the Message constructor and
 * fromMessage, through XML element handling, or from a fresher instance through copyStateFrom,
 * which also returns counter deltas for group statistics. The session list and UI metadata are
 * transient and move only through copyTransientDataFrom. Version strings drive the upgrade,
 * restart and capability checks, and setAvailable and setAutoUpdating notify MachineChange only
 * when their value actually flips.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.VersionUtil;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.MachineChange;
import com.syrorio.shelp.tech.access.model.machine.MachineGroupStats;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;

import java.util.ArrayList;
import java.util.Random;

import jwrapper.jwutils.JWWindowsOS;

import utils.message.Message;
import utils.ostools.OS;

public class Machine extends AbstractMachine implements TreeElement
{
	public static final int IN_USE_YES = 1;
	public static final int IN_USE_NO = 2;
	public static final int IN_USE_HEADLESS = 3;
	public static final int IN_USE_UNKNOWN = 0;
	
	public static final int MASK_HASH_MISMATCH = 1;
	public static final int MASK_HTTP_1_0 = 2;
	
	/**
	 * Bit set combining MASK_HASH_MISMATCH (1) and MASK_HTTP_1_0 (2); a value of 3 means both
	 * problems are present.
	 */
	private byte problemsBitStore = 0;

	private String machineID;
	private long lastPingTimeMillis;
    private int inUse;
    private String version;
    private String build;
    private boolean isAvailable = true;
    private boolean isAutoUpdating = false;
    
    private MachineInfo info;

	private long lastInUseTimeMillis;
	
    //This is data dynamically appended by monitor and is not serialised to disk, best thing to do is copy from old
    //version to new version with copyTransientDataFrom method with serialiser
	private transient ArrayList<AbstractSession> activeSessions = new ArrayList<AbstractSession>();
	private transient Object uiMetadata=null; //This can be used in any way the UI sees fit
	
	/**
	 * Shares the source's session list and metadata by reference rather than copying them.
	 */
	public void copyTransientDataFrom( Machine machine )
	{
		this.activeSessions = machine.activeSessions;
		this.uiMetadata = machine.uiMetadata;
	}
	
	public Machine( String machineID )
	{
	    this.machineID = machineID;
	}
	
	public Machine(Message m)
	{
		// Starts with a null id, which fromMessage then reads from the message.
		this((String)null);
		fromMessage(m);
	}
	
	public void setUIMetadata(Object metadata)
	{
		uiMetadata = metadata;
	}
	
	public Object getUIMetadata()
	{
		return uiMetadata;
	}

	public static class MachineChanges extends MachineGroupStats
	{
		public boolean nameChange = false;
	}
	
	/**
	 * Acts as b1 minus b2 with true as 1 and false as 0: (true,false) gives 1, (false,true) gives
	 * -1, and equal inputs give 0.
	 */
	private int booleanMinus( boolean b1, boolean b2 )
	{
		if( b1 == b2 )
		{
			return 0;
		}
		if( b1 == true && b2 == false )
		{
			return 1;
		}
		return -1;
	}
	
	public MachineChanges copyStateFrom( TreeElement sourceElement )
	{
		Machine source = (Machine)sourceElement;
		MachineChanges changes = new MachineChanges();
		
		//This should allow us to detect moves or name changes
		changes.nameChange = false;
		// Gaining info counts as a name change; losing info (source info null) is not flagged.
		if( this.info == null && source.getMachineInfo() != null )
		{
			changes.nameChange = true;
		}
		if( this.info != null && source.getMachineInfo() != null )
		{
			if( info.getMachineName().equals( source.getMachineInfo().getMachineName() ) == false )
			{
				changes.nameChange = true;
			}
		}
		
		// If this machine was available and the source is not, offlineCount is 1 and
		// availableCount is -1, and the reverse gives -1 and 1.
		changes.offlineCount = booleanMinus( this.isAvailable(), source.isAvailable() );
		changes.availableCount = booleanMinus( source.isAvailable(), this.isAvailable() );
		// The other deltas are filled only when the source is available; otherwise they keep their
		// defaults.
		if( source.isAvailable == true )
		{
			changes.monitored = booleanMinus( source.isMonitored(), isMonitored() );
			changes.autoUpdating = booleanMinus( source.isAutoUpdating(), isAutoUpdating() );
			changes.needRestartCount = booleanMinus( source.needsRestarting(), needsRestarting() );
			changes.needUpgradeCount = booleanMinus( source.needsUpgrading(), needsUpgrading() );
			changes.supportsAutoUpdateCount = booleanMinus( source.supportsAutoUpdating(), supportsAutoUpdating() );
			changes.allowMonitoring = booleanMinus( source.allowMonitoring(), allowMonitoring() );
		}

		//Copy values from source
		this.lastPingTimeMillis = source.lastPingTimeMillis;
		this.inUse = source.inUse;
		this.version = source.version;
		this.build = source.build;
		this.isAvailable = source.isAvailable;
		this.info = source.info;
		this.isAutoUpdating = source.isAutoUpdating;
		this.lastInUseTimeMillis = source.lastInUseTimeMillis;
		this.problemsBitStore = source.problemsBitStore;
		
		return changes;
	}
	
	/**
	 * Joins inUse, version, build, availability, auto-update flag, each session's text and the
	 * info's comparison string with "&". Machine id, ping times, last in-use time and problem bits
	 * do not affect it.
	 */
	public String toComparisonString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(inUse).append("&");
		sb.append(version).append("&");
		sb.append(build).append("&");
		sb.append(isAvailable).append("&");
		sb.append(isAutoUpdating).append("&");
		
		sb.append("SESS").append("&");
		for(int i=0;i<activeSessions.size();i++)
			sb.append(activeSessions.get(i)).append("&");
		sb.append("INF").append("&");
		if(info!=null)
			sb.append(info.toComparisonString());
		
		return sb.toString();
	}
	
    @Override
    public boolean equals(Object o)
    {    
        if(o instanceof Machine)
        {
            Machine m = (Machine)o;
            // Equality and hashCode both rest on machineID alone, so it must be non-null before a
            // machine is compared or hashed.
            return m.machineID.equals(machineID);
        }
        return false;
    }
    
    public String getRemoteUsername()
    {
    	if(info!=null)
    		return info.getConsoleUser();
    	else
    		return null;
    }
    

    @Override
    public int hashCode()
    {        
        return machineID.hashCode();
    }

	@Override
	public void fromMessage(Message m)
	{
		super.fromMessage(m);
		machineID = m.getNextString();
		lastPingTimeMillis = m.getNextLong();
		inUse = m.getNextInt();
		version = m.getNextString();
		isAvailable = m.getNextBoolean();
		// Reads nested info only for next-type code 4; otherwise it consumes the int placeholder
		// that toMessage writes when info is null.
		if (m.getNextType() == 4)
		{
			info = MachineInfo.fromMessage(m.getNextMessage(), false);
		}
		else
		{
			info = null;
			m.getNextInt(); //Skip the empty placeholder written when there is no info
		}
		isAutoUpdating = m.getNextBoolean();
		build = m.getNextString();
		
		// lastInUseTimeMillis is read only when super.version is at least 2, and problemsBitStore
		// only when it is at least 6; otherwise both keep their current values.
		if( super.version >= 2 )
	    {
	    	lastInUseTimeMillis = m.getNextLong();
	    }
		
		if( super.version >= 6 )
	    {
	    	problemsBitStore = m.getNextByte();
	    }
	}
	
	public long getLastInUseTimeMillis()
	{
		return lastInUseTimeMillis;
	}
	public void setLastInUseTimeMillis(long lastInUseTimeMillis)
	{
		this.lastInUseTimeMillis = lastInUseTimeMillis;
	}
	
	public long getLastPingTimeMillis()
	{
		return lastPingTimeMillis;
	}
	
	public void setLastPingTimeMillis( long lastPingTimeMillis )
	{
		this.lastPingTimeMillis = lastPingTimeMillis;
	}
	
	public Message toMessage()
	{
		return toMessage(false);
	}

	public Message toMessage(boolean expensive)
	{
		// Field order here is the order fromMessage reads. The last two fields are always written,
		// although fromMessage reads them only for the version checks above.
		Message m = new Message();
		super.toMessage(m);
		
		m.append(machineID);
		m.append(lastPingTimeMillis);
		m.append(inUse);
		m.append(version);
		m.append(isAvailable);
		if(info==null)
		{
			// A zero int stands in for missing info so the reader can tell the two cases apart by
			// type.
			m.append(0);  //Placeholder for missing info
		}
		else
		{
			m.append(info.toMessage(expensive,false));
		}
		m.append(isAutoUpdating);
		m.append(build);
		m.append(lastInUseTimeMillis);
		m.append(problemsBitStore);
		
		return m;
	}
	
	public boolean needsUpgrading()
	{
		if( version == null || version.trim().length() == 0 )
		{
			return false;
		}
		// For a non-blank version this is the exact negation of supportsAutoUpdating, since both
		// use the same comparison against "3.12".
		return !VersionUtil.isLaterThan( "3.12", version );
	}
	
	/**
	 * A blank version or one that needs upgrading returns false. Otherwise this is true unless the
	 * version is exactly "4.3" and the build equals Version.getSsuiteFullBuildVersion(), so "4.2"
	 * always needs a restart.
	 */
	public boolean needsRestarting()
	{
		if( version == null || version.trim().length() == 0 )
		{
			return false;
		}
		if( needsUpgrading() )
		{
			return false;
		}
		if( version.equals("4.3") == false )
		{
			return true;
		}
		if( build == null )
		{
			return true;
		}
		if( build.equals( Version.getSsuiteFullBuildVersion() ) == false )
		{
			return true;
		}
		return false;
	}


	public boolean supportsMonitoring()
	{
		if( version == null || version.trim().length() == 0 )
		{
			return false;
		}
		return VersionUtil.isLaterThan( "4.1", version );	
	}
	
	public boolean supportsAlerts()
	{
		if( version == null || version.trim().length() == 0 )
		{
			return false;
		}
		return VersionUtil.isLaterThan( "4.2", version );	
	}

	public boolean supportsAutoUpdating()
	{
		if( version == null || version.trim().length() == 0 )
		{
			return false;
		}
		return VersionUtil.isLaterThan( "3.12", version );	
	}
	
	public String getMachineID()
    {
        return machineID;
    }
    
    public void setMachineID(String machineID)
    {
        this.machineID = machineID;
    }
    
    public void setMachineInfo(MachineInfo info)
    {
    	this.info = info;
    }
    
    public MachineInfo getMachineInfo()
    {
        return info;
    }

    public MachineName getMachineName()
    {
    	if(info!=null)
    	{
    		return info.getMachineName();
    	}
    	else
    	{
    		//Without info the name is derived from the machine id
    		return MachineName.extractFromNameWithGroup(machineID);
    	}
    	
    }

	public int isInUse()
	{
		return inUse;
	}

	public void setInUse(int inUse)
	{
		this.inUse = inUse;
	}

	public String getAccessServiceVersion()
	{
		return version;
	}

	public void setAccessServiceVersion(String version)
	{
		this.version = version;
	}
	
	public void setAccessServiceBuild(String build)
	{
		this.build = build;
	}
	
    public boolean isAvailable()
    {
        return isAvailable;
    }
    
    public boolean isHeadless()
    {
    	if(inUse==Machine.IN_USE_HEADLESS)
    		return true;
    	else
    		return false;
    }

    /**
     * XOR is true only when the value flips; the field is set before notifying, so listeners
     * observe the new state.
     */
    public void setAvailable(boolean isAvailable)
    {
    	boolean isChanged = this.isAvailable ^ isAvailable;
        this.isAvailable = isAvailable;
        if ( MachineChange.exists() && isChanged == true )
        {
        	if ( isAvailable == true )
        	{
        		MachineChange.machineOnline( machineID, this );
        	}
        	else
        	{
        		MachineChange.machineOffline(machineID, this);
        	}
        }
    }

    public void setMonitored( boolean isMonitored )
    {
        // Requires non-null info, unlike isMonitored, which returns false without it.
        info.setIsMonitoring(isMonitored);
    }
    
    public boolean isMonitored()
    {
    	if(info==null)
    	{
    		return false;
    	}
    	return info.isMonitoring();
    }
    
    public boolean isAutoUpdating()
    {
    	return isAutoUpdating;
    }
    
    public void setAutoUpdating(boolean isAutoUpdating)
    {
    	boolean isChanged = this.isAutoUpdating ^ isAutoUpdating;
        this.isAutoUpdating = isAutoUpdating;
        if ( MachineChange.exists() && isChanged == true )
        {
        	MachineChange.machineDataChanged(machineID);
        }
    }

    @Override
    public String toString()
    {
    	if(getMachineName()!=null)
    		return getMachineName().toString();
    	else
    		return machineID;
    }
    
    public static Machine createTestMachine()
    {
    	return createTestMachine(false);
    }
    /**
     * Machines with index divisible by 3 (0, 3, 6, ...) are offline. Ids are the decimal index,
     * and each gets version "4.1" but no info.
     */
    public static Machine[] createMachinesFast( int number )
    {
    	Machine[] machines = new Machine[number];
    	for(int count=0;count<machines.length;count++)
    	{	
    		machines[count] = new Machine(count+"");
    		// New machines default to available, so setAvailable(true) never notifies and only
    		// setAvailable(false) can.
    		if( count % 3 == 0 )
    		{
    			machines[count].setAvailable( false );
    		}
    		else
    		{
    			machines[count].setAvailable( true );
    		}
    		machines[count].version = "4.1";
    	}
    	return machines;
    }
    
    public void debug_clearSessions()
    {
    	activeSessions.clear();
    }
    
    public static Machine createTestMachine(boolean random)
    {
    	Random r = new Random();
    	Machine machine = new Machine(r.nextLong()+" - madeupid");
    	machine.setAvailable(r.nextBoolean());
    	// Picks one of three versions; a build is set later only for "4.2".
    	switch(r.nextInt(3))
    	{
    		case 0:
    			machine.version = "3.11";
    			break;
    		case 1:
    			machine.version = "4.1";
    			break;
    		case 2:
    			machine.version = "4.2";
    	}
    	
    	machine.setMachineInfo(MachineInfo.createTestData(machine.machineID));  
    	machine.setMonitored(true);  //all test data are monitored
    	machine.setLastPingTimeMillis(System.currentTimeMillis()-r.nextInt(60000));
    	// Yields 1 or 2, so test machines are in use or not in use but never headless.
    	machine.setInUse(r.nextInt(2)+1);
    	
    	//Active machine check
    	if(machine.isAvailable)
    	{
    		int sessionCount = r.nextInt(5);
    		ArrayList<AbstractSession> list = new ArrayList<AbstractSession>();
    		for (int i = 0; i < sessionCount; i++)
    		{
    			list.add(AccessSession.createTestSession(machine));
    		}
    		machine.activeSessions=list;
    	}
    	
    	if(machine.version.equals("4.2"))
    	{
    		machine.build = Version.getSsuiteFullBuildVersion();
    	}
    	
    	return machine;
    }

	public void fromXML(String xml)
	{
		TypeUtil.fromXML(xml, this);
	}

	@Override
	public String getRootTag()
	{
		return "Machine";
	}

	@Override
	public void handleXMLElement( String element, String value, String attribute )
	{
		if(element.equals("MachineID"))
		{
			machineID = value;
		}
		else if(element.equals("LastPingTimeMillis"))
		{
			lastPingTimeMillis = Long.parseLong(value);
		}
		else if(element.equals("InUse"))
		{
			inUse = Integer.parseInt(value);
		}
		else if(element.equals("ServiceVersion"))
		{
			version = value;
		}
		else if(element.equals("IsAvailable"))
		{
			isAvailable = Boolean.parseBoolean(value);
		}
		else if(element.equals("MachineInfo"))
		{
			String xml = value;
			// Info is created with the machineID known at this point, so a MachineID element must
			// come before MachineInfo for the id to be set.
			if(info==null)
			{
				info = new MachineInfo(machineID);
			}
			TypeUtil.fromXML(xml, info,false);
		}
		else
		{
			super.handleXMLElement( element, value, attribute );
		}
	}

	@Override
	public void toXML( StringBuffer buffer, int tabs )
	{
		// Writes only id, ping time, in-use, service version, availability, info and the
		// superclass's elements; build, auto-update flag, last in-use time and problem bits are
		// left out.
		String tab = TypeUtil.getTabString(tabs);
		buffer.append(tab).append("<Machine>\n");
		{
			TypeUtil.append(buffer, "MachineID",machineID,tabs+1);
			TypeUtil.append(buffer, "LastPingTimeMillis",lastPingTimeMillis,tabs+1);
			TypeUtil.append(buffer, "InUse",inUse,tabs+1);
			TypeUtil.append(buffer, "ServiceVersion",version,tabs+1);
			TypeUtil.append(buffer, "IsAvailable",isAvailable,tabs+1);
			if(info!=null)
				info.toXML(buffer,tabs+1);
			super.toXML( buffer, tabs+1 );
		}
		buffer.append(tab).append("</Machine>\n");
	}

	public int getActiveSessionCount()
	{
		return activeSessions.size();
	}
	
	/**
	 * Both RDP accessors require non-null info.
	 */
	public JWWindowsOS.RDPSessionInfo[] getRDPSessions()
	{
		return info.getRDPSessions();
	}
	
	public int getRDPSessionCount()
	{
		return info.getRDPSessionCount();
	}
	
	public void removeActiveSession(AccessSession session)
	{
		activeSessions.remove(session);
	}
	
	public void addActiveSession(AbstractSession session)
	{
		if(!activeSessions.contains(session))
			activeSessions.add(session);
	}
	
	public ArrayList<AbstractSession> getActiveSessions()
	{
		return activeSessions;
	}

	@Override
	public boolean matchesFilter( String filter )
	{
		// Lowercasing means a case-sensitive version match only succeeds for versions without
		// capitals.
		filter = filter.toLowerCase();  //ensure that search is case insensitive
		if(super.matchesFilter( filter ))
			return true;
		
		if(version!=null && version.contains(filter))
			return true;
		
		//Manual machine id - prefixed by SG_
		{
			// A filter such as "SG_abc" becomes "sg_abc", and the three-character prefix is
			// dropped to match the id against "abc".
			if(filter.toLowerCase().startsWith("sg_"))
			{
				String trimmedFilter = filter.substring(3);
				if(machineID!=null &&  machineID.contains(trimmedFilter))
				{
					return true;
				}
			}
		}
		
		if(info!=null && info.matchesFilter(filter))
			return true;
			
		// A machine never pinged (time 0) matches any filter found in the localized "UNKNOWN"
		// text.
		if(getLastPingTimeMillis()==0 && Language.get("UNKNOWN").toLowerCase().contains(filter))
			return true;
		
		return false;
	};

	public static Machine[] createRandomMachines(int count)
	{
		Machine[] machines = new Machine[count];
		for(int i=0;i<machines.length;i++)
		{
			machines[i] = Machine.createTestMachine(true);
		}
		return machines;
	}

	public static Machine[] createBalancedHierarchyTestData(int width)
	{
		// Builds width cubed machines with ids "i/j/k"; width 2 yields eight, from "0/0/0" to
		// "1/1/1".
		Machine[] result = new Machine[width*width*width];
		int count=0;
		for(int i=0;i<width;i++)
		{
			for(int j=0;j<width;j++)
			{
				for(int k=0;k<width;k++)
				{
					Machine machine = Machine.createTestMachine();
					machine.setMachineID(i+"/"+j+"/"+k);
					// Info is rebuilt from the new id, replacing the data made for the random id.
					machine.info = MachineInfo.createTestData(machine.getMachineID());
					result[count++] = machine;
				}
			}
		}
		return result;
	}

	public String getVersion()
	{
		return version;
	}

	public String getBuild()
	{
		return build;
	}

	public boolean versionMatches( String newVersion )
	{
		if(version==null)
			return false;
		return version.equals(newVersion);
	}

	@Override
	public String getOsSummary()
	{
		if(info!=null)
			return info.getOsNameWithBitness();
		else
			return Language.get("UNKNOWN");
	}

	@Override
	public int getOsBaseType()
	{
		if(info!=null)
			return info.getOS();
		else
			return OS.OTHER;
	}
	
	public int getOsVariant()
	{
		if(info!=null)
			return info.getOsVariant();
		else
			return -1;
	}

	@Override
	public int getOsLinuxArch()
	{
		// Returns 2 only when info reports 64-bit; missing info falls back to 1.
		if(info==null)
			return 1;
		
		if(info.is64bit())
			return 2;
		else
			return 1;
	}

	public boolean isLaterThan( int laterThanMajor, int laterThanMinor )
	{
		String version = this.getAccessServiceVersion();
		
		if(version==null)
			return false;
		
		try
		{
			// Splits "major.minor": with "4.2" and (4,1) equal majors compare minors, 2 > 1,
			// giving true; "5.0" beats (4,9) on major alone. A version without a dot, or with a
			// non-numeric part such as "4.1.2", throws, which is caught and returns false.
			String major = version.substring(0, version.indexOf('.'));
			String minor = version.substring(version.indexOf('.')+1);
			int maj = Integer.parseInt(major);
			int min = Integer.parseInt(minor);
			
			if( maj == laterThanMajor )
			{
				if( min > laterThanMinor )
					return true;
			}
			else
			{
				if( maj > laterThanMajor )
				{
					return true;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	public boolean allowMonitoring()
	{
		if(info==null)
		{
			return false;
		}	
		return info.allowMonitoring();
	}

	public boolean allowScripting()
	{
		if(info==null)
		{
			return false;
		}
		return info.allowScripting();
	}

	@Override
	public void setMachineGroup(String[] groupPath)
	{
		MachineName name = getMachineName();
		// Mutates the MachineName returned by getMachineName; with info present that is the info's
		// name.
		name.setGroup(groupPath);
	}

	@Override
	public String getID()
	{
		return getMachineID();
	}

	@Override
	public void setName(MachineName name)
	{
		// Requires non-null info; the name is stored on the info as an overwrite.
		getMachineInfo().setOverwriteName(name);
	}

	@Override
	public MachineName getName()
	{
		return getMachineName();
	}

	public boolean isProblemHashMismatch()
	{
		if((problemsBitStore&MASK_HASH_MISMATCH)==MASK_HASH_MISMATCH)
			return true;
		else
			return false;
	}

	public boolean isProblemHTTP_1_0()
	{
		if((problemsBitStore&MASK_HTTP_1_0)==MASK_HTTP_1_0)
			return true;
		else
			return false;
	}
	
	public void setProblemHashMismatch(boolean problem)
	{
		if(problem)
		{
			problemsBitStore|=MASK_HASH_MISMATCH;
		}
		else
		{
			// Clears only the given bit: a store of 3 becomes 2 after clearing the hash mismatch.
			problemsBitStore&=(~MASK_HASH_MISMATCH);
		}
	}
	
	public void setProblemHTTP10Problem(boolean problem)
	{
		if(problem)
		{
			problemsBitStore|=MASK_HTTP_1_0;
		}
		else
		{
			problemsBitStore&=(~MASK_HTTP_1_0);
		}
	}

	public boolean hasAnyProblem()
	{
		// True when any bit is set, including bits beyond the two named masks.
		if(problemsBitStore!=0)
			return true;
		else
			return false;
	}

}
