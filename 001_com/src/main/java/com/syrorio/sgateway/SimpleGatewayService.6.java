package com.syrorio.sgateway;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.fs.FSConstants;
import com.syrorio.shelp.mdupload.transports.HttpClientLossyTransport;
import com.syrorio.shelp.util.HttpClientSocketTracker;
import com.syrorio.tests.Testing;
import com.syrorio.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLException;

import utils.ddebug.DDLog;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.arrays.ArrayUtils;
import utils.string.HexData;
import utils.udp.bidirectional.UDPListener;

public class SimpleGatewayService {

	/**
	 * Never below 5,000,000 bytes, and at least two download chunks when those are larger. A
	 * 4,000,000-byte chunk, for example, gives an 8,000,000-byte cap.
	 */
	private static final int MAX_HTTP_RETURNED_DATA_SIZE = Math.max(5000000, FSConstants.FILE_DOWNLOAD_CHUNK * 2);

	static class PollThread extends Thread implements UDPListener {
		SimpleGatewayID masterid;
		boolean iAmObsolete = false;

		private String udpaddr;
		private String serverAddress;
		private String hostnameOfServerAddress;
		private boolean isHTTPS = false;
		private String ipServerAddress;

		private long httpMillisSleep = 5000;

		private boolean immediatePingNextTime = false;

		long lastExecutedPoll;

		LossyTransport serverLossyTransport;

		boolean testKillHttpOnce = false;

		private Object PING_SLEEP_LOCK = new Object();

		@Override
		public void run() {

			// Keeps "machine-" appended as its own path segment.
			if (!serverAddress.endsWith("/")) {
				serverAddress += "/";
			}

			try {
				URL testURL = new URL(serverAddress);
				hostnameOfServerAddress = testURL.getHost();
			} catch (Throwable t) {
				// fallback
				hostnameOfServerAddress = ripOutHostname(serverAddress);
			}

			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
				DDLog.log(config, "Server address is " + serverAddress + ", server hostname is " + hostnameOfServerAddress);
			}
			System.out.println("[PollThread] From " + serverAddress + " we got a hostname of " + hostnameOfServerAddress);

			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(config, "Updating DNS lookup");
			updateDNSLookup();

			int major_failures = 0;
			HttpClientSocketTracker sockTracker = new HttpClientSocketTracker("Poll");
			int newSockets = 0;
			long newSocketsTime = System.currentTimeMillis();

			boolean firstUdpPing = true;

			boolean sslFailing = false;

			if (SimpleGatewayService.SIMULATE_MULTIPLE_MACHINES) {
				multi_ui.waitForGo();
			}

