package com.syrorio.sdesktop.interfaces;

/**
 * Marker interface shared by the remote desktop's controllers and servers. It declares nothing.
 */
public interface GC
{
}
