package com.syrorio.utils.authentication;

/** A group's RADIUS settings; the server, port, secret and protocol are server-wide. */
public class RadiusProperties {
}
