package com.syrorio.shelp.proxy;

import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.util.security.SecurityUtil;

import java.io.File;
import java.util.ArrayList;

import utils.email.CommonEmailer;
import utils.message.Message;
import utils.string.CharStack;

/**
 * The invitations technicians create for customers: kept in an encrypted file, looked up by code
 * when a customer connects, and e-mailed from the invitation templates.
 */
public class InvitationHandler
{
	public static final InvitationHandler INSTANCE = new InvitationHandler(new File(new File("configuration", "invitations"), "invitationdb"));

	/** The invitation is past its time limit or has no sessions left. */
	public static class ExpiredInvitationException extends Exception
	{
		public ExpiredInvitationException(String invitationID)
		{
			super("Invitation " + invitationID + " has expired");
		}
	}

	static class InvitationItem implements RegistryItem
	{
		final Invitation invitation;

		InvitationItem(Invitation invitation)
		{
			this.invitation = invitation;
		}

		public String getID()
		{
			return normalise(invitation.invitationID);
		}

		public Message toMessage()
		{
			return invitation.toMessage();
		}
	}

	private final GenericRegistry<InvitationItem> store;

	InvitationHandler(File file)
	{
		store = new GenericRegistry<InvitationItem>("Invitations", file, "REGISTRY_KEY_PLACEHOLDER") {
			public InvitationItem fromMessage(Message m)
			{
				return new InvitationItem(Invitation.fromMessage(m));
			}
		};
		store.loadAllFromDisk();
	}

	/** Codes are typed as "AB-CD-EF" or "abcdef": only letters and digits count, in any case. */
	static String normalise(String id)
	{
		return id == null ? "" : id.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
	}

	/**
	 * @param useSession a customer is connecting with it: one of its limited sessions is used up
	 */
	public Invitation getInvitation(String id, boolean useSession) throws NoSuchInvitationException, ExpiredInvitationException
	{
		synchronized (store)
		{
			InvitationItem item = store.get(normalise(id));
			if (item == null) throw new NoSuchInvitationException(id);
			Invitation inv = item.invitation;
			if (inv.isExpired()) throw new ExpiredInvitationException(id);
			if (useSession && inv.sessionLimit > 0)
			{
				inv.sessionLimit--;
				store.add(item);
			}
			return inv;
		}
	}

	/**
	 * Stores a new invitation from the technician's request, under a new code, created now by this
	 * technician.
	 */
	public Invitation processInvitationRequest(Invitation requested, TechUser tech, TechGroup group)
	{
		synchronized (store)
		{
			String id;
			do
			{
				id = SecurityUtil.generateNonAmbiguousCode(6);
			}
			while (store.get(id) != null);
			requested.invitationID = id;
			requested.creationTime = System.currentTimeMillis();
			requested.createdByID = tech.uniqueID;
			requested.createdByDisplayName = tech.getDefaultName();
			store.add(new InvitationItem(requested));
			return requested;
		}
	}

	/** Replaces a stored invitation's terms; its code, creator and creation time stay. */
	public void updateInvitation(Invitation inv)
	{
		synchronized (store)
		{
			InvitationItem item = store.get(normalise(inv.invitationID));
			if (item == null) return;
			inv.createdByID = item.invitation.createdByID;
			inv.createdByDisplayName = item.invitation.createdByDisplayName;
			inv.creationTime = item.invitation.creationTime;
			store.add(new InvitationItem(inv));
		}
	}

	public void deleteInvitation(Invitation inv)
	{
		store.remove(normalise(inv.invitationID));
	}

	/**
	 * The unexpired invitations the technician made, or that are shared with everyone, or with a
	 * group the technician shares with their creator. The server admin sees all.
	 */
	public ArrayList<Invitation> getAllVisibleInvitations(TechUser tech, TechGroup loggedInContext)
	{
		ArrayList<Invitation> visible = new ArrayList<Invitation>();
		for (InvitationItem item : store.getAll())
		{
			Invitation inv = item.invitation;
			if (inv.isExpired()) continue;
			if (tech.isServerAdmin() || inv.createdByID == tech.uniqueID || Invitation.SHARE_OPTIONS_ALL.equals(inv.shareOption)
					|| (Invitation.SHARE_OPTIONS_GROUP.equals(inv.shareOption) && sharesGroupWithCreator(tech, inv)))
			{
				visible.add(inv);
			}
		}
		return visible;
	}

	private static boolean sharesGroupWithCreator(TechUser tech, Invitation inv)
	{
		TechUser creator = ServerConfig.get().getTechUserByID(inv.createdByID);
		if (creator == null || tech.getGroups() == null) return false;
		for (TechGroup g : tech.getGroups())
		{
			if (creator.isInGroup(g)) return true;
		}
		return false;
	}

	public static boolean canTechnicianEditInvitation(Invitation inv, TechUser tech)
	{
		return tech.isServerAdmin() || inv.createdByID == tech.uniqueID;
	}

	/**
	 * ${url}, ${code}, ${name} (the customer), ${technician} and ${expiry} are replaced; any other
	 * variable gives "N/A".
	 */
	static String substitute(String text, Invitation inv, String url, String customerName, String techName)
	{
		StringBuffer buffer = new StringBuffer();
		CharStack stack = new CharStack(text == null ? "" : text);
		buffer.append(stack.popUntil("${", true));
		while (!stack.isEmpty())
		{
			String variable = stack.popUntil('}', true);
			String v = variable == null ? "" : variable.toLowerCase();
			String value = "N/A";
			if (v.equals("url") || v.equals("invitationurl")) value = url;
			else if ((v.equals("code") || v.equals("invitationcode")) && inv != null) value = inv.getInvitationIDAsCode();
			else if (v.equals("name") || v.equals("customername")) value = customerName;
			else if (v.equals("technician") || v.equals("technicianname")) value = techName;
			else if (v.equals("expiry") && inv != null) value = inv.getTextualExpiry();
			buffer.append(value == null ? "N/A" : value);
			buffer.append(stack.popUntil("${", true));
		}
		return buffer.toString();
	}

	private static void send(String to, String from, String subject, String body) throws Exception
	{
		CommonEmailer emailer = ServerConfig.get().getCommonEmailerUsingSettings(from);
		if (body.toLowerCase().startsWith("<html")) emailer.send(new String[] { to }, subject, body, CommonEmailer.MIME_HTML, new File[0]);
		else emailer.send(new String[] { to }, subject, body);
	}

	/**
	 * @param standalone the link starts the customer app directly (the url is that link)
	 */
	public void sendInvitationEmail(Invitation inv, String to, String from, String url, String techName, boolean standalone, TechGroup group) throws Exception
	{
		String subject = substitute(Templates.invitationEmailSubject, inv, url, inv.getName(), techName);
		String body = substitute(Templates.invitationEmailContent, inv, url, inv.getName(), techName);
		send(to, from, subject, body);
	}

	public void sendQuickEmail(String name, String to, String from, String url, String techName) throws Exception
	{
		send(to, from, substitute(Templates.invitationQuickSubject, null, url, name, techName),
				substitute(Templates.invitationQuickContent, null, url, name, techName));
	}
}
