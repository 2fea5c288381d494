package com.syrorio.sdesktop.util;

/**
 * Marker interface of the remote desktop's windows. It declares nothing.
 */
public interface GuiConstants
{
}
