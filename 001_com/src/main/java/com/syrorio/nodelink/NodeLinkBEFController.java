package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.SafeClock;

import utils.switches.Switches;

/**
 * Paces sends in 10 ms slots, allowing at most about packetsPerT packets per slot. Each adjust
 * period has a burst phase at double that rate and a normal phase. The rate adapts to the measured
 * read rate.
 */
public class NodeLinkBEFController implements NodeLinkFlowController {

  
  static int ADJUST_EVERY_MS = 1000;
                                                                        
  final static double DESIRED_UTILISATION = 0.75; //75%             
  final static double DECREASE_ADJUST_FACTOR = 0.3;
  final static double INCREASE_ADJUST_FACTOR = 0.7;
  
  double packetsPerT = 4;          // arbitrary but will adjust
  long msT = 10;
  /**
   * 1000/10 = 100 slots per second, which is why readRateMeasured divides by 100.
   */
  long TperSec = 1000/msT;     
  long nextT = 0;
  int packetsInCurrentT = 0;

  public boolean maySlowFlow() {
    return false; //we don't track react to write restrictions, and so we can't reduce our flow
  }

   int burstForMs = 125; //constant for now but will be rejigged in rttMeasured 
   /**
    * Bytes 0-1 hold a fixed marker and bytes 2-5 hold the burst duration. 380 = 6*63 + 2.
    */
   byte[] burstPacket = new byte[380]; //6x+2 length
   public NodeLinkBEFController() {
     //init the packet bytes
     ByteArrayUtils.writeShort(burstPacket,0,(short)0x4446);
   }
   
  public byte[] nextRequiredPacket() {
    //fill in duration
    ByteArrayUtils.writeInt(burstPacket,2, (int)(burstForMs * 0.8));
    // Returned only while a burst runs. The same array is reused for every call.
    if (burstFor>0) return burstPacket;
    return null;
  }
  

  int burstFor = 0; //in T's

  private boolean maySend() {
    long Tnow = SafeClock.currentTimeMillis();
    double windowPacketsPerT = packetsPerT;
    if (burstFor>0) windowPacketsPerT*=2;

    if (Tnow>nextT) {

      // With 125 ms bursts this gives 12 burst slots and (1000-125)/10 = 87 normal slots.
      int burstT = (int)(burstForMs / msT);
      int normalT = (int)((ADJUST_EVERY_MS - burstForMs) / msT);
      // burstFor counts down through the burst and then goes negative. A new burst starts only
      // after a full slot and at least normalT slots since the last burst.
      if (packetsInCurrentT >= packetsPerT && burstFor<= -normalT) {
        burstFor = burstT;
        System.out.println("[NL BEF] Bursting now for " + burstT + " (" + (burstT*msT) + ")" );
      } else {
        burstFor--;
        if (burstFor==0) System.out.println("[NL BEF] Burst done");
      }
      //set next T boundary
      nextT = Tnow + msT;
      packetsInCurrentT = 0;
    }
    // Because of "<=", up to windowPacketsPerT + 1 packets pass per slot, e.g. 5 when the rate is
    // 4.
    if (packetsInCurrentT<=windowPacketsPerT) return true;
    return false;
  }

	public void flowControl(int dataLength, boolean allowIncrease) {

	  synchronized (LOCK) {
	    // Sleeps while holding LOCK, so readRateMeasured and rttMeasured wait until a send is
	    // allowed.
	    while (!maySend()) {
	      try {
	        Thread.sleep(2);
	      } catch (Exception e){}
	    }
	    packetsInCurrentT ++;
	    return;
	  }

	}

