/*
 * Holds one group's boolean permission flags, whose field initializers act as the defaults, and
 * moves them between three forms: a Message with each flag at a fixed position (toMessage and
 * fromMessage), an XML element listing only values that differ from the defaults (toXML and
 * parseXML), and a merged copy of two sets (mergeWithAndCopy). The reflective methods walk every
 * declared field and rely on naming: a "can" prefix marks a grant and a "must" prefix a
 * requirement. The transient marker keeps DEFAULTS_INSTANCE out of both XML loops. The four
 * no-argument network setters each turn one network mode on and the other three off.
 */
package com.syrorio.shelp.proxy;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.message.Message;
import utils.xml.XML14Util;

public class TechGroupPermissions
{
	/**
	 * Built once from the field initializers and never changed by the code here; parseXML and
	 * toXML read each field's default from it. Being transient keeps it out of both XML loops, and
	 * its non-boolean type keeps it out of mergeWithAndCopy.
	 */
	private final static transient TechGroupPermissions DEFAULTS_INSTANCE = new TechGroupPermissions();
	
	/**
	 * Each flag's initializer is its default: every "can" flag starts true and every "must" flag
	 * starts false. The field name is also the XML tag, with its first letter upper-cased, and its
	 * prefix picks the merge rule, so renaming a field changes both.
	 */
	boolean canInstallPersistentConnection = true;
	boolean canManagePersistentConnections = true;
	boolean canRemoteSupport = true;
	boolean canRemoteAccess = true;
	boolean canPresent = true;
	boolean canViewOtherConnectedSessions = true;
	boolean canTerminateOtherUsersSessions = true;
	boolean canRemoveCustomersFromQueue = true;
	boolean canUsePortForwarding = true;
	boolean canUseFileTransfer = true;
	boolean canUseDiagnostics = true;
	boolean canControlSessions = true;
	boolean mustRequestControl = false;
	boolean mustRequestScreen = false;
	boolean mustRequestConnection = false;
	boolean canManageRecordings = true;
	boolean canUploadRecordings = true;
	boolean mustAlwaysRecord = false;
	boolean mustAlwaysUploadRecordings = false;
	boolean canRecord = true;
	boolean canViewOwnHistory = true;
	boolean canViewGroupHistory = true;
	boolean canViewAllHistory = true;
	boolean canManageMonitoring = true;
	boolean canViewMonitoring = true;
	boolean canViewScreenshots = true;
	boolean canViewMetrics = true;
	boolean canCopyFiles = true;
	boolean canRunTools = true;
	boolean canRunToolsInSessions = true;
	boolean canManageAlerts = true;
	boolean canViewAllAlerts = true;
	boolean canManageServerEvents = true;
	boolean canUseUDP = true;
	boolean canUseAnyNetworkConnection = true;
	boolean mustUseTCP = false;
	boolean mustUseUDP = false;
	boolean mustUseUDPDirect = false;
	
	/**
	 * Returns a new instance and changes neither this nor alt. A "can" flag becomes the OR of both
	 * sets and a "must" flag the AND, so the result is the looser of the two: canRecord false here
	 * and true in alt gives true, and mustAlwaysRecord true here and false in alt gives false. A
	 * boolean field with neither prefix would keep its default from the new instance.
	 */
	public TechGroupPermissions mergeWithAndCopy( TechGroupPermissions alt )
	{
		TechGroupPermissions tmp = new TechGroupPermissions();
		Field fields[] = getClass().getDeclaredFields();
		for ( int i = 0; i < fields.length; i++ )
		{
			Field field = fields[i];
			if ( field.getType() == boolean.class )
			{
				if ( field.getName().startsWith( "can" ) )
				{
					field.setAccessible( true );
					try
					{
						// A failed read or write is only printed, and that field keeps its default
						// in tmp. The OR stops before reading alt when this flag is already true,
						// and the AND stops when it is false.
						field.set( tmp, new Boolean( field.getBoolean( this ) || field.getBoolean( alt ) ) );
					}
					catch ( Exception x )
					{
						x.printStackTrace();
					}
				}
				else
				if ( field.getName().startsWith( "must" ) )
				{
					field.setAccessible( true );
					try
					{
						field.set( tmp, new Boolean( field.getBoolean( this ) && field.getBoolean( alt ) ) );
					}
					catch ( Exception x )
					{
						x.printStackTrace();
					}
				}
			}
		}
		return tmp;
	}

	/**
	 * Overwrites three flags on this instance so that control is denied and screen viewing must be
	 * requested. A TechPermissionsHandler built afterwards then reports canView false until
	 * requestScreenApproved is called.
	 */
	public void debug()
	{
		canControlSessions = false;
		mustRequestControl = false;
		mustRequestScreen = true;
	}
	
