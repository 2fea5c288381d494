package com.syrorio.shelp.proxy.types.filters;

/** A filter over the waiting support customers a technician or group may see. */
public class CustomerFilter extends Filter {

	public CustomerFilter() {
	}

	public CustomerFilter(boolean show, String field, int mode, String value) {
		super(show, field, mode, value);
	}

	protected String getElementName() {
		return "CustomerFilter";
	}
}
