package com.syrorio.shelp.util;

import com.syrorio.BuildDateUtil;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkConversation;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Joins two parties of a session through the server's packet forwarding ("patching"): each party
 * opens a NodeLink to the server announced with the patch magic, and sends a patch request
 * (patch id, forwarding id, conversation, node to associate with, base or session patch). When
 * both requests with one patch id have arrived, the server forwards each side's packets carrying
 * the forwarding id to the other side and tells both on conversation [forwarding id] that the
 * forward is ready. A new NodeLink then runs straight between the two parties over those
 * transports.
 */
public class SHelpNodelinkPatcher {

	public static long READY_TIMEOUT = 60000;

	private final NodeLink link;

	private SHelpNodelinkPatcher(NodeLink link) {
		this.link = link;
	}

	/** Connects to the server and announces a patch connection (the server echoes the magic). */
	public static SHelpNodelinkPatcher establishConnection(String host, int port) throws Exception {
		NodeLink nl = SHelpNodelinkConnector.getConnection(host, port, null);
		nl.setFriendlyName("PatchShell");
		try {
			StreamUtils.writeLong(nl.getOutputStream(), BuildDateUtil.getPatchMagicBuildDate());
			nl.getOutputStream().flush();
			if (StreamUtils.readLong(nl.getInputStream()) != BuildDateUtil.getPatchMagicBuildDate()) {
				throw new IOException("Server does not appear to be a Helpdesk server or is an incompatible version");
			}
		} catch (IOException x) {
			nl.stop();
			throw x;
		}
		return new SHelpNodelinkPatcher(nl);
	}

	/**
	 * Sends a patch request on a link that has announced itself with the patch magic, and waits
	 * until the server says the forward is ready. linkToPatch is the link whose conversations
	 * will run over the forward (may be null); assocNode names the session the forward belongs to.
	 */
	public static void issuePatchRequestAndWait(NodeLink nl, long patchID, int fwdID, NodeLink linkToPatch, Node assocNode,
			boolean isBasePatch) throws Exception {
		Node home = nl.getMyNode();
		NodeLinkConversation ready = new NodeLinkConversation(fwdID);
		home.setConversationOpen(ready, System.currentTimeMillis() + READY_TIMEOUT);

		OutputStream out = nl.getOutputStream();
		StreamUtils.writeLong(out, patchID);
		StreamUtils.writeInt(out, fwdID);
		StreamUtils.writeInt(out, (linkToPatch != null ? linkToPatch : nl).getConversation());
		StreamUtils.writeStringUTF8(out, assocNode == null ? "" : assocNode.getUID());
		StreamUtils.writeBoolean(out, isBasePatch);
		out.flush();

		byte[] dat = home.nextPacketFromSpecific(ready, READY_TIMEOUT);
		home.setConversationClosed(ready);
		if (dat == null) throw new IOException("Server did not complete patch " + patchID + " (fwd " + fwdID + ")");
	}

	/**
	 * Patches this connection to the other party's one, and returns the NodeLink between the two.
	 * Both parties call this with the same patch id, each with the streams of their existing link
	 * to the other (used to tell each other their node names); the server side waits for the
	 * link, the client side makes it.
	 */
	public NodeLink finishPatch(boolean server, int patchID, NodeLinkStatusListener status, InputStream in, OutputStream out,
			Node assocNode, boolean isBasePatch) throws Exception {
		Node home = link.getMyNode();
		Node serverNode = link.getTargetNode();

		StreamUtils.writeStringUTF8(out, home.getUID());
		out.flush();
		Node peer = new Node();
		peer.setNewUID(StreamUtils.readStringUTF8(in));

		issuePatchRequestAndWait(link, patchID, patchID, null, assocNode, isBasePatch);

		// the server has dropped its end of our link; keep its transport for the forward
		link.clearNodeAndStop();
		home.importRemoteNodeAddress(home, serverNode, peer);
		home.useForwardingID(patchID);

		NodeLink nl = server ? new NodeLink(home) : new NodeLink(home, peer);
		if (status != null) nl.addLinkStatusListener(status);
		return nl;
	}
}
