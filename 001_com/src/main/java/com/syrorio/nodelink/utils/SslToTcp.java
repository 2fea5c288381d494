package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.http.DefaultHttpClientFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import utils.switches.Switches;

/**
 * This class provides functionality to create SSL <i>mapped</i> <link>Socket</link>s.  This means that a normal (cleartext) TCP/IP 
 * <link>Socket</link> is connected with a TCP/IP port that is running an SSL service.
 */
public class SslToTcp {
	
	/** When <code>true</code>, only connections initiated over SSL are to be accepted.
	 */
	public static boolean ACCEPT_ONLY_SSL_CONNECTIONS = false;
	
	/** When <code>true</code>, the SSL session is only used to set up the connection and the underlying TCP 
	 *  <link>Socket</link> is handed back to the caller.
	 */
	private static boolean GRAB_UNDERLYING_TCP_SOCKETS = true;
	private static boolean FALL_BACK_TO_SELF_SIGNED = true;   
	
	/** Sets whether only SSL connections are accepted and whether SSL encryption is kept on them. */
	public static void setSslEnforcement(boolean accept_only_ssl_connections, boolean use_ssl_encrption){
		ACCEPT_ONLY_SSL_CONNECTIONS = accept_only_ssl_connections;
		if(ACCEPT_ONLY_SSL_CONNECTIONS){
			GRAB_UNDERLYING_TCP_SOCKETS = !use_ssl_encrption;
		}else{
			GRAB_UNDERLYING_TCP_SOCKETS = true;
		}
	}
	
	
	private static String[] possibleAcceptedCiphers = null; 
	private static String[] enabledCiphers = null;
	private static String[] possibleAcceptedProtocols = null; 
	private static String[] enabledProtocols = null;
	public static void setSSLAcceptedCiphers(String[] accepted, String[] protocols) {
		System.out.println("[SSlToTcp] Accepted protocols are "+Arrays.toString(protocols));
		possibleAcceptedCiphers = accepted;
		possibleAcceptedProtocols = protocols;
	}		
	
	static ServerSocket ssock;
	static int port;
	static Object LOCK = new Object();
	static IOException bindFail;
	
	static ArrayList sslrefs = new ArrayList();
	
	
	private static int test_port = 5510;
	private static boolean test_loop = false;
	private static boolean test_HTTP = true;
	
	
	public static void main(String[] args) throws Exception{
		System.out.println("GOT - "+getKeyManagerFactory().getAlgorithm());
		startListening();
		new DefaultHttpClientFactory();
		ServerSocket tcpServ = new ServerSocket(test_port);
		System.out.println("TCP listening on port "+test_port);
		int N = 1;
		Socket ssl;
		
		do{	
			if(!test_HTTP)
				new TestThread().start();
			System.out.println("SSL listening on port "+port);
			Socket tcp = tcpServ.accept();
			System.out.println("Server got TCP socket, mapping to SSL now");
			byte[] first = DataUtils.readBytes(tcp.getInputStream(),4);
			ssl = mapTcpToSsl(tcp,first);
			
			System.out.println("Server was provided with socket: "+ssl);
			if(test_HTTP){
				readHttpRequest(ssl.getInputStream());
				sendFakeHttpResponse(ssl.getOutputStream());
			}else{
				DataUtils.writeString(ssl.getOutputStream(), "This is the server side saying Hello!");
				ssl.getOutputStream().flush();
				System.out.println("Client told me: \""+DataUtils.readNString(ssl.getInputStream(), 20000)+"\"");
				
				if(test_loop){
					ssl.close();
					System.out.println("----------- ATTEMPT "+(N++)+" ------------");
				}
			}
		}while(test_loop || test_HTTP);
		
		for(;;){
			DataUtils.writeString(ssl.getOutputStream(), "This is the server side saying Hello!");
			ssl.getOutputStream().flush();
			System.out.println("Client told me: \""+DataUtils.readNString(ssl.getInputStream(), 20000)+"\"");
			Thread.sleep(100);
		}
	}

