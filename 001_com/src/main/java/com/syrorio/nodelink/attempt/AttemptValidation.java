package com.syrorio.nodelink.attempt;

import com.syrorio.nodelink.NodeLink;

/**
 * Checks a NodeLink that an attempt has made before it counts as a success; throwing rejects it.
 */
public interface AttemptValidation {

	void validate(String attemptName, NodeLink link) throws Exception;
}
