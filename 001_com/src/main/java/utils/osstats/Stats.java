package utils.osstats;

/** Machine statistics shown to technicians and checked by alerts. */
public interface Stats {

	public static class DiskSpaceStatistic {
		public String name;
		public long used;
		public long free;
	}

	public static class ProcessStatistic {
		public String id;
		public String name;
		public String user;
		public String cmdLine;
		public byte cpuPercentage;
		public byte memPercentage;
	}

	public void update();
	public void updateFake();
	public double getCpuUsagePercent();
	public double getMemoryFree();
	public double getMemoryUsed();
	public double getMemoryUsedPercent();
	public double getDiskUsagePercent();
	public double getMaxDiskUsagePercent();
	public DiskSpaceStatistic[] getDiskSpaceStatistic();
	public ProcessStatistic[] getProcessStatistics();
	public double getWifiSignalPercent();
	public double getWifiMbitRate();
	public String getSerialNumber();
	public int getBatteryPercent();
	public String getMachineModel();
	public String getMachineManufacturer();
	public String getMachineVersion();
	public long getUptimeMs();
	public String killProcess(String pid);
	public void killProcessListeningOn(int port, boolean tcp, boolean udp);
}
