/*
 * Runs a local signing service bound to the loopback address, with an HTTPS listener and a plain
 * HTTP listener. Each listener routes requests by path suffix to handler methods that drive one
 * shared Signer: token setup, certificate listing, raw-data, batch, PDF and XML signing,
 * verification and logout. The handlers are synchronized on the daemon, so requests from both
 * listeners run one at a time. PDF and XML signing is handed to the Swing event thread, which may
 * first show the document for confirmation and sends the reply from there. Most signed results go
 * back AES-encrypted under a fresh key, with that key wrapped by SignerEncryption as a token. main
 * enforces a single instance and builds the tray or Linux status window, then constructs the
 * daemon, which starts HTTPS in its constructor and HTTP in run.
 */
package in.gov.selteza.gst;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import in.gov.selteza.gst.constants.DscConstants;
import in.gov.selteza.gst.exception.DSCException;
import in.gov.selteza.gst.exception.SignerConfigurationException;
import in.gov.selteza.gst.util.HttpUtil;
import in.gov.selteza.gst.util.SignerConfiguration;
import in.gov.selteza.gst.util.SignerEncryption;
import in.gov.selteza.gst.view.PdfViewer;
import in.gov.selteza.gst.view.SettingsView;
import in.gov.selteza.gst.view.XMLTreeViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.login.LoginException;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.xml.bind.DatatypeConverter;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Extends Thread so that start() runs run(), which starts the plain HTTP listener after the
 * constructor has built both servers and already started the HTTPS one.
 */
public class SignerDaemon extends Thread {
		
	  private static final Logger logger = LogManager.getLogger(SignerDaemon.class);
		
