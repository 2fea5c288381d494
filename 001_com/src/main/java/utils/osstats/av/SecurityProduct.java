package utils.osstats.av;

/** An anti-virus or firewall product as the Windows Security Center reports it. */
public class SecurityProduct {

	public String name;
	boolean firewall;
	boolean active;
	boolean upToDate;

	public SecurityProduct(String name, boolean firewall, boolean active, boolean upToDate) {
		this.name = name;
		this.firewall = firewall;
		this.active = active;
		this.upToDate = upToDate;
	}

	public boolean isFirewall() { return firewall; }
	public boolean isActive() { return active; }
	public boolean isUpToDate() { return upToDate; }
}
