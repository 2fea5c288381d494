/*
 * Checked exception with no message or cause; its meaning comes only from its type.
 */
package com.syrorio.shelp.proxy.techclient;

public class MonitoringOnlyException extends Exception{
	public MonitoringOnlyException() {}
}
