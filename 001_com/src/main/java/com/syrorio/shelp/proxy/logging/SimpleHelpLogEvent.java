/*
 * Base class for this program's log events. It writes an event ID into both the XML and the
 * Properties output, and it builds an email address map by reflecting over the subclass's public
 * fields. Subclasses supply the ID through getEventID and a template through getEmailTemplateFile.
 * In getPossibleEmailAddressesInEvent, each field's declared type decides which entries it adds,
 * not the runtime value. The static requestedCustomerDetails array is shared by every event and
 * supplies placeholder keys when a customer field is null.
 */
package com.syrorio.shelp.proxy.logging;

import com.syrorio.sdesktop.SessionDescription;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.types.Customer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

import utils.loggingframework.events.NowLogEvent;
import utils.loggingframework.targets.email.EmailAddressMap;
import utils.xml.XML14Util;

public abstract class SimpleHelpLogEvent extends NowLogEvent
{
	public abstract File getEmailTemplateFile();
	
	protected abstract String getEventID();
	
	/**
	 * Shared by all events and replaced as a whole by setCustomerDetails. While it is null, a null
	 * customer or support-session field adds no detail keys.
	 */
	protected static String[] requestedCustomerDetails = null;
	
	public static void setCustomerDetails(String[] details)
	{
		requestedCustomerDetails = details;
	}
	
	protected void addToXML(StringBuffer xml, int indentSpaces)
	{
		// The eventID node is written before the parent class's nodes, at the same indent.
		XML14Util.appendTextNode(xml, indentSpaces, "eventID", getEventID());
		super.addToXML(xml, indentSpaces);
	}
	
	public EmailAddressMap getPossibleEmailAddressesInEvent()
	{	
		EmailAddressMap map = new EmailAddressMap();
		// getFields returns public fields only, so a subclass must declare TechUser, Customer or
		// session description fields as public for them to be found here.
		Field fields[] = getClass().getFields();	
		for(int i = 0; i < fields.length; i++)
		{
			Object value = null;
			
			// A field that cannot be read is printed and skipped, and the loop goes on to the next
			// field.
			try { value = fields[i].get(this); }
			catch(Exception ex) { ex.printStackTrace(); continue; }
			
			Class type = fields[i].getType();
			
			// equals on the declared type matches exactly, so a field declared as a subclass of
			// one of these types adds nothing.
			if(type.equals(TechUser.class))
			{
				if(value == null)
				{
					// A null technician still adds the "Technician" key, with an empty value, so
					// the key is always present.
					map.addEntry("Technician",	"");
				}
				else
				{
					TechUser tu = (TechUser)value;
					map.addEntry("Technician",	tu.emailAddress);
				}
			}	
			else if(type.equals(Customer.class))
			{
				if(value != null)
				{
					Customer customerInfo = (Customer)value;
					
					String customerDetailKeys[] = customerInfo.getDetailsKeys();
					for(int ii = 0; ii < customerDetailKeys.length; ii++)
					{
						map.addEntry(customerDetailKeys[ii], 	customerInfo.getValue(customerDetailKeys[ii], false));
					}
				}
				else if(requestedCustomerDetails != null)
				{
					for(int ii = 0; ii < requestedCustomerDetails.length; ii++)
					{
						// When there is no customer object, each requested detail name gets an
						// empty entry.
						map.addEntry(requestedCustomerDetails[ii], 	"");
					}
				}
			}		
			else if(type.equals(SessionDescription.SupportSessionDescription.class))
			{
				if(value != null)
				{
					Customer customerInfo = ((SessionDescription.SupportSessionDescription)value).getCustomerInfo();
					
					String customerDetailKeys[] = customerInfo.getDetailsKeys();					
					for(int ii = 0; ii < customerDetailKeys.length; ii++)
					{
						map.addEntry(customerDetailKeys[ii], 	customerInfo.getValue(customerDetailKeys[ii], false));
					}
					
					//now check the custom email address field
					String customEmailAddress = ((SessionDescription)value).customEmailAddress;
					map.addEntry("Custom Email Address", customEmailAddress);
				}
				else
				{
					if(requestedCustomerDetails != null)
					{
						for(int ii = 0; ii < requestedCustomerDetails.length; ii++)
						{
							map.addEntry(requestedCustomerDetails[ii], 	"");
						}
					}
					// The "Custom Email Address" key is added in both branches, so it appears for
					// every support session field.
					map.addEntry("Custom Email Address", 	"");
				}
			}
			else if(type.equals(SessionDescription.AccessSessionDescription.class))
			{			
				if(value != null)
				{
					//check the custom email address field
					String customEmailAddress = ((SessionDescription)value).customEmailAddress;
					map.addEntry("Custom Email Address", customEmailAddress);
				}
				else
				{
					map.addEntry("Custom Email Address", 	"");
				}
			}
		}
		
		return(map);
	}

	protected void toProperties(Properties properties)
	{
		super.toProperties(properties);
		// The ID is put after the parent's entries, so it replaces any "eventID" value that super
		// set.
		properties.put("eventID", 	getEventID());
	}
}
