package utils.osstats;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import utils.ostools.OS;

/**
 * Statistics of this machine. On Linux they are read from /proc and /sys (memory in MB); on
 * other systems the values stay empty (0, null, no entries).
 */
public class OsStats implements Stats {

	private static OsStats INSTANCE;

	public static synchronized Stats getOsStats() {
		if (INSTANCE == null) INSTANCE = new OsStats();
		return INSTANCE;
	}

	private double cpu, memFree, memUsed, memUsedPc, diskPc, maxDiskPc, wifiPc, wifiMbit;
	private DiskSpaceStatistic[] disks = new DiskSpaceStatistic[0];
	private ProcessStatistic[] procs = new ProcessStatistic[0];
	private int battery = -1;
	private long uptime;
	private long[] lastCpu;
	private final Map<String, Long> lastProcTicks = new HashMap<String, Long>();
	private long lastTotalTicks;

	public synchronized void update() {
		if (!OS.isLinux()) return;
		try {
			updateCpu();
			updateMemory();
			updateDisks();
			updateProcesses();
			updateWifi();
			String bat = firstLineOfFirst("/sys/class/power_supply", "BAT", "capacity");
			battery = bat == null ? -1 : Integer.parseInt(bat.trim());
			uptime = (long) (Double.parseDouble(read("/proc/uptime").split("\\s+")[0]) * 1000);
		} catch (Exception x) {
			System.out.println("[OsStats] unable to read statistics: " + x);
		}
	}

	/** Fills plausible fixed values, for demonstrations without a real machine. */
	public synchronized void updateFake() {
		cpu = 12;
		memFree = 2048;
		memUsed = 2048;
		memUsedPc = 50;
		diskPc = maxDiskPc = 40;
		DiskSpaceStatistic d = new DiskSpaceStatistic();
		d.name = "/";
		d.used = 40L << 30;
		d.free = 60L << 30;
		disks = new DiskSpaceStatistic[] { d };
		procs = new ProcessStatistic[0];
	}

	private void updateCpu() throws IOException {
		String[] f = read("/proc/stat").split("\n")[0].trim().split("\\s+");
		long[] t = new long[f.length - 1];
		for (int i = 1; i < f.length; i++) t[i - 1] = Long.parseLong(f[i]);
		long idle = t[3] + (t.length > 4 ? t[4] : 0), total = 0;
		for (long v : t) total += v;
		if (lastCpu != null && total > lastCpu[1]) cpu = 100.0 * (1 - (double) (idle - lastCpu[0]) / (total - lastCpu[1]));
		lastCpu = new long[] { idle, total };
	}

	private void updateMemory() throws IOException {
		long total = 0, avail = -1, free = 0;
		for (String l : read("/proc/meminfo").split("\n")) {
			String[] p = l.split("\\s+");
			if (p.length < 2) continue;
			long kb = Long.parseLong(p[1]);
			if (p[0].equals("MemTotal:")) total = kb;
			else if (p[0].equals("MemAvailable:")) avail = kb;
			else if (p[0].equals("MemFree:")) free = kb;
		}
		if (avail < 0) avail = free;
		memFree = avail / 1024.0;
		memUsed = (total - avail) / 1024.0;
		memUsedPc = total == 0 ? 0 : 100.0 * (total - avail) / total;
	}

	private void updateDisks() throws IOException {
		List<DiskSpaceStatistic> list = new ArrayList<DiskSpaceStatistic>();
		long used = 0, all = 0;
		double max = 0;
		Set<String> seen = new HashSet<String>();
		for (String l : read("/proc/mounts").split("\n")) {
			String[] p = l.split("\\s+");
			if (p.length < 3 || !p[0].startsWith("/dev/") || !seen.add(p[0])) continue;
			FileStore fs;
			try {
				fs = Files.getFileStore(Paths.get(p[1].replace("\\040", " ")));
			} catch (IOException x) {
				continue;
			}
			long total = fs.getTotalSpace(), free = fs.getUsableSpace();
			if (total <= 0) continue;
			DiskSpaceStatistic d = new DiskSpaceStatistic();
			d.name = p[1];
			d.used = total - free;
			d.free = free;
			list.add(d);
			used += d.used;
			all += total;
			max = Math.max(max, 100.0 * d.used / total);
		}
		disks = list.toArray(new DiskSpaceStatistic[list.size()]);
		diskPc = all == 0 ? 0 : 100.0 * used / all;
		maxDiskPc = max;
	}

