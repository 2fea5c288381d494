/*
 * Sets up the proxy's logging event registry and the variable processors that turn domain objects
 * into named values for log events. The constructor stores itself as the shared INSTANCE,
 * registers two optional target classes behind switches, and registers event classes under
 * localized group names. It then builds processors for TechUser, Customer, support and access
 * session descriptions, and LocatedAlert. Each processor answers in two ways: getValue resolves
 * one name case-insensitively, while appendVariables lists every name it knows. The static getters
 * reach these processors through INSTANCE, so a repository must have been constructed before they
 * are called.
 */
package com.syrorio.shelp.proxy.logging;

import com.syrorio.sdesktop.SessionDescription;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.ServerConfig;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.logging.access.AccessSessionSummaryEvent;
import com.syrorio.shelp.proxy.logging.access.RemoteMachineOffline;
import com.syrorio.shelp.proxy.logging.access.RemoteMachineOnline;
import com.syrorio.shelp.proxy.logging.access.TechJoinAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.access.TechLeaveAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;
import com.syrorio.shelp.proxy.logging.presentation.AttendeeJoined;
import com.syrorio.shelp.proxy.logging.presentation.PresentationEnd;
import com.syrorio.shelp.proxy.logging.presentation.PresentationRegistered;
import com.syrorio.shelp.proxy.logging.presentation.PresentationStart;
import com.syrorio.shelp.proxy.logging.server.FailedTechLoginEvent;
import com.syrorio.shelp.proxy.logging.server.TechLoginEvent;
import com.syrorio.shelp.proxy.logging.server.TechLogoutEvent;
import com.syrorio.shelp.proxy.logging.support.CustJoinQueue;
import com.syrorio.shelp.proxy.logging.support.CustJoinSessionEvent;
import com.syrorio.shelp.proxy.logging.support.CustJoinTechniciansQueue;
import com.syrorio.shelp.proxy.logging.support.CustLeaveQueue;
import com.syrorio.shelp.proxy.logging.support.CustLeaveSessionEvent;
import com.syrorio.shelp.proxy.logging.support.SupportSessionSummaryEvent;
import com.syrorio.shelp.proxy.logging.support.TechJoinSupportSessionEvent;
import com.syrorio.shelp.proxy.logging.support.TechLeaveSupportSessionEvent;
import com.syrorio.shelp.proxy.logging.targets.notifytech.NotifyTechTarget;
import com.syrorio.shelp.proxy.logging.targets.runtool.RunToolTarget;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.util.ArrayList;

import utils.email.CommonEmailer;
import utils.loggingframework.events.EventRepository;
import utils.loggingframework.events.LogEvent;
import utils.loggingframework.events.VariableProcessor;
import utils.loggingframework.targets.TargetRepository;
import utils.swing.cui.types.CUIField;
import utils.switches.Switches;

public class SimpleHelpEventRepository extends EventRepository {
	/**
	 * Customer detail labels chosen in the admin tab; while null, customer variable lists fall
	 * back to the detail fields of the server configuration. Every CustomerInfoVariableProcessor
	 * created by this repository reads this same field, including the one nested inside the
	 * support session processor, because they are inner classes of the same outer instance.
	 */
	private String []detailsLabelsSetInAdminTab = null;
	
	/**
	 * Assigned near the end of the constructor and returned by the static getters below, so these
	 * four fields are null until construction finishes.
	 */
	public TechUserVariableProcessor      techVariableProcessor;
	public CustomerInfoVariableProcessor  customerVariableProcessor;
	public SupportSessionDescriptionVariableProcessor supportSessionVariableProcessor;
	public AccessSessionDescriptionVariableProcessor accessSessionVariableProcessor;
	
