package com.syrorio.shelp.proxy.types;

// This tag is placed on alert objects that have a changing state and so need to be tracked by the app server
// this is for alerts such as flat line detectors and the like
public interface TrackedAlert
{
}
