package com.vmware.vshield.vsm.secure;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecureRandomService extends Provider.Service {

	private static final
	String implementingClassName
			= "com.vmware.vshield.vsm.secure.SecureRandomEngine";

	private static final
	List<String> aliases = Collections.emptyList();

	/**
	 * The anonymous HashMap subclass needs its own serialVersionUID.
	 */
	private static final
	Map<String, String> attributes = new HashMap<String, String>() {
		private static final long serialVersionUID = 1637682706610220660L;
		{
			put("ImplementedIn", "Software");
		}
	};

    public SecureRandomService(Provider provider) {
		// This is registered under the name SHA1PRNG, but instances are SecureRandomEngine, which
		// is backed by a Hash DRBG.
		super(provider, "SecureRandom", "SHA1PRNG",
				implementingClassName, aliases, attributes);
        // Arguments: the service type, the name of the algorithm,
        // the name of the class implementing the service,
        // the list of aliases and the attribute values for this service.
    }
    
	/* (non-Javadoc)
	 * @see java.security.Provider.Service#newInstance(java.lang.Object)
	 */
	@Override
	public Object newInstance(Object constructorParameter)
			throws NoSuchAlgorithmException {
		// The constructor parameter is ignored. The engine is created directly, not looked up
		// through implementingClassName.
		return new SecureRandomEngine();
	}
	
}