	/**
	 * Maps a technician to four names; "technicianName" and "technician" both resolve to the
	 * display name.
	 */
	class TechUserVariableProcessor extends VariableProcessor<TechUser> {
		@Override
		public Class<TechUser> whichClassCanProcess() {
			return TechUser.class;
		}
		@Override
		public Object getValue(TechUser user, String variableName) {
			// Matching ignores case, so "TECHNICIANNAME" finds the display name; any name not
			// listed here yields an empty string rather than null.
			if ( variableName.equalsIgnoreCase("technicianName") ) {
				return user.displayName;
			}
			if ( variableName.equalsIgnoreCase("technicianUsername") ) {
				return user.login;
			}
			if ( variableName.equalsIgnoreCase("technicianEmail") ) {
				return user.emailAddress;
			}
			if ( variableName.equalsIgnoreCase("technician") ) {
				return user.displayName;
			}
			
			return "";
		}
		@Override
		public void appendVariables(TechUser user, ArrayList<LogEvent.LogEventVariable> variableList) {
			// A null user still adds all four names with null values, so a template sees the same
			// variable ids whether or not a technician is present.
			if ( user != null ) {
				variableList.add(new LogEvent.LogEventVariable("technicianName", null, user.displayName));
				variableList.add(new LogEvent.LogEventVariable("technicianUsername", null, user.login));
				variableList.add(new LogEvent.LogEventVariable("technicianEmail", null, user.emailAddress));
				variableList.add(new LogEvent.LogEventVariable("technician", null, user.displayName));
			} else {
				variableList.add(new LogEvent.LogEventVariable("technicianName", null, null));
				variableList.add(new LogEvent.LogEventVariable("technicianUsername", null, null));
				variableList.add(new LogEvent.LogEventVariable("technicianEmail", null, null));
				variableList.add(new LogEvent.LogEventVariable("technician", null, null));
			}	
		}
	}
	
	/**
	 * Both alert variables come from the object returned by alert.getName(): one from its name,
	 * the other from its group string.
	 */
	class LocatedAlertVariableProcessor extends VariableProcessor<LocatedAlert> {

		@Override
		public Class<LocatedAlert> whichClassCanProcess() {
			return LocatedAlert.class;
		}

		@Override
		public Object getValue(LocatedAlert alert, String variableName) {
			if ( variableName.equalsIgnoreCase("alertName") )
				return alert.getName().getName();
			if ( variableName.equalsIgnoreCase("alertGroups") )
				return alert.getName().getGroupString();
			// Unknown names resolve to an empty string, as in the technician processor.
			return "";
		}

		@Override
		public void appendVariables(LocatedAlert alert, ArrayList<LogEvent.LogEventVariable> variableList) {
			if ( alert != null ) {
				variableList.add(new LogEvent.LogEventVariable("alertName", null, alert.getName().getName() ));
				variableList.add(new LogEvent.LogEventVariable("alertGroups", null, alert.getName().getGroupString() ));
			} else {
				variableList.add(new LogEvent.LogEventVariable("alertName", null, null ));
				variableList.add(new LogEvent.LogEventVariable("alertGroups", null, null ));
			}	
		}
		
	}
	
