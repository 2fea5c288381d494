package com.syrorio.nodelink;

/**
 * The out-of-band listener of a NodeLink: the same contract as NodeOutOfBandListener, under the name NodeLink's
 * users give it.
 */
public interface NodelinkOutOfBandListener extends NodeOutOfBandListener {
}
