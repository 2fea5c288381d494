package com.syrorio.nodelink;

/**
 * Connects the contained datagram datapaths together
 */
public interface Transport {
	/**
	 * This overload addresses only the endpoint; the overload below also names the far node.
	 */
	public void sendPacketTo(Node me, Endpoint transport, byte[] bytes, boolean reliable) throws Exception;
	/**
	 * This is primarily for virtual channelling
	 * This mechanism effectively allows additional channels (for you own uses) to be routed through internally
	 * @param me
	 * @param them
	 * @param transport
	 * @param bytes
	 * @param reliable
	 * @throws Exception
	 */
	public void sendPacketTo(Node me, Node them, Endpoint transport, byte[] bytes, boolean reliable) throws Exception;
	public void ensureAcceptingOn(Endpoint type) throws Exception;

	public void cleanupAllConnections() throws Exception;
	public void cleanupAllConnectionsTo(Node them) throws Exception;
	public String getHumanReadableTransportIdentifierFor(Node them) throws Exception;

	/**
	 * Dropping stays in effect until stopDroppingAllPackets is called.
	 */
	public void dropAllPackets();
	public void stopDroppingAllPackets();
	public void setMyNode(Node me, Endpoint tp);
	public void swapTargetsWith(Node target, Transport ts, Endpoint tsTransport, Node tsTarget);
	public void copyTransportData(Node me, Node target, Endpoint tp);

	/**
	 * Sends all queued packets to another transport
	 * @param otherTransport
	 * @param them
	 * @param tp
	 */
	public void forwardAllPacketsTo(Transport otherTransport, Node them, Endpoint tp) throws Exception;
}
