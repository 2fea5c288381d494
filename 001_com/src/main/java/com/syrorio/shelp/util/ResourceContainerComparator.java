package com.syrorio.shelp.util;

import com.syrorio.shelp.proxy.types.ResourceContainer;

import java.util.Comparator;

/**
 * Orders resource containers (alerts and the like) by serialisation id, so that the server and a
 * service walk a registry in the same order (for example when hashing it).
 */
public class ResourceContainerComparator implements Comparator<ResourceContainer> {

	public int compare(ResourceContainer a, ResourceContainer b) {
		return a.getSerialisationID().compareTo(b.getSerialisationID());
	}
}