			// Checked once per round, so the thread finishes its current poll and sleep before
			// stopping.
			while (!iAmObsolete) {

				if (Testing.amTesting()) {
					checkTestPollWait();
				}

				lastExecutedPoll = System.currentTimeMillis();

				if (udpaddr != null) {

					if (SimpleGatewayService.SIMULATE_MULTIPLE_MACHINES) {
						simulateMachines();
						continue;
					}

					if (firstUdpPing) {
						pingUDP();
						firstUdpPing = false;
						// short randomised pause after the first ping
						try {
							// Pauses 900 to 1100 ms.
							Thread.sleep(900 + (int) (200 * Math.random()));
						} catch (Exception x) {}
					}

					pingUDP();

					lossyTest();

					sendUsernameIfChanged();
					sendNetworkIfChanged();
					sendRDPIfChanged();
					try {
						lastExecutedPoll = System.currentTimeMillis();

						verifyOrSetupSecureMessenger();

						// Waits 17.5 to 20.5 s unless woken by wakeUpAndPingNow.
						synchronized (PING_SLEEP_LOCK) {
							PING_SLEEP_LOCK.wait(17500 + (int) (3000 * Math.random()));
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				} else {

					updateDNSLookup();

					String httpAddress;
					if (ipServerAddress == null) {
						// The millisecond timestamp makes every request URL distinct.
						httpAddress = serverAddress + "machine-" + System.currentTimeMillis();
					} else {
						httpAddress = ipServerAddress + "machine-" + System.currentTimeMillis();
					}

					if (CentralDebugging.SG_DNS_RESOLUTION_DEBUG) {
						if (ipServerAddress == null) {
							System.out.println("[PollThread] [HTTP] ipServerAddress is null. Using hostname to form address " + httpAddress);
						} else {
							System.out.println("[PollThread] [HTTP] ipServerAddress is " + ipServerAddress + ". Using it to form address " + httpAddress);
						}
					}

					// Set once any major failure is recorded or six new sockets have been seen in
					// the current window.
					boolean isProbablyHTTP10 = major_failures > 0 || newSockets >= 6;
					Message pingMessage = getPingMessage(getPKHashPortion(), isProbablyHTTP10);

					String hexPingMessage = HexData.byteArrayToHexString(MessageUtils.messageToBytes(pingMessage));

					httpAddress += "?ping=" + hexPingMessage;

					// Reset every round. Values under 2500 are raised to 2500 before sleeping.
					httpMillisSleep = 5000;

					long T_httpQuery = 0;

					URLConnection conn = null;
					InputStream in = null;
					try {

						// Seven or more new sockets within 15 minutes (900,000 ms) count as one
						// major failure and block in reportFailure. A slower spread clears the
						// failure count instead. The socket count and its window restart either
						// way.
						if (newSockets >= 7) {
							long diff = System.currentTimeMillis() - newSocketsTime;

							if (diff <= 15 * 60 * 1000) {
								major_failures++;
								reportFailure(major_failures, sslFailing);
							} else {
								major_failures = 0;
							}

							newSockets = 0;
							newSocketsTime = System.currentTimeMillis();

						}

						// Built once, from the first poll's full URL including its timestamp and
						// ping query. Later polls do not replace it.
						if (serverLossyTransport == null) {
							setServerLossyTransport(new HttpClientLossyTransport(httpAddress, masterid.getID()));
						}

						URL url = new URL(httpAddress);
						conn = url.openConnection();

						// The URL carries the resolved IP, so the Host header restores the
						// hostname the server expects.
						if (ipServerAddress != null) {
							if (CentralDebugging.SG_DNS_RESOLUTION_DEBUG) {
								System.out.println("[PollThread] [HTTP] Overwriting Host header request property with " + hostnameOfServerAddress);
							}
							try {
								((HttpURLConnection) conn).setRequestProperty("Host", hostnameOfServerAddress);
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}

						long T_tmp = System.currentTimeMillis();

						if (CentralDebugging.SG_VERBOSE_HTTP_READ) {
							System.out.println("[SG][HTTP] Connecting HTTP");
						}

						conn.setConnectTimeout(35000);
						conn.setReadTimeout(35000);

						conn.setUseCaches(false);

						conn.connect();

						if (CentralDebugging.SG_VERBOSE_HTTP_READ) {
							System.out.println("[SG][HTTP] Connected HTTP");
						}

						// responses with these codes are not treated as coming
						// from a SimpleHelp server, so socket reuse is not tracked

						int responseCode = 200;
						if (conn instanceof HttpURLConnection) {
							responseCode = ((HttpURLConnection) conn).getResponseCode();
						}

						// Responses with these codes leave the socket counters untouched.
						boolean skipSHCheck = ArrayUtils.contains(HTTP_RESPONSE_CODES_NOT_SH, responseCode);

						if (skipSHCheck) {
							System.out.println("[PollThread] HTTP request for " + url + " has a response code of " + responseCode
									+ ". This is not a SimpleHelp server. Not checking for new socket.");
						} else {
							try {
								if (sockTracker.checkForNewSocket(conn)) {
									newSockets++;
									System.out.println("[PollThread] New HTTP client (ns=" + newSockets + ") (mf=" + major_failures + ") for " + url);
								} else {
									// A reused socket clears the failure count and restarts the
									// window.
									major_failures = 0;
									newSockets = 0;
									newSocketsTime = System.currentTimeMillis();
								}
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}

						in = new BufferedInputStream(conn.getInputStream());

						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						int count = 0;

						if (CentralDebugging.SG_VERBOSE_HTTP_READ) {
							System.out.println("[SG][HTTP] Reading HTTP...");
						}

						// Throws as soon as the byte count passes the cap. The catch below then
						// handles it, and no message is handled for that poll.
						for (int n = in.read(); n != -1; n = in.read()) {
							bout.write(n);

							++count;

							if (count > MAX_HTTP_RETURNED_DATA_SIZE) {
								throw new Exception("Data returned exceeded maximum length limit (" + MAX_HTTP_RETURNED_DATA_SIZE + ")");
							}
						}

						if (CentralDebugging.SG_VERBOSE_HTTP_READ) {
							System.out.println("[SG][HTTP] Read all HTTP " + bout.size());
						}

						T_httpQuery = System.currentTimeMillis() - T_tmp;

						handleMessage(bout.toByteArray(), null, null, null);

						// testing: drop the connection to simulate HTTP 1.0
						if (SimpleGatewayService.DEBUG_TEST_HTTP_1_0 || testKillHttpOnce) {

							testKillHttpOnce = false;

							((HttpURLConnection) conn).disconnect();
						}

					} catch (Throwable t) {
						t.printStackTrace();

						// An SSL failure also counts as a new socket, and sslFailing picks the SSL
						// wording in reportFailure.
						if (t instanceof SSLException) {
							sslFailing = true;
							newSockets++;
						} else {
							sslFailing = false;
						}

						// Reading the error stream to its end lets HttpURLConnection keep the
						// underlying socket for reuse.
						if (t instanceof IOException && conn != null) {
							// drain and close the error stream
							try {
								InputStream es = ((HttpURLConnection) conn).getErrorStream();

								if (es != null) {
									StreamUtils.readAllAndDispose(es);
									es.close();
								}
							} catch (NullPointerException x) {
								// ignore
							} catch (IOException x) {
								// ignore
							}
						}

						// A refused connection restarts the count, so an unreachable server is not
						// counted as lost keep-alive.
						if (t instanceof ConnectException) {
							newSockets = 0;
							newSocketsTime = System.currentTimeMillis();
						}

						System.out.println("[PollThread] " + t + " (URL=" + httpAddress + ")");
					}

					try {
						in.close();
					} catch (Throwable t) {
					}

					lossyTest();

					try {

						if (httpMillisSleep < 2500) {
							// sanity check
							httpMillisSleep = 2500;
						}

						lastExecutedPoll = System.currentTimeMillis();

						// Set when the next poll should follow at once. It skips the change
						// reports, the sleep and the messenger check for one round only.
						if (immediatePingNextTime) {
							immediatePingNextTime = false;
						} else {

							sendUsernameIfChanged();
							sendNetworkIfChanged();
							sendRDPIfChanged();

							// Requests slower than 6 seconds skip the sleep.
							if (T_httpQuery <= 6000) {
								// if this took a while, we don't need to sleep
								// extra
								if (httpMillisSleep > 5000) {
									// For 10000 this waits 7500 to 10500 ms.
									long actualSleep = httpMillisSleep - 2500 + (int) (3000 * Math.random());
									synchronized (PING_SLEEP_LOCK) {
										PING_SLEEP_LOCK.wait(actualSleep);
									}
								} else if (httpMillisSleep >= 2500) {
									// For 5000 this waits 4000 to 5500 ms.
									long actualSleep = httpMillisSleep - 1000 + (int) (1500 * Math.random());
									synchronized (PING_SLEEP_LOCK) {
										PING_SLEEP_LOCK.wait(actualSleep);
									}
								} else {
									synchronized (PING_SLEEP_LOCK) {
										PING_SLEEP_LOCK.wait(httpMillisSleep);
									}
								}
							}

							verifyOrSetupSecureMessenger();
						}

						if (CentralDebugging.SG_SERVICE_SIMULATE_STUCK) {
							System.out.println("Simulating stuck service (will sleep until woken)");
							try {
								Thread.sleep(999999999);
							} catch (Exception x) {
								System.out.println("Somebody woke me! " + x);

								CentralDebugging.SG_SERVICE_SIMULATE_STUCK = false;
							}
						}

					} catch (Throwable t) {
					}

				}
			}
		}

		/**
		 * Ends the current PING_SLEEP_LOCK wait early. A notify while the thread is not waiting is
		 * lost.
		 */
		public void wakeUpAndPingNow() {
			synchronized (PING_SLEEP_LOCK) {
				PING_SLEEP_LOCK.notify();
			}
		}

		long lastDNSLookup = 0;

		private void updateDNSLookup() {
			// lastDNSLookup starts at 0, so the first call always resolves.
			if (System.currentTimeMillis() - lastDNSLookup < 30000) {
				// at most once every 30 seconds
				return;
			}

			// With HTTPS, ipServerAddress stays null and requests use the hostname, which the
			// certificate check needs.
			if (isHTTPS) {
				// no IP override for HTTPS
				return;
			}

			if (CentralDebugging.SG_DNS_RESOLUTION_DEBUG) {
				System.out.println("[PollThread] [HTTP] Updating DNS mapping...");
			}

			String previousIPAddress = ipServerAddress;

			try {
				String ipOfServerAddress = InetAddress.getByName(hostnameOfServerAddress).getHostAddress();

				if (CentralDebugging.SG_DNS_RESOLUTION_DEBUG) {
					System.out.println("[PollThread] [HTTP] Resolved " + hostnameOfServerAddress + " -> " + ipOfServerAddress);
				}

				// Replaces every occurrence of the hostname in the URL string, not only the host
				// part.
				ipServerAddress = serverAddress.replace(hostnameOfServerAddress, ipOfServerAddress);

				if (CentralDebugging.SG_DNS_RESOLUTION_DEBUG) {
					System.out.println("[PollThread] [HTTP] Created new IP address: " + ipServerAddress);
				}

			} catch (Throwable t) {
				// A failed lookup falls back to the hostname URL. The timestamp below is still
				// set, so the next attempt waits 30 seconds.
				ipServerAddress = null;
				t.printStackTrace();
			}

			if (previousIPAddress != null) {
				if (ipServerAddress != null) {
					if (!previousIPAddress.equals(ipServerAddress)) {
						System.out.println("[PollThread] HTTP client has detected a host IP change (" + previousIPAddress + " -> " + ipServerAddress + ")");
					}
				}

			}

			lastDNSLookup = System.currentTimeMillis();
		}

		/**
		 * Blocks the poll thread. Counts below 4 sleep that many hours (3 gives 10,800,000 ms).
		 * Counts of 4 or more stall 12 hours. The caller keeps the count, so after a stall another
		 * failure inside a 15-minute window stalls again.
		 */
		private void reportFailure(int major_failures, boolean sslFailing) throws InterruptedException {

			Date date = new Date();
			if (major_failures >= 4) {

				long retryOnceHours = 12;

				if (sslFailing) {
					logProblem(
							"[" + date + "] SSL connections are failing to connect, possibly because your server does not have a valid certificate.  Further connection attempts would be detrimental to the server, stalling for "
									+ retryOnceHours + " hours...");
					System.out.println(
							"[" + date + "] WARNING! SSL connections are failing to connect, possibly because your server does not have a valid certificate.  Further connection attempts would be detrimental to the server, stalling for "
									+ retryOnceHours + " hours...");
				} else {
					logProblem(
							"[" + date + "] HTTP 1.1 (TCP) sockets are not being maintained through to the server, possibly a proxy or network device is forcing the use of HTTP 1.0 which is not efficient enough to run SimpleGateway, stalling for "
									+ retryOnceHours + " hours...");
					System.out.println(
							"[" + date + "] WARNING! Sockets are not being maintained through to the server, possibly a proxy or network device is forcing the use of HTTP 1.0 which is not efficient enough to run SimpleGateway, stalling for "
									+ retryOnceHours + " hours...");
				}

				long retryOnce = System.currentTimeMillis() + ONE_HOUR * retryOnceHours;

				while (true) {
					if (System.currentTimeMillis() > retryOnce) {
						break;
					}

					// The deadline is checked only every 10 minutes, so the stall can run up to 10
					// minutes past 12 hours.
					Thread.sleep(10 * 60 * 1000);
					System.out.println(
							"WARNING! Sockets are not being maintained to the server, possibly a proxy or network device is forcing the use of HTTP 1.0 which is not efficient enough to run SimpleGateway, exiting...");
				}

				logProblem("[" + date + "] Will retry again now and fail fast if issues are detected");
				System.out.println("[" + date + "] Will retry again now and fail fast if issues are detected");

				return;
			}

			// Reached only with counts 1 to 3, so the product stays well inside int range.
			int ONE_HOUR = 3600000;

			int sleepTime = major_failures * ONE_HOUR;

			if (sslFailing) {
				logProblem(
						"[" + date + "] SSL connections are failing to connect, possibly because your server does not have a valid certificate, temporarily shutting down to avoid harming server...");
				System.out.println("**************************************************************");
				System.out.println("**************************************************************");
				System.out.println(
						"[" + date + "] WARNING! SSL connections are failing to connect, possibly because your server does not have a valid certificate, temporarily shutting down to avoid harming server...");
				System.out.println("**************************************************************");
				System.out.println("**************************************************************");
			} else {
				logProblem(
						"[" + date + "] Consistently failing to maintain TCP connections for HTTP 1.1 queries, temporarily shutting down to avoid harming server...");
				System.out.println("**************************************************************");
				System.out.println("**************************************************************");
				System.out.println("[" + date + "] WARNING! Consistently failing to maintain TCP connections for HTTP 1.1 queries, sleeping for " + major_failures + " hours and retrying...");
				System.out.println("**************************************************************");
				System.out.println("**************************************************************");
			}
			Thread.sleep(sleepTime);
		}

		/**
		 * Sends multi_count UDP pings, cycling through country names. Regions run 1 to 100 by
		 * machine number.
		 */
		private void simulateMachines() {
			long T = System.currentTimeMillis();

			if (multi_countries == null) {
				// Built once. The ISO codes are replaced in place by English country names.
				multi_countries = Locale.getISOCountries();
				// convert to country names
				for (int i = 0; i < multi_countries.length; i++) {
					multi_countries[i] = (new Locale("en", multi_countries[i])).getDisplayCountry();
				}

				System.out.println("[PollThread] Simulating machines from " + multi_countries.length + " countries");
			}

			int COMP = 0;

			while (COMP < multi_count) {
				for (int i = 0; i < multi_countries.length; i++) {
					multi_name_override = multi_countries[i] + "/Region " + (1 + (COMP % 100)) + "/Computer " + (COMP + 1);
					pingUDP();
					COMP++;

					try {
						// A zero wait still sleeps 1 ms after every second machine.
						if (multi_wait_each == 0) {
							if (COMP % 2 == 0) {
								Thread.sleep(1);
							}
						} else {
							Thread.sleep(multi_wait_each);
						}
					} catch (Throwable t) {
					}

					if (COMP >= multi_count) {
						break;
					}

					if (TRACK_MULTI_UI == TRACK_SERVICES) {
						if (multi_ui != null) {
							multi_ui.setProgress(COMP, multi_count);
						}

						if ((COMP % 10000) == 0) {
							System.out.println("Simulated " + COMP + " of " + multi_count + " machines...");
						}
					}
				}
			}

			if (TRACK_MULTI_UI == TRACK_SERVICES) {
				if (multi_ui != null) {
					multi_ui.setProgress(multi_count, multi_count);
				}
			}

			T = System.currentTimeMillis() - T;

			System.out.println("[PollThread] Simulated " + multi_count + " machines in " + (T / 1000) + " seconds");

			verifyOrSetupSecureMessenger();

			try {
				Thread.sleep(multi_wait);
			} catch (Throwable t) {
			}
		}
	}

	static boolean DEBUG_TEST_HTTP_1_0 = false;

	public static int TRACK_MULTI_UI = 0, TRACK_SERVICES = 0;

	public static boolean SIMULATE_MULTIPLE_MACHINES = false;

	public static BigProgressInterface multi_ui;

	public static int multi_count = 1000;
	public static long multi_wait = 10000, multi_wait_each = 1;
	public static String multi_name_override = "multi";
	public static String[] multi_countries;

	private static final int[] HTTP_RESPONSE_CODES_NOT_SH = new int[] { 400, 401, 402, 403, 405, 406, 407, 409, 502, 504 };

	static SimpleGatewayConfig config;

	static long ONE_HOUR = 1 * 60 * 60 * 1000;
}