	/**
	 * Resolves customer values in two layers: the customer's own details first, then a fixed set
	 * of built-in fields.
	 */
	class CustomerInfoVariableProcessor extends VariableProcessor<Customer> {
		@Override
		public Class<Customer> whichClassCanProcess() {
			return Customer.class;
		}
		@Override
		public Object getValue(Customer instance, String variableName) {
			Customer info = instance;
			
			// With no customer, every name resolves to null, not to the "-" used for unknown names
			// below.
			if (instance == null)
				return null;

			// Details are consulted before the fixed names, so a detail stored under a key such as
			// "Country" shadows the value from getCountry().
			String value = info.getValue(variableName, true);
			if ( value != null ) 
				return value;

			// Fallback names, matched ignoring case; a wait of 1500 ms becomes the string "1500".
			if ( variableName.equalsIgnoreCase("Waiting MS") )
				return Long.toString(info.getWaitingFor());
			if ( variableName.equalsIgnoreCase("Remote Username") )
				return info.getRemoteUsername();
			if ( variableName.equalsIgnoreCase("Country") )
				return info.getCountry();
			if ( variableName.equalsIgnoreCase("Request Domain") )
				return info.getRequestDomain();
			if ( variableName.equalsIgnoreCase("Request URL") )
				return info.getRequestURL();
			if ( variableName.equalsIgnoreCase("Public IP") )
				return info.getWanIP();
			if ( variableName.equalsIgnoreCase("Local IPs") )
				return info.getLocalIPsAsString();
			if ( variableName.equalsIgnoreCase("Hostname") )
				return info.getHostname();
			if ( variableName.equalsIgnoreCase("Operating System") )
				return info.getOsSummary();

			// Yields the customer's full text form via toString(true).
			if ( variableName.equalsIgnoreCase("CustomerInfo") )
				return info.toString(true);

			// Any name that is neither a detail nor a built-in field gives "-".
			return "-";			
		}
		@Override
		public void appendVariables(Customer variableObject, ArrayList<LogEvent.LogEventVariable> variableList) {
			// Admin-tab labels take precedence; when they are set, the server configuration is not
			// consulted. Each value goes through getValue, so a null customer gives null values
			// for every label.
			if ( detailsLabelsSetInAdminTab != null ) {
				for ( String s : detailsLabelsSetInAdminTab )
					variableList.add(new LogEvent.LogEventVariable(s, null, getValue(variableObject, s)));
			} else {
				// Without admin labels, the labels of the configured detail fields are used; if
				// getDetails returns null, no label variables are added at this step.
				CUIField fields[] = ServerConfig.get().getDetails();
				if ( fields != null ) {
					String s[] = new String[fields.length];
					for ( int i = 0; i < fields.length; i++ )
						s[i] = fields[i].getLabel();
					for ( String s2 : s )
						variableList.add(new LogEvent.LogEventVariable(s2, null, getValue(variableObject, s2)));
				}
			}
			
			// Adds the customer's own detail keys on top of the label list. The contains check
			// skips a variable only when LogEventVariable's equals matches one already in the
			// list.
			if ( variableObject != null && ( variableObject instanceof Customer ) ) {
				Customer info = variableObject;
				for ( String s : info.getDetailsKeys() ) {
					LogEvent.LogEventVariable var = new LogEvent.LogEventVariable(s, null, getValue(variableObject, s));
					if ( !variableList.contains(var) )
						variableList.add(var);
				}
			}
			
			// The fixed fields are added without the contains check, after the label and detail
			// variables. They use the same names that getValue recognises.
			if ( variableObject != null ) {
				variableList.add(new LogEvent.LogEventVariable("Waiting MS", null, Long.toString(variableObject.getWaitingFor())));
				variableList.add(new LogEvent.LogEventVariable("Remote Username", null, variableObject.getRemoteUsername()));
				variableList.add(new LogEvent.LogEventVariable("Country", null, variableObject.getCountry()));
				variableList.add(new LogEvent.LogEventVariable("Request Domain", null, variableObject.getRequestDomain()));
				variableList.add(new LogEvent.LogEventVariable("Request URL", null, variableObject.getRequestURL()));
				variableList.add(new LogEvent.LogEventVariable("Public IP", null, variableObject.getWanIP()));
				variableList.add(new LogEvent.LogEventVariable("Local IPs", null, variableObject.getLocalIPsAsString()));
				variableList.add(new LogEvent.LogEventVariable("Hostname", null, variableObject.getHostname()));
				variableList.add(new LogEvent.LogEventVariable("Operating System", null, variableObject.getOsSummary()));
				variableList.add(new LogEvent.LogEventVariable("CustomerInfo", null, variableObject.toString(true)));
			} else {
				// A null customer still lists every fixed name with a null value, keeping the set
				// of ids stable.
				variableList.add(new LogEvent.LogEventVariable("Waiting MS", null, null));
				variableList.add(new LogEvent.LogEventVariable("Remote Username", null, null));
				variableList.add(new LogEvent.LogEventVariable("Country", null, null));
				variableList.add(new LogEvent.LogEventVariable("Request Domain", null, null));
				variableList.add(new LogEvent.LogEventVariable("Request URL", null, null));
				variableList.add(new LogEvent.LogEventVariable("Public IP", null, null));
				variableList.add(new LogEvent.LogEventVariable("Local IPs", null, null));
				variableList.add(new LogEvent.LogEventVariable("Hostname", null, null));
				variableList.add(new LogEvent.LogEventVariable("Operating System", null, null));
				variableList.add(new LogEvent.LogEventVariable("CustomerInfo", null, null));
			}	
		}
	}

