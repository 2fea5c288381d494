package com.syrorio.shelp.proxy.types.filters;

import utils.message.Message;

/** A filter over the remote-access machines a technician or group may see. */
public class MachineFilter extends Filter {

	public MachineFilter() {
	}

	public MachineFilter(boolean show, String field, int mode, String value) {
		super(show, field, mode, value);
	}

	protected String getElementName() {
		return "MachineFilter";
	}

	public static Message toMessage(MachineFilter[] filters) {
		Message m = new Message(1);
		m.append(filters.length);
		for (MachineFilter f : filters) m.append(f.toMessage());
		return m;
	}

	public static MachineFilter[] filtersFromMessage(Message m) {
		MachineFilter[] filters = new MachineFilter[m.getNextInt()];
		for (int i = 0; i < filters.length; i++) {
			filters[i] = new MachineFilter();
			filters[i].fromMessage(m.getNextMessage());
		}
		return filters;
	}
}
