/*
 * Builds the placeholder variables used in service names: subsituteCustomerDetails replaces ${...}
 * tokens in a template with a customer's details, while getAllVariableIDs and getAllVariableNames
 * produce lists of token IDs and display names. The two constant arrays are index-parallel, so for
 * the same input both lists line up entry by entry.
 */
package com.syrorio.sgateway.common;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Customer;

import java.util.ArrayList;

public class SGServiceNameUtil {

	public static final String VARIABLE_TECHNICIAN_NAME = "TechnicianName";
	public static final String VARIABLE_TECHNICIAN_GROUP = "TechnicianGroup";

	
	public static final String[] CONST_VARIABLE_IDS = {
		"CustomerDetails",
		VARIABLE_TECHNICIAN_NAME,
		VARIABLE_TECHNICIAN_GROUP,
		"OSName",
		"OSArchitecture",
		"Hostname",		
	};

	/**
	 * Evaluated once when the class loads, so these labels use the language set at that moment;
	 * the order must match CONST_VARIABLE_IDS.
	 */
	public static final String[] CONST_VARIABLE_NAMES = {
		Language.get("SG_ALL_CUSTOMER_DETAILS"),
		Language.get("TECH_NAME"),
		Language.get("TECH_GROUP"),
		Language.get("OPERATING_SYSTEM"),
		Language.get("ARCHITECTURE"),
		Language.get("HOSTNAME"),
	};
	

	public static String subsituteCustomerDetails(String template, Customer customer) {
		if(template == null) { return null; }
		
		// Customer details.
		if(customer != null) {

			// All as one joined string
			template = template.replace(
				"${CustomerDetails}",
				customer.toString(false).replace('/', '\\').trim()
			);

			// And any individually described keys
			for(int i = 0; i < customer.getDetailsKeys().length; i++) {
				String key = customer.getDetailsKeys()[i];
				
				String val = customer.getValue(key, true);
				// Details with no value, or with the literal text "null", are skipped, which
				// leaves their ${key} token in the template.
				if(val == null || val.equals("null")) { continue ; }
				
				// Slashes become backslashes and whitespace is trimmed, so a value " a/b " for key
				// Email turns "${Email}" into "a\b".
				template = template.replace(
					"${" + key + "}",
					customer.getValue(key, true).replace('/', '\\').trim()
				);
			}

		}

		template = template.trim();
		
		return template;
		
	}
	
	/**
	 * Puts CustomerDetails first, then each given detail key, then the five remaining constant
	 * IDs; for {"Email"} that gives CustomerDetails, Email, TechnicianName, TechnicianGroup,
	 * OSName, OSArchitecture, Hostname.
	 */
	public static String[] getAllVariableIDs(String[] customerDetails) {
		
		ArrayList ids = new ArrayList();
		
		// Customer details
		ids.add(CONST_VARIABLE_IDS[0]);
		
		// Individual customer details
		if(customerDetails != null) {
			for(int i = 0; i < customerDetails.length; i++) {
				ids.add(customerDetails[i]);				
			}			
		}

		// Technician name, OS, Arch, Hostname		
		for(int i = 1; i < CONST_VARIABLE_IDS.length; i++) {
			ids.add(CONST_VARIABLE_IDS[i]);
		}
		
		String[] result = new String[ids.size()];
		ids.toArray(result);
		
		return result;
		
	}
	
	public static String[] getAllVariableNames(String[] customerDetails) {

		ArrayList ids = new ArrayList();
		
		// Customer details
		ids.add(CONST_VARIABLE_NAMES[0]);
		
		// Individual customer details
		if(customerDetails != null) {
			// Detail keys serve as their own display names, which keeps positions aligned with
			// getAllVariableIDs.
			for(int i = 0; i < customerDetails.length; i++) {
				ids.add(customerDetails[i]);				
			}			
		}

		// Technician name, OS, Arch, Hostname
		for(int i = 1; i < CONST_VARIABLE_NAMES.length; i++) {
			ids.add(CONST_VARIABLE_NAMES[i]);
		}
		
		String[] result = new String[ids.size()];
		ids.toArray(result);
		
		return result;
		
	}
	
	
}
