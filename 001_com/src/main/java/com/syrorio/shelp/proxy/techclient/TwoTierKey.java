/*
 * Plain holder that pairs a technician's ID and username with a hostname.
 */
package com.syrorio.shelp.proxy.techclient;

public class TwoTierKey {
	public int techID;
	public String techUsername;
	public String hostname;
}
