package com.syrorio.nodelink;

public interface NodeLinkFlowController {

	/**
	 * Called before each write; NodeLinkBEFController blocks here until a send is allowed.
	 */
	public abstract void flowControl(int dataLength, boolean allowIncrease);
	/**
	 * Returns null when no control packet is due.
	 */
	public abstract byte[] nextRequiredPacket();

  public boolean maySlowFlow();
  public void setFlexibleFlowRate();
  /** can be called to see the current rate KB size of data per second */
  public double getRateKbPerSec();
  public void setLowLatencyRequired(boolean lowLatency);
  public void setFixedFlowRate(double kbps);

  //some more stats methods
  public void packetLossDetected(long messageKey, long probableHoleSize);
  public void packetLossDuringResendDetected(long messageKey, long probableHoleSize);
  public void writeWasRestricted();
  public void packetSent(long size);
  public void ackReceived(long size);

  /**
   * NodeLinkBEFController treats this value as packets per second.
   */
  public void readRateMeasured(long kbRecdPerLastSecond);
  /**
   * Returns the RTT the controller keeps, which NodeLinkBEFController smooths.
   */
  public long rttMeasured(long lastRTT);
  
	public int getMaxDataPerWrite();
}
