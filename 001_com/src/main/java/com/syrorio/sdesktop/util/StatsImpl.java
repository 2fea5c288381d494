/*
 * Holds a snapshot of machine statistics decoded from a gzip-compressed byte array, and encodes
 * any Stats into that same layout. toBytes writes the values in a fixed order, and fromBytes reads
 * them back in the same order into the fields. The getters return those fields unchanged. The
 * methods that would act on the live machine do nothing, or return null or 0.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import utils.message.Message;
import utils.osstats.OsStats;
import utils.osstats.Stats;

public class StatsImpl implements Stats
{
  /**
   * These public fields are set only by fromBytes; a new instance keeps Java's defaults (0.0 and
   * null) until then.
   */
  public double cpuUsage;
  public double memoryFree;
  public double memoryUsed;
  public double diskUsage;
  /**
   * This value is not part of the encoded layout, so a decoded instance keeps 0.0 here.
   */
  public double maxDiskUsage;
  /**
   * After fromBytes both arrays are non-null, and each is empty when its encoded count is zero.
   */
  public DiskSpaceStatistic[] ds;
  public ProcessStatistic[] ps;
  public double wifiPc;
  public double wifiMbit;
  private String serialNumber;
  private int batteryPercentage;
  private String machineModel;

  @Override
  public String getMachineManufacturer()
  {
    return null;
  }

  @Override
  public String getMachineVersion()
  {
    return null;
  }

  @Override
  public double getCpuUsagePercent()
  {
    return cpuUsage;
  }

  @Override
  public DiskSpaceStatistic[] getDiskSpaceStatistic()
  {
    return ds;
  }

  @Override
  public double getDiskUsagePercent()
  {
    return diskUsage;
  }

  @Override
  public double getMaxDiskUsagePercent()
  {
    return maxDiskUsage;
  }

  @Override
  public double getMemoryFree()
  {
    return memoryFree;
  }

  @Override
  public double getMemoryUsed()
  {
    return memoryUsed;
  }

  @Override
  public double getMemoryUsedPercent()
  {
    // Used memory as a share of used plus free: used 3 and free 1 give 100/4*3 = 75. When both are
    // 0.0 the double arithmetic gives Infinity*0, which is NaN.
    return (100.0 / (getMemoryUsed() + getMemoryFree())) * getMemoryUsed();
  }

  @Override
  public ProcessStatistic[] getProcessStatistics()
  {
    return ps;
  }

  /**
   * Does nothing, so the values stay as decoded by fromBytes.
   */
  @Override
  public void update()
  {
  }

  @Override
  public void updateFake()
  {
  }

  /**
   * Reads every value in exactly the order toBytes writes it, so a change to either method must be
   * mirrored in the other. The GZIPInputStream constructor already throws an IOException when the
   * data does not start with a gzip header.
   */
  public static Stats fromBytes(byte[] dat) throws IOException
  {
    StatsImpl stats = new StatsImpl();

    ByteArrayInputStream bbin = new ByteArrayInputStream(dat);
    GZIPInputStream bin = new GZIPInputStream(
        bbin);
    try
    {

    stats.cpuUsage = StreamUtils.readDouble(bin);
    stats.memoryFree = StreamUtils.readDouble(bin);
    stats.memoryUsed = StreamUtils.readDouble(bin);
    stats.diskUsage = StreamUtils.readDouble(bin);
    // The count is checked for a negative value before it drives the loop and the list size.
    int dsCount = readCount(bin);
    List<DiskSpaceStatistic> dsList = new ArrayList<DiskSpaceStatistic>();
    for (int i = 0; i < dsCount; i++)
    {
      DiskSpaceStatistic d = new DiskSpaceStatistic();
      // Every string in the layout is read with the same 2000000 limit argument.
      d.name = StreamUtils.readNStringUTF8(bin, 2000000);
      d.used = StreamUtils.readLong(bin);
      d.free = StreamUtils.readLong(bin);
      dsList.add(d);
    }
    stats.ds = dsList.toArray(new DiskSpaceStatistic[dsList.size()]);
    int psCount = readCount(bin);
    List<ProcessStatistic> psList = new ArrayList<ProcessStatistic>();
    for (int i = 0; i < psCount; i++)
    {
      ProcessStatistic p = new ProcessStatistic();
      p.id = StreamUtils.readNStringUTF8(bin, 2000000);
      p.name = StreamUtils.readNStringUTF8(bin, 2000000);
      p.user = StreamUtils.readNStringUTF8(bin, 2000000);
      p.cmdLine = StreamUtils.readNStringUTF8(bin, 2000000);
      // The percentage travels as a char and is cast back to byte, so a byte such as -56 is
      // sign-extended to a char by toBytes and restored to -56 here.
      p.cpuPercentage = (byte) StreamUtils.readChar(bin);
      p.memPercentage = (byte) StreamUtils.readChar(bin);
      psList.add(p);
    }
    stats.ps = psList.toArray(new ProcessStatistic[psList.size()]);
    stats.wifiPc = StreamUtils.readDouble(bin);
    stats.wifiMbit = StreamUtils.readDouble(bin);
    stats.serialNumber = StreamUtils.readNStringUTF8(bin, 2000000);
    stats.batteryPercentage = StreamUtils.readInt(bin);
    stats.machineModel = StreamUtils.readNStringUTF8(bin, 2000000);
    }
    finally
    {
      // The finally block closes the gzip stream even when a read fails partway through.
      bin.close();
    }
    return stats;
  }

  /**
   * Reads an int element count and rejects a negative one with an IOException.
   */
  private static int readCount(GZIPInputStream in) throws IOException
  {
    int count = StreamUtils.readInt(in);
    if (count < 0)
      throw new IOException("Invalid element count: " + count);
    return count;
  }

  /**
   * A null array from getDiskSpaceStatistic or getProcessStatistics throws a NullPointerException
   * at its .length.
   */
  public static byte[] toBytes(Stats stats) throws IOException
  {
    ByteArrayOutputStream bbout = new ByteArrayOutputStream();
    GZIPOutputStream bout = new GZIPOutputStream(
        bbout);

    StreamUtils.writeDouble(bout, stats.getCpuUsagePercent());
    StreamUtils.writeDouble(bout, stats.getMemoryFree());
    StreamUtils.writeDouble(bout, stats.getMemoryUsed());
    StreamUtils.writeDouble(bout, 0); // disk usage is always sent as zero
    DiskSpaceStatistic[] ds = stats.getDiskSpaceStatistic();
    StreamUtils.writeInt(bout, ds.length);
    for (int i = 0; i < ds.length; i++)
    {
      DiskSpaceStatistic dStat = ds[i];
      StreamUtils.writeStringUTF8(bout, dStat.name);
      StreamUtils.writeLong(bout, dStat.used);
      StreamUtils.writeLong(bout, dStat.free);
    }
    ProcessStatistic[] ps = stats.getProcessStatistics();
    StreamUtils.writeInt(bout, ps.length);
    for (int i = 0; i < ps.length; i++)
    {
      ProcessStatistic pStat = ps[i];
      StreamUtils.writeStringUTF8(bout, pStat.id);
      StreamUtils.writeStringUTF8(bout, pStat.name);
      StreamUtils.writeStringUTF8(bout, pStat.user);
      StreamUtils.writeStringUTF8(bout, pStat.cmdLine);
      StreamUtils.writeChar(bout, (char) pStat.cpuPercentage);
      StreamUtils.writeChar(bout, (char) pStat.memPercentage);
    }
    StreamUtils.writeDouble(bout, stats.getWifiSignalPercent());
    StreamUtils.writeDouble(bout, stats.getWifiMbitRate());
    // A null serial number is written as an empty string, so the decoded instance holds "" rather
    // than null.
    if (stats.getSerialNumber() != null)
      StreamUtils.writeStringUTF8(bout, stats.getSerialNumber());
    else
      StreamUtils.writeStringUTF8(bout, "");
    StreamUtils.writeInt(bout, stats.getBatteryPercent());
    StreamUtils.writeStringUTF8(bout, stats.getMachineModel());

    // The gzip stream must be closed before toByteArray, because closing writes the remaining
    // compressed data and the gzip trailer.
    bout.flush();
    bout.close();
    return bbout.toByteArray();
  }

  /**
   * No process is touched; the result is always null.
   */
  @Override
  public String killProcess(String pid)
  {
    return null;
  }

  @Override
  public void killProcessListeningOn(int port, boolean tcp, boolean udp)
  {
    // not supported.
  }

  @Override
  public double getWifiSignalPercent()
  {
    return wifiPc;
  }

  @Override
  public double getWifiMbitRate()
  {
    return wifiMbit;
  }

  @Override
  public String getSerialNumber()
  {
    return serialNumber;
  }

  /**
   * Uptime is not carried in the encoded layout, so this always returns 0.
   */
  @Override
  public long getUptimeMs()
  {
    return 0;
  }

  @Override
  public String getMachineModel()
  {
    return machineModel;
  }

  @Override
  public int getBatteryPercent()
  {
    return batteryPercentage;
  }

  /**
   * Collects the local machine's stats, encodes them and appends the bytes to a Message, which is
   * neither sent nor printed.
   */
  public static void main(String[] args) throws IOException
  {
    final Stats stats = OsStats.getOsStats();
    stats.update();

    Message m = new Message(-1061158908);
    m.append(toBytes(stats));
  }
}