	/**
	 * Handles support sessions: it supplies its own session fields and passes everything else to
	 * an embedded customer processor.
	 */
	class SupportSessionDescriptionVariableProcessor 
			extends VariableProcessor<SessionDescription.SupportSessionDescription> {

		/**
		 * Built in the constructor, so getValue and appendVariables can delegate without reaching
		 * the repository's public customer processor.
		 */
		private CustomerInfoVariableProcessor customerInfoProcessor;
		
		SupportSessionDescriptionVariableProcessor() {
			customerInfoProcessor = new CustomerInfoVariableProcessor();
		}
		
		@Override
		public Class<SessionDescription.SupportSessionDescription> whichClassCanProcess() {
			return SessionDescription.SupportSessionDescription.class;
		}

		@Override
		public Object getValue(SessionDescription.SupportSessionDescription instance, String variableName) {
			SessionDescription.SupportSessionDescription sd = instance;
			
			if ( variableName.equalsIgnoreCase("technicianSummary") )
				return sd.technicianSummary;
			if ( variableName.equalsIgnoreCase("customEmailAddress") )
				return sd.customEmailAddress;
			if ( variableName.equalsIgnoreCase("chatTranscript") )
				return sd.chatTranscript;
			// The raw millisecond count is returned as a decimal string, while "sessionDuration"
			// below gives the same count formatted by ElapsedTimeFormatter.
			if ( variableName.equalsIgnoreCase("sessionDurationMS") )
				return sd.sessionDurationMS + "";
			if ( variableName.equalsIgnoreCase("sessionDuration") )
				return (new ElapsedTimeFormatter()).getCompleteFormattedTime(sd.sessionDurationMS);
			// Returns the Customer object itself rather than text. Because this check runs before
			// delegation, the customer processor's "CustomerInfo" entry, which would give
			// toString(true), is never reached from here.
			if ( variableName.equalsIgnoreCase("customerInfo") )
				return sd.getCustomerInfo();
			
			// Any other name is resolved against the session's customer. The result is therefore a
			// detail value, a built-in field, "-" for an unknown name, or null when there is no
			// customer.
			return customerInfoProcessor.getValue(sd.getCustomerInfo(), variableName);
		}

		@Override
		public void appendVariables(SessionDescription.SupportSessionDescription sd, ArrayList<LogEvent.LogEventVariable> variableList) {
			if ( sd != null ) {
				variableList.add(new LogEvent.LogEventVariable("technicianSummary", null, sd.technicianSummary));
				variableList.add(new LogEvent.LogEventVariable("customEmailAddress", null, sd.customEmailAddress));
				variableList.add(new LogEvent.LogEventVariable("chatTranscript", null, sd.chatTranscript));
				variableList.add(new LogEvent.LogEventVariable("sessionDurationMS", null, sd.sessionDurationMS));
				variableList.add(new LogEvent.LogEventVariable("sessionDuration", null, (new ElapsedTimeFormatter()).getCompleteFormattedTime(sd.sessionDurationMS)));

				// Customer variables follow the session variables in the list; this includes the
				// admin-tab or configured label variables.
				customerInfoProcessor.appendVariables(sd.getCustomerInfo(), variableList);
			} else {
				variableList.add(new LogEvent.LogEventVariable("technicianSummary", null, null));
				variableList.add(new LogEvent.LogEventVariable("customEmailAddress", null, null));
				variableList.add(new LogEvent.LogEventVariable("chatTranscript", null, null));
				variableList.add(new LogEvent.LogEventVariable("sessionDurationMS", null, null));
				variableList.add(new LogEvent.LogEventVariable("sessionDuration", null, null));

				// Even without a description, the customer names are still listed with null
				// values.
				customerInfoProcessor.appendVariables(null, variableList);
			}
		}
	}
	