	/**
	 * Reads 38 booleans by position, index 0 to 37, in the same order toMessage writes them. That
	 * order is not the declaration order: index 2 is canViewOtherConnectedSessions and index 12 is
	 * mustRequestControl. A new field must go at the same position in both methods, or every later
	 * flag shifts onto the wrong field.
	 */
	public static TechGroupPermissions fromMessage( Message m )
	{
		int index = 0;
		TechGroupPermissions permissions = new TechGroupPermissions();
		permissions.canInstallPersistentConnection = m.getAsBoolean( index++ );
		permissions.canManagePersistentConnections = m.getAsBoolean( index++ );
		permissions.canViewOtherConnectedSessions = m.getAsBoolean( index++ );
		permissions.canTerminateOtherUsersSessions = m.getAsBoolean( index++ );
		permissions.canRemoveCustomersFromQueue = m.getAsBoolean( index++ );
		permissions.canUsePortForwarding = m.getAsBoolean( index++ );
		permissions.canUseFileTransfer = m.getAsBoolean( index++ );
		permissions.canUseDiagnostics = m.getAsBoolean( index++ );
		permissions.canRemoteSupport = m.getAsBoolean( index++ );
		permissions.canControlSessions = m.getAsBoolean( index++ );
		permissions.canRemoteAccess = m.getAsBoolean( index++ );
		permissions.canPresent = m.getAsBoolean( index++ );
		permissions.mustRequestControl = m.getAsBoolean( index++ );
		permissions.mustRequestScreen = m.getAsBoolean( index++ );
		permissions.mustRequestConnection = m.getAsBoolean( index++ );
		permissions.canManageRecordings = m.getAsBoolean( index++ );
		permissions.canUploadRecordings = m.getAsBoolean( index++ );
		permissions.mustAlwaysUploadRecordings = m.getAsBoolean( index++ );
		permissions.mustAlwaysRecord = m.getAsBoolean( index++ );
		permissions.canManageAlerts = m.getAsBoolean( index++ );
		permissions.canRecord = m.getAsBoolean( index++ );
		permissions.canViewOwnHistory = m.getAsBoolean( index++ );
		permissions.canViewGroupHistory = m.getAsBoolean( index++ );
		permissions.canViewAllHistory = m.getAsBoolean( index++ );
		permissions.canManageMonitoring = m.getAsBoolean( index++ );
		permissions.canViewMonitoring = m.getAsBoolean( index++ );
		permissions.canViewScreenshots = m.getAsBoolean( index++ );
		permissions.canViewMetrics = m.getAsBoolean( index++ );
		permissions.canCopyFiles = m.getAsBoolean( index++ );
		permissions.canRunTools = m.getAsBoolean( index++ );
		permissions.canRunToolsInSessions = m.getAsBoolean( index++ );
		permissions.canManageServerEvents = m.getAsBoolean( index++ );
		permissions.canViewAllAlerts = m.getAsBoolean( index++ );
		permissions.canUseUDP = m.getAsBoolean( index++ );
		permissions.canUseAnyNetworkConnection = m.getAsBoolean( index++ );
		permissions.mustUseTCP = m.getAsBoolean( index++ );
		permissions.mustUseUDP = m.getAsBoolean( index++ );
		permissions.mustUseUDPDirect = m.getAsBoolean( index++ );
		
		return permissions;
	}
	
	/**
	 * Writes all 38 flags in the order fromMessage reads them, so fromMessage(toMessage()) gives
	 * back equal values. canViewAllAlerts is written as the raw field, not through its getter.
	 */
	public Message toMessage()
	{
		Message m = new Message();
		m.append( canInstallPersistentConnection );
		m.append( canManagePersistentConnections );
		m.append( canViewOtherConnectedSessions );
		m.append( canTerminateOtherUsersSessions );
		m.append( canRemoveCustomersFromQueue );
		m.append( canUsePortForwarding );
		m.append( canUseFileTransfer );
		m.append( canUseDiagnostics );
		m.append( canRemoteSupport );
		m.append( canControlSessions );
		m.append( canRemoteAccess );
		m.append( canPresent );
		m.append( mustRequestControl );
		m.append( mustRequestScreen );
		m.append( mustRequestConnection );
		m.append( canManageRecordings );
		m.append( canUploadRecordings );
		m.append( mustAlwaysUploadRecordings );
		m.append( mustAlwaysRecord );
		m.append( canManageAlerts );
		m.append( canRecord );
		m.append( canViewOwnHistory );
		m.append( canViewGroupHistory );
		m.append( canViewAllHistory );
		m.append( canManageMonitoring );
		m.append( canViewMonitoring );
		m.append( canViewScreenshots );
		m.append( canViewMetrics );
		m.append( canCopyFiles );
		m.append( canRunTools );
		m.append( canRunToolsInSessions );
		m.append( canManageServerEvents );
		m.append( canViewAllAlerts );
		m.append( canUseUDP );
		m.append( canUseAnyNetworkConnection );
		m.append( mustUseTCP );
		m.append( mustUseUDP );
		m.append( mustUseUDPDirect );
		return m;
	}
	