	private void updateProcesses() throws IOException {
		long total = lastCpu == null ? 0 : lastCpu[1];
		long dTotal = total - lastTotalTicks;
		long memTotalKb = (long) ((memFree + memUsed) * 1024);
		int cpus = Runtime.getRuntime().availableProcessors();
		List<ProcessStatistic> list = new ArrayList<ProcessStatistic>();
		Map<String, Long> ticks = new HashMap<String, Long>();
		File[] dirs = new File("/proc").listFiles();
		if (dirs == null) dirs = new File[0];
		for (File d : dirs) {
			String pid = d.getName();
			if (!pid.matches("\\d+")) continue;
			try {
				String stat = read(d + "/stat");
				int close = stat.lastIndexOf(')');
				String[] f = stat.substring(close + 2).split("\\s+");
				long t = Long.parseLong(f[11]) + Long.parseLong(f[12]);
				ticks.put(pid, t);
				long rssKb = Long.parseLong(f[21]) * 4;
				ProcessStatistic p = new ProcessStatistic();
				p.id = pid;
				p.name = stat.substring(stat.indexOf('(') + 1, close);
				p.cmdLine = read(d + "/cmdline").replace('\0', ' ').trim();
				p.user = ownerOf(d);
				Long before = lastProcTicks.get(pid);
				double pc = (before == null || dTotal <= 0) ? 0 : 100.0 * cpus * (t - before) / dTotal;
				p.cpuPercentage = (byte) Math.max(0, Math.min(100, Math.round(pc)));
				p.memPercentage = (byte) (memTotalKb == 0 ? 0 : Math.min(100, Math.round(100.0 * rssKb / memTotalKb)));
				list.add(p);
			} catch (Exception x) {
				// the process ended while being read
			}
		}
		lastProcTicks.clear();
		lastProcTicks.putAll(ticks);
		lastTotalTicks = total;
		procs = list.toArray(new ProcessStatistic[list.size()]);
	}

	private static String ownerOf(File d) {
		try {
			return Files.getOwner(d.toPath()).getName();
		} catch (IOException x) {
			return "";
		}
	}

	private void updateWifi() {
		wifiPc = 0;
		wifiMbit = 0;
		try {
			String[] lines = read("/proc/net/wireless").split("\n");
			if (lines.length > 2) {
				String[] p = lines[2].trim().split("\\s+");
				wifiPc = Math.min(100, Double.parseDouble(p[2].replace(".", "")) * 100 / 70);
			}
		} catch (Exception x) {
			// no wireless interface
		}
	}

	public synchronized double getCpuUsagePercent() { return cpu; }
	public synchronized double getMemoryFree() { return memFree; }
	public synchronized double getMemoryUsed() { return memUsed; }
	public synchronized double getMemoryUsedPercent() { return memUsedPc; }
	public synchronized double getDiskUsagePercent() { return diskPc; }
	public synchronized double getMaxDiskUsagePercent() { return maxDiskPc; }
	public synchronized DiskSpaceStatistic[] getDiskSpaceStatistic() { return disks; }
	public synchronized ProcessStatistic[] getProcessStatistics() { return procs; }
	public synchronized double getWifiSignalPercent() { return wifiPc; }
	public synchronized double getWifiMbitRate() { return wifiMbit; }
	public synchronized int getBatteryPercent() { return battery; }
	public synchronized long getUptimeMs() { return uptime; }

	public String getSerialNumber() { return dmi("product_serial"); }
	public String getMachineModel() { return dmi("product_name"); }
	public String getMachineManufacturer() { return dmi("sys_vendor"); }
	public String getMachineVersion() { return dmi("product_version"); }

	private static String dmi(String name) {
		try {
			return OS.isLinux() ? read("/sys/class/dmi/id/" + name).trim() : null;
		} catch (IOException x) {
			return null;
		}
	}

	/** Ends the process; returns null when done, else the reason. */
	public String killProcess(String pid) {
		try {
			java.util.Optional<ProcessHandle> p = ProcessHandle.of(Long.parseLong(pid.trim()));
			if (!p.isPresent()) return "No process " + pid;
			return p.get().destroyForcibly() ? null : "Unable to end process " + pid;
		} catch (Exception x) {
			return String.valueOf(x);
		}
	}

	/** Ends the processes holding a socket bound to this local port (Linux). */
	public void killProcessListeningOn(int port, boolean tcp, boolean udp) {
		if (!OS.isLinux()) return;
		Set<String> inodes = new HashSet<String>();
		List<String> tables = new ArrayList<String>();
		if (tcp) { tables.add("/proc/net/tcp"); tables.add("/proc/net/tcp6"); }
		if (udp) { tables.add("/proc/net/udp"); tables.add("/proc/net/udp6"); }
		for (String t : tables) {
			try {
				String[] lines = read(t).split("\n");
				for (int i = 1; i < lines.length; i++) {
					String[] p = lines[i].trim().split("\\s+");
					if (p.length > 9 && Integer.parseInt(p[1].substring(p[1].indexOf(':') + 1), 16) == port) inodes.add(p[9]);
				}
			} catch (Exception x) {
				// table not present
			}
		}
		if (inodes.isEmpty()) return;
		File[] dirs = new File("/proc").listFiles();
		if (dirs == null) return;
		for (File d : dirs) {
			if (!d.getName().matches("\\d+")) continue;
			File[] fds = new File(d, "fd").listFiles();
			if (fds == null) continue;
			for (File fd : fds) {
				try {
					String target = Files.readSymbolicLink(fd.toPath()).toString();
					if (target.startsWith("socket:[") && inodes.contains(target.substring(8, target.length() - 1))) {
						killProcess(d.getName());
						break;
					}
				} catch (IOException x) {
					// gone or not ours
				}
			}
		}
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	private static String firstLineOfFirst(String dir, String prefix, String file) {
		File[] fs = new File(dir).listFiles();
		if (fs == null) return null;
		for (File f : fs) {
			if (f.getName().startsWith(prefix)) {
				try {
					return read(new File(f, file).getPath()).split("\n")[0];
				} catch (IOException x) {
					// try the next
				}
			}
		}
		return null;
	}
}