	/**
	 * Handles access sessions: the same session fields as support sessions plus the remote machine
	 * name, with no customer lookup.
	 */
	class AccessSessionDescriptionVariableProcessor 
			extends VariableProcessor<SessionDescription.AccessSessionDescription> {

		@Override
		public Class<SessionDescription.AccessSessionDescription> whichClassCanProcess() {
			return SessionDescription.AccessSessionDescription.class;
		}

		@Override
		public Object getValue(SessionDescription.AccessSessionDescription instance, String variableName) {
			SessionDescription.AccessSessionDescription sd = instance;
			
			if ( variableName.equalsIgnoreCase("technicianSummary") )
				return sd.technicianSummary;
			if ( variableName.equalsIgnoreCase("customEmailAddress") )
				return sd.customEmailAddress;
			if ( variableName.equalsIgnoreCase("chatTranscript") )
				return sd.chatTranscript;
			if ( variableName.equalsIgnoreCase("sessionDurationMS") )
				return sd.sessionDurationMS + "";
			if ( variableName.equalsIgnoreCase("sessionDuration") )
				return (new ElapsedTimeFormatter()).getCompleteFormattedTime(sd.sessionDurationMS);
			if ( variableName.equalsIgnoreCase("remoteMachine") )
				return sd.getRemoteMachineName();
			
			// Unknown names give "-" here, because this processor does not delegate to a customer
			// processor.
			return "-";
		}

		@Override
		public void appendVariables(SessionDescription.AccessSessionDescription sd, ArrayList<LogEvent.LogEventVariable> variableList) {
			if ( sd != null ) {
				variableList.add(new LogEvent.LogEventVariable("technicianSummary", null, sd.technicianSummary));
				variableList.add(new LogEvent.LogEventVariable("customEmailAddress", null, sd.customEmailAddress));
				variableList.add(new LogEvent.LogEventVariable("chatTranscript", null, sd.chatTranscript));
				variableList.add(new LogEvent.LogEventVariable("sessionDurationMS", null, sd.sessionDurationMS + ""));
				variableList.add(new LogEvent.LogEventVariable("sessionDuration", null, (new ElapsedTimeFormatter()).getCompleteFormattedTime(sd.sessionDurationMS)));
				// Holds the name returned by getRemoteMachineName(); getValue answers
				// "remoteMachine" with the same call.
				variableList.add(new LogEvent.LogEventVariable("remoteMachine", null, sd.getRemoteMachineName()));
			} else {
				// A null description lists all six names with null values.
				variableList.add(new LogEvent.LogEventVariable("technicianSummary", null, null));
				variableList.add(new LogEvent.LogEventVariable("customEmailAddress", null, null));
				variableList.add(new LogEvent.LogEventVariable("chatTranscript", null, null));
				variableList.add(new LogEvent.LogEventVariable("sessionDurationMS", null, null));
				variableList.add(new LogEvent.LogEventVariable("sessionDuration", null, null));
				variableList.add(new LogEvent.LogEventVariable("remoteMachine", null, null));
			}
		}
	}
	
