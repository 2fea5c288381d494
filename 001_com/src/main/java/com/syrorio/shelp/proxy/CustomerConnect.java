package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.nodelink.NodeLink;

/** A waiting customer's link and the secure channel on it, handed to the technician who takes it. */
public class CustomerConnect {

	public NodeLink nodelink;
	public BCUtil bcutil;

	public CustomerConnect(NodeLink nodelink, BCUtil bcutil) {
		this.nodelink = nodelink;
		this.bcutil = bcutil;
	}
}
