package in.gov.selteza.gst.constants;

public class DscConstants {

	/** Names of the X.509 key usage bits, indexed like X509Certificate.getKeyUsage(). */
	public static final String[] KEY_USAGE = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

}
