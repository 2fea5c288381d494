/*
 * Keeps the queue of customers waiting for a technician, keyed by customer ID under one lock, with
 * each entry a CustomerThread that pings the customer's socket until a technician takes it.
 * customerWaiting registers and starts the thread. getCustomerListAdvanced prunes dead or expired
 * entries and lists the rest a technician may see. getConnectionAndRemove takes an entry out,
 * stops its pinging, waits for the closing handshake and hands over the socket. ServerStats
 * waiting counts rise on registration and fall on removal, and a CustomerQuitLog on each socket
 * logs a leave event if the link dies before a join.
 */
package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.logging.support.CustJoinQueue;
import com.syrorio.shelp.proxy.logging.support.CustJoinTechniciansQueue;
import com.syrorio.shelp.proxy.logging.support.CustLeaveQueue;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import com.syrorio.shelp.util.PropertiesToMessage;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Random;

import utils.loggingframework.LoggingFramework;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.switches.Switches;

public class CustomerRegistry {
	
	/**
	 * Guards both id_to_c and customers; every method here reads or changes them only inside
	 * synchronized(LOCK).
	 */
	Object LOCK = new Object();
	/**
	 * At most one thread per ID, since customerWaiting closes any older thread under the same ID
	 * before putting the new one.
	 */
	private HashMap<String, CustomerThread> id_to_c = new HashMap<String, CustomerThread>();
	/**
	 * Same threads in arrival order; both list-walking methods follow this order, so results come
	 * in join order.
	 */
	private LinkedList<CustomerThread> customers = new LinkedList<CustomerThread>();
	
	Object ID_LOCK = new Object(); // not the same as LOCK
	/**
	 * Supplies the random part of generated customer IDs; nID, appended after it, grows by one per
	 * generated ID.
	 */
	static Random rand = new SecureRandom();
	static long nID = 0;
	
	/**
	 * A customer with no ID gets a generated one and no expiry, while one that brings its own ID
	 * gets an expiry ten minutes ahead. That expiry makes isSgMachineWaiting true, so such a
	 * customer is hidden from technician lists and pruned once the time passes. The thread is
	 * created and started before LOCK is taken.
	 */
	public void customerWaiting(Customer customer, String technicianFilter, String techGroupFilter, NodeLink sock, BCUtil bcu) throws IOException{
		long expiry = -1;
		if (customer.getCustomerID()==null||customer.getCustomerID().length()==0){
			// The random long's absolute value followed by the counter, e.g. random 4821 and nID 7
			// give "48217".
			customer.setCustomerID(new StringBuilder(String.valueOf(Math.abs(rand.nextLong()))).append(nID).toString());
			nID++;
		}else{
			// 600000 ms is ten minutes; hasExpired compares the clock against this absolute time.
			expiry = System.currentTimeMillis()+600000;
		}
		CustomerThread c = new CustomerThread(customer, technicianFilter, techGroupFilter, System.currentTimeMillis(), sock);
		c.setQueueExpiry(expiry);
		c.setBCUtil(bcu);
		synchronized (LOCK){
			String id = customer.getCustomerID();
			CustomerThread old = id_to_c.get(id);
			// Removing the old thread lowers the waiting count and the increase below raises it
			// again, so a re-registration leaves the count unchanged; removeAndClose re-enters
			// LOCK, which Java monitors allow.
			if (old!=null)
				removeAndClose(old);
			id_to_c.put(id, c);
			customers.add(c);
			
			Debugger.info(new StringBuilder("Customer ").append(c).append(" added to waiting queue").toString());
			
			ServerConfig cfg = ServerConfig.get();
			
			// Only customers where isSH() holds get join events and login stats: one general event
			// plus one per technician who can see the customer. The waiting count below rises for
			// every customer.
			if (customer.isSH()){
				CustJoinQueue newEvent = CustJoinQueue.createEvent(customer);
				LoggingFramework.INSTANCE.logEvent(newEvent);
				ServerStats.INSTANCE.customerLogin(customer);
				
				TechUser technicians[]=cfg.technicians;
				for(int i=0; i!=technicians.length; ++i) {
					TechUser user = technicians[i];
					boolean canSeeCustomer = user.canTechUserSeeCustomerFromAnyGroup(customer);
					if(canSeeCustomer) {
						CustJoinTechniciansQueue newTechEvent = CustJoinTechniciansQueue.createEvent(customer, user);
						LoggingFramework.INSTANCE.logEvent(newTechEvent);
					}
				}
			}
			ServerStats.INSTANCE.waitingIncrease(id);
		}
	}
	