	/**
	 * Updates gp in place from the child elements of the given element and skips text nodes and
	 * other non-element children. Each tag name, with its first letter lower-cased, names a
	 * declared field, so CanRecord becomes canRecord. Flags with no matching tag keep whatever gp
	 * already held and are not reset to defaults.
	 */
	public static void parseXML( TechGroupPermissions gp, Element techGroupPermissionsElement )
	{
		NodeList list = techGroupPermissionsElement.getChildNodes();
		for ( int i = 0; i < list.getLength(); i++ )
		{
			Object o = list.item( i );
			if ( o instanceof Element )
			{
				Element childElement = (Element)o;
				String value = XML14Util.getTextContent( childElement );
				
				String fieldName = childElement.getTagName();
				fieldName = Character.toLowerCase( fieldName.charAt( 0 ) ) + fieldName.substring( 1 );
				
				try
				{
					// A tag with no matching field throws NoSuchFieldException, which is printed
					// and skipped; the remaining tags still load.
					Field field = gp.getClass().getDeclaredField( fieldName );
					if ( !Modifier.isTransient( field.getModifiers() ) )
					{
						boolean newValue;
						boolean defaultValue = field.getBoolean( DEFAULTS_INSTANCE );
						
						// Empty or absent text restores the field's default. Otherwise only the
						// exact, case-sensitive text "yes" gives true, so "no", "Yes" or "1" all
						// give false.
						if ( value == null || value.length() == 0 )
							newValue = defaultValue;
						else
							newValue = value.equals( "yes" );
						
						field.setBoolean( gp, newValue );
					}
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds a TechGroupPermissions element whose children sit one tab deeper than indentString.
	 * It writes only the non-transient fields that differ from DEFAULTS_INSTANCE, each tag being
	 * the field name with its first letter upper-cased and each text "yes" or "no". An all-default
	 * set yields just the opening and closing tags, and with canRecord false the one child is
	 * <CanRecord>no</CanRecord>. parseXML does not reset omitted flags, so reading this back
	 * reproduces the values only in an instance that still holds the defaults.
	 */
	public String toXML( int indent )
	{
		String indentString = XML14Util.getIndent( indent );
		StringBuffer result = new StringBuffer();
		result.append( indentString + "<TechGroupPermissions>\n" );
		
		Field fields[] = getClass().getDeclaredFields();
		for ( int i = 0; i < fields.length; i++ )
		{
			// Both start true, so a field whose two reads both fail compares equal and writes
			// nothing.
			boolean value = true;
			boolean defaultValue = true;
			if ( !Modifier.isTransient( fields[i].getModifiers() ) )
			{
				try
				{
					value = fields[i].getBoolean( this );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
				try
				{
					defaultValue = fields[i].getBoolean( DEFAULTS_INSTANCE );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
				
				String fieldName = fields[i].getName();
				fieldName = Character.toUpperCase( fieldName.charAt( 0 ) ) + fieldName.substring( 1 );
				
				if ( value != defaultValue )
				{
					String setValue = "yes";
					if ( value == false )
						setValue = "no";
					result.append( indentString + "\t<" + fieldName + ">" + setValue + "</" + fieldName + ">\n" );
				}
			}
		}
		
		result.append( indentString + "</TechGroupPermissions>\n" );
		return result.toString();
	}

	public boolean canViewOtherConnectedSessions()
	{
		return canViewOtherConnectedSessions;
	}
	
	public void setCanViewOtherConnectedSessions( boolean canViewOtherConnectedSessions )
	{
		this.canViewOtherConnectedSessions = canViewOtherConnectedSessions;
	}

	public boolean canRemoveCustomersFromQueue()
	{
		return canRemoveCustomersFromQueue;
	}

	public void setCanRemoveCustomersFromQueue( boolean canRemoveCustomersFromQueue )
	{
		this.canRemoveCustomersFromQueue = canRemoveCustomersFromQueue;
	}

	public boolean canRemoteSupport()
	{
		return canRemoteSupport;
	}
	
	public void setCanRemoteSupport( boolean canRemoteSupport )
	{
		this.canRemoteSupport = canRemoteSupport;
	}

	public boolean canControlSessions()
	{
		return canControlSessions;
	}
	
	public void setCanControlSessions( boolean canControlSessions )
	{
		this.canControlSessions = canControlSessions;
	}

	public boolean canRemoteAccess()
	{
		return canRemoteAccess;
	}
	
	public void setCanRemoteAccess( boolean canRemoteAccess )
	{
		this.canRemoteAccess = canRemoteAccess;
	}

	public boolean canPresent()
	{
		return canPresent;
	}
	
	public void setCanPresent( boolean canPresent )
	{
		this.canPresent = canPresent;
	}

	public boolean canTerminateOtherUsersSessions()
	{
		return canTerminateOtherUsersSessions;
	}
	
	public void setCanTerminateOtherUsersSessions( boolean canTerminateOtheUsersSessions )
	{
		this.canTerminateOtherUsersSessions = canTerminateOtheUsersSessions;
	}

	public boolean canUsePortForwarding()
	{
		return canUsePortForwarding;
	}
	
	public void setCanUsePortForwarding( boolean canUsePortForwarding )
	{
		this.canUsePortForwarding = canUsePortForwarding;
	}

	public boolean canUseFileTransfer()
	{
		return canUseFileTransfer;
	}
	
	public void setCanUseFileTransfer( boolean canUseFileTransfer )
	{
		this.canUseFileTransfer = canUseFileTransfer;
	}
	
	public boolean canUseDiagnostics()
	{
		return canUseDiagnostics;
	}
	
	public void setCanUseDiagnostics( boolean canUseDiagnostics )
	{
		this.canUseDiagnostics = canUseDiagnostics;
	}

	public boolean canInstallPersistentConnection()
	{
		return canInstallPersistentConnection;
	}

	public boolean canManagePersistentConnections()
	{
		return canManagePersistentConnections;
	}

	public void setCanInstallPersistentConnection( boolean canInstallPersistentConnection )
	{
		this.canInstallPersistentConnection = canInstallPersistentConnection;
	}
	
	
	public boolean canManageRecordings()
	{
		return canManageRecordings;
	}
	
	public void setCanManageRecordings( boolean canManageRecordings )
	{
		this.canManageRecordings = canManageRecordings;
	}

	public void setCanManagePersistentConnections( boolean canManage )
	{
		this.canManagePersistentConnections = canManage;
	}

	public boolean mustRequestControl()
	{
		return mustRequestControl;
	}
	
	public void setMustRequestControl( boolean canRequest )
	{
		this.mustRequestControl = canRequest;
	}
	
	public boolean mustRequestScreen()
	{
		return mustRequestScreen;
	}
	
	public void setMustRequestScreen( boolean mustRequest )
	{
		this.mustRequestScreen = mustRequest;
	}
	
	public boolean mustRequestConnection()
	{
		return mustRequestConnection;
	}
	
	public void setMustRequestConnection( boolean mustRequest )
	{
		this.mustRequestConnection = mustRequest;
	}

	public boolean mustAlwaysRecord()
	{
		return mustAlwaysRecord;
	}
	
	/**
	 * Reads mustAlwaysUploadRecordings; this getter, canUpload and setCanUpload use shorter names
	 * than the fields they access.
	 */
	public boolean mustAlwaysUpload()
	{
		return mustAlwaysUploadRecordings;
	}
	
	public boolean canUpload()
	{
		return canUploadRecordings;
	}
	
	public void setCanUpload( boolean canUpload )
	{
		this.canUploadRecordings = canUpload;
	}
	
	public void setMustAlwaysRecord( boolean alwaysRecord )
	{
		this.mustAlwaysRecord = alwaysRecord;
	}
	
	public void setMustAlwaysUploadRecordings( boolean alwaysUpload )
	{
		this.mustAlwaysUploadRecordings = alwaysUpload;
	}

	/**
	 * Returns true whatever the flags hold. No field backs it, so it is neither sent in a Message
	 * nor stored in XML.
	 */
	public boolean canUseVNC()
	{
		return true;
	}

	public boolean canManageAlerts()
	{
		return canManageAlerts;
	}

	public void setCanManageAlerts( boolean canManageAlerts )
	{
		this.canManageAlerts = canManageAlerts;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	public void setCanRecord( boolean canRecord )
	{
		this.canRecord = canRecord;
	}


	public boolean canViewOwnHistory()
	{
		return canViewOwnHistory;
	}

	public void setCanViewOwnHistory( boolean canViewOwnHistory )
	{
		this.canViewOwnHistory = canViewOwnHistory;
	}
	
	public boolean canViewGroupHistory()
	{
		return canViewGroupHistory;
	}

	public void setCanViewGroupHistory( boolean canViewGroupHistory )
	{
		this.canViewGroupHistory = canViewGroupHistory;
	}
	
	public boolean canViewAllHistory()
	{
		return canViewAllHistory;
	}

	public void setCanViewAllHistory( boolean canViewAllHistory )
	{
		this.canViewAllHistory = canViewAllHistory;
	}

	public boolean canViewMonitoring()
	{
		return canViewMonitoring;
	}

	public void setCanViewMonitoring( boolean canViewMonitoring )
	{
		this.canViewMonitoring = canViewMonitoring;
	}

	public boolean canViewScreenshots()
	{
		return canViewScreenshots;
	}

	public void setCanViewScreenshots( boolean canViewScreenshots )
	{
		this.canViewScreenshots = canViewScreenshots;
	}

	public boolean canViewMetrics()
	{
		return canViewMetrics;
	}

	public void setCanViewMetrics( boolean canViewMetrics )
	{
		this.canViewMetrics = canViewMetrics;
	}
	
	public boolean canCopyFiles()
	{
		return canCopyFiles;
	}

	public void setCanCopyFiles( boolean canCopyFiles )
	{
		this.canCopyFiles = canCopyFiles;
	}
	
	public boolean canRunTools()
	{
		return canRunTools;
	}

	public void setCanRunTools( boolean canRunTools )
	{
		this.canRunTools = canRunTools;
	}
	
	public boolean canRunToolsInSessions()
	{
		return canRunToolsInSessions;
	}

	public void setCanRunToolsInSessions( boolean canRunToolsInSessions )
	{
		this.canRunToolsInSessions = canRunToolsInSessions;
	}

	public boolean canManageServerEvents()
	{
		return canManageServerEvents;
	}

	public void setCanManageServerEvents( boolean canManageServerEvents )
	{
		this.canManageServerEvents = canManageServerEvents;
	}

	/**
	 * Also true when canManageAlerts is set, so a group that manages alerts sees all alerts even
	 * with the canViewAllAlerts field false. toMessage and toXML still carry the raw field.
	 */
	public boolean canViewAllAlerts()
	{
		return canViewAllAlerts == true || canManageAlerts == true;
	}

	public void setCanViewAllAlerts( boolean canViewAllAlerts )
	{
		this.canViewAllAlerts = canViewAllAlerts;
	}

	public boolean canManageMonitoring()
	{
		return canManageMonitoring;
	}

	public void setCanManageMonitoring( boolean canManageMonitoring )
	{
		this.canManageMonitoring = canManageMonitoring;
	}

	/**
	 * True when any of the three history scopes is granted.
	 */
	public boolean showHistoryTab()
	{
		return canViewAllHistory == true || canViewGroupHistory == true || canViewOwnHistory == true;
	}
	
	public boolean canUseUDP()
	{
		return canUseUDP;
	}
	
	public boolean canUseAnyNetworkConnection()
	{
		return canUseAnyNetworkConnection;
	}
	
	public boolean mustUseTCP()
	{
		return mustUseTCP;
	}
	
	public boolean mustUseUDP()
	{
		return mustUseUDP;
	}

	public boolean mustUseUDPDirect()
	{
		return mustUseUDPDirect;
	}
	
	/**
	 * Changes only canUseUDP and leaves untouched the network mode set by the four setters below.
	 */
	public void setCanUseUDP( boolean canUseUDP )
	{
		this.canUseUDP = canUseUDP;
	}
	
	/**
	 * This is the first of four mode setters, each of which sets its own flag true and the other
	 * three false. Calling one of them keeps a single mode selected, whereas fromMessage or
	 * parseXML can leave any mix of the four.
	 */
	public void setCanUseAnyNetworkConnection()
	{
		canUseAnyNetworkConnection = true;
		mustUseTCP = false;
		mustUseUDP = false;
		mustUseUDPDirect = false;
	}
	
	public void setMustUseTCP()
	{
		canUseAnyNetworkConnection = false;
		mustUseTCP = true;
		mustUseUDP = false;
		mustUseUDPDirect = false;
	}
	
	public void setMustUseUDP()
	{
		canUseAnyNetworkConnection = false;
		mustUseTCP = false;
		mustUseUDP = true;
		mustUseUDPDirect = false;
	}

	public void setMustUseUDPDirect()
	{
		canUseAnyNetworkConnection = false;
		mustUseTCP = false;
		mustUseUDP = false;
		mustUseUDPDirect = true;
	}
}