	/**
	 * INSTANCE is set first, before any events or processors exist, so code that reads INSTANCE
	 * during construction sees a partly built repository.
	 */
	public SimpleHelpEventRepository() {
		INSTANCE = this;
		
		// Each optional target class is registered only when its switch is on, under a fixed
		// string name.
		if ( Switches.TECH_NOTIFY_ACTION )
			TargetRepository.INSTANCE.addTarget("NotifyTechTarget", NotifyTechTarget.class);
		if ( Switches.TECH_RUN_TOOL_ACTION )
			TargetRepository.INSTANCE.addTarget("RunToolTarget", RunToolTarget.class);

		//
		//-- Add in every event that we want supported, grouped by category.
		//
		addEvent(Language.DEFLANG.getString("EVENT_GROUP_CUSTOMER"), "CustJoinQueue", CustJoinQueue.class);
		// Group names are looked up through Language.DEFLANG at construction time, so the same
		// group key always yields the default-language label.
		addEvent(Language.DEFLANG.getString("EVENT_GROUP_CUSTOMER"), "CustJoinTechniciansQueue", CustJoinTechniciansQueue.class);
		addEvent(Language.DEFLANG.getString("EVENT_GROUP_CUSTOMER"), "CustLeaveQueue", CustLeaveQueue.class);
		addEvent(Language.DEFLANG.getString("EVENT_GROUP_CUSTOMER"), "CustJoinSessionEvent", CustJoinSessionEvent.class);
		addEvent(Language.DEFLANG.getString("EVENT_GROUP_CUSTOMER"), "CustLeaveSessionEvent", CustLeaveSessionEvent.class);
		
		addEvent(Language.DEFLANG.getString("EVENT_GROUP_TECHNICIAN"), "TechLoginEvent", TechLoginEvent.class);
		addEvent(Language.DEFLANG.getString("EVENT_GROUP_TECHNICIAN"), "TechLogoutEvent", TechLogoutEvent.class);
		addEvent(Language.DEFLANG.getString("EVENT_GROUP_TECHNICIAN"), "FailedTechLoginEvent", FailedTechLoginEvent.class);
		addEvent(Language.DEFLANG.getString("EVENT_GROUP_TECHNICIAN"), "TechJoinSupportSessionEvent", TechJoinSupportSessionEvent.class);
		addEvent(Language.DEFLANG.getString("EVENT_GROUP_TECHNICIAN"), "TechLeaveSupportSessionEvent", TechLeaveSupportSessionEvent.class);
		addEvent(Language.DEFLANG.getString("EVENT_GROUP_TECHNICIAN"), "TechJoinAccessSessionEvent", TechJoinAccessSessionEvent.class);
		addEvent(Language.DEFLANG.getString("EVENT_GROUP_TECHNICIAN"), "TechLeaveAccessSessionEvent", TechLeaveAccessSessionEvent.class);
		
		addEvent(Language.DEFLANG.getString("EVENT_GROUP_SESSION_SUMMARY"), "AccessSessionSummaryEvent", AccessSessionSummaryEvent.class);
		addEvent(Language.DEFLANG.getString("EVENT_GROUP_SESSION_SUMMARY"), "SupportSessionSummaryEvent", SupportSessionSummaryEvent.class);
		
		addEvent(Language.DEFLANG.getString("EVENT_GROUP_REMOTE_MACHINES"), "RemoteMachineOnline", RemoteMachineOnline.class);
		addEvent(Language.DEFLANG.getString("EVENT_GROUP_REMOTE_MACHINES"), "RemoteMachineOffline", RemoteMachineOffline.class);
		
		// Presentation events are registered only when the OEM_IS_SH branding flag is set.
		if ( OemBranding.OEM_IS_SH ) {
			addEvent(Language.DEFLANG.getString("EVENT_GROUP_PRESENTATION"), "PresentationStart", PresentationStart.class);
			addEvent(Language.DEFLANG.getString("EVENT_GROUP_PRESENTATION"), "PresentationRegistered", PresentationRegistered.class);
			addEvent(Language.DEFLANG.getString("EVENT_GROUP_PRESENTATION"), "AttendeeJoined", AttendeeJoined.class);
			addEvent(Language.DEFLANG.getString("EVENT_GROUP_PRESENTATION"), "PresentationEnd", PresentationEnd.class);
		}
		
		// Two customer processor instances result: this one and the one inside the support session
		// processor. Both read the same labels field.
		techVariableProcessor              = new TechUserVariableProcessor();
		customerVariableProcessor          = new CustomerInfoVariableProcessor();
		supportSessionVariableProcessor    = new SupportSessionDescriptionVariableProcessor();
		accessSessionVariableProcessor     = new AccessSessionDescriptionVariableProcessor();
		// Five processors are registered; the LocatedAlert one is not kept in a field and has no
		// static getter.
		addVariableProcessor(customerVariableProcessor);
		addVariableProcessor(techVariableProcessor);
		addVariableProcessor(supportSessionVariableProcessor);
		addVariableProcessor(accessSessionVariableProcessor);
		addVariableProcessor(new LocatedAlertVariableProcessor());
	}