	public long getConnectedTime(Customer customer) {
		synchronized (LOCK){
			CustomerThread c = id_to_c.get(customer.getCustomerID());
			return c.connected;
		}
	}
	
	public Customer getCustomerInfo(String customerID){
		synchronized (LOCK){
			if (customerID==null)
				return null;
			
			CustomerThread c = id_to_c.get(customerID);
			
			// When the ID is unknown and the verbose switch is on, every registered ID is printed
			// with its thread before null is returned.
			if (c==null&&CentralDebugging.PX_VERBOSE_CUSTOMERLIST_ON_NOT_FOUND){
				Object[] array = id_to_c.keySet().toArray();
				for (int i=0; i!=array.length; ++i){
					System.out.println(new StringBuilder("Customer: ").append(array[i]).append(" = ").append(id_to_c.get(array[i])).toString());
				}
			}
			
			if (c==null)
				return null;
			return c.customer;
		}
	}
	
	public boolean exists(String customerID){
		synchronized (LOCK){
			return id_to_c.containsKey(customerID);
		}
	}
	
	public boolean exists(Customer customer){
		synchronized (LOCK){
			return id_to_c.containsKey(customer.getCustomerID());
		}
	}
	
	/**
	 * Removes the entry under the lock, then waits outside it, for up to 20 seconds, for the
	 * thread's final handshake, so other registry calls are not held up. On failure the socket is
	 * stopped and null returned. On success the quit log is marked joined and detached so no leave
	 * event follows, and the socket and its BCUtil are handed over.
	 */
	public CustomerConnect getConnectionAndRemove(Customer customer){
		String id; CustomerThread c;
		synchronized (LOCK){
			id = customer.getCustomerID();
			c = id_to_c.remove(id);
			if (c==null)
				return null;
			customers.remove(c);
		}
		ServerStats.INSTANCE.waitingDecrease(id);
		if (!c.stopPingingAndJoin()){
			try{
				c.sock.stop();
			}catch (Exception e){}
			return null;
		}
		c.clog.joined = true;
		c.sock.removeLinkStatusListener(c.clog);
		return new CustomerConnect(c.sock, c.bcu);
	}
	
	/**
	 * Errors from stopping the socket are ignored; by then the entry is already out of both
	 * collections.
	 */
	public void removeAndClose(String id){
		synchronized (LOCK){
			CustomerThread c = id_to_c.remove(id);
			customers.remove(c);
			try{
				c.sock.stop();
			}catch (Exception e){}
		}
		ServerStats.INSTANCE.waitingDecrease(id);
	}
	
	public void removeAndClose(Customer customer){
		removeAndClose(customer.getCustomerID());
	}
	
