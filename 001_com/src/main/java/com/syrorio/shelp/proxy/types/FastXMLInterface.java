/*
 * Requires implementers to name the root element of their XML form.
 */
package com.syrorio.shelp.proxy.types;

public interface FastXMLInterface {

	public String getRootTag();

}