		/**
		 * Plain HTTP listener; the constructor creates and routes it, but it only begins accepting
		 * requests when run is called.
		 */
		private HttpServer server;
		/**
		 * HTTPS listener, created and started inside the constructor; if any setup step other than
		 * binding fails, the failure is only logged and the daemon carries on with HTTP alone.
		 */
		private HttpsServer httpsServer;
		/**
		 * Created reflectively from the configured class name; every handler and both listeners
		 * share this single instance and its login state.
		 */
		private Signer signer;
		private String password;
		/**
		 * Origin patterns passed to every reply and to the request filter; holds one pattern
		 * compiled from the configured expression, or stays null when that expression is blank.
		 */
		private Pattern[] origins;
		/**
		 * Replaced by loadSignerConfiguration whenever a ProviderException forces a configuration
		 * reload.
		 */
		private SignerConfiguration signerConfig;
		
		
		/**
		 * Reports the signer's four status flags without logging in, so a client can decide
		 * whether to call initialize and whether to collect passwords first. Only POST and OPTIONS
		 * get a reply here; any other method leaves the exchange unanswered by this method.
		 */
		private synchronized void isInitialized(HttpExchange he) {
			
			System.out.println("isInitializeddddddd beginssssssssss.........!");
			
			try {
				if ("post".equalsIgnoreCase(he.getRequestMethod())) {					
					JSONObject res = HttpUtil.createSuccessResponse();
					res.put("initialized", signer.isInitialized());
					res.put("keyAccessNeeded", signer.isKeyAccessNeeded());
					res.put("storePasswordNeeded", signer.isKeyStorePasswordNeeded());
					res.put("samePasswordForKeys", signer.useSamePasswordForKeys());
					HttpUtil.sendResponse(he, res, origins);
					System.out.println("Inside Is initialized");
				} else if ("options".equalsIgnoreCase(he.getRequestMethod())) {
					// OPTIONS is the browser's cross-origin preflight; it gets a null body through
					// the same helper so the origin patterns still shape the reply.
					HttpUtil.sendResponse(he, null, origins);					
					System.out.println("isInitializeddddddd endsssssssssss.........!");
				}
			} catch (JSONException e) {
			  // A JSON failure while filling the reply is logged and turned into an error reply on
			  // the same exchange.
			  logger.error(e);
				HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(e.getMessage()), origins);
			}
		}
				
		 /**
		  * Fetches a driver list from a web service and rewrites config-driver.properties beside
		  * the running jar. It is called from the tray menu, returns nothing and reports every
		  * outcome through a dialog.
		  */
		 public static void updateDrivers() {

			 System.out.println("Updating Drivers.........!");
			 try {
				      SignerConfiguration config = SignerConfiguration.getInstance();
				      URL url = new URL(config.getProperty("sample.daemon.drivers-url", "https://drivers.example/dscapi/getDrivers"));
				      System.out.println("after url.........!");
				      HttpURLConnection con = (HttpURLConnection) url.openConnection();
				      con.setRequestMethod("GET");
				      boolean redirect = false;
				      int status = con.getResponseCode();
				      System.out.println("after status........!");
				      // Any status other than 200 switches to the backup URL; there is exactly one
				      // fallback attempt.
				      if (status != HttpURLConnection.HTTP_OK) {
				          redirect = true;
				        }		      
				      
				      System.out.println("Response Code ... " + status);
				      		      
					    // The backup connection replaces con, so the body read below comes from
					    // whichever URL was tried last.
					    if (redirect) {
						      URL newUrl = new URL(config.getProperty("sample.daemon.drivers-backup-url", "https://drivers-backup.example/dscapi/getDrivers"));
						      con = (HttpURLConnection) newUrl.openConnection();
						      con.setRequestMethod("GET");
						      status = con.getResponseCode();
						      // A failing backup only shows a dialog and reading still goes ahead;
						      // for a 4xx or 5xx status getInputStream throws an IOException,
						      // which the IOException catch then reports with its own dialog.
						      if (status!=HttpURLConnection.HTTP_OK) {
						    	  JOptionPane.showMessageDialog(null, "Error Connecting to Server..!","Error",JOptionPane.ERROR_MESSAGE);
						      }
					    }
					    	
					      // Lines are concatenated with no separator, so the body must be a single
					      // JSON value whose meaning does not depend on line breaks.
					      BufferedReader reader = new BufferedReader(
					          new InputStreamReader(con.getInputStream()));
					      StringBuilder sb = new StringBuilder();
					      String line = reader.readLine();
					      while (line != null) {
					        sb.append(line);
					        line = reader.readLine();
					      }
					      reader.close();
					      
					     
					      // The reply must be a JSON object whose data field holds base64 text;
					      // the decoded bytes are turned into a string with the platform default
					      // charset.
					      JSONObject obj1 = new JSONObject(sb.toString());
					      String base64Data1 = obj1.getString("data");
					      byte[] data1 = Base64.getDecoder().decode(base64Data1);
					      String Data = new String(data1); 
					      // Splitting on "]," yields one segment per label below. For example,
					      // decoded text [a,b],[c] gives "[a,b" and "[c]", which the loop writes
					      // as driverNames:a,b and windowsDriverList:c.
					      String[] DataList = Data.split("],"); 
					      
					      
					      
					      // The jar's directory is the parent of the code source location. That
					      // URL path escapes spaces as %20, which is why each use below turns them
					      // back into spaces before touching the file system.
					      File jarDir = new File(SignerDaemon.class.getProtectionDomain().getCodeSource().getLocation().getPath());
						    String jarDirpath = jarDir.getParent();
						    System.out.println( jarDirpath + File.separator + "config-driver.properties");
						    File f = new File(jarDirpath.replaceAll("%20", " ") +File.separator+"config-driver.properties");       
						    System.out.println(jarDirpath.replaceAll("%20", " ")+File.separator+"config-driver.properties");
						    // The file is only rewritten if it already exists; a missing file
						    // produces an error dialog and nothing is written.
						    if(!f.exists()) { 
						    	System.out.println("not exists");
							    	JOptionPane.showMessageDialog(null," The desired file (config-driver.properties) is tampered.\nPlease reinstall NICDSign ","Error Updating Drivers !",JOptionPane.ERROR_MESSAGE);							    	
						    }
						    else {
						    	
							    	// Opened with append set to false, so the existing contents
							    	// are truncated and fully replaced by the new lines.
							    	FileWriter writer = new FileWriter(jarDirpath.replaceAll("%20", " ") +File.separator+"config-driver.properties", false);
								// Labels are paired with segments by position. Fewer than five
								// segments leave the later labels unwritten; more than five make
								// label[i] throw ArrayIndexOutOfBoundsException, which the generic
								// catch reports as a connection error.
								String[] label = { "driverNames:", "windowsDriverList:", "linuxDriverList:", "macDriverList:", "driverImages:"};
							    	for(int i =0;i<DataList.length;i++) {
								    	// Square brackets and double quotes are stripped from
								    	// every segment, and each line ends in CRLF whatever the
								    	// platform.
								    	String temp=DataList[i].replace("[", "");
								    	temp = temp.replace("]", "");
								    	temp = temp.replace("\"", "");
								    	writer.write(label[i]+temp);
								    	writer.write("\r\n");
							    	}
							    	writer.close();
								JFrame fr = new JFrame();	 
								JOptionPane.showMessageDialog(fr,"Successfully Updated.","Alert",JOptionPane.WARNING_MESSAGE);
						    }
			 	}
				  catch (JSONException ex) {
					    logger.error(ex);
		                ex.printStackTrace();
		            } catch (UnknownHostException ex) {
		            	// UnknownHostException is an IOException, so this catch has to come before
		            	// the IOException one; it gives an unresolvable host its own message about
		            	// internet connectivity.
		            	logger.error(ex);		            	
		            	JOptionPane.showMessageDialog(null,"Error Connecting to Server..! Please check your internet connectivity","Error",JOptionPane.ERROR_MESSAGE);		            	
		            	ex.printStackTrace();
				} catch (IOException ex) {
					logger.error(ex);
					System.out.println("iooooooooooo  exceptionnnnnnnnnnnnn:"+ex);
					JOptionPane.showMessageDialog(null,"Error Connecting to Server..! Please retry","Error",JOptionPane.ERROR_MESSAGE);
					ex.printStackTrace();
				} catch (Exception ex) {
					logger.error(ex);
					System.out.println("exceptionnnnnnnnnnnnn:"+ex);
					JOptionPane.showMessageDialog(null,"Error Connecting to Server..! Please retry","Error",JOptionPane.ERROR_MESSAGE);					
				}
			 		
		    }		
		/**
		 * Asks the signer to find the token and log in to it. On success it replies with the same
		 * four status flags that isInitialized reports. The int returned by autoinitialize selects
		 * the reply: 0 means no token was detected, -1 means the login did not complete, and any
		 * other value counts as success.
		 */
		private synchronized void initialize(HttpExchange he) {	
			System.out.println("initializeeeeeeeeeee beginssssssssssss");
			try {
				if ("post".equalsIgnoreCase(he.getRequestMethod())) {
					System.out.println("Initializeeeeeeeeeee");
					System.out.println("HTTp Exchange" +he);
					System.out.println("He getrequestmethod" +he.getRequestMethod());
					int isDetected = signer.autoinitialize();	
		            // The status object is built before the result is checked, but it is only sent
		            // in the success branch.
		            JSONObject res = HttpUtil.createSuccessResponse();
					res.put("initialized", signer.isInitialized());
					res.put("keyAccessNeeded", signer.isKeyAccessNeeded());
					res.put("storePasswordNeeded", signer.isKeyStorePasswordNeeded());
					res.put("samePasswordForKeys", signer.useSamePasswordForKeys());
					// A result of 0 is logged and answered with a message asking the user to check
					// drivers, token settings and reconnection.
					if(isDetected==0) {
						logger.error("Please ensure correct drivers are installed and verify the token selection settings.\nRemove and reconnect the token before trying again.");
						HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Please ensure correct drivers are installed and verify the token selection settings.\nRemove and reconnect the token before trying again."), origins);
					}
					else if(isDetected==-1) {
		            	// The text of the -1 reply depends on the platform: Linux reports a failed
		            	// login, while other systems report that the user cancelled.
		            	if (SystemUtils.IS_OS_LINUX) {
		            		HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Login failed please try again"), origins);
		            	}
		            	else {
		            		HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("User Cancelled Login Request"), origins);
		            	}
		            }
					else {						
						HttpUtil.sendResponse(he, res, origins);	
					}
				} else if ("options".equalsIgnoreCase(he.getRequestMethod())) {
					HttpUtil.sendResponse(he, null, origins);
				}
			}catch (ProviderException ex) {					
					loadSignerConfiguration();
					initialize(he);
           } catch (JSONException | DSCException e) {
			// The error message is sent only when the cause four levels down is a LoginException.
			// In every case the method then calls logout on the same exchange, and logout sends
			// its own reply.
			logger.error(e);
			if(e.getCause().getCause().getCause().getCause() instanceof LoginException ) {
				HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(e.getMessage()), origins);	
			}
			logout(he);
		}
			System.out.println("initializeeeeeeeeeee endddssssssssssss");
		
		}
				
		
		/**
		 * Lists the token's certificates that allow digital signatures and have not yet expired,
		 * latest expiry first, each with its encoded form in base64.
		 */
		private synchronized void listCertificates(HttpExchange he) {
			
			System.out.println("list certificates beginssssssssssssssssssssssssss");
			int count=0;
			try {
				if ("post".equalsIgnoreCase(he.getRequestMethod())) {
									
					// Requires an earlier successful initialize; otherwise the client gets "Signer
					// not initialized" and the token is not touched.
					if (signer.isInitialized()) {
						System.out.println("HTTp Exchange" +he);
						System.out.println("He getrequestmethod" +he.getRequestMethod());
						Map<String, X509Certificate> certs = signer.getAllKeyCertificates();
						JSONObject obj = HttpUtil.createSuccessResponse();
						List<JSONObject> certificates = new ArrayList<JSONObject>();
						
						
					
					// The map comes from the signer keyed by alias; each kept entry becomes one
					// JSON object in the reply.
					for (Map.Entry<String, X509Certificate> e : certs.entrySet()) {
						JSONObject certInfo = new JSONObject();
						// getKeyUsage returns null when the certificate has no key usage
						// extension, and such certificates are skipped.
						boolean[] keyUsage = e.getValue().getKeyUsage();
						
						// Index 0 of the X.509 key usage array is the digitalSignature bit, so
						// only signing-capable certificates pass.
						if (keyUsage != null && keyUsage[0]) {		
							certInfo.put("alias", e.getKey());
							certInfo.put("subject", e.getValue().getSubjectDN());
							certInfo.put("issuer", e.getValue().getIssuerDN());
							certInfo.put("version", e.getValue().getVersion());							
							// BigInteger.longValue keeps only the low 64 bits, so serial numbers
							// longer than eight bytes come out truncated and may turn negative.
							certInfo.put("serialNumber", e.getValue().getSerialNumber().longValue());							
							// notAfter holds epoch milliseconds for filtering and sorting, while
							// expiryDate carries the Date object itself.
							certInfo.put("notAfter", e.getValue().getNotAfter().getTime());	
							certInfo.put("expiryDate", e.getValue().getNotAfter());
							certInfo.put("notBefore", e.getValue().getNotBefore().getTime());
							certInfo.put("certificateData", Base64.getEncoder().encodeToString(e.getValue().getEncoded()));
							System.out.println("before sortingggggggggggggggggggggg");
							 Calendar cal = Calendar.getInstance();
						        Date datetoday = cal.getTime();
						        System.out.println("current date time"+datetoday.getTime());						        
						        long DateToday = Long.valueOf(datetoday.getTime()).longValue(); 
						        // Reads back the millisecond value just stored. A certificate is
						        // kept only if notAfter is strictly later than now, so one that
						        // expires at this instant is dropped.
						        long DateofCertificate = Long.valueOf(certInfo.getString("notAfter")); 
						        if(Long.compare(DateofCertificate, DateToday)>0) {
						        	certificates.add( certInfo);
						        	count++;						           
						        }  
						        System.out.println("certificates before sort"+certificates);
						        
						        System.out.println("certificates after sort"+certificates);
						}
						try {
							// The comparator compares B against A, which gives descending order: a
							// certificate expiring later sorts ahead of one expiring sooner. The
							// list is re-sorted on every loop pass, and the final order is the
							// same as sorting once.
							Collections.sort(certificates, new Comparator<JSONObject>() {		  
							    public int compare(JSONObject jsonObjectA, JSONObject jsonObjectB) {
							    	int compare = 0;
							        try {
							            long keyA = Long.valueOf(jsonObjectA.getString("notAfter"));
							            long keyB = Long.valueOf(jsonObjectB.getString("notAfter"));
							            compare = Long.compare(keyB, keyA);		            
							        } catch (JSONException e) {
							            // If a field cannot be read, the pair counts as equal
							            // instead of aborting the sort.
							            e.printStackTrace();
							        }
							        System.out.println("compare"+compare);
							        return compare;
							    }
							});
							System.out.println("after sortingggggggggggggggggggggg");
							}
							
							catch (Exception ex) {						
								System.out.println("exception"+ex);
							}	
						}
							// When no certificate passes the filters, the reply is still a
							// success, with an empty certificates array.
							obj.put("certificates", certificates);						

							HttpUtil.sendResponse(he, obj, origins);
													
							System.out.println("certificates: " + certificates);
							
					}
					else {
						HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Signer not initialized"), origins);
					}
				} else if ("options".equalsIgnoreCase(he.getRequestMethod())) {
					HttpUtil.sendResponse(he, null, origins);
				}
			} catch (ProviderException ex) {					
				loadSignerConfiguration();
				initialize(he);
     }catch (JSONException | DSCException | CertificateEncodingException e) {
				logger.error(e);
				HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(e.getMessage()), origins);
			}
			System.out.println("list certificates endssssssssssssssssssssssssss");
		}
		
						/**
						 * Like listCertificates, but each certificate comes back with display
						 * details: a SHA-1 thumbprint, the subject's CN and SERIALNUMBER
						 * attributes, formatted validity dates and the names of its set key usage
						 * bits. A certificate whose encoding fails is logged and skipped, and the
						 * rest of the reply still goes out.
						 */
						private synchronized void getCertificateDetails(HttpExchange he) {
					
					System.out.println("get certificates beginssssssssssssssssssssssssss");
					
					try {
						if ("post".equalsIgnoreCase(he.getRequestMethod())) {
											
							if (signer.isInitialized()) {
								
								Map<String, X509Certificate> certs = signer.getAllKeyCertificates();
								JSONObject obj = HttpUtil.createSuccessResponse();
								List<JSONObject> certificates = new ArrayList<JSONObject>();	
								for (Map.Entry<String, X509Certificate> e : certs.entrySet()) {
									
									try {
										JSONObject certInfo = new JSONObject();
										
										
										boolean[] keyUsage = e.getValue().getKeyUsage();
										
										if (keyUsage != null && keyUsage[0]) {
										certInfo.put("alias", e.getKey());							
										MessageDigest md;							
										// The thumbprint is the SHA-1 digest of the DER-encoded
										// certificate written as lowercase hex, always 40
										// characters.
										md = MessageDigest.getInstance("SHA-1");
										md.update(e.getValue().getEncoded());
										String thumb = DatatypeConverter.printHexBinary(md.digest()).toLowerCase();
										certInfo.put("thumbprint", thumb);	
										System.out.println("thumbprint"+thumb);
										 // Puts each DN attribute on its own line so Properties
										 // can parse it. For example, "CN=A, SERIALNUMBER=X"
										 // becomes the lines "CN=A" and " SERIALNUMBER=X", and
										 // Properties drops the leading space so both keys
										 // resolve. A comma inside an attribute value splits that
										 // value.
										 String propertiesFormat = String.valueOf(e.getValue().getSubjectDN()).replaceAll(",", "\n");
							                Properties properties = new Properties();
							                properties.load(new StringReader(propertiesFormat));
							                certInfo.put("subject", properties.getProperty("CN"));
							                // The pan field is filled from the subject's
							                // SERIALNUMBER attribute and is null when the subject
							                // has none.
							                certInfo.put("pan", properties.getProperty("SERIALNUMBER"));
										certInfo.put("issuer", e.getValue().getIssuerDN());									
										certInfo.put("version", e.getValue().getVersion());									
										certInfo.put("certificate", Base64.getEncoder().encodeToString(e.getValue().getEncoded()));
										// The serial is sent as the decimal string of longValue,
										// so values wider than 64 bits keep only their low bits.
										long serNoLong=e.getValue().getSerialNumber().longValue();
										String serString = Long.toString(serNoLong); 
										certInfo.put("serialNumber",serString);
										certInfo.put("expDate", e.getValue().getNotAfter().getTime());	
										Date expiryDate = new Date(e.getValue().getNotAfter().getTime());														
										// Both validity dates are formatted as day, short month
										// name and four-digit year in the default locale and time
										// zone; expDate keeps the raw milliseconds used for
										// filtering and sorting.
										certInfo.put("notAfter", new SimpleDateFormat("dd-MMM-yyyy").format(expiryDate)); 
										Date date = new Date(e.getValue().getNotBefore().getTime());														
										certInfo.put("notBefore", new SimpleDateFormat("dd-MMM-yyyy").format(date));
										
										
										// Each set bit i is named by DscConstants.KEY_USAGE[i], so
										// that array needs an entry for every bit index a
										// certificate can report.
										List<String> usage = new ArrayList<String>();
										for (int i=0; i<keyUsage.length; i++) {
											if (keyUsage[i]) {
												usage.add(DscConstants.KEY_USAGE[i]);
											}
										}
										certInfo.put("usage", usage);
										Calendar cal = Calendar.getInstance();
										Date datetoday = cal.getTime();
										System.out.println("current date time"+datetoday.getTime());	
										long DateToday = Long.valueOf(datetoday.getTime()).longValue(); 
										// Compares the stored expDate with now; only certificates
										// that expire after the current moment are returned.
										long DateofCertificate = Long.valueOf(certInfo.getString("expDate")); 
										if(Long.compare(DateofCertificate, DateToday)>0) {
											certificates.add( certInfo);										         
										}  
									   
										}
										try {
											// Sorted on expDate in descending order, latest expiry
											// first, and re-sorted after every entry.
											Collections.sort(certificates, new Comparator<JSONObject>() {		  
											    public int compare(JSONObject jsonObjectA, JSONObject jsonObjectB) {
											    	int compare = 0;
											        try {
											            long keyA = Long.valueOf(jsonObjectA.getString("expDate"));
											            long keyB = Long.valueOf(jsonObjectB.getString("expDate"));
											            compare = Long.compare(keyB, keyA);		            
											        } catch (JSONException e) {
											            e.printStackTrace();
											        }
											        System.out.println("compare"+compare);
											        return compare;
											    }
											});
											}
											catch (Exception ex) {						
													System.out.println("exception"+ex);
												}
										System.out.println("certificates after sort"+certificates);
									} catch (CertificateEncodingException ex) {
										// An encoding failure affects only this certificate; the
										// loop moves on to the next alias.
										logger.error("Error occurred while getting encoded data from certificate.");									}
								
								
								}
								
								obj.put("certificates", certificates);						

								HttpUtil.sendResponse(he, obj, origins);
														
								System.out.println("getcertificate" + certificates);
								
								
							}
							else {
								HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Signer not initialized"), origins);
							}

							
						} else if ("options".equalsIgnoreCase(he.getRequestMethod())) {
							HttpUtil.sendResponse(he, null, origins);
						}
					} catch (ProviderException ex) {					
						loadSignerConfiguration();
						initialize(he);
         }catch (JSONException | IOException | DSCException | NoSuchAlgorithmException e) {
						// Any JSON, I/O, signer or digest-algorithm failure replaces the whole
						// listing with an error reply.
						logger.error(e);
						HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(e.getMessage()), origins);
					}
					System.out.println("get certificates endssssssssssssssssssssssssss");
				}
			
		
		/**
		 * Signs raw bytes. The body carries base64 data, a signature type, a key alias and an
		 * optional key password. The signature is returned AES-encrypted under a fresh key, and
		 * that key is wrapped by SignerEncryption.encryptToken and returned as the token.
		 */
		private synchronized void sign(HttpExchange he) {
			try {
				if ("post".equalsIgnoreCase(he.getRequestMethod())) {
					
							
					if (signer.isInitialized()) {
						
						// The body is read and parsed only after the initialized check, so an
						// uninitialized signer never sees the request data.
						JSONObject obj = new JSONObject(HttpUtil.getBodyContent(he));
						String base64Data = obj.getString("data");
						byte[] data = Base64.getDecoder().decode(base64Data);
						// When the password field is absent, null is passed and the signer handles
						// the key password itself.
						byte[] sign = signer.sign(
								data,
								obj.getString("type"),
								obj.getString("alias"),
								obj.has("password") ? obj.getString("password") : null);
						
						
						JSONObject response = HttpUtil.createSuccessResponse();
						// A new AES key is generated for every request, so each token decrypts
						// only the sign value from its own reply; verify reverses these two steps.
						KeyGenerator keygen = KeyGenerator.getInstance("AES");
						SecretKey aesKey = keygen.generateKey();
						// generating encrypted token
						String encryptedToken = SignerEncryption.encryptToken(aesKey.getEncoded()); 
						response.put("token", encryptedToken);
						// encrypting sign data 
						byte[] encryptedSign = SignerEncryption.encrypt(aesKey, sign);  
								
						// The reply's sign field holds the base64 of the AES ciphertext, not the
						// raw signature.
						response.put("sign", Base64.getEncoder().encodeToString(encryptedSign));
								HttpUtil.sendResponse(he, response, origins);
							
						
						
						
					}
					else {
						HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Signer not initialized"), origins);
					}
				} else if ("options".equalsIgnoreCase(he.getRequestMethod())) {
					HttpUtil.sendResponse(he, null, origins);
				}
			} catch (ProviderException ex) {					
				loadSignerConfiguration();
				initialize(he);					
			} catch (JSONException | NoSuchAlgorithmException | IOException | DSCException ex) {					
				logger.error(ex);
				HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
      }
		
	}

		/**
		 * Signs a batch with a single key. The data field is the base64 of a JSON object whose
		 * dataobj array holds entries with id and data fields. The type, alias and password fields
		 * are read once from the outer body and applied to every entry.
		 */
		private synchronized void signBatch(HttpExchange he) {
			try {
				if ("post".equalsIgnoreCase(he.getRequestMethod())) {
					
							
					if (signer.isInitialized()) {
						
						JSONObject obj = new JSONObject(HttpUtil.getBodyContent(he));
						JSONObject response = HttpUtil.createSuccessResponse();
						JSONArray signatureArray = new JSONArray();
						
	
						 
						String base64BatchData = obj.getString("data");
						byte[] dataBatch = Base64.getDecoder().decode(base64BatchData);
						 // The decoded batch is parsed with the platform default charset, and a
						 // missing dataobj array raises JSONException, which becomes an error
						 // reply.
						 JSONObject dataBatchJsonObj = new JSONObject(new String(dataBatch));
						 JSONArray base64DataArray = dataBatchJsonObj.getJSONArray("dataobj");
						 
						 // One AES key covers the whole batch, so the single token in the reply
						 // decrypts every signeddata value.
						 KeyGenerator keygen = KeyGenerator.getInstance("AES");
						 SecretKey aesKey = keygen.generateKey();
						 
						// check for duplicates in id field
						 
						 for (int i=0; i<base64DataArray.length(); i++) {
							// Every pair of entries is compared before anything is signed,
							// ignoring case: ids "A1" and "a1" count as duplicates and the whole
							// batch is refused. The check costs n squared comparisons, for example
							// 10,000 for 100 entries.
							JSONObject base64DataObj1 = base64DataArray.getJSONObject(i);
							String id1 = base64DataObj1.getString("id");
							for(int j=0; j<base64DataArray.length(); j++) {	
								JSONObject base64DataObj2 = base64DataArray.getJSONObject(j);
								String id2 = base64DataObj2.getString("id");
								
								if((i!=j) && id1.equalsIgnoreCase(id2)) {
									HttpUtil.sendResponse(he,	HttpUtil.createErrorResponse("Batch Signature Request id field not unique"), origins);
									return;
								}
								
							}
							
						}
						 
						// Entries are signed in request order, and the signature array keeps that
						// order.
						for (int i=0; i<base64DataArray.length(); i++ ) {
							
							JSONObject signatureObject = new JSONObject();
							JSONObject base64DataObj = base64DataArray.getJSONObject(i);
							
							String id = base64DataObj.getString("id");
							String base64Data = base64DataObj.getString("data");
							
							// Every entry is signed with the same type, alias and password taken
							// from the outer body.
							byte[] sign = signer.sign(
									Base64.getDecoder().decode(base64Data),
									obj.getString("type"),
									obj.getString("alias"),
									obj.has("password") ? obj.getString("password") : null);
							
							
							
							 // generating encrypted token
							String encryptedToken = SignerEncryption.encryptToken(aesKey.getEncoded()); 
							// encryptToken runs once per entry and each result overwrites the
							// previous token field. All of these tokens wrap the same key, and the
							// client receives the last one.
							response.put("token", encryptedToken);
							// generate encrypted sign
							byte[] encryptedSign = SignerEncryption.encrypt(aesKey, sign); 			
									
							// create signature array object
							signatureObject.put("id", id);
							// Each result echoes the entry's id and original base64 data alongside
							// its encrypted signature.
							signatureObject.put("data", base64Data);
							signatureObject.put("signeddata", Base64.getEncoder().encodeToString(encryptedSign));
							
							signatureArray.put(signatureObject);
							
						}
										
						// If any entry fails to sign, the exception ends the loop and the client
						// gets only an error reply, with no partial results.
						response.put("sign",signatureArray);
					
								HttpUtil.sendResponse(he, response, origins);
							
						
						
						
					}
					else {
						HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Signer not initialized"), origins);
					}
				} else if ("options".equalsIgnoreCase(he.getRequestMethod())) {
					HttpUtil.sendResponse(he, null, origins);
				}
			} catch (ProviderException ex) {					
				loadSignerConfiguration();
				initialize(he);					
			} catch (JSONException | NoSuchAlgorithmException | IOException | DSCException ex) {					
				logger.error(ex);
				HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
       }
		}
		
		
		// pdf sign without stamping
		private synchronized void PDFNoStampingNoEncryptionV2(HttpExchange he) {
			try {
				if ("post".equalsIgnoreCase(he.getRequestMethod())) {
											
					if (signer.isInitialized()) {						
						
						JSONObject obj = new JSONObject(HttpUtil.getBodyContent(he));
						String base64PdfData = obj.getString("base64PdfData");
						// Decoded with BouncyCastle's base64 decoder. The raw bytes are what get
						// signed; the loaded PDDocument is only used by the viewer, so a file
						// PDFBox cannot parse fails here as an IOException before any signing.
						byte[] data = org.bouncycastle.util.encoders.Base64.decode(base64PdfData);
						PDDocument pdfdocument = PDDocument.load(data);
						try {
							SignerConfiguration config = SignerConfiguration.getInstance();
							// invokeLater queues the work on the event dispatch thread because it
							// builds Swing windows; the HTTP exchange stays open until that thread
							// calls sendResponse.
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									PdfViewer pdfViewer;
									JPanel confirmPanelControl = new JPanel();
									JButton confirmButton = new JButton("Confirm Sign");
									Color greenColor = Color.decode("#5cb85c");
									confirmButton.setForeground(Color.WHITE);
									confirmButton.setBackground(greenColor);
									confirmPanelControl.add(confirmButton);
									// When the SWYS property equals "true" in any letter case, the
									// document is shown and signing waits for the Confirm Sign
									// button; any other value signs at once.
									try {
										/* SWYS -- Signature viewer before signing. */
										if(config.getProperty("SWYS").equalsIgnoreCase("true")) {
										pdfViewer = new PdfViewer(pdfdocument);								
										pdfViewer.frame.getContentPane().add(confirmPanelControl, "South");
										confirmButton.addActionListener(new ActionListener() {								    
										    public void actionPerformed(ActionEvent e)
										    {
										    		// The viewer is hidden, not disposed, before signing
										    		// starts on the event thread.
										    		pdfViewer.frame.setVisible(false);
										    		try {
										    			byte[] sign = signer.signPDFNoStamping(
																data,
																obj.getString("alias"),
																obj.getString("reason"),
																obj.getString("location"),
																obj.getString("tsaURL"),
																obj.getString("timeServerURL")
																);
														
														JSONObject response = HttpUtil.createSuccessResponse();
														// In this viewer path the signed PDF is returned as
														// plain base64, with no token field.
														response.put("signedPdf", Base64.getEncoder().encodeToString(sign));
														HttpUtil.sendResponse(he, response, origins);
														
													} catch (ProviderException ex) {
														loadSignerConfiguration();
														initialize(he);
													} catch (GeneralSecurityException | JSONException | IOException | DSCException ex) {
														logger.error(ex);
														HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
													}
										    		
										    		
										    }					  
										}); 
										// Closing is intercepted so the user has to confirm. Yes
										// disposes the viewer and answers the client with a
										// cancellation error; No leaves the viewer open and the
										// request still waiting.
										pdfViewer.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
										pdfViewer.frame.addWindowListener(new java.awt.event.WindowAdapter() {
								            public void windowClosing(java.awt.event.WindowEvent windowEvent) {
								                if (JOptionPane.showConfirmDialog(pdfViewer.frame, 
								                    "Are you sure that you want to cancel PDF Signing?", "Signing Cancellation.", 
								                    JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION){
								                	pdfViewer.frame.setVisible(false);
									            	pdfViewer.frame.dispose();
								                	HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Pdf Signing Cancelled by user"), origins);
								                 
								                }
								            }
								        });
										}
										
										/* If SWYS -- set to False*/
										else {
											try {
												// The direct path signs the same fields without
												// showing anything and encrypts the result under a
												// fresh AES key.
												byte[] sign = signer.signPDFNoStamping(
																data,
																obj.getString("alias"),
																obj.getString("reason"),
																obj.getString("location"),
																obj.getString("tsaURL"),
																obj.getString("timeServerURL")
																);
														
														JSONObject response = HttpUtil.createSuccessResponse();
														
														// generating encrypted token
														KeyGenerator keygen = KeyGenerator.getInstance("AES");
														SecretKey aesKey = keygen.generateKey(); 
														String encryptedToken = SignerEncryption.encryptToken(aesKey.getEncoded());  
														response.put("token", encryptedToken);
														
														// encrypting data
														byte[] encryptedSign = SignerEncryption.encrypt(aesKey, sign);  														
														response.put("signedPdf", Base64.getEncoder().encodeToString(encryptedSign));
														HttpUtil.sendResponse(he, response, origins);							
													} catch (ProviderException ex) {
														loadSignerConfiguration();
														initialize(he);
													} catch (GeneralSecurityException | JSONException | IOException | DSCException ex) {
														logger.error(ex);
														HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
													}
										}
									} catch (Exception e) {
										// Any other failure inside the event-thread task is only
										// printed, and no reply is sent for that request.
										e.printStackTrace();
									}								
								}
							});
							
						} catch (SignerConfigurationException configEx) {
							// A configuration load failure is only printed, so the client gets no
							// reply for that request.
							configEx.printStackTrace();
						}
						
					}
					else {
						HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Signer not initialized"), origins);
					}
				} else if ("options".equalsIgnoreCase(he.getRequestMethod())) {
					HttpUtil.sendResponse(he, null, origins);
				}
			} catch (ProviderException ex) {					
				loadSignerConfiguration();
				initialize(he);					
			} catch (JSONException | IOException ex) {					
				logger.error(ex);
				HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
      }
		}
							
		/**
		 * Uses the same request fields and viewer flow as PDFNoStampingNoEncryptionV2 and calls
		 * signer.signPDFNoStamping. Here both the viewer path and the direct path return the
		 * signed PDF AES-encrypted with a token.
		 */
		private synchronized void signPdfNoStamping(HttpExchange he) {
			try {
				if ("post".equalsIgnoreCase(he.getRequestMethod())) {
											
					if (signer.isInitialized()) {						
						
						// Required body fields are base64PdfData, alias, reason, location, tsaURL
						// and timeServerURL; a missing one raises JSONException, either here or
						// later on the event thread.
						JSONObject obj = new JSONObject(HttpUtil.getBodyContent(he));
						String base64PdfData = obj.getString("base64PdfData");
						byte[] data = org.bouncycastle.util.encoders.Base64.decode(base64PdfData);
						PDDocument pdfdocument = PDDocument.load(data);
						try {
							SignerConfiguration config = SignerConfiguration.getInstance();
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									PdfViewer pdfViewer;
									JPanel confirmPanelControl = new JPanel();
									JButton confirmButton = new JButton("Confirm Sign");
									Color greenColor = Color.decode("#5cb85c");
									confirmButton.setForeground(Color.WHITE);
									confirmButton.setBackground(greenColor);
									confirmPanelControl.add(confirmButton);
									// As in the other PDF handlers, SWYS set to "true" decides
									// whether the user must confirm in the viewer before signing.
									try {
										/* SWYS -- Signature viewer before signing. */
										if(config.getProperty("SWYS").equalsIgnoreCase("true")) {
										pdfViewer = new PdfViewer(pdfdocument);								
										pdfViewer.frame.getContentPane().add(confirmPanelControl, "South");
										confirmButton.addActionListener(new ActionListener() {								    
										    public void actionPerformed(ActionEvent e)
										    {
										    		pdfViewer.frame.setVisible(false);
										    		try {
										    			byte[] sign = signer.signPDFNoStamping(
																data,
																obj.getString("alias"),
																obj.getString("reason"),
																obj.getString("location"),
																obj.getString("tsaURL"),
																obj.getString("timeServerURL")
																);
														
														JSONObject response = HttpUtil.createSuccessResponse();
														
														// generating encrypted token
														KeyGenerator keygen = KeyGenerator.getInstance("AES");
														// A fresh AES key is generated for every signed
														// document; the token wraps that key, and signedPdf
														// holds the ciphertext in base64.
														SecretKey aesKey = keygen.generateKey(); 
														String encryptedToken = SignerEncryption.encryptToken(aesKey.getEncoded());  
														response.put("token", encryptedToken);
														
														// encrypting data
														byte[] encryptedSign = SignerEncryption.encrypt(aesKey, sign);  														
														response.put("signedPdf", Base64.getEncoder().encodeToString(encryptedSign));
														HttpUtil.sendResponse(he, response, origins);										
													} catch (ProviderException ex) {
														loadSignerConfiguration();
														initialize(he);
													} catch (GeneralSecurityException | JSONException | IOException | DSCException ex) {
														logger.error(ex);
														HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
													}
										    		
										    		
										    }					  
										}); 
										pdfViewer.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
										pdfViewer.frame.addWindowListener(new java.awt.event.WindowAdapter() {
								            public void windowClosing(java.awt.event.WindowEvent windowEvent) {
								                if (JOptionPane.showConfirmDialog(pdfViewer.frame, 
								                    "Are you sure that you want to cancel PDF Signing?", "Signing Cancellation.", 
								                    JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION){
								                	pdfViewer.frame.setVisible(false);
									            	pdfViewer.frame.dispose();
								                	HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Pdf Signing Cancelled by user"), origins);
								                 
								                }
								            }
								        });
										}
										
										/* If SWYS -- set to False*/
										else {
											try {
												// Without the viewer, signing runs straight away on
												// the event thread, and the HTTP thread has already
												// returned.
												byte[] sign = signer.signPDFNoStamping(
																data,
																obj.getString("alias"),
																obj.getString("reason"),
																obj.getString("location"),
																obj.getString("tsaURL"),
																obj.getString("timeServerURL")
																);
														
														JSONObject response = HttpUtil.createSuccessResponse();
														
														
														// generating encrypted token
														KeyGenerator keygen = KeyGenerator.getInstance("AES");
														SecretKey aesKey = keygen.generateKey(); 
														String encryptedToken = SignerEncryption.encryptToken(aesKey.getEncoded()); 
														response.put("token", encryptedToken);
														
														// encrypting sign data 
														byte[] encryptedSign = SignerEncryption.encrypt(aesKey, sign);  
																
														response.put("signedPdf", Base64.getEncoder().encodeToString(encryptedSign));
														HttpUtil.sendResponse(he, response, origins);							
													} catch (ProviderException ex) {
														loadSignerConfiguration();
														initialize(he);
													} catch (GeneralSecurityException | JSONException | IOException | DSCException ex) {
														logger.error(ex);
														HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
													}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}								
								}
							});
							
						} catch (SignerConfigurationException configEx) {
							configEx.printStackTrace();
						}
						
					}
					else {
						HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Signer not initialized"), origins);
					}
				} else if ("options".equalsIgnoreCase(he.getRequestMethod())) {
					HttpUtil.sendResponse(he, null, origins);
				}
			} catch (ProviderException ex) {					
				loadSignerConfiguration();
				initialize(he);					
			} catch (JSONException | IOException ex) {					
				logger.error(ex);
				HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
      }
		}
			
		
		/**
		 * Signs through signer.PDFNoStampingV2, which also receives stampingData, a JSON object
		 * sent as a string and parsed here. Apart from that, it follows the same viewer and
		 * encryption flow as signPdfNoStamping.
		 */
		private synchronized void PDFNoStampingV2(HttpExchange he) {
			try {
				if ("post".equalsIgnoreCase(he.getRequestMethod())) {
											
					if (signer.isInitialized()) {						
						
						JSONObject obj = new JSONObject(HttpUtil.getBodyContent(he));
						String base64PdfData = obj.getString("base64PdfData");
						byte[] data = org.bouncycastle.util.encoders.Base64.decode(base64PdfData);
						PDDocument pdfdocument = PDDocument.load(data);
						try {
							SignerConfiguration config = SignerConfiguration.getInstance();
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									PdfViewer pdfViewer;
									JPanel confirmPanelControl = new JPanel();
									JButton confirmButton = new JButton("Confirm Sign");
									Color greenColor = Color.decode("#5cb85c");
									confirmButton.setForeground(Color.WHITE);
									confirmButton.setBackground(greenColor);
									confirmPanelControl.add(confirmButton);
									try {
										/* SWYS -- Signature viewer before signing. */
										if(config.getProperty("SWYS").equalsIgnoreCase("true")) {
										pdfViewer = new PdfViewer(pdfdocument);								
										pdfViewer.frame.getContentPane().add(confirmPanelControl, "South");
										confirmButton.addActionListener(new ActionListener() {								    
										    public void actionPerformed(ActionEvent e)
										    {
										    		pdfViewer.frame.setVisible(false);
										    		try {
										    			// stampingData is parsed with new JSONObject only
										    			// after the user confirms, so malformed text
										    			// surfaces then as a JSONException error reply.
										    			byte[] sign = signer.PDFNoStampingV2(
														data,
														obj.getString("alias"),
														obj.getString("reason"),
														obj.getString("location"),
														obj.getString("tsaURL"),
														obj.getString("timeServerURL"),
														new JSONObject(obj.getString("stampingData")));
														
														JSONObject response = HttpUtil.createSuccessResponse();
														
														// generating encrypted token
														KeyGenerator keygen = KeyGenerator.getInstance("AES");
														SecretKey aesKey = keygen.generateKey(); 
														String encryptedToken = SignerEncryption.encryptToken(aesKey.getEncoded());  
														response.put("token", encryptedToken);
														
														// encrypting data
														byte[] encryptedSign = SignerEncryption.encrypt(aesKey, sign);  														
														 response.put("signedPdf", Base64.getEncoder().encodeToString(encryptedSign));
														HttpUtil.sendResponse(he, response, origins);										
													} catch (ProviderException ex) {
														loadSignerConfiguration();
														initialize(he);
													} catch (GeneralSecurityException | JSONException | IOException | DSCException ex) {
														logger.error(ex);
														HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
													}
										    		
										    		
										    }					  
										}); 
										pdfViewer.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
										pdfViewer.frame.addWindowListener(new java.awt.event.WindowAdapter() {
								            public void windowClosing(java.awt.event.WindowEvent windowEvent) {
								                if (JOptionPane.showConfirmDialog(pdfViewer.frame, 
								                    "Are you sure that you want to cancel PDF Signing?", "Signing Cancellation.", 
								                    JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION){
								                	pdfViewer.frame.setVisible(false);
									            	pdfViewer.frame.dispose();
								                	HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Pdf Signing Cancelled by user"), origins);
								                 
								                }
								            }
								        });
										}
										
										/* If SWYS -- set to False*/
										else {
											try {
																			
										   // The direct path parses stampingData the same way and
										   // encrypts the result under a fresh AES key.
										   byte[] sign = signer.PDFNoStampingV2(
												data,
												obj.getString("alias"),
												obj.getString("reason"),
												obj.getString("location"),
												obj.getString("tsaURL"),
												obj.getString("timeServerURL"),
												new JSONObject(obj.getString("stampingData")));
														
											JSONObject response = HttpUtil.createSuccessResponse();
														
											// generating encrypted token
											KeyGenerator keygen = KeyGenerator.getInstance("AES");
											SecretKey aesKey = keygen.generateKey(); 
											String encryptedToken = SignerEncryption.encryptToken(aesKey.getEncoded());  
											response.put("token", encryptedToken);
														
											// encrypting data
											byte[] encryptedSign = SignerEncryption.encrypt(aesKey, sign);  														
											response.put("signedPdf", Base64.getEncoder().encodeToString(encryptedSign));
											HttpUtil.sendResponse(he, response, origins);									
										} catch (ProviderException ex) {
											loadSignerConfiguration();
											initialize(he);
										} catch (GeneralSecurityException | JSONException | IOException | DSCException ex) {
											logger.error(ex);
											HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									}								
								}
							});
							
						} catch (SignerConfigurationException configEx) {
							configEx.printStackTrace();
						}
						
					}
					else {
						HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Signer not initialized"), origins);
					}
				} else if ("options".equalsIgnoreCase(he.getRequestMethod())) {
					HttpUtil.sendResponse(he, null, origins);
				}
			} catch (ProviderException ex) {					
				loadSignerConfiguration();
				initialize(he);					
			} catch (JSONException | IOException ex) {					
				logger.error(ex);
				HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
      }
		}
		
		
		/**
		 * Same as PDFNoStampingV2, plus an integer pageNo field passed to signer.PDFNoStampingV3.
		 */
		private synchronized void PDFNoStampingV3(HttpExchange he) {
			try {
				if ("post".equalsIgnoreCase(he.getRequestMethod())) {
											
					if (signer.isInitialized()) {						
						
						JSONObject obj = new JSONObject(HttpUtil.getBodyContent(he));
						String base64PdfData = obj.getString("base64PdfData");
						byte[] data = org.bouncycastle.util.encoders.Base64.decode(base64PdfData);
						PDDocument pdfdocument = PDDocument.load(data);
						try {
							SignerConfiguration config = SignerConfiguration.getInstance();
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									PdfViewer pdfViewer;
									JPanel confirmPanelControl = new JPanel();
									JButton confirmButton = new JButton("Confirm Sign");
									Color greenColor = Color.decode("#5cb85c");
									confirmButton.setForeground(Color.WHITE);
									confirmButton.setBackground(greenColor);
									confirmPanelControl.add(confirmButton);
									try {
										/* SWYS -- Signature viewer before signing. */
										if(config.getProperty("SWYS").equalsIgnoreCase("true")) {
										pdfViewer = new PdfViewer(pdfdocument);								
										pdfViewer.frame.getContentPane().add(confirmPanelControl, "South");
										confirmButton.addActionListener(new ActionListener() {								    
										    public void actionPerformed(ActionEvent e)
										    {
										    		pdfViewer.frame.setVisible(false);
										    		try {
										    			// pageNo is read with getInt, so a value that cannot
										    			// be read as an int fails here with a JSONException
										    			// error reply.
										    			byte[] sign = signer.PDFNoStampingV3(
														data,
														obj.getString("alias"),
														obj.getString("reason"),
														obj.getString("location"),
														obj.getString("tsaURL"),
														obj.getString("timeServerURL"),
														obj.getInt("pageNo"),
														new JSONObject(obj.getString("stampingData")));
														
														JSONObject response = HttpUtil.createSuccessResponse();
														
														// generating encrypted token
														KeyGenerator keygen = KeyGenerator.getInstance("AES");
														SecretKey aesKey = keygen.generateKey(); 
														String encryptedToken = SignerEncryption.encryptToken(aesKey.getEncoded());  
														response.put("token", encryptedToken);
														
														// encrypting data
														byte[] encryptedSign = SignerEncryption.encrypt(aesKey, sign);  														
														 response.put("signedPdf", Base64.getEncoder().encodeToString(encryptedSign));
														HttpUtil.sendResponse(he, response, origins);										
													} catch (ProviderException ex) {
														loadSignerConfiguration();
														initialize(he);
													} catch (GeneralSecurityException | JSONException | IOException | DSCException ex) {
														logger.error(ex);
														HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
													}
										    		
										    		
										    }					  
										}); 
										pdfViewer.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
										pdfViewer.frame.addWindowListener(new java.awt.event.WindowAdapter() {
								            public void windowClosing(java.awt.event.WindowEvent windowEvent) {
								                if (JOptionPane.showConfirmDialog(pdfViewer.frame, 
								                    "Are you sure that you want to cancel PDF Signing?", "Signing Cancellation.", 
								                    JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION){
								                	pdfViewer.frame.setVisible(false);
									            	pdfViewer.frame.dispose();
								                	HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Pdf Signing Cancelled by user"), origins);
								                 
								                }
								            }
								        });
										}
										
										/* If SWYS -- set to False*/
										else {
											try {
																			
										   // The direct path passes the same pageNo and
										   // stampingData and encrypts the result under a fresh
										   // AES key.
										   byte[] sign = signer.PDFNoStampingV3(
												data,
												obj.getString("alias"),
												obj.getString("reason"),
												obj.getString("location"),
												obj.getString("tsaURL"),
												obj.getString("timeServerURL"),
												obj.getInt("pageNo"),
												new JSONObject(obj.getString("stampingData")));
														
											JSONObject response = HttpUtil.createSuccessResponse();
														
											// generating encrypted token
											KeyGenerator keygen = KeyGenerator.getInstance("AES");
											SecretKey aesKey = keygen.generateKey(); 
											String encryptedToken = SignerEncryption.encryptToken(aesKey.getEncoded());  
											response.put("token", encryptedToken);
														
											// encrypting data
											byte[] encryptedSign = SignerEncryption.encrypt(aesKey, sign);  														
											response.put("signedPdf", Base64.getEncoder().encodeToString(encryptedSign));
											HttpUtil.sendResponse(he, response, origins);									
										} catch (ProviderException ex) {
											loadSignerConfiguration();
											initialize(he);
										} catch (GeneralSecurityException | JSONException | IOException | DSCException ex) {
											logger.error(ex);
											HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									}								
								}
							});
							
						} catch (SignerConfigurationException configEx) {
							configEx.printStackTrace();
						}
						
					}
					else {
						HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Signer not initialized"), origins);
					}
				} else if ("options".equalsIgnoreCase(he.getRequestMethod())) {
					HttpUtil.sendResponse(he, null, origins);
				}
			} catch (ProviderException ex) {					
				loadSignerConfiguration();
				initialize(he);					
			} catch (JSONException | IOException ex) {					
				logger.error(ex);
				HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
      }
		}	
		
		
		/**
		 * Signs with stamping through signer.signPDFStamping, using the same fields as
		 * PDFNoStampingV2 including stampingData. Both paths return the signed PDF encrypted with
		 * a token.
		 */
		private synchronized void signPdfStamping(HttpExchange he) {
			try {
				if ("post".equalsIgnoreCase(he.getRequestMethod())) {
											
					if (signer.isInitialized()) {						
						
						JSONObject obj = new JSONObject(HttpUtil.getBodyContent(he));
						String base64PdfData = obj.getString("base64PdfData");
						byte[] data = org.bouncycastle.util.encoders.Base64.decode(base64PdfData);
						PDDocument pdfdocument = PDDocument.load(data);
						try {
							SignerConfiguration config = SignerConfiguration.getInstance();
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									PdfViewer pdfViewer;
									JPanel confirmPanelControl = new JPanel();
									JButton confirmButton = new JButton("Confirm Sign");
									Color greenColor = Color.decode("#5cb85c");
									confirmButton.setForeground(Color.WHITE);
									confirmButton.setBackground(greenColor);
									confirmPanelControl.add(confirmButton);
									try {
										/* SWYS -- Signature viewer before signing. */
										if(config.getProperty("SWYS").equalsIgnoreCase("true")) {
										pdfViewer = new PdfViewer(pdfdocument);							
										pdfViewer.frame.getContentPane().add(confirmPanelControl, "South");
										confirmButton.addActionListener(new ActionListener() {								    
										    public void actionPerformed(ActionEvent e)
										    {
										    		pdfViewer.frame.setVisible(false);
										    		try {
										    			// The confirm action signs only after the viewer is
										    			// hidden; failures become error replies sent from
										    			// the event thread.
										    			byte[] sign = signer.signPDFStamping(
																data,
																obj.getString("alias"),
																obj.getString("reason"),
																obj.getString("location"),
																obj.getString("tsaURL"),
																obj.getString("timeServerURL"),
																new JSONObject(obj.getString("stampingData")));
														
														JSONObject response = HttpUtil.createSuccessResponse();
														
														// generating encrypted token
														KeyGenerator keygen = KeyGenerator.getInstance("AES");
														SecretKey aesKey = keygen.generateKey(); 
														String encryptedToken = SignerEncryption.encryptToken(aesKey.getEncoded());  
														response.put("token", encryptedToken);
														
														// encrypting data
														byte[] encryptedSign = SignerEncryption.encrypt(aesKey, sign);  														
														response.put("signedPdf", Base64.getEncoder().encodeToString(encryptedSign));
														HttpUtil.sendResponse(he, response, origins);										
													} catch (ProviderException ex) {
														loadSignerConfiguration();
														initialize(he);
													} catch (GeneralSecurityException | JSONException | IOException | DSCException ex) {
														logger.error(ex);
														HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
													}
										    		
										    		
										    }					  
										}); 
										pdfViewer.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
										pdfViewer.frame.addWindowListener(new java.awt.event.WindowAdapter() {
								            public void windowClosing(java.awt.event.WindowEvent windowEvent) {
								                if (JOptionPane.showConfirmDialog(pdfViewer.frame, 
								                    "Are you sure that you want to cancel PDF Signing?", "Signing Cancellation.", 
								                    JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION){
								                	pdfViewer.frame.setVisible(false);
									            	pdfViewer.frame.dispose();
								                	HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Pdf Signing Cancelled by user"), origins);
								                 
								                }
								            }
								        });
										}
										
										/* If SWYS -- set to False*/
										else {
											try {
												// Without the viewer, the stamped signature is
												// produced at once and encrypted under a fresh AES
												// key.
												byte[] sign = signer.signPDFStamping(
																data,
																obj.getString("alias"),
																obj.getString("reason"),
																obj.getString("location"),
																obj.getString("tsaURL"),
																obj.getString("timeServerURL"),
																new JSONObject(obj.getString("stampingData")));
														
														JSONObject response = HttpUtil.createSuccessResponse();
														
														// generating encrypted token
														KeyGenerator keygen = KeyGenerator.getInstance("AES");
														SecretKey aesKey = keygen.generateKey(); 
														String encryptedToken = SignerEncryption.encryptToken(aesKey.getEncoded());  
														response.put("token", encryptedToken);
														
														// encrypting data
														byte[] encryptedSign = SignerEncryption.encrypt(aesKey, sign);  														
														response.put("signedPdf", Base64.getEncoder().encodeToString(encryptedSign));
														HttpUtil.sendResponse(he, response, origins);								
													} catch (ProviderException ex) {
														loadSignerConfiguration();
														initialize(he);
													} catch (GeneralSecurityException | JSONException | IOException | DSCException ex) {
														logger.error(ex);
														HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
													}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}								
								}
							});
							
						} catch (SignerConfigurationException configEx) {
							configEx.printStackTrace();
						}
						
					}
					else {
						HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Signer not initialized"), origins);
					}
				} else if ("options".equalsIgnoreCase(he.getRequestMethod())) {
					HttpUtil.sendResponse(he, null, origins);
				}
			} catch (ProviderException ex) {					
				loadSignerConfiguration();
				initialize(he);					
			} catch (JSONException | IOException ex) {					
				logger.error(ex);
				HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
      }
		}
				
		/**
		 * Signs XML through signer.signXMLData. When SWYS is on, the document is first shown in an
		 * XMLTreeViewer; the encrypted signature comes back in the sign field with a token.
		 */
		private synchronized void signXMLData(HttpExchange he) {
			
			try {
				if ("post".equalsIgnoreCase(he.getRequestMethod())) {
											
					if (signer.isInitialized()) {						
						
						JSONObject obj = new JSONObject(HttpUtil.getBodyContent(he));
						String base64Data = obj.getString("data");
						// Decoded once. The same bytes feed the viewer's input stream and the
						// UTF-8 string given to the signer, so the viewer consuming its stream
						// does not change what gets signed.
						byte[] decodedXMLData = org.bouncycastle.util.encoders.Base64.decode(base64Data.getBytes());
						InputStream xmlInputStream = new ByteArrayInputStream(decodedXMLData); 
						try {
							SignerConfiguration config = SignerConfiguration.getInstance();
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									XMLTreeViewer treeViewer;
									JPanel confirmPanelControl = new JPanel();
									JButton confirmButton = new JButton("Confirm Sign");
									Color greenColor = Color.decode("#5cb85c");
									confirmButton.setForeground(Color.WHITE);
									confirmButton.setBackground(greenColor);
									confirmPanelControl.add(confirmButton);
									try {
										/* SWYS -- Signature viewer before signing. */
										if(config.getProperty("SWYS").equalsIgnoreCase("true")) {
										treeViewer = new XMLTreeViewer();	
										// The tree is built from the decoded bytes; a parse
										// failure here lands in the event-thread catch and only
										// prints.
										treeViewer.createUI(new InputSource(xmlInputStream));
										treeViewer.windows.getContentPane().add(confirmPanelControl, "South");
										confirmButton.addActionListener(new ActionListener() {								    
										    public void actionPerformed(ActionEvent e)
										    {
										    	treeViewer.windows.setVisible(false);
										    	byte[] sign = null;
										    		try {
										    			try {
															 // XML parsing and signature failures are answered
															 // here with their message and end the action, so the
															 // outer catch only sees key, token, JSON and I/O
															 // failures.
															 sign = signer.signXMLData(new String(decodedXMLData, "UTF-8"), obj.getString("alias")
															);
														} catch (SAXException | ParserConfigurationException | MarshalException | XMLSignatureException
																| TransformerException | DSCException ex) {
															HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
															return;
														}
										    			JSONObject response = HttpUtil.createSuccessResponse();
															
										    			// generating encrypted token
														KeyGenerator keygen = KeyGenerator.getInstance("AES");
														SecretKey aesKey = keygen.generateKey(); 
														String encryptedToken = SignerEncryption.encryptToken(aesKey.getEncoded());  
														response.put("token", encryptedToken);
														
														// encrypting sign data
														byte[] encryptedSign = SignerEncryption.encrypt(aesKey, sign);  														
																response.put("sign", Base64.getEncoder().encodeToString(encryptedSign));
														HttpUtil.sendResponse(he, response, origins);
													} catch (ProviderException signEx) {
														loadSignerConfiguration();
														initialize(he);
													} catch (GeneralSecurityException | JSONException | IOException signEx) {
														logger.error(signEx);
														HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(signEx.getMessage()), origins);
													}
										    		
										    		
										    }					  
										}); 
										// Closing asks for confirmation; Yes disposes the tree
										// window and replies with an XML cancellation error.
										treeViewer.windows.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
										treeViewer.windows.addWindowListener(new java.awt.event.WindowAdapter() {
								            public void windowClosing(java.awt.event.WindowEvent windowEvent) {
								                if (JOptionPane.showConfirmDialog(treeViewer.windows, 
								                    "Are you sure that you want to cancel XML Signing?", "Signing Cancellation.", 
								                    JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION){
								                	treeViewer.windows.setVisible(false);
								                	treeViewer.windows.dispose();
								                	HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("XML Signing Cancelled by user"), origins);
								                 
								                }
								            }
								        });
										}
										
										/* If SWYS -- set to False*/
										else {
											try {
												byte[] sign = null;
												try {
													 // The direct path handles XML errors the same way
													 // before encrypting the signature.
													 sign = signer.signXMLData(new String(decodedXMLData, "UTF-8"), obj.getString("alias")
															);
												} catch (SAXException | ParserConfigurationException | MarshalException | XMLSignatureException
														| TransformerException | DSCException ex) {
													HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
													return;
												}
												JSONObject response = HttpUtil.createSuccessResponse();							
												
												// generating encrypted token
												KeyGenerator keygen = KeyGenerator.getInstance("AES");
												SecretKey aesKey = keygen.generateKey(); 
												String encryptedToken = SignerEncryption.encryptToken(aesKey.getEncoded());  
												response.put("token", encryptedToken);
												
												// encrypting sign data
												byte[] encryptedSign = SignerEncryption.encrypt(aesKey, sign);  														
												response.put("sign", Base64.getEncoder().encodeToString(encryptedSign));
												HttpUtil.sendResponse(he, response, origins);

											} catch (ProviderException signEx) {
												loadSignerConfiguration();
												initialize(he);
											} catch (GeneralSecurityException | JSONException | IOException signEx) {
												logger.error(signEx);
												HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(signEx.getMessage()), origins);
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}								
								}
							});
							
						} catch (SignerConfigurationException configEx) {
							configEx.printStackTrace();
						}
						
					}
					else {
						HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Signer not initialized"), origins);
					}
				} else if ("options".equalsIgnoreCase(he.getRequestMethod())) {
					HttpUtil.sendResponse(he, null, origins);
				}
			} catch (ProviderException ex) {					
				loadSignerConfiguration();
				initialize(he);					
			} catch (JSONException | IOException ex) {					
				logger.error(ex);
				HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(ex.getMessage()), origins);
     }
			
		}
		/**
		 * Reloads the configuration and hands it to the signer; the handlers call it after a
		 * ProviderException and then re-run initialize.
		 */
		private void loadSignerConfiguration() {
			
					try {
						// Removes the security provider registered under this fixed name before
						// reloading; Security.removeProvider does nothing when no such provider is
						// installed.
						Security.removeProvider("SunPKCS11-DNIe");
						SignerConfiguration config = SignerConfiguration.getInstance();
						signerConfig = config;
						signer.setConfiguration(config);
					} catch (DSCException e) {
						// A load failure is only logged, so the following initialize runs with the
						// configuration the signer already holds.
						logger.error("Error occurred while loading configuration file.", e);
					}
				
		}
		
		/**
		 * Reverses sign's encryption: it unwraps the AES key from the token, decrypts the
		 * signature and asks the signer to check it against the data. The client must send back
		 * the token and sign from the same earlier reply.
		 */
		private synchronized void verify(HttpExchange he) {
			try {
				if ("post".equalsIgnoreCase(he.getRequestMethod())) {
					
					if (signer.isInitialized()) {
						JSONObject obj = new JSONObject(HttpUtil.getBodyContent(he));
						String base64Data = obj.getString("data");
						byte[] data = Base64.getDecoder().decode(base64Data);
						String encryptedToken64 = obj.getString("token");
						
						// extracting the aes key from the encrypted token
						SecretKeySpec skeySpec = SignerEncryption.decryptToken(Base64.getDecoder().decode(encryptedToken64)); 
						
						String encryptedSign64 = obj.getString("sign");
						// A token and a sign taken from different replies yield a different key,
						// so decryption fails or produces the wrong bytes.
						byte[] sign = SignerEncryption.decrypt(skeySpec, Base64.getDecoder().decode(encryptedSign64));
						boolean verify = signer.verify(
							sign,
							data,
							obj.getString("type"),
							obj.getString("alias")
						);
						
						JSONObject response = HttpUtil.createSuccessResponse();
						// A signature that does not match is still a success reply, with verify
						// set to false rather than an error.
						response.put("verify", verify);
						HttpUtil.sendResponse(he, response, origins);
					}
					else {
						HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Signer not initialized"), origins);
					}
				} else if ("options".equalsIgnoreCase(he.getRequestMethod())) {
					HttpUtil.sendResponse(he, null, origins);
				}
			} catch (JSONException | IOException | DSCException e) {
			  // JSON, I/O and signer failures become error replies on the same exchange.
			  logger.error(e);
				HttpUtil.sendResponse(he, HttpUtil.createErrorResponse(e.getMessage()), origins);
			}
		}
		
		/**
		 * Logs the signer out of the token; it needs an initialized signer and otherwise replies
		 * "Signer not initialized".
		 */
		private synchronized void logout(HttpExchange he) {
			try {
				if ("post".equalsIgnoreCase(he.getRequestMethod())) {
					
					if (signer.isInitialized()) {
						signer.logout();
						JSONObject response = HttpUtil.createSuccessResponse();
						HttpUtil.sendResponse(he, response, origins);
					}
					else {
						HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Signer not initialized"), origins);
					}
				} else if ("options".equalsIgnoreCase(he.getRequestMethod())) {
					HttpUtil.sendResponse(he, null, origins);
				}
			} catch (ProviderException ex) {					
				loadSignerConfiguration();
				initialize(he);
      }
			
		}
		
		
		/**
		 * Builds the signer and both listeners and starts the HTTPS one. The plain HTTP listener
		 * waits for run. Reflection and I/O failures are wrapped as DSCException 1101, except a
		 * port already in use, which shows a dialog and exits the JVM.
		 */
		public SignerDaemon(SignerConfiguration signerConfig)
				throws DSCException {
			this.signerConfig = signerConfig;
			// A blank origin expression leaves origins null, and that null is passed to the filter
			// and to every reply.
			if (!StringUtils.isBlank(signerConfig.getOriginExpression())) {
				origins = new Pattern[] { Pattern.compile(signerConfig.getOriginExpression()) };
			}
			try {
				// The configured class name must name a Signer implementation with an accessible
				// no-argument constructor; otherwise the reflection exceptions are caught below.
				Class<?> clazz = Class.forName(signerConfig.getDaemonClass());
				signer = (Signer) clazz.newInstance();
				try {				
					InetSocketAddress address = new InetSocketAddress(
							InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), signerConfig.getHttpsPort());		
					httpsServer = HttpsServer.create(address, 0);
					SSLContext sslContext = SSLContext.getInstance("TLS");
			
					// The configured HTTPS keystore password unlocks both the keystore and its
					// private key.
					char[] password = signerConfig.getHttpsKeystorePassword().toCharArray();
					KeyStore ks = KeyStore.getInstance("JKS");
					
							
					// The JKS keystore is read from a classpath resource through
					// SignerEncryption's class loader.
					InputStream keyStoreStream = SignerEncryption.class.getClassLoader().getResourceAsStream("dscsigner.dev.jks");									
					ks.load(keyStoreStream, password);
							           
			        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			        kmf.init(ks, password);	
			       
			        
			        // The same keystore also supplies the trust managers.
			        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			        tmf.init(ks);
			        
			        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			        
					httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
					    // Called for each new HTTPS connection. It copies cipher suites, protocols
					    // and default parameters from the JVM's default SSL context and does not
					    // request client certificates; errors are only logged.
					    public void configure(HttpsParameters params) {
					        try {           
					            SSLContext c = SSLContext.getDefault();
					            SSLEngine engine = c.createSSLEngine();
					            params.setNeedClientAuth(false);
					            params.setCipherSuites(engine.getEnabledCipherSuites());
					            params.setProtocols(engine.getEnabledProtocols());
					            SSLParameters defaultSSLParameters = c.getDefaultSSLParameters();
					            params.setSSLParameters(defaultSSLParameters);

					        } catch(Exception ex) {
					        	logger.error("Failed to create HTTPS port"+ex);
					        }
					    }
					});
					
					// Routes by path suffix under the configured context path, first match wins;
					// for example "/api/sign" goes to sign. This HTTPS route table has no
					// /signBatch entry, so such a request falls through to "Operation not
					// supported". The origin filter added on this context runs before every
					// request.
					httpsServer.createContext(signerConfig.getPath(), he -> {
						System.err.println("Receiving " + he.getRequestMethod() + " -> " + he.getRequestURI().getPath());			
						// The suffixes do not overlap: "/isInitialized" does not end with
						// "/initialize", so the order of checks only matters for new entries added
						// later.
						if (he.getRequestURI().getPath().endsWith("/initialize")) {
							initialize(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/isInitialized")) {
							isInitialized(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/listCertificates")) {
							listCertificates(he);
						}
						
						else if (he.getRequestURI().getPath().endsWith("/getCertificate")) {
							getCertificateDetails(he);
						}
								
						else if (he.getRequestURI().getPath().endsWith("/sign")) {
							sign(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/PDFNoStampingV2")) {
							PDFNoStampingV2(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/PDFNoStampingV3")) {
							PDFNoStampingV3(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/PDFNoStampingNoEncryptionV2")) {
							PDFNoStampingNoEncryptionV2(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/signPdfNoStamping")) {
							signPdfNoStamping(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/signPdfStamping")) {
							signPdfStamping(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/signXMLData")) {
							signXMLData(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/verify")) {
							verify(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/logout")) {
							logout(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/check")) {
							// /check is answered directly by HttpUtil, without touching the
							// signer.
							HttpUtil.sendResponse(he, HttpUtil.createCheckResponse(), origins);
						}
						else {
							HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Operation not supported"), origins);
						}
					}).getFilters().add(HttpUtil.originFilter(origins));
					httpsServer.start();
				}
				catch(java.lang.Exception exception) {
					// A port already in use shows a topmost warning and exits with status 0; any
					// other failure is only logged, and HTTP setup continues.
					if(exception instanceof java.net.BindException) {
						JDialog topDialog = new JDialog();
						topDialog.setAlwaysOnTop(true);
						JOptionPane.showMessageDialog(topDialog, "Unable to start NICDSign.Port is already in use.", "Port in Use",JOptionPane.WARNING_MESSAGE);
						System.exit(0);
					}
					logger.error("Failed to create HTTPS server on port 8020 of localhost"+ exception);
				}
				
				
			// The plain HTTP listener is also bound to loopback only, with a backlog of 1024
			// pending connections.
			server = HttpServer.create(
					new InetSocketAddress(
							InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), signerConfig.getPort()),
					1024);
			// Same routing as the HTTPS context, plus /signBatch, and it has its own origin
			// filter.
			server.createContext(signerConfig.getPath(), he -> {
						System.err.println("Receiving " + he.getRequestMethod() + " -> " + he.getRequestURI().getPath());			
						if (he.getRequestURI().getPath().endsWith("/initialize")) {
							initialize(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/isInitialized")) {
							isInitialized(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/listCertificates")) {
							listCertificates(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/getCertificate")) {
							getCertificateDetails(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/sign")) {
							sign(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/signBatch")) {
							signBatch(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/PDFNoStampingV2")) {
							PDFNoStampingV2(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/PDFNoStampingV3")) {
							PDFNoStampingV3(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/PDFNoStampingNoEncryptionV2")) {
							PDFNoStampingNoEncryptionV2(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/signPdfNoStamping")) {
							signPdfNoStamping(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/signPdfStamping")) {
							signPdfStamping(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/signXMLData")) {
							signXMLData(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/verify")) {
							verify(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/logout")) {
							logout(he);
						}
						else if (he.getRequestURI().getPath().endsWith("/check")) {
							HttpUtil.sendResponse(he, HttpUtil.createCheckResponse(), origins);
						}
						else {
							HttpUtil.sendResponse(he, HttpUtil.createErrorResponse("Operation not supported"), origins);
						}
					}).getFilters().add(HttpUtil.originFilter(origins));
			// A null executor makes HttpServer use its default executor, which runs handlers on
			// the server's own thread; the synchronized handlers serialize requests in any case.
			server.setExecutor(null);
			// Only warns when the configured token library path is missing; startup continues
			// either way.
			checkForDriverFile(signerConfig.getLibrary());
			}
			catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IOException e) {
				// BindException is an IOException, so a busy HTTP port lands in this catch and
				// exits after the dialog.
				if(e instanceof java.net.BindException) {
					JDialog topDialog = new JDialog();
					topDialog.setAlwaysOnTop(true);
					JOptionPane.showMessageDialog(topDialog, "Unable to start NICDSign.Port is already in use.", "Port in Use",JOptionPane.WARNING_MESSAGE);
					System.exit(0);
				}
				// Every other reflection or I/O failure reaches the caller as DSCException with
				// code 1101.
				throw new DSCException(1101, "Error occurred while stating HTTP server", e);
			}
								
		}

		/**
		 * HttpServer.start runs the listener on its own background thread, so this method returns
		 * at once while the listener keeps serving.
		 */
		public void run() {
			server.start();
		}
		
		/**
		 * Stops only the plain HTTP listener, waiting at most the given number of seconds for open
		 * exchanges; the HTTPS listener keeps running.
		 */
		public void shutdown(int seconds) {
			server.stop(seconds);
		}
		
		/**         
         * Sets up a file to act as a lock/mutex over the entire instance
         * @param lockFile
         *         The name of the lock file in the temporary directory.
         * @return
         *         true if the lock was acquired, false otherwise.
         * @throws OverlappingFileLockException (RuntimeException) if the JVM
         *    already holds a lock on this file.
         */
        private static boolean lockInstance(String lockFile) {
        	
            try {
                // The lock file lives directly under java.io.tmpdir, so every user sharing that
                // directory shares the same lock.
                final File file = new File(System.getProperty("java.io.tmpdir").concat(System.getProperty("file.separator")).concat(lockFile));
                final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                // tryLock returns null when another process holds the lock, and throws
                // OverlappingFileLockException when this JVM already holds it.
                final FileLock fileLock = randomAccessFile.getChannel().tryLock();

                if (fileLock != null) {
                	
                    // The lock lasts for the life of the JVM; the shutdown hook releases it,
                    // closes the file and deletes it on normal exit.
                    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                        try {
                           fileLock.release();
                           randomAccessFile.close();
                           file.delete();
                        } catch (Exception e) {
                            logger.error(e);
                        	System.out.println("Unable to remove lock file: " + lockFile.toString() + e.getMessage());
                        }
                    }));
                    return true;
                }
            }
            catch (IOException e) {
            	logger.error(e);
            	System.out.println("Unable to create and/or lock file: " + lockFile.toString() + e.getMessage());
            }
            // false covers both a lock held elsewhere and an I/O failure creating the file.
            return false;
        }
        
        private static boolean available(Integer port) {
            try  {
                new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), port.intValue());
                return true;
            } catch (IOException ignored) {
            	logger.error(ignored);
            	return false;
            } 
        }
		
		
		
		/**
		 * Startup order: load the configuration, refuse to run twice, build the tray menu or Linux
		 * status window, then construct and start the daemon. Windows checks for a second instance
		 * with a lock file; Linux and Mac use the port check instead.
		 */
		public static void main(String[] args) throws DSCException {
			SignerConfiguration signerConfig = null;
			// win.sound.default is a Windows desktop property holding a Runnable that plays the
			// default system sound; other platforms may return null, so every use checks for null
			// first.
			Runnable SOUND = (Runnable) Toolkit.getDefaultToolkit().getDesktopProperty("win.sound.default");
			try {
				signerConfig = SignerConfiguration.getInstance();
			}
			catch(NullPointerException ex) {
				// A NullPointerException while loading the configuration is only logged, and
				// startup goes on with a null configuration.
				logger.error(ex);
			}
			// On Windows a second instance fails to take the lock file, shows a topmost warning
			// and exits with status 0.
			if (SystemUtils.IS_OS_WINDOWS && !lockInstance("dscsigner.txt")) {
				if (SOUND != null) {
					SOUND.run();
					}
				JDialog topDialog = new JDialog();
				topDialog.setAlwaysOnTop(true);
				JOptionPane.showMessageDialog(topDialog, "Another instance of this application is already running.\nExiting.", "NICDSign already running",JOptionPane.WARNING_MESSAGE);
	            System.exit(0);
	      }
			// On Linux and Mac the configured HTTP port goes through available, and a false result
			// triggers the same warning and exit.
			if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) {
				Integer port = signerConfig.getPort();
				if (!available(port)) {
				if (SOUND != null) {
					SOUND.run();
					}
				JDialog topDialog = new JDialog();
				topDialog.setAlwaysOnTop(true);
				JOptionPane.showMessageDialog(topDialog, "Another instance of this application is already running.\nExiting.", "NICDSign already running",JOptionPane.WARNING_MESSAGE);
	            System.exit(0);
	      }
			}
			try {	
					
						// The tray menu offers Update Drivers, Settings, About and Exit; the Linux
						// window below offers only Settings and About.
						PopupMenu popMenu = new PopupMenu();
						MenuItem Update_Drivers = new MenuItem("Update Drivers");
						// updateDrivers runs in the AWT menu listener, so the download and its
						// dialogs happen on the event thread.
						Update_Drivers.addActionListener(event -> updateDrivers());						
						popMenu.add(Update_Drivers);
						MenuItem settings = new MenuItem("Settings");	
						settings.addActionListener(event -> new SettingsView());					
						popMenu.add(settings);				
						MenuItem about = new MenuItem("About");	
						about.addActionListener(event -> {	
							Manifest mf = new Manifest();		
							Attributes atts = null;
							try {	
								mf.read(Thread.currentThread().getContextClassLoader().getResourceAsStream("META-INF/MANIFEST.MF"));
								atts = mf.getMainAttributes();
							} catch (IOException manifestEx) {
								logger.error(manifestEx);
							}			
							String implementationVersion = atts.getValue("Implementation-Version");			
							implementationVersion="2.0";
		            			JDialog aboutDialog = new JDialog();
		            			Image aboutLogo = Toolkit.getDefaultToolkit().getImage(SignerDaemon.class.getResource("/logo.png"));
		            			ImageIcon aboutIcon = new ImageIcon( aboutLogo);
		            			JOptionPane.showMessageDialog(aboutDialog,"NICDSign \nVersion: " +implementationVersion+"\n Designed and Developed by Example Development Centre","About NICDSign", JOptionPane.INFORMATION_MESSAGE, aboutIcon);
		            });
		            popMenu.add(about);
		            MenuItem close = new MenuItem("Exit");		        
					close.addActionListener(event -> System.exit(0));                   
			    	popMenu.add(close);
			    	Image img = Toolkit.getDefaultToolkit().getImage(SignerDaemon.class.getResource("/logo.png"));	
			    	try {
						// The tray icon is used only on Windows and Mac. Without tray support a
						// warning is shown and the service keeps running in the background.
						if (SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_MAC) {
							if (SystemTray.isSupported()) {
								
								TrayIcon trayIcon = new TrayIcon(img,"DSCSigner\nStatus : Running",popMenu);
						
						
								SystemTray.getSystemTray().add(trayIcon);	
							}
							else {
								logger.error("System tray is not supported by your platform");
								if (SOUND != null) {
									SOUND.run();
									}
								JDialog topDialog = new JDialog();
								topDialog.setAlwaysOnTop(true);
								JOptionPane.showMessageDialog(topDialog, "System tray is not supported by your platform\nDSCSigner will be running in the background.", "DSCSigner",JOptionPane.WARNING_MESSAGE);
							}
						}
						
						// Linux gets a small fixed-size window with Settings and About buttons and
						// a status bar, placed in the top-right corner of the default screen.
						if (SystemUtils.IS_OS_LINUX) {
							JFrame frame = new JFrame("NICDSign Ver 2.0");
							frame.setLayout(new BorderLayout());
							Image imgage = Toolkit.getDefaultToolkit().getImage(SignerDaemon.class.getResource("/logo.png"));	
							ImageIcon icon = new ImageIcon(imgage);
			            			frame.setIconImage(icon.getImage());
							frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
							frame.setSize(300, 120);
							frame.setUndecorated(false);
							frame.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
							
							    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
							    GraphicsDevice defaultScreen = ge.getDefaultScreenDevice();
							    Rectangle rec = defaultScreen.getDefaultConfiguration().getBounds();
							    // The x position is the screen's right edge minus the frame width;
							    // on a screen 1920 pixels wide with this 300-pixel frame, x is
							    // 1620 and y is 0.
							    int x = (int)rec.getMaxX() - frame.getWidth();
							    int y = 0;
							    frame.setLocation(x,y);
						  		    frame.setVisible(true);
							JPanel ui = new JPanel();
							ui.setLayout(new GridBagLayout());
							GridBagConstraints gbc = new GridBagConstraints();
							gbc.gridwidth = GridBagConstraints.REMAINDER;
							gbc.fill = GridBagConstraints.HORIZONTAL;
							JButton settingsBtn = new JButton("Settings");
							JButton aboutBtn = new JButton("About");	
							ui.add(new JLabel(" "), gbc);
							ui.add(settingsBtn, gbc);
							ui.add(new JLabel(" "), gbc);
							ui.add(aboutBtn, gbc);
							ui.add(new JLabel(" "), gbc);
							frame.add(ui);
							settingsBtn.addActionListener(event -> new SettingsView());
							aboutBtn.addActionListener(event -> {	
								Manifest mf = new Manifest();		
								Attributes atts = null;
								try {	
									mf.read(Thread.currentThread().getContextClassLoader().getResourceAsStream("META-INF/MANIFEST.MF"));
									atts = mf.getMainAttributes();
								} catch (IOException manifestEx) {
									logger.error(manifestEx);
								}			
								String implementationVersion = atts.getValue("Implementation-Version");			
								implementationVersion="2.0";
			            			JDialog aboutDialog = new JDialog();
			            			Image logo = Toolkit.getDefaultToolkit().getImage(SignerDaemon.class.getResource("/logo.png"));
			            			ImageIcon logoIcon = new ImageIcon( logo);
			            			JOptionPane.showMessageDialog(aboutDialog,"NICDSign \nVersion: " +implementationVersion+"\n Designed and Developed by Example Development Centre","About NICDSign", JOptionPane.INFORMATION_MESSAGE, logoIcon);
			            });
							JPanel statusPanel = new JPanel();
							statusPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
							frame.add(statusPanel,BorderLayout.SOUTH);
							statusPanel.setPreferredSize(new Dimension(frame.getWidth(), 20));
							statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
							JLabel statusLabel1 = new JLabel("NICDSign Status : ");
							JLabel statusLabel2 = new JLabel("Running..");
							statusLabel1.setHorizontalAlignment(SwingConstants.LEFT);
							statusPanel.add(statusLabel1);
							statusLabel2.setForeground(Color.decode("#107896"));
							statusPanel.add(statusLabel2);
							// This replaces the earlier EXIT_ON_CLOSE, so the window's close box
							// does nothing and the service keeps running.
							frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
							frame.setResizable(false);
							frame.validate();
						}
					}
					catch (java.lang.Exception ex) {
						// Any failure while building the tray or window is logged and shown as an
						// unsupported-platform error, but the daemon is still constructed
						// afterwards.
						logger.error("Unable to launch NICDSign");
						if (SOUND != null) {
							SOUND.run();
							}
						JDialog topDialog = new JDialog();
						topDialog.setAlwaysOnTop(true);
						JOptionPane.showMessageDialog(topDialog, "NICDSign is not supported by your platform.","NICDSign Error", JOptionPane.ERROR_MESSAGE);
					}
				
			
			// The constructor starts HTTPS, and start() then runs run() on this thread object to
			// start HTTP.
			SignerDaemon daemon = new SignerDaemon(signerConfig);
			daemon.start();
			}catch (SignerConfigurationException e) {
				// A SignerConfigurationException shows a topmost dialog asking the user to pick a
				// token in Settings and exits with status 0.
				logger.error(e);		
				if (SOUND != null) {
					SOUND.run();
					}
				JDialog topDialog = new JDialog();
				topDialog.setAlwaysOnTop(true);	
				JOptionPane.showMessageDialog(topDialog, "Unable to Load Library Configuration.\nOpen Settings and Select your DSC token.", "NICDSign Error", JOptionPane.ERROR_MESSAGE);
	            System.exit(0);
		}
		}
		
		/**
		 * Warns when the configured token library file is missing or is a directory. A blank path
		 * is skipped, and the check never stops startup.
		 */
		private static void checkForDriverFile(String filename) {  
		    Runnable SOUND = (Runnable) Toolkit.getDefaultToolkit().getDesktopProperty("win.sound.default");
		    if (!StringUtils.isBlank(filename)) {
		    	File libFile = new File(filename);         
		    	// A path that names a directory is treated the same as a missing file.
		    	if (!libFile.exists() || libFile.isDirectory()) {
			    	if (SOUND != null) {
			    		SOUND.run();
			    		}
					JDialog topDialog = new JDialog();
					topDialog.setAlwaysOnTop(true);
				    JOptionPane.showMessageDialog(topDialog, "No DSC token drivers are found installed in this machine.", "NICDSign Error", JOptionPane.ERROR_MESSAGE);
		    		}
		    }
		}
		
		
}
