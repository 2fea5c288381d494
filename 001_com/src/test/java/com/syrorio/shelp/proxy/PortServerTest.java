package com.syrorio.shelp.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.VersionUtil;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodeLinkFactoryServer;
import com.syrorio.nodelink.tcp.TcpEndpoint;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import utils.stream.StreamUtils;

public class PortServerTest {

	@Test(timeout = 60000)
	public void onePortServesHttpAndHandsNodeLinksToTheNode() throws Exception {
		ProxyServerStartupTest.copyServerHome(); // the web server's set-up reads the installer image from the server home
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Node server = new Node();
		final BlockingQueue<NodeLink> accepted = new ArrayBlockingQueue<NodeLink>(1);
		NodeLinkFactoryHandler handler = new NodeLinkFactoryHandler() {
			public void nodeLinkConnected(NodeLink link) {
				accepted.add(link);
			}
		};
		new NodeLinkFactoryServer(server, handler);
		PortServer ps = new PortServer(server, "127.0.0.1", port, handler, null);

		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/version").openConnection();
		assertEquals(200, http.getResponseCode());
		try (InputStream in = http.getInputStream()) {
			assertEquals(VersionUtil.getVersion(), new String(StreamUtils.readAll(in), "ISO-8859-1").trim());
		}
		try (Socket head = new Socket("127.0.0.1", port)) { // a HEAD request gets the headers only
			head.getOutputStream().write("HEAD /version HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
			String reply = new String(StreamUtils.readAll(head.getInputStream()), "ISO-8859-1");
			assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.endsWith("\r\n\r\n"));
		}

		Node me = new Node();
		Node them = new Node();
		me.setRemoteNodeAddress(them, new TcpEndpoint("127.0.0.1", port));
		NodeLink client = new NodeLink(me, them);
		client.getOutputStream().write(7);
		client.getOutputStream().flush();
		NodeLink link = accepted.poll(30, TimeUnit.SECONDS);
		assertNotNull(link);
		assertEquals(7, link.getInputStream().read());
		client.stop();
		ps.shutdown();
	}
}
