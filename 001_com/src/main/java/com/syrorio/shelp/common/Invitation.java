/*
 * Holds one invitation's data: an ID, creation time, optional duration and session limits,
 * technician, group and share filters, and parallel lists of customer detail labels and values.
 * toMessage and fromMessage move an invitation as a flat Message whose field order must match on
 * both sides. toXML writes the same data as XML, and applyDetailsTo copies the details onto a
 * Customer. The name, expiry and email helpers all read the two detail lists, which
 * addCustomerDetail keeps the same length by appending to both together. Labels are looked up
 * through Language, so its bundle should be loaded before details are added or names are read.
 */
package com.syrorio.shelp.common;

import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.types.Customer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Random;
import java.util.regex.Pattern;

import utils.message.Message;
import utils.xml.XML14Util;

/**
 * Represents an invitation.
 */

public class Invitation
{
	protected static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy/MM/dd");
	protected static final SimpleDateFormat EXPIRY_DATE_FORMATTER = new SimpleDateFormat("yyyy/MM/dd");
	protected static final SimpleDateFormat EXPIRY_TIME_FORMATTER = new SimpleDateFormat("HH:mm");
	protected static final SimpleDateFormat EXPIRY_FORMATTER = new SimpleDateFormat("yyyy/MM/dd  HH:mm");
	/**
	 * Instance variables
	 */
	public String invitationID = "";
	/**
	 * Milliseconds since the epoch; -1 means not set.
	 */
	public long creationTime = -1;
	/**
	 * Milliseconds counted from creationTime; isExpired treats -1 and 0 as no limit.
	 */
	public long durationLimit = -1;
	/**
	 * Sessions left; -1 means unlimited and 0 counts as expired.
	 */
	public int sessionLimit = -1;
	/**
	 * Parallel to customerDetailValues: index i of each list forms one label/value pair.
	 */
	public ArrayList customerDetailLabels = new ArrayList();
	public ArrayList customerDetailValues = new ArrayList();
	public String technicianFilter = null;
	public String technicianGroupFilter = null;
	public String shareOption = null;
	public int createdByID = -1;

	/**
	 * Transient, so Java serialization skips it, but toMessage still sends it.
	 */
	public transient String createdByDisplayName = "";



	public String getFormattedCreationTime()
	{
		// Date only, with no time part; a creationTime of -1 formats as the instant just before
		// the epoch.
		return DATE_FORMATTER.format(new Date(creationTime));
	}

	/**
	 * getName
	 * 
	 * @return String
	 */
	@Override
	public String toString()
	{
		return getName();
	}

	public Iterator getDetailsLabelIterator()
	{
		return this.customerDetailLabels.iterator();
	}