	private static class TestThread extends Thread{
		public void run(){
			try{
				Socket ssl = createSslMappedTcpSocket("localhost", test_port);
				System.out.println("Client was provided with socket: "+ssl);
				OutputStream out = ssl.getOutputStream();
				InputStream in = ssl.getInputStream();
				for(;;){
					DataUtils.writeString(out, "This is the client side saying YO!");
					out.flush();
					System.out.println("Server told me: \""+DataUtils.readNString(in, 20000)+"\"");
				}
			}catch(Exception x){
				if(!test_loop){
					x.printStackTrace();
				}else{
					System.out.println("Test thread exited ("+x+")");
				}
			}
		}
	}

	private static void restartListening() {
		synchronized(LOCK){
			try{
				ssock.close();
			}catch(Throwable t){
			}
			ssock = null;
			bindFail = null;
			SSL_LOADED = false;
			startListening();
		}	
	}


	/** Creates an SSL server socket to allow listening for incoming SSL-mapped connections.
	 */
	public static void startListening(){
		synchronized(LOCK){
			if(ssock==null && bindFail==null){
				try{
					setupSslAndHttpsToAcceptAllCerts();
				}catch(Exception x){
					x.printStackTrace();
				}
				try{
					ssock = createSSLServerSocket();
					port = ssock.getLocalPort();
				}catch(IOException x){
					bindFail = x;
				}
			}
		}
	}
	
	private static class TcpPiper extends Thread{
		Socket tcp;
		byte[] send;
		DataTransferer d1;
		DataTransferer d2;
		Socket ssl;
		public TcpPiper(Socket tcp, byte[] send){
			super("SSLTcpPiper");
			this.tcp = tcp;
			this.send = send;
		}
		public void run(){
			try{
				ssl = new Socket("localhost",port);
				OutputStream sslout = ssl.getOutputStream();
				InputStream sslin = ssl.getInputStream();
				OutputStream tcpout = tcp.getOutputStream();
				InputStream tcpin = tcp.getInputStream();
				sslout.write(send);
				sslout.flush();
				d1 = new DataTransferer(sslin, tcpout);
				d2 = new DataTransferer(tcpin, sslout);
				d1.start();
				d2.start();
			}catch(Exception x){
			}
		}
	}
	
	private static class DataTransferer extends Thread{
		InputStream in;
		OutputStream out;
		boolean stop = false;
		public DataTransferer(InputStream in, OutputStream out){
			super("SSLDatTran");
			this.in = new BufferedInputStream(in);
			this.out = new BufferedOutputStream(out);
		}
		public void run(){
			try{
				byte[] buf = new byte[100];
				int n = 0;
				while(n!=-1 && !stop){
					n = in.read(buf,0,buf.length);
					if(stop)
						return;
					if(n!=-1){
						out.write(buf,0,n);
						out.flush();
					}
				}
			}catch(Exception x){
			}
		}
	}
	
	
	private static class SocketsRef{
		Object conn;
		Object sslsock;
		WeakReference tcpsock;
	}

