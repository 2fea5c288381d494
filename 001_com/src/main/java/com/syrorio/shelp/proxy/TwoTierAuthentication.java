/*
 * Produces one-time codes for a second login step and emails them. Each send method generates a
 * code, starts a background thread that fills in the subject and body templates and sends the
 * mail, then returns the code straight away without waiting for delivery. Email failures are only
 * printed. Templates use ${name} placeholders, matched without regard to case; unknown or empty
 * names become "N/A".
 */
package com.syrorio.shelp.proxy;

import com.syrorio.shelp.util.security.SecurityUtil;

import java.io.File;

import utils.email.CommonEmailer;
import utils.string.CharStack;

public class TwoTierAuthentication {
    /**
     * Copies the text up to each "${", then reads the name up to "}" and appends its value. For
     * example, "Code ${CODE} for ${Name}" with code "AB12" and displayName "Ann" gives "Code AB12
     * for Ann".
     */
    public static String getSubstitutedText(final String text, final TechUser techUser, final TechGroup techGroup, final String generatedCode) {
        final StringBuffer buffer = new StringBuffer();
        final CharStack stack = new CharStack(text);
        
        buffer.append(stack.popUntil("${", true));
        while (!stack.isEmpty()) {
            String value = null;
            String variable = stack.popUntil('}', true);
            
            if (variable != null && variable.length() > 0) {
                // Names are lower-cased before comparison, so "Code" and "AUTHENTICATIONCODE" both
                // match.
                if ((variable.toLowerCase().equals("code") || variable.toLowerCase().equals("authenticationcode"))) {
                    value = generatedCode;
                } else if ((variable.toLowerCase().equals("technicianname") ||
                            variable.toLowerCase().equals("technician") ||
                            variable.toLowerCase().equals("name"))) {
                    value = techUser.displayName;
                } else if ((variable.toLowerCase().equals("email") ||
                            variable.toLowerCase().equals("technicianemail"))) {
                    value = techUser.emailAddress;
                } else if ((variable.toLowerCase().equals("username") ||
                            variable.toLowerCase().equals("technicianusername"))) {
                    // The username placeholders take their value from techUser.login.
                    value = techUser.login;
                }
            }
            
            // Unknown or empty variables are replaced with a placeholder
            if (value == null) {
                value = "N/A";
            }
            
            buffer.append(value);
            buffer.append(stack.popUntil("${", true));
        }
        
        return buffer.toString();
    }

    /**
     * Only the code placeholders resolve here; any other name, such as ${name}, becomes "N/A".
     */
    public static String getSubstitutedText(final String text, final String generatedCode) {
        final StringBuffer buffer = new StringBuffer();
        final CharStack stack = new CharStack(text);
        
        buffer.append(stack.popUntil("${", true));
        while (!stack.isEmpty()) {
            String value = null;
            String variable = stack.popUntil('}', true);
            
            if (variable != null && variable.length() > 0) {
                if ((variable.toLowerCase().equals("code") || variable.toLowerCase().equals("authenticationcode"))) {
                    value = generatedCode;
                }
            }
            
            if (value == null) {
                value = "N/A";
            }
            
            buffer.append(value);
            buffer.append(stack.popUntil("${", true));
        }
        
        return buffer.toString();
    }

    public static String sendAuthenticationCode(final TechUser user, final TechGroup group) throws Exception {
        // The code is generated in the caller's thread, with the group's length, so a failure
        // there propagates as an exception. The email thread uses the same captured code.
        final String code = SecurityUtil.generateNonAmbiguousCode(group.getTwoTierCodeLength());
        
        new Thread("TwoTierAuthenticationEmailer") {
            @Override
            public void run() {
                try {
                    String subject = group.twoTierSubject;
                    String body = group.twoTierBody;
                    
                    if (subject != null) {
                        // A null subject or body is left null rather than substituted.
                        subject = getSubstitutedText(subject, user, group, code);
                    }
                    if (body != null) {
                        body = getSubstitutedText(body, user, group, code);
                    }
                    
                    CommonEmailer emailer = ServerConfig.get().getCommonEmailerUsingSettings();

                    // A body that starts with "<html", in any case, is sent as HTML; anything else
                    // goes as plain text. A null body is replaced by the bare code.
                    if (body == null || !body.toLowerCase().startsWith("<html")) {
                        emailer.send(new String [] { user.getFullEmailAddress() }, subject, body != null ? body : code);
                    } else {
                        emailer.send(new String [] { user.getFullEmailAddress() }, subject, body, CommonEmailer.MIME_HTML, new File [0]);
                    }
                } catch (Exception ex) {
                    System.out.println("[TwoTierAuthentication] Unable to send authentication email.");
                    ex.printStackTrace();
                }
            }
        }.start();
        
        return code;
    }

    public static String sendAuthenticationToAdmin(String emailAddress) throws Exception {
        // The code length is read when this method is called. The subject, body and recipient
        // address are read from ServerConfig inside the thread, at send time.
        final String code = SecurityUtil.generateNonAmbiguousCode(ServerConfig.get().adminTwoTierCodeLength);
        
        new Thread("TwoTierAuthenticationEmailer") {
            @Override
            public void run() {
                try {
                    String subject = ServerConfig.get().adminTwoTierSubject;
                    String body = ServerConfig.get().adminTwoTierBody;
                    String email = ServerConfig.get().adminTwoTierEmailAddress;
                    
                    if (subject != null) {
                        subject = getSubstitutedText(subject, code);
                    }
                    if (body != null) {
                        body = getSubstitutedText(body, code);
                    }
                    
                    CommonEmailer emailer = ServerConfig.get().getCommonEmailerUsingSettings();

                    // The same HTML test and null-body fallback apply as in
                    // sendAuthenticationCode.
                    if (body == null || !body.toLowerCase().startsWith("<html")) {
                        emailer.send(new String [] { email }, subject, body != null ? body : code);
                    } else {
                        emailer.send(new String [] { email }, subject, body, CommonEmailer.MIME_HTML, new File [0]);
                    }
                } catch (Exception ex) {
                    System.out.println("[TwoTierAuthentication] Unable to send authentication email.");
                    ex.printStackTrace();
                }
            }
        }.start();
        
        return code;
    }
}