	/**
	 * Each static getter casts INSTANCE. If INSTANCE is another EventRepository type, the cast
	 * throws ClassCastException; if it is null, reading the field throws NullPointerException.
	 */
	public static VariableProcessor<Customer> getCustomerVariableProcessor() {
		return ((SimpleHelpEventRepository)INSTANCE).customerVariableProcessor;
	}
	
	public static VariableProcessor<TechUser> getTechUserVariableProcessor() {
		return ((SimpleHelpEventRepository)INSTANCE).techVariableProcessor;
	}	

	public static VariableProcessor<SessionDescription.AccessSessionDescription> getAccessSessionVariableProcessor() {
		return ((SimpleHelpEventRepository)INSTANCE).accessSessionVariableProcessor;
	}	

	public static VariableProcessor<SessionDescription.SupportSessionDescription> getSupportSessionVariableProcessor() {
		return ((SimpleHelpEventRepository)INSTANCE).supportSessionVariableProcessor;
	}	
	
	/**
	 * E-mail targets send through the mail server of the server configuration; none when no SMTP
	 * host is set.
	 */
	@Override
	public CommonEmailer getEmailUtil() {
		// No emailer is returned when there is no configuration or when the SMTP host is null or
		// empty. Otherwise the configuration builds the emailer from its own settings.
		ServerConfig config = ServerConfig.get();
		if (config == null || config.smtpHost == null || config.smtpHost.length() == 0)
			return null;
		return config.getCommonEmailerUsingSettings();
	}

	/**
	 * Stores the array as given. Later appendVariables calls on this repository's customer
	 * processors use it, and passing null restores the fallback to the configured detail fields.
	 */
	public void setCustomerDetailsLabels(String []labels) {
		detailsLabelsSetInAdminTab = labels;
	}
	
	/**
	 * Prints the current time, then builds a repository and loops once per registered event
	 * instance. On each pass it replaces that slot with a freshly built test alert event and
	 * prints the event's id and variable ids, so the same alert output repeats once per registered
	 * event.
	 */
	public static void main(String []args) throws Exception {
		System.out.println(System.currentTimeMillis());
		
		SimpleHelpEventRepository repository = new SimpleHelpEventRepository();
		LogEvent events[] = repository.getAllEventInstances();
		for ( int i = 0; i < events.length; i++ ) {
			events[i] = new LocatedAlertLogEvent(LocatedAlert.createTestAlert(), Machine.createTestMachine(), true); 
			System.out.println(events[i].getID());
			for ( LogEvent.LogEventVariable s : events[i].getVariables() )
				System.out.println("\t" + s.getId());
		}
	}
	
	/**
	 * Returns the existing repository when INSTANCE already has this type. Otherwise it constructs
	 * a new one, whose constructor replaces INSTANCE, so a second call returns that same object.
	 */
	public static EventRepository getRepository() {
		if ( ( EventRepository.INSTANCE instanceof SimpleHelpEventRepository ) )
			return EventRepository.INSTANCE;
		
		return new SimpleHelpEventRepository();
	}
}
