/*
 * Read-only view shared by session types, exposing identity, timing, a description, the
 * technician's name, the remote OS and whether a recording exists.
 */
package com.syrorio.shelp.proxy.types;

public interface GenericSessionType {

	public abstract String getSessionID();

	public abstract long getStartTime();
	public abstract long getDuration();

	public abstract String getDescription();
	public abstract String getTechnicianDisplayName();
	
	public abstract int getOsBaseType();
	public abstract int getOsVariant();
	public abstract String getOSSummary();
	
	public abstract boolean hasSessionRecording();

}