	private static final String SSLRESOURCE = "---nl---sh---connect---XXX";
	public static Socket createSslMappedTcpSocket(String addr, int port) throws IOException{
		try{
			setupSslAndHttpsToAcceptAllCerts();
		}catch(Exception x){
			x.printStackTrace();
		}
		HttpsURLConnection conn = (HttpsURLConnection) new URL("https://"+addr+":"+port+"/"+SSLRESOURCE).openConnection();
		conn.setHostnameVerifier(trustAllHosts);
		IntrospectingSSLSocketFactory factory = new IntrospectingSSLSocketFactory(ssc.getSocketFactory());		
		conn.setSSLSocketFactory(factory);
		conn.connect();
		conn.getInputStream().read();
		Socket mysock = factory.latestSslSock;
		System.out.println("[SslTcpClient] Client got socket "+mysock);
		
		
		writeMarker(mysock.getOutputStream());
		readUntilReady("[SslTcpClient] ", mysock.getInputStream());
		
		if(DataUtils.readBoolean(mysock.getInputStream())){
			SocketsRef ref = new SocketsRef();
			ref.conn = conn;
			ref.sslsock = factory.latestSslSock;
			ref.tcpsock = new WeakReference(factory.latestTcpSock); 
			synchronized(sslrefs){
				sslrefs.add(ref);

				for(int i = 0; i < sslrefs.size(); i++){
					SocketsRef test = (SocketsRef) sslrefs.get(i);
					if(test.tcpsock.get()==null){
						sslrefs.remove(i--);
					}
				}
			}

			DataUtils.writeBoolean(mysock.getOutputStream(), true);
			mysock.getOutputStream().flush();
			mysock = factory.latestTcpSock;
			
			readUntilReady("[SslTcpClient] ", mysock.getInputStream());
			writeCrud(mysock.getOutputStream());
			DataUtils.readBoolean(mysock.getInputStream());
			try{
				Field field = Socket.class.getDeclaredField("impl");
				field.setAccessible(true);
				field.set(factory.latestSslSock, null);
			}catch(Throwable t){
				t.printStackTrace();
			}
			writeMarker(mysock.getOutputStream());

			
		}else{
			DataUtils.writeBoolean(mysock.getOutputStream(), true);
			mysock.getOutputStream().flush();
		}
		return mysock;
	}
	
	
	/**
	 * 
	 * @param tcp
	 * @param firstBytes - Bytes that have already been read from <code>tcp</code> before opening path to SSL-enabled connection.
	 * @return the socket to use for the mapped connection
	 * @throws IOException
	 */
	public static Socket mapTcpToSsl(final Socket tcp, byte[] firstBytes) throws IOException, NotNodelinkSslConnectionException{
		if(bindFail!=null){
			throw bindFail;
		}
		TcpPiper piper;
		Socket sslSock;
		synchronized(LOCK){
			piper = new TcpPiper(tcp,firstBytes);
			piper.start();
			ssock.setSoTimeout(10000);
			sslSock = ssock.accept();
		}
		
		try{
			InputStream testin = sslSock.getInputStream();
			char[] teststr = ("GET /"+SSLRESOURCE).toCharArray();
			boolean matches = true;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			
			sslSock.setSoTimeout(30000);
			for(int i = 0; i < teststr.length; i++){
				int n = testin.read();
				bout.write(n);
				if(matches && teststr[i]==((char) n))
					continue;
				else{
					matches = false;
					if(bout.size()>=4){
						throw new NotNodelinkSslConnectionException(bout.toByteArray(), sslSock);
					}
				}
			}
			if(!Switches.SH_1468_sslToTcpSocketTimeout){
				sslSock.setSoTimeout(0);
			}else{
				//use the error timeout so threads do not wait on the socket forever
				sslSock.setSoTimeout(NodeLink.DEFAULT_ERROR_TIMEOUT);
			}
		}catch(IOException x){
			try{
				Thread.sleep(2000);
			}catch(Exception xx){
			}
			try{
				sslSock.close();
			}catch(Exception xx){
			}try{
				piper.d1.stop = true;
				piper.d2.stop = true;
			}catch(Exception xx){
			}
			throw x;
		}

		try{
			readHttpRequest(sslSock.getInputStream());
			sendFakeHttpResponse(sslSock.getOutputStream());
			
			Socket mysock = sslSock;
			
			writeMarker(mysock.getOutputStream());
			readUntilReady("[SslTcpServer] ", mysock.getInputStream());

			if(GRAB_UNDERLYING_TCP_SOCKETS){
			
				//ask the client to give up the underlying tcp socket
				DataUtils.writeBoolean(sslSock.getOutputStream(), true);
				sslSock.getOutputStream().flush();
				int timeout = sslSock.getSoTimeout();
				sslSock.setSoTimeout(NodeLink.DEFAULT_ERROR_TIMEOUT);
				DataUtils.readBoolean(sslSock.getInputStream());
				sslSock.setSoTimeout(timeout);
				
				try{
					piper.d1.stop = true;
					CrudWriter cw = new CrudWriter(sslSock.getOutputStream());
					cw.start();
				}catch(Exception x){
					System.err.println(x);
				}
				//wait for the piper to end - it will get the crud. 
				try{
					piper.d1.join();
				}catch(Exception x){
					System.err.println(x);
				}
				//now tell the piping thread it can stop
				try{
					piper.d2.stop = true;
				}catch(Exception x){
					System.err.println(x);
				}
				//tell the client to wait for the piper to flush everything out of the socket
				writeMarker(tcp.getOutputStream());
				//wait for the piper to die, which implies it is done reading from the ssl socket
				try{
					piper.d2.join();
				}catch(Exception x){
					System.err.println(x);
				}
				//tell the ssl client that it can take control now.
				DataUtils.writeBoolean(tcp.getOutputStream(), false);
				tcp.getOutputStream().flush();
				
				readUntilReady("[SslTcpServer] ",tcp.getInputStream());
				try{
					sslSock.close();
				}catch(Exception x){
				}
				try{
					piper.ssl.close();
				}catch(Exception x){
				}
				return tcp;
			}else{
				DataUtils.writeBoolean(sslSock.getOutputStream(),false);
				sslSock.getOutputStream().flush();
				DataUtils.readBoolean(sslSock.getInputStream());
			}
			return mysock;
		}finally{
			//reset the socket timeout back to normal
			if(Switches.SH_1468_sslToTcpSocketTimeout && !sslSock.isClosed())
				sslSock.setSoTimeout(0);
		}
	}
	