	/**
	 * Figures equality by whether the invitationids are the same.
	 */
	@Override
	public boolean equals(Object other)
	{
		if ((other != null) && other instanceof Invitation){
			// Equality and hashCode both depend only on invitationID, so two invitations with the
			// same ID but different details are equal.
			return ((Invitation)other).invitationID.equals(invitationID);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return (invitationID == null) ? 0 : invitationID.hashCode();
	}




	public static Invitation createRandom()
	{
		Invitation invitation = new Invitation();
		Random random = new Random();
		// Builds sample data with a random suffix, so IDs can repeat across calls.
		invitation.invitationID = "abcd1234"+random.nextInt(1000);
		// An empty label is replaced by the translated NAME label in addCustomerDetail, so getName
		// returns this value.
		invitation.addCustomerDetail("", "Customer_"+random.nextInt(100));
		invitation.addCustomerDetail("Email", "customer@mail.example");
		invitation.addCustomerDetail("Company", "Example Corp");
		invitation.setCreationTime(System.currentTimeMillis());

		invitation.createdByDisplayName = "Tech"+random.nextInt(2);
		// 7200000 ms is a two-hour duration limit counted from the creation time set above.
		invitation.setDurationLimit(7200000l);
		return invitation;
	}


	public utils.message.Message toMessage()
	{
		Message message = new Message();
		// The order of appends here is the wire format; fromMessage reads the same positions in
		// the same order.
		message.append(createdByID);
		message.append(createdByDisplayName);
		
		message.append(invitationID);
		message.append(creationTime);
		message.append(durationLimit);
		message.append(sessionLimit);
		
		// Each optional string goes out as a boolean presence flag, followed by the string only
		// when the flag is true.
		if (technicianFilter != null)
		{
			message.append(true);
			message.append(technicianFilter);
		}
		else
		{
			message.append(false);
		}
		
		// The detail count comes before the pairs so the reader knows how many label/value pairs
		// follow.
		message.append(customerDetailLabels.size());
		
		for (int i = 0; i < customerDetailLabels.size(); i++)
		{
			message.append(customerDetailLabels.get(i).toString());
			message.append(customerDetailValues.get(i).toString());
		}

		// The group filter and share option come after the details, and fromMessage reads them
		// inside try blocks.
		if (technicianGroupFilter != null)
		{
			message.append(true);
			message.append(technicianGroupFilter);
		}
		else
		{
			message.append(false);
		}
		
		if (shareOption != null)
		{
			message.append(true);
			message.append(shareOption);
		}
		else
		{
			message.append(false);
		}
		
		return message;
	}

	public static Invitation fromMessage(Message message)
	{
		Invitation invitation = new Invitation();
		// Running index into the message; each read advances it by one, so optional fields shift
		// the positions of everything after them.
		int id = 0;
		
		invitation.createdByID = message.getAsInt(id++);
		invitation.createdByDisplayName = message.getAsString(id++);
		invitation.invitationID = message.getAsString(id++);
		invitation.creationTime = message.getAsLong(id++);
		invitation.durationLimit = message.getAsLong(id++);
		invitation.sessionLimit = message.getAsInt(id++);
		boolean hasFilter = message.getAsBoolean(id++);
		if (hasFilter)
		{
			invitation.technicianFilter = message.getAsString(id++);
		}

		int count = message.getAsInt(id++);
		for (int i = 0; i < count; i++)
		{
			// Java evaluates arguments left to right, so the label is read before the value.
			invitation.addCustomerDetail(message.getAsString(id++), message.getAsString(id++));
		}
		
		try
		{
			// A message that ends after the details throws here; the catch leaves the group filter
			// null instead of failing the whole decode.
			boolean hasGroupFilter = message.getAsBoolean(id++);
			if (hasGroupFilter)
			{
				invitation.technicianGroupFilter = message.getAsString(id++);
			}
		}
		catch (Throwable t)
		{
			invitation.technicianGroupFilter = null;
		}

		try
		{
			// Read at whatever index follows the group filter; if that read already failed, this
			// read fails too and the share option stays null.
			boolean hasShareOption = message.getAsBoolean(id++);
			if (hasShareOption)
			{
				invitation.shareOption = message.getAsString(id++);
			}
		}
		catch (Throwable t)
		{
			invitation.shareOption = null;
		}
		
		return invitation;
	}


	/**
	 * Adds a name/value pair to the customer details.
	 * 
	 * @param label String
	 * @param value String
	 */
	public void addCustomerDetail(String label, String value)
	{
		// An empty label takes the translated NAME text, unless the lookup returns null or the key
		// itself, which signals no translation; in that case the label stays empty.
		if (label.equals(""))
		{
			String translatedName = Language.get("NAME");
			if ((translatedName != null) && !translatedName.equals("NAME"))
			{
				label = translatedName;
			}
		}
		customerDetailLabels.add(label);
		customerDetailValues.add(value);
	}

	/**
	 * getInvitationID
	 * 
	 * @return String
	 */
	public String getInvitationID()
	{
		return invitationID;
	}

	public String getInvitationIDAsCode()
	{
		// Formats the first six characters as "ab-cd-ef"; an ID shorter than six characters throws
		// StringIndexOutOfBoundsException.
		return invitationID.substring(0, 2)+"-"+invitationID.substring(2, 4)+"-"+invitationID.substring(4, 6);
	}

	/**
	 * setInvitationID
	 * 
	 * @param invitationID String
	 */
	public void setInvitationID(String invitationID)
	{
		this.invitationID = invitationID;
	}

	/**
	 * getCreationTime
	 * 
	 * @return long
	 */
	public long getCreationTime()
	{
		return creationTime;
	}

	/**
	 * setCreationTime
	 * 
	 * @param creationTime long
	 */
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	/**
	 * getDurationLimit
	 * 
	 * @return long
	 */
	public long getDurationLimit()
	{
		return durationLimit;
	}

	/**
	 * setDurationLimit
	 * 
	 * @param duration long
	 */
	public void setDurationLimit(long duration)
	{
		this.durationLimit = duration;
	}

	public int getSessionLimit()
	{
		return sessionLimit;
	}

	public void setSessionLimit(int sessionLimit)
	{
		this.sessionLimit = sessionLimit;
	}

	/**
	 * isExpired
	 * 
	 * @return boolean
	 */
	public boolean isExpired()
	{
		/**
		 * -1 or 0 means no duration limit, otherwise value of duration is added
		 * to the creation time, if less than the current time then it has expired.
		 */
		if(durationLimit != -1 && durationLimit != 0 && (creationTime + durationLimit) < System.currentTimeMillis()){
			// Example: creationTime 1000, durationLimit 500 and the current time 1600 give 1500 <
			// 1600, so the invitation has expired.
			return true;
		}
		// Zero sessions left always counts as expired, whatever the duration.
		if (sessionLimit == 0)
		{
			return true;
		}
		return false;
	}

	public String getFullDetails()
	{
		StringBuffer buffer = new StringBuffer();
		String label;
		String value;
		for (int i = 0; i < customerDetailLabels.size(); i++)
		{
			label = (String) customerDetailLabels.get(i);
			value = (String) customerDetailValues.get(i);
			if (i > 0)
			{
				buffer.append(" ");
			}
			buffer.append("("+label+":"+value+")");
		}
		return buffer.toString();
	}

	/** Gets the name for the invitation from the value in the <Name> label. If there's no such label then its the first value found. If there are no values it returns the invitation id */
	public String getName()
	{


		String label;
		String value;
		for (int i = 0; i < customerDetailLabels.size(); i++)
		{
			label = (String) customerDetailLabels.get(i);
			// An empty label or the translated NAME label, compared ignoring case, marks the name
			// entry; the first match wins.
			if (label.equals("") || label.equalsIgnoreCase(Language.get("NAME")))
			{
				value = (String) customerDetailValues.get(i);
				return value;
			}
		}

		if (customerDetailLabels.size() > 0)
		{
			// With no name label, the first detail value is used; the invitation ID is used only
			// when there are no details.
			return (String) customerDetailValues.get(0);
		}

		return invitationID;
	}

	public void setTechnicianFilter(String filter)
	{
		// Null clears the filter; only the empty string is mapped to the branded admin user name.
		if ((filter != null) && (filter.length() == 0))
		{
			// An empty filter assigns the invitation to the admin user
			this.technicianFilter = OemBranding.OEM_ADMIN_USERNAME;
		}
		else
		{
			this.technicianFilter = filter;
		}

	}

	public String getTechnicianFilter()
	{
		return this.technicianFilter;
	}

	public boolean hasTechnicianFilter()
	{
		if (this.technicianFilter != null)
		{
			return true;
		}
		return false;
	}
	
	


	public static final String SHARE_OPTIONS_NONE = "None";
	public static final String SHARE_OPTIONS_ALL = "All";
	public static final String SHARE_OPTIONS_GROUP = "Group";
	public void setShareOption(String shareOption)
	{
		this.shareOption = shareOption;
	}

	public String getShareOption()
	{
		return this.shareOption;
	}

	public void setTechnicianGroupFilter(String filter)
	{
		this.technicianGroupFilter = filter;
	}

	public String getTechnicianGroupFilter()
	{
		return this.technicianGroupFilter;
	}

	public boolean hasTechnicianGroupFilter()
	{
		if (this.technicianGroupFilter != null)
		{
			return true;
		}
		return false;
	}
	
	
	public int getCreatedByID()
	{
		return this.createdByID;
	}

	public void setCreatedByID(int id)
	{
		this.createdByID = id;
	}


	/**
	 * Goes through the details and returns the value corresponding to the specified detail name or the empty string
	 * if no such detail exists.
	 */
	public String getDetailFor(String detailName)
	{

		String label;
		String value;
		for (int i = 0; i < customerDetailLabels.size(); i++)
		{
			label = (String) customerDetailLabels.get(i);
			// Matching is exact and case-sensitive, and the first match wins.
			if (label.equals(detailName))
			{
				value = (String) customerDetailValues.get(i);
				return value;
			}
		}
		return "";
	}


	private static final Pattern STRICT_EMAIL_PATTERN = Pattern.compile("^[\\w\\-]+(\\.[\\w\\-]+)*@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,4}$");
	
	/**
	 * Looks through the details sent by the client for an email address. If it finds one it returns it otherwise it returns null.
	 */
	public String guessEmailAddress()
	{
		String value;
		for (int i = 0; i < customerDetailValues.size(); i++)
		{
			value = (String) customerDetailValues.get(i);
			if (value != null)
			{
				value = value.trim();
			}
			if ((value != null) && STRICT_EMAIL_PATTERN.matcher(value).find())
			{
				return value;
			}
		}
		
		// Try again but only require an @ and .
		for (int i = 0; i < customerDetailValues.size(); i++)
		{
			// Looser fallback: any untrimmed value containing both '@' and '.' is returned as it
			// stands, spaces included.
			value = (String) customerDetailValues.get(i);
			if ((value != null) && (value.indexOf('@') != -1) && (value.indexOf('.') != -1))
			{
				return value;
			}
		}

		return null;
	}
	


	public boolean hasLimit()
	{
		// Only -1 in both fields means no limit; a durationLimit of 0 still counts as a limit
		// here.
		if ((sessionLimit == -1) && (durationLimit == -1))
		{
			return false;
		}
		return true;
	}

	public String getTextualExpiry()
	{
		long endTime;
		// A session limit takes precedence, so a duration limit is not shown while sessionLimit is
		// set.
		if (sessionLimit != -1)
		{
			if (sessionLimit == 1)
			{
				return Language.DEFLANG.getString("EXPIRY_TEXT_CURRENT")+" ["+sessionLimit+" "+Language.DEFLANG.getString("SESSION")+"]";
			}
			return Language.DEFLANG.getString("EXPIRY_TEXT_CURRENT")+" ["+sessionLimit+" "+Language.DEFLANG.getString("SESSIONS")+"]";
		}
		else if (durationLimit != -1)
		{
			endTime = getDurationLimit() + getCreationTime();
			Calendar endCalendar = new GregorianCalendar();
			endCalendar.setTime(new Date(endTime));
			Calendar currentCalendar = new GregorianCalendar();
			currentCalendar.setTime(new Date(System.currentTimeMillis()));

			// Whole hours left, truncated toward zero; an expiry already past gives zero or a
			// negative number.
			long hoursDiff = (endTime - System.currentTimeMillis()) / (1000*60*60);

			// More than 48 hours away shows the full date and time instead of today or tomorrow.
			if (hoursDiff > 48)
			{
				return Language.DEFLANG.getString("EXPIRY_TEXT_CURRENT")+" ["+EXPIRY_FORMATTER.format(new Date(endTime))+"]";
			}

			// Example: created at 10:00 with a two-hour limit and read at 10:30, both days match,
			// so the text reads today followed by 12:00.
			int startDay = currentCalendar.get(Calendar.DAY_OF_YEAR);
			int endDay = endCalendar.get(Calendar.DAY_OF_YEAR);
			if (startDay == endDay)
			{
				return Language.DEFLANG.getString("EXPIRY_TEXT_CURRENT")+" ["+Language.DEFLANG.getString("TODAY")+" "+EXPIRY_TIME_FORMATTER.format(new Date(endTime))+"]";
			}
			else if (startDay == (endDay-1)) 
			{
				return Language.DEFLANG.getString("EXPIRY_TEXT_CURRENT")+" ["+Language.DEFLANG.getString("TOMORROW")+" "+EXPIRY_TIME_FORMATTER.format(new Date(endTime))+"]";
			}
			return Language.DEFLANG.getString("EXPIRY_TEXT_CURRENT")+" ["+EXPIRY_FORMATTER.format(new Date(endTime))+"]";


		}
		return "";

	}

	public String getCreatedByDisplayName()
	{
		return this.createdByDisplayName;
	}

	public void setCreatedByDisplayName(String displayName)
	{
		this.createdByDisplayName = displayName;
	}


	public String toXML()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("<Invitation>\n");
		buffer.append("\t<CreatedBy>").append(createdByID).append("</CreatedBy>\n");
		buffer.append("\t<InvitationID>").append(XML14Util.escape(invitationID)).append("</InvitationID>\n");
		buffer.append("\t<CreationTime>").append(XML14Util.escape(Long.toString(creationTime))).append("</CreationTime>\n");
		buffer.append("\t<DurationLimit>").append(XML14Util.escape(Long.toString(durationLimit))).append("</DurationLimit>\n");
		buffer.append("\t<SessionLimit>").append(XML14Util.escape(Integer.toString(sessionLimit))).append("</SessionLimit>\n");
		if (technicianFilter != null)
		{
			buffer.append("\t<TechnicianFilter>").append(XML14Util.escape(technicianFilter)).append("</TechnicianFilter>\n");
		}
		if (technicianGroupFilter != null)
		{
			buffer.append("\t<TechnicianGroupFilter>").append(XML14Util.escape(technicianGroupFilter)).append("</TechnicianGroupFilter>\n");
		}

		if (shareOption != null)
		{
			buffer.append("\t<ShareOption>").append(XML14Util.escape(shareOption)).append("</ShareOption>\n");
		}

		String label;
		String value;
		for (int i = 0; i < customerDetailLabels.size(); i++)
		{
			buffer.append("\t<Detail>\n");
			// String.valueOf writes a null entry as the text "null" instead of throwing.
			label = String.valueOf(customerDetailLabels.get(i));
			value = String.valueOf(customerDetailValues.get(i));
			buffer.append("\t\t<Label>").append(XML14Util.escape(label)).append("</Label>\n");
			buffer.append("\t\t<Value>").append(XML14Util.escape(value)).append("</Value>\n");
			buffer.append("\t</Detail>\n");
		}
		buffer.append("</Invitation>");
		return buffer.toString();
	}
	
	public void applyDetailsTo(Customer customer)
	{
		// Both arrays take their length from the lists, which addCustomerDetail keeps equal.
		String[] keys = new String[customerDetailLabels.size()];
		String[] values = new String[customerDetailValues.size()];
		for (int i = 0; i < customerDetailLabels.size(); i++)
		{
			keys[i] = (String)customerDetailLabels.get(i);
			values[i] = (String)customerDetailValues.get(i);
		}
		customer.setDetailsKeys(keys);
		customer.setDetailsValues(values);
	}

}