  public void readRateMeasured(long packetsPerSecond) {
    double kbps = packetsPerSecond;
    kbps *= 512.0;
    kbps /= 1024.0;
    System.out.println("[NL BEF] Send rate is " + packetsPerSecond + " packets/s, approx " + (int)kbps + " k/s");

    //do not appear above expected rate (desired utilisation)
    //adjust from current send rate
      //try to bump up at INCREASE_ADJUST_FACTOR, but always decrease at DECREASE_ADJUST_FACTOR - less risk of loss, incorrect congestion signals, loss of connection
      //new based on measurement
    synchronized (LOCK) {
      double maxMeasuredPerT =  packetsPerSecond / 100.0;     
      double desiredMeasuredPerT = maxMeasuredPerT * DESIRED_UTILISATION;

      boolean increase = maxMeasuredPerT > packetsPerT ;
  
      //move factor
      if (increase) {
          if (Switches.SH_1555_nlBefAdjustUp100) {
            packetsPerT = desiredMeasuredPerT; //jump up immediately
          } else {
            // An increase moves 70% of the way to the target, and a decrease moves 30%. Example:
            // rate 4, measured 1000/s gives max 10 and target 7.5, so the new rate is 4*0.3 +
            // 7.5*0.7 = 6.45.
            packetsPerT = packetsPerT * (1.0 - INCREASE_ADJUST_FACTOR) + desiredMeasuredPerT * INCREASE_ADJUST_FACTOR;
          }    
      } else {
        packetsPerT = packetsPerT * (1.0 - DECREASE_ADJUST_FACTOR) + desiredMeasuredPerT * DECREASE_ADJUST_FACTOR;
      }

      // Clamped to 1..100 per slot, i.e. 100..10000 packets/s.
      if (packetsPerT< 1) packetsPerT=1;
      if (packetsPerT>100) packetsPerT=100;
      System.out.println("[NL BEF] New send rate is " + (int)(100*packetsPerT)  + " packets/s (max " + (int)(100* maxMeasuredPerT) + "), approx " + (int)(51*packetsPerT) + " k/s (max " + (int)(51*maxMeasuredPerT) + " k/s)");
    }
  }

  Object LOCK = new Object();

  long lastRTTraw; //in ms
  double lastRTTsmooth;
  public long rttMeasured(long rtt) {

    synchronized (LOCK) {
      if (NodeLink.FIX_SYSTEM_CLOCK_CHANGES) {
        if (rtt<0) {
          //system clock change? Seems reasonable.
          System.out.println("[NL BEF] System clock changed produced erroneous RTT, ignoring");
          // Discarded RTTs leave the smoothed value untouched, and 30000 is returned instead.
          return 30000;
        } else if (rtt>30000) {
          //system clock change? Seems reasonable.
          System.out.println("[NL BEF] System clock changed produced erroneous RTT, ignoring");
          return 30000;
        }
      }
      lastRTTraw = rtt;
      // Starts from 0, so early values lag; a first RTT of 200 gives 20.
      lastRTTsmooth = lastRTTsmooth * 0.9 + lastRTTraw * 0.1;
      // Burst length is a fifth of the smoothed RTT, kept within 20..150 ms and rounded up to 10.
      // Example: 230 becomes 46, then 50.
      burstForMs = (int)bounded(20,lastRTTsmooth / 5.0,150);
      //round up to nearest 10
      if ((burstForMs%10)>0) {
        burstForMs = (burstForMs-(burstForMs%10))+10;
      }
      if (Switches.SH_1555_nlBefLongerAdjustPeriods) {
        // The field is static, so this applies to every instance and is never reverted.
        ADJUST_EVERY_MS = 2500;
      }
    }
    return (long)lastRTTsmooth;
  }

  private double bounded(double min, double val, double max) {
    return Math.max(min, Math.min(max,val));
  }

  public int getMaxDataPerWrite() {
    return 999999;
  }

  public void setFlexibleFlowRate() {
    //not applicable to BEF
  }

  public double getRateKbPerSec() {
    // Packets per slot × 100 slots/s × 0.5 KB per packet, the same 512-byte assumption used in
    // readRateMeasured.
    return packetsPerT * 50.0;
  }

  public void setLowLatencyRequired(boolean lowLatency) {
	  //no impact
  }

  public void setFixedFlowRate(double kbps) {
    //not applicable to BEF
  }

  @Override
  public void packetLossDetected(long messageKey, long probableHoleSize) {
    //not applicable to BEF
  }

  @Override
  public void packetLossDuringResendDetected(long messageKey, long probableHoleSize) {
    //not applicable to BEF
  }

  @Override
  public void writeWasRestricted() {
    //not applicable to BEF
  }

  @Override
  public void packetSent(long size) {
    //not applicable to BEF
  }

  @Override
  public void ackReceived(long size) {
    //not applicable to BEF
  }
}