	/**
	 * The map entry is dropped only if it still points at this thread, so a newer thread under the
	 * same ID stays. The waiting count falls only if the thread was still in the list, so a second
	 * call for the same thread, e.g. from run() after getConnectionAndRemove took it out, does not
	 * lower it twice.
	 */
	public void removeAndClose(CustomerThread c){
		String id;
		boolean removed;
		synchronized (LOCK){
			id = c.customer.getCustomerID();
			if (id_to_c.get(id)==c)
				id_to_c.remove(id);
			removed = customers.remove(c);
			try{
				c.sock.stop();
			}catch (Exception e){}
		}
		if (removed)
			ServerStats.INSTANCE.waitingDecrease(id);
	}
	
	
	/**
	 * Two passes under LOCK: the first drops entries whose socket is dead or whose expiry has
	 * passed, and the second collects those the technician may see, skipping any with an expiry
	 * set. Each returned Customer has its waiting time set in ms on the shared object, e.g.
	 * connected 5000 ms ago gives 5000.
	 */
	public Customer[] getCustomerListAdvanced(TechUser technician){
		synchronized (LOCK){
			try{
				for (int i=0; i!=customers.size(); ++i){
					CustomerThread cust = customers.get(i);
					try{
						if (!cust.sock.isAlive()){
							throw new IOException("socket not connected");
						}
						if (cust.hasExpired()){
							throw new IOException("expired from queue (SG)");
						}
								}catch (IOException e){
									System.out.println(new StringBuilder("Removing from queue: ").append(e).toString());
									try{
										removeAndClose(cust);
									}catch (Exception x){
										x.printStackTrace();
									}
									// Removal shifted later entries down one place, so stepping
									// back keeps the next entry from being skipped.
									i--;
								} catch(Exception e){
									e.printStackTrace();
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						
						ArrayList namesList = new ArrayList();
						for (int i=0; i!=customers.size(); ++i){
							CustomerThread customerThread = customers.get(i);
							if(customerThread.isSgMachineWaiting())
								continue;
							boolean match = customerThread.isIncludedByFilter(technician.login,technician.groups);
							if (match){
								try{
									Customer customer = customerThread.customer;
									customer.setWaitingFor(System.currentTimeMillis()-customerThread.connected);
									namesList.add(customer);
								}catch (Exception e){
									e.printStackTrace();
								}
							}
						}
						Customer names[] = new Customer[namesList.size()];
						namesList.toArray(names);
						return names;
					}
				}
				
				/**
				 * Logs a leave-queue event and a customer logout, carrying the time since the
				 * customer was queued, when the link dies before a join. This applies only to isSH
				 * customers, and getConnectionAndRemove sets joined to suppress it.
				 */
				static class CustomerQuitLog implements NodeLinkStatusListener{
					
					long since;
					public boolean joined=false;
					Customer customer;
					
					public CustomerQuitLog(Customer customer){
						this.customer = customer;
						since = System.currentTimeMillis();
					}
					
					@Override
					public void linkDead(NodeLink link, String reason) {
						if ((!joined)&&customer.isSH()){
							// E.g. a customer queued 60000 ms before the link dies gives 60000 to
							// both the formatter and the event.
							long timeWaiting = System.currentTimeMillis()-since;
							String timeWaitingFormatted = new ElapsedTimeFormatter().getCompleteFormattedTime(timeWaiting);
					    	        				CustLeaveQueue newEvent = CustLeaveQueue.createEvent(customer, timeWaiting, timeWaitingFormatted);
					    	        				LoggingFramework.INSTANCE.logEvent(newEvent);
					    	        				ServerStats.INSTANCE.customerLogout(customer);
					    	            		}
					    	            	}
					        	        	
					        	        	@Override
					        	        	public void linkDown(NodeLink link, Throwable reason) {}
					        	        	@Override
					        	        	public void linkOK(NodeLink link) {}
					        	        }
					        	        
					        	        /**
					        	         * One per waiting customer; its constructor starts it.
					        	         * run() pings the socket until stop is set, performs the
					        	         * closing handshake and reports through ready_now and
					        	         * ready_ok, which stopPingingAndJoin polls.
					        	         */
					        	        class CustomerThread extends Thread{
					        	        	CustomerQuitLog clog;
					        	        	/**
					        	        	 * ready_now means run() has finished its handshake or
					        	        	 * failed; ready_ok means it succeeded. Both are
					        	        	 * written only under this lock.
					        	        	 */
					        	        	Object ready_LOCK = new Object();
					        	        	boolean ready_now=false;
					        	        	boolean ready_ok=false;
					        	        	String ip;
					        	        	private String[] techFilters;
					        	        	private String[] techGroupFilters;
					        	        	long connected;
					        	        	NodeLink sock;
					        	        	boolean stop=false;
					        	        	InputStream in;
					        	        	OutputStream out;
					        	        	long expiryDate;
					        	        	private Customer customer;
					        	        	BCUtil bcu;

					        	        	public void setQueueExpiry(long time) {
					        	        		expiryDate = time;
					        	        	}
					        	        	
					        	        	public void setBCUtil(BCUtil bcu) {
					        	        		this.bcu = bcu;
					        	        	}
					        	        	
					        	        	/**
					        	        	 * True for any customer registered with its own ID,
					        	        	 * since only those get an expiry.
					        	        	 */
					        	        	public boolean isSgMachineWaiting(){
					        	        		if (expiryDate!=-1)
					        	        			return true;
					        	        		return false;
					        	        	}
					        	        	
					        	        	public boolean hasExpired(){
					        	        		if (expiryDate==-1)
					        	        			return false;
					        	        		if (System.currentTimeMillis()>expiryDate)
					        	        			return true;
					        	        		return false;
					        	        	}

					        	        	public CustomerThread(Customer customer, String techFilter, String techGroupFilter, long connected, NodeLink sock) throws IOException{
					        	        		super("CustomerThread");
					        	        		
					        	        		this.customer = customer;
					        	        		
					        	        		// Filters are comma-separated, e.g. "alice, bob"
					        	        		// gives "alice" and " bob". Both comparisons
					        	        		// trim each entry.
					        	        		if(techFilter != null) this.techFilters = techFilter.split("\\,");
					        	        		else this.techFilters = null;
					        	        		
					        	        		if(techGroupFilter != null) this.techGroupFilters = techGroupFilter.split("\\,");
					        	        		else this.techGroupFilters = null;
					        	        		
					        	        		ip = new StringBuilder().append(sock.hashCode()).toString();
					        	        		this.connected = connected;
					        	        		this.sock = sock;
					        	        		in = sock.getInputStream();
					        	        		out = sock.getOutputStream();
					        	        		clog = new CustomerQuitLog(customer);
					        	        		// Registered before the thread starts, so the quit
					        	        		// log covers the whole wait.
					        	        		sock.addLinkStatusListener(clog);
					        	        		start();
					        	        	}
					        	        	
					        	        	/**
					        	        	 * A blank login or the OEM admin login sees every
					        	        	 * customer, and so does any technician when the
					        	        	 * customer has no filters. Otherwise a login named in
					        	        	 * the technician filter matches. Failing that, any of
					        	        	 * the technician's group names equal to a trimmed
					        	        	 * group filter entry matches, e.g. filter
					        	        	 * "Sales,Support" with groups [Support] gives true. A
					        	        	 * null filter means none, but an empty string splits
					        	        	 * into one empty entry that no non-blank login
					        	        	 * matches.
					        	        	 */
					        	        	public boolean isIncludedByFilter(String techLogin, TechGroup[] techGroups) {
					        	        		if(techLogin == null || techLogin.trim().length() == 0)
					        	        			return true;
					        	        		
					        	        		if(techLogin.equalsIgnoreCase(OemBranding.OEM_ADMIN_USERNAME))
					        	        			return true;
					        	        		
					        	        		boolean haveTechFilter = techFilters != null && techFilters.length > 0;
					        	        		boolean haveTechGroupFilter = techGroupFilters != null && techGroupFilters.length > 0;
					        	        		
					        	        		if(!haveTechFilter && !haveTechGroupFilter)
					        	        			return true;
					        	        		
					        	        		if(haveTechFilter) {
					        	        			for(int i = 0; i != techFilters.length; ++i) {
					        	        				if(techFilters[i] == null)
					        	        					continue;
					        	        				if(techLogin.toLowerCase().equals(techFilters[i].trim().toLowerCase()))
					        	        					return true;
					        	        			}
					        	        		}
					        	        		
					        	        		if(haveTechGroupFilter) {
					        	        			// Use filtered technician group names and current users groups list to see if a match is present
					        	        			for(int i = 0; i != techGroupFilters.length; ++i) {
					        	        				if(techGroupFilters[i] == null)
					        	        					continue;
					        	        				
					        	        				for(int j = 0; j != techGroups.length; ++j) {
					        	        					TechGroup inGroup = techGroups[j];
					        	        					
					        	        					if(inGroup == null)
					        	        						continue;
					        	        					
					        	        					String techGroupName = inGroup.getName();
					        	        					if (techGroupName==null)
					        	        						continue;
					        	        					
					        	        					if(techGroupFilters[i].trim().equalsIgnoreCase(techGroupName))
					        	        						return true;
					        	        				}
					        	        			}
					        	        			
					        	        			return false;
					        	        		}
					        	        		
					        	        		return false;
					        	        	}
					        	        	
					        	        	@Override
					        	        	public String toString(){
					        	        		return customer.toString();
					        	        	}
					        	        		
					        	        		/**
					        	        		 * Sets stop, then polls ready_now every 50 ms for up
					        	        		 * to 20 seconds and returns ready_ok once run()
					        	        		 * reports. If run() ended by the RA/Demo timeout
					        	        		 * path it never sets ready_now, so this returns
					        	        		 * false after the 20 seconds.
					        	        		 */
					        	        		public boolean stopPingingAndJoin(){
					        	        			Debugger.info(new StringBuilder("Preparing to join customer ").append(customer).toString());

					        	        			stop = true;
							long timeout = System.currentTimeMillis()+20000;
							while (true){
								synchronized (ready_LOCK){
									if (ready_now)
										if (ready_ok)
											break;
										else
											return false;
								}
								if (System.currentTimeMillis()>timeout)
									return false;
								try{
									Thread.sleep(50);
								}catch (Exception e){}
							}
							Debugger.info(new StringBuilder("Joined customer ").append(customer).toString());

							return true;
						}


						/**
						 * Sends LIVE_TEST at most once a second and expects the same value echoed;
						 * any other value counts as loss of sync. Once stop is set it sends
						 * LIVE_TESTS_DONE, expects that echoed, then sends the centralised debug
						 * switches as a message and marks the socket ready. Any failure removes
						 * the customer, reports not-ready and tells the proxy the list changed.
						 */
						public void run(){

							try{
								
								long nextTest = SafeClock.currentTimeMillis();

								long quitAt;
								// With the switch on, non-SH sessions give up once NodeLink's
								// error timeout passes without a join; otherwise quitAt is never
								// reached.
								if (Switches.SH_1468_liveTestsQuitAfterNlErrorTimeout){
									quitAt = SafeClock.currentTimeMillis() + NodeLink.DEFAULT_ERROR_TIMEOUT;
								}else{						
									quitAt = Long.MAX_VALUE;
								}

								while (!stop){
									if (SafeClock.currentTimeMillis()>nextTest){
										StreamUtils.writeLong(out, PC.LIVE_TEST); // live test var
										out.flush();
										long N = StreamUtils.readLong(in);
										if (N != PC.LIVE_TEST){
											Debugger.error(new StringBuilder("CUSTOMER SOCKET IS OUT OF SYNC! (expected LIVE_TEST) ").append(Long.toHexString(N)).toString());
											throw new IOException(new StringBuilder("CUSTOMER SOCKET IS OUT OF SYNC! (expected LIVE_TEST) ").append(Long.toHexString(N)).toString());
										}
										// E.g. an echo at 12000 ms schedules the next test after
										// 13000 ms.
										nextTest = SafeClock.currentTimeMillis()+1000;
									}

									if (Switches.SH_1468_liveTestsQuitAfterNlErrorTimeout&&customer!=null&&!customer.isSH()){
										// RA/Demo start up
										if (Switches.SH_1468_debugging)
											System.out.println(new StringBuilder("[CustomerRegistry] RA/Demo session ").append(customer).append(" (").append(sock).append(") is waiting for a client to connect").toString());

										if (SafeClock.currentTimeMillis()>quitAt){
											// quit
											System.out.println(new StringBuilder("[CustomerRegistry] RA/Demo session ").append(customer).append(" (").append(sock).append(") was never joined by client, quitting connection").toString());
											try{
												sock.stop();
											}catch (Exception x){
												x.printStackTrace();
											}
											return;
										}
									}

									try{
										Thread.sleep(50);
									}catch (Exception e){}
								}
								StreamUtils.writeLong(out, PC.LIVE_TESTS_DONE); // tests done var
								out.flush();
								long N = StreamUtils.readLong(in);
								if (N != PC.LIVE_TESTS_DONE){
									Debugger.error(new StringBuilder("CUSTOMER SOCKET IS OUT OF SYNC! (expected LIVE_TESTS_DONE) ").append(Long.toHexString(N)).toString());
									throw new IOException(new StringBuilder("CUSTOMER SOCKET IS OUT OF SYNC! (expected LIVE_TESTS_DONE) ").append(Long.toHexString(N)).toString());
								}
								Debugger.info("Writing centralised switches");
								Properties unencryptedDebugProps = new Properties();
								CentralDebugging.saveCentralisedSwitchesToProperties(unencryptedDebugProps);
								Message cdbgProps= PropertiesToMessage.toMessage(unencryptedDebugProps);
								MessageUtils.writeMessage(out, cdbgProps);
								out.flush();
								Debugger.info("Customer socket ready for connecting");
								// customer socket ready
								synchronized (ready_LOCK){
									ready_ok = true;
									ready_now = true;
								}

							}catch (IOException e){
								Debugger.info(new StringBuilder("Removing customer ").append(customer).append(": ").append(e).toString());
								try{
									removeAndClose(this);
								}catch (Exception e2){}
								synchronized (ready_LOCK){
									ready_ok = false;
									ready_now = true;
								}
								ProxyServer.INSTANCE.notifyCustomerListChanged();
							}catch (Throwable t){
								Debugger.error(new StringBuilder("Error joining customer ").append(customer).append(": ").append(t).toString());
								try{
									removeAndClose(this);
								}catch (Exception e2){}
								synchronized (ready_LOCK){
									ready_ok = false;
									ready_now = true;
								}
								ProxyServer.INSTANCE.notifyCustomerListChanged();
							}
						}

					}


					/**
					 * Returns the ID of the earliest queued customer matching the lower-cased
					 * filter, or null; filter must not be null.
					 */
					public String getFirstCustomerMatchingFilter(String filter){
						synchronized (LOCK){
							for (CustomerThread customerThread:customers){
								if (customerThread.customer.matchesFilter(filter.toLowerCase()))
									return customerThread.customer.getCustomerID();
							}
							return null;
						}
					}
					
				}