	private static void readHttpRequest(InputStream in) throws IOException{
		for(String line = new String(DataUtils.readLine(in),"ASCII"); line != null; line = new String(DataUtils.readLine(in),"ASCII")){
			if(line.trim().length()==0)
				return;
		}
	}
	
	private static void sendFakeHttpResponse(OutputStream out) throws IOException{
		out.write("HTTP/1.1 200 OK\n".getBytes("ASCII"));
		out.write("Content-type: text/html\n".getBytes("ASCII"));
		out.write("Content-Length: 512\n".getBytes("ASCII"));
		for(int i = 0; i < 512; i++){
			if(i%2==0){
				out.write('.');
			}else{
				out.write(' ');
			}
			if(i%100==0)
				out.flush();
		}
		out.write('\n');
		out.write('\n');
		out.flush();
	}
	
	private static class CrudWriter extends Thread{
		OutputStream out;
		public CrudWriter(OutputStream out){
			this.out = out;
		}
		public void run(){
			try{
				writeCrud(out);
			}catch(Throwable t){
			}
		}
	}
	
	private static void writeCrud(OutputStream out) throws IOException{
		for(int i = 0; i < 5000; i++){
			out.write('%');
			if(i%100==0)
				out.flush();
		}
		out.flush();
	}
	
	private static void writeMarker(OutputStream out) throws IOException{
		for(int i = 0; i < 1000; i++){
			out.write('$');
			if(i%100==0)
				out.flush();
		}
		out.flush();
		for(int i = 0; i < 50; i++){
			out.write('-');
		}
		out.flush();		
	}
	
	
	private static void readUntilReady(String name, InputStream in) throws IOException{
		int count = 0;
		int n = in.read();
		while(n!=-1){
			if(n=='$'){
				count++;
			}else{
				count = 0;
			}
			n = in.read();
			if(count==50){
				break;
			}
		}
		count = 0;
		while(n!=-1){
			if(n=='-'){
				count++;
			}else{
				count = 0;
			}
			if(count==50){
				break;
			}
			n = in.read();
		}
	}
	
	
	private static ServerSocket createSSLServerSocket() throws IOException{
		SSLServerSocket ssock = (SSLServerSocket) ssc.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("localhost"));
		ssock.setWantClientAuth(false);
		ssock.setNeedClientAuth(false);
		
		if(enabledCiphers == null) {
			if (possibleAcceptedCiphers == null)
				possibleAcceptedCiphers = SSLCipherSuiteHelper.DEFAULT_GOOD_CIPHERS;
			if (possibleAcceptedProtocols == null)
				possibleAcceptedProtocols = SSLCipherSuiteHelper.DEFAULT_GOOD_PROTOCOLS;

			enabledCiphers = SSLCipherSuiteHelper.getGoodAvailableCiphers(possibleAcceptedCiphers, ssock);
			enabledProtocols = SSLCipherSuiteHelper.getGoodAvailableProtocols(possibleAcceptedProtocols, ssock);
		}

