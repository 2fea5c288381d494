package com.syrorio.shelp.tech.invitations;

/**
 * The server's settings for invitations sent by technicians: the e-mail text and the details form
 * (CUI DetailsList XML) that invited customers fill in.
 */
public class InvitationConfiguration {

	public String emailText;

	public String detailsXML;
}