		ssock.setEnabledCipherSuites(enabledCiphers);
		ssock.setEnabledProtocols(enabledProtocols);
		return ssock;
	}
	
	
	private static final boolean VERBOSE_SSL_PROXY = false;
	
	private static final boolean VERBOSE_MARKER = false;

	static class MyKeyManager implements X509KeyManager{
		X509Certificate[] certs;
		public MyKeyManager(ArrayList allcerts){
			certs = new X509Certificate[allcerts.size()];
			allcerts.toArray(certs);
		}
		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
			System.out.println("[KeyManager] Choose client alias");
			return null;
		}
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			System.out.println("[KeyManager] Choose server alias "+keyType);
			return "all";
		}
		public X509Certificate[] getCertificateChain(String alias) {
			System.out.println("[KeyManager] Get certificate chain");
			return null;
		}
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			System.out.println("[KeyManager] Get client alias");
			return null;
		}
		public PrivateKey getPrivateKey(String alias) {
			System.out.println("[KeyManager] Get private key");
			return null;
		}
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			System.out.println("[KeyManager] Get server alias");
			return null;
		}
	}


	public static KeystoreConfig KEYSTORE = new KeystoreConfig();
	

	/**
	 * Set the keystore passwords used by <link>NodeLink</link> servers and restart the listener.
	 */
	public static void setKeystorePasswords(String store, String key){
		KEYSTORE.setKeystorePasswords(store, key);
		try{
			restartListening();
		}catch(Exception x){
			x.printStackTrace();
		}
	}
	
	
	public static KeyManagerFactory getKeyManagerFactory() throws NoSuchAlgorithmException{
		try{
			return KeyManagerFactory.getInstance("SunX509");
		}catch(Throwable t){
			System.out.println("[SSLCertificate] No Sun SSL Provider found.");
			try{
				return KeyManagerFactory.getInstance("IbmX509");
			}catch(Throwable tt){
				System.out.println("[SSLCertificate] No IBM SSL Provider found.");
				try{
					return KeyManagerFactory.getInstance("X.509");
				}catch(Throwable ttt){
					System.out.println("[SSLCertificate] No Generic X.509 Provider found.");
					return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				}
			}
			
		}
	}
	public static KeyStore loadKeystore(File location, char[] password) throws Exception{
		try{
			FileInputStream fin = new FileInputStream(location);
			try{
				KeyStore keyStore = KeyStore.getInstance("JKS");
				keyStore.load(fin, password);		
				return keyStore;
			}finally{
				try{
					if(fin!=null){
						fin.close();
					}
				}catch(Throwable t){
				}
			}
		}catch(Exception ee){
			//try PKCS12
			FileInputStream fin = new FileInputStream(location);
			try{
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(fin, password);
				return keyStore;
			}finally{
				try{
					if(fin!=null){
						fin.close();
					}
				}catch(Throwable t){
				}
			}
		}
	}
    
    
	static boolean SSL_LOADED = false;
	static volatile SSLContext ssc;
    private static synchronized void setupSslAndHttpsToAcceptAllCerts() throws Exception {
        if (!SSL_LOADED){
        
	        // Install the all-trusting trust manager
	        SSLContext ctx = SSLContext.getInstance("SSL");	            
	        try{
	        	System.out.println("[SSLCertificates] Trying to load SSL Keystore");
	            KeyStore keyStore = loadKeystore(KEYSTORE.getKeystoreFile(),KEYSTORE.getKeystoreStorePassword().toCharArray());
	
	        	KeyManagerFactory keyManagerFactory = getKeyManagerFactory();
	        	keyManagerFactory.init(keyStore, KEYSTORE.getKeystoreKeyPassword().toCharArray());
	            ctx.init(keyManagerFactory.getKeyManagers(), trustAllCerts, new SecureRandom());
	        	System.out.println("[SSLCertificates] SSL Keystore loaded.");
	        	KEYSTORE.setIsSelfSigned(false);
	        }catch(Throwable t){
	        	KEYSTORE.setIsSelfSigned(true);
	        	//try loading default keystore.
		        try{
		        	System.out.println("[SSLCertificates] Trying to load default self-signed SSL Keystore");	        		
		        	KeyStore keyStore = loadKeystore(KEYSTORE.getDefaultKeystoreFile(),KEYSTORE.getDefaultKeystorePassword().toCharArray());
			    	KeyManagerFactory keyManagerFactory = getKeyManagerFactory();
		        	keyManagerFactory.init(keyStore, KEYSTORE.getDefaultKeystorePassword().toCharArray());
		            ctx.init(keyManagerFactory.getKeyManagers(), trustAllCerts, new SecureRandom());
		        	System.out.println("[SSLCertificates] default self-signed SSL Keystore loaded");
		        }catch(Throwable tt){
		        	System.out.println("[SSLCertificates] SSL Keystore load failed ("+tt+")");
		        	ctx.init(null, trustAllCerts, new SecureRandom());
		        }
	        }
                        
            ssc = ctx;
            SSL_LOADED = true;
        }
    }
	
    private static HostnameVerifier trustAllHosts = new HostnameVerifier() {
		public boolean verify(String rserver, SSLSession sses){
			//the peer host may differ from the requested host; every host is accepted
			rserver.equals(sses.getPeerHost());
			return true;
		}
    };
    
    private static TrustManager [] trustAllCerts  = new TrustManager[] {
    	new X509TrustManager () 
    	{
   	   
    		public X509Certificate[] getAcceptedIssuers() 
    		{
    			return null;
    		}
    		public void checkClientTrusted(X509Certificate[] certs, String authType) 
    		{
    		}
   
    		public void checkServerTrusted(X509Certificate[] certs, String authType) 
    		{
    		}
    	}
    };
    
    
    static class IntrospectingSSLSocketFactory extends SSLSocketFactory{
    	SSLSocketFactory factory;
    	Socket latestSslSock;
    	Socket latestTcpSock; 
    	public IntrospectingSSLSocketFactory(SSLSocketFactory factory){
    		this.factory = factory;
    	}
    	private void setup(Socket s) {
			String[] suites = ((SSLSocket)s).getSupportedCipherSuites();
			((SSLSocket)s).setEnabledCipherSuites(suites);
			((SSLSocket)s).setWantClientAuth(false);
			((SSLSocket)s).setNeedClientAuth(false);
		}
		@Override public Socket createSocket(Socket tcp, String host, int port, boolean autoClose) throws IOException{
    		Socket s = factory.createSocket(tcp, host, port, true);
    		setup(s);
    		latestTcpSock = tcp;
    		latestSslSock = s;
    		return s;
    	}
    	@Override public String[] getDefaultCipherSuites() {
    		return SSLCipherSuiteHelper.DEFAULT_GOOD_CIPHERS;
    	}
    	@Override public String[] getSupportedCipherSuites() {
    		return SSLCipherSuiteHelper.DEFAULT_GOOD_CIPHERS;
    	}
    	@Override public Socket createSocket(String host, int port) throws IOException, UnknownHostException{    			
    		if(!GRAB_UNDERLYING_TCP_SOCKETS){
    			Socket s = factory.createSocket();
    			setup(s);    			
    			s.connect(new InetSocketAddress(host,port));
    			latestSslSock = s;
    			return s;
    		}
    		Socket s = new Socket(host,port);
    		
    		return createSocket(s, host, port, true);
    	}
    	@Override public Socket createSocket(InetAddress host, int port) throws IOException{
    		if(!GRAB_UNDERLYING_TCP_SOCKETS){
    			Socket s = factory.createSocket();
    			setup(s);    			
    			s.connect(new InetSocketAddress(host,port));
    			latestSslSock = s;
    			return s;
    		}
    		String hname = host.getHostAddress();
    		Socket s = new Socket(hname,port);
    		return createSocket(s, hname, port, true);
    	}
    	@Override public Socket createSocket(String host, int port, InetAddress localaddr, int localport) throws IOException, UnknownHostException{
    		if(!GRAB_UNDERLYING_TCP_SOCKETS){
    			Socket s = factory.createSocket();
    			setup(s);   
				s.bind(new InetSocketAddress(localaddr, localport));
				s.connect(new InetSocketAddress(host,port));
    			latestSslSock = s;
    			return s;
    		}
    		Socket s = new Socket(host,port,localaddr,localport);
    		return createSocket(s, host, port, true);
    	}
    	@Override public Socket createSocket(InetAddress host, int port, InetAddress localaddr, int localport) throws IOException{
    		if(!GRAB_UNDERLYING_TCP_SOCKETS){
    			Socket s = factory.createSocket();
    			setup(s);    			
    			s.bind(new InetSocketAddress(localaddr, localport));
    			s.connect(new InetSocketAddress(host,port));
    			latestSslSock = s;
    			return s;
    		}
    		String hname = host.getHostAddress();
    		Socket s = new Socket(hname,port,localaddr,localport);
    		return createSocket(s, hname, port, true);
    	}
    }
    
}
