/*
 * Holds a decoded license as a Properties map and offers typed accessors with defaults over its
 * keys. Instances come only from the static read methods. These cut text down to the hex between
 * the begin and end marks, turn it into bytes and check the magic number. They then decrypt with
 * Blowfish, falling back to an older scheme checked against a CRC32 table, parse key/value pairs,
 * and reject the result if revoked or expired. The raw bytes kept along the way feed
 * getRecoveryHash, and most accessors return fixed defaults instead of throwing.
 */
package com.syrorio.shelp.licence;

import bcutil.BCUtil;

import com.syrorio.BuildDate;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.crc.CRC32;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import utils.string.HexData;

public class License extends Properties 
{		
	
	public static final int FREE_ATTENDEES_FACTOR = 3; // how many free chat attendees per session license
	/**
	 * Resolved once at class load: 40 alert rules per session when OemBranding.OEM_IS_SH is true,
	 * otherwise 50.
	 */
	public static final int ALERTS_LICENSE_FACTOR = (OemBranding.OEM_IS_SH?40:50); // how many alerts rules to allow per sessions in license
	
	public static final int SESSIONS_REQUIRED_FOR_CONDENSER = 20;
	
	
	 // -------------------------------------
	
	public static final String NAME = "name";
	public static final String COMPANY = "company"; 
	public static final String DATE = "date"; 
	public static final String SESSIONS = "sessions"; 
	public static final String COMMERCIALUSE = "commercial"; 
	public static final String EMAIL = "email";
	public static final String EXPIRY = "expiry";
	public static final String NOTES = "notes";
	public static final String HIDDEN = "hidden";
	public static final String REBRANDING = "rebranding";
	public static final String REBRANDDIR = "rebranddir";


	public static final String PRODUCT = "product";
	public static final String TYPE = "type"; // "own use", "shared use", "hosted resale"
	public static final String REMOTEMACHINES = "remotemachines"; // how many remote machines to allow
	public static final String DEMOATTENDEES = "demoattendees"; // how many demo attendee machines to allow in total

	public static final String REPORTSTATS = "reportstats";
	public static final String MONITORONLY = "monitoronly"; 
	public static final String SECURE_RANDOM = "secrandom";

	public static final String ALLOWSMANAGEMENT = "allowsmanagement";
	
	
	// ---------------------------------------------------------------------------------------------

	
	public byte[] rawLicenseUnencData;
	/**
	 * read(byte[]) stores the whole decrypted payload, magic and entry count included, in the
	 * unencrypted array. Only read(File) fills this array, with the hex-decoded bytes before
	 * decryption.
	 */
	public byte[] rawLicenseEncData;
	
	public void setLicenseRawEncData(byte[] dat)
	{
		rawLicenseEncData = (byte[])dat.clone();
	}
	
	public void setLicenseRawUnencData(byte[] dat)
	{
		rawLicenseUnencData = (byte[])dat.clone();		
	}
	
	
	byte[] recoveryHash;
	/**
	 * Hashes the decrypted bytes followed by the encrypted bytes, so swapping the order changes
	 * the hash. Both arrays must already be set, and among the readers here only read(File) sets
	 * the encrypted one. The cached result is not cleared if a setter runs again.
	 */
	public byte[] getRecoveryHash()
	{
		if(recoveryHash != null) return recoveryHash;
		
		byte[] dat = new byte[rawLicenseUnencData.length+rawLicenseEncData.length];
		
		System.arraycopy(rawLicenseUnencData,0,dat,0,rawLicenseUnencData.length);
		System.arraycopy(rawLicenseEncData,0,dat,rawLicenseUnencData.length,rawLicenseEncData.length);
		
		
		System.out.println("[LicenseConfig] Generating recovery hash");
		
		recoveryHash = BCUtil.getSha256Sha3HashOf(dat);
		
		return recoveryHash;
	}
	
			
	// ------------	

 
	// match against CRC32 of licenses in the older (original) licensing scheme
	
	private static final int allowable[] = new int[] {1162960626,-1155300652,1797658525,420632310,1612630630,499577426,
			-1755515147,-538148681,1657647667};

	
	private License()
	{
		
	}
	
	
	public String toString()
	{		
		StringBuffer sb = new StringBuffer();
		
		// The suite is checked first, then the gateway, and anything else, including an
		// unrecognised product, is headed as plain SimpleHelp.
		if(this.isSimpleSuite()) sb.append("SimpleHelp(+SG) License Details\n");
		else if(this.isSimpleGateway()) sb.append("SimpleGateway License Details\n");
		else sb.append("SimpleHelp License Details\n");
		
		sb.append("Name: "+get("name")+"\n");
		sb.append("Company: "+get("company")+"\n");
		sb.append("Sessions: "+get("sessions")+"\n");
		sb.append("Date: "+get("date")+"\n");	
		
		if(get(TYPE) != null)
		{			
			sb.append("Type: "+get(License.TYPE)+"\n");
		}
		
		if(get(REMOTEMACHINES) != null) sb.append("Remote Machines: "+get(REMOTEMACHINES)+"\n");
		if(get(REPORTSTATS) != null) sb.append("Report Stats: "+get(REPORTSTATS)+"\n");
		if(get(DEMOATTENDEES) != null) sb.append("Presentation Attendees: "+get(DEMOATTENDEES)+"\n");


		try
		{
			if(get(COMMERCIALUSE) != null) sb.append("Commercial Use: "+get(COMMERCIALUSE)+"\n");
		}
		catch(Throwable t)
		{
			
		}
		
		try
		{
			if(get(NOTES) != null) sb.append("Notes: "+get(NOTES)+"\n");
		}
		catch(Throwable t)
		{
			
		}
		
		try
		{
			if(get(MONITORONLY) != null) sb.append("Monitoring Only: "+get(MONITORONLY)+"\n");
		}
		catch(Throwable t)
		{
			
		}
		
		
		try
		{
			if(get(ALLOWSMANAGEMENT) != null) sb.append("Allows Management: "+get(ALLOWSMANAGEMENT)+"\n");
		}
		catch(Throwable t)
		{
			
		}
		
		
		// expiry 
		
		try
		{
			if(get(EXPIRY) != null) sb.append("Expiry Date: "+get(EXPIRY)+"\n");
		}
		catch(Throwable t)
		{
			
		}
		
		try
		{
			if(get(REBRANDING) != null && get(REBRANDING).toString().trim().length() > 0) sb.append("Rebranding: "+get(REBRANDING)+"\n");
		}
		catch(Throwable t)
		{
			
		}

		try
		{
			if(get(REBRANDDIR) != null && get(REBRANDDIR).toString().trim().length() > 0) sb.append("Rebranding Dir: "+get(REBRANDDIR)+"\n");
		}
		catch(Throwable t)
		{
			
		}
		
		
		try
		{
			if(get(PRODUCT) != null && get(PRODUCT).toString().trim().length() > 0) sb.append("Product: "+get(PRODUCT)+"\n");
		}
		catch(Throwable t)
		{
			
		}
		
		
		try
		{
			// Converts hex length to bits: 64 hex characters give 32 bytes, or 256 bits, and
			// integer division drops an odd character. When secrandom is missing, calling toString
			// on null throws and the line is left out.
			sb.append("SecRandom: "+(8*((get("secrandom").toString().length()/2)))+" bits\n");   // hex chars => bytes => bits
		}
		catch(Throwable t)
		{
			
		}

		
		return sb.toString();
	}

	public boolean allowsManagement()
	{
		try
		{
			// parseBoolean is true only for "true" in any case, so "yes" or "1" count as false.
			if(get(ALLOWSMANAGEMENT) == null || get(ALLOWSMANAGEMENT).toString().length() <= 0) return false;
			else return Boolean.parseBoolean(get(ALLOWSMANAGEMENT).toString());
		}
		catch(Throwable t)
		{
			return false;
		}
	}
	
	
	// --------
	
	public boolean isMonitoringOnly()
	{
		try
		{
			if(get(MONITORONLY) == null || get(MONITORONLY).toString().length() <= 0) return false;
			else return true;
		}
		catch(Throwable t)
		{
			return false;
		}
	}
	
	
	public boolean isRebranded()
	{
		try
		{
			// Like isMonitoringOnly, any non-empty value counts, even "false". The check does not
			// trim, so a value of spaces counts as rebranded, yet toString, which trims, prints no
			// line for it.
			if(get(REBRANDING) == null || get(REBRANDING).toString().length() <= 0) return false;
			else return true;
		}
		catch(Throwable t)
		{
			return false;
		}
	}
	
	public String getRebrandingDir()
	{
		try
		{
			// A value of only spaces passes this check and comes back as an empty string after
			// trimming, not null.
			if(get(REBRANDDIR) == null || get(REBRANDDIR).toString().length() <= 0) return null;
			else return get(REBRANDDIR).toString().trim();
		}
		catch(Throwable t)
		{
			return null;
		}
	}
	
	
	// can be own use, shared use or hosted resale (own use is the default)
	public boolean isTypeOwn()
	{
		try
		{
			// A missing type counts as own use. Otherwise each check trims and ignores case, and
			// an unknown value matches none of the three. The product checks below work the same
			// way, with plain SimpleHelp as the default.
			if(get(TYPE) == null || get(TYPE).toString().length() <= 0) return true;
			else return get(TYPE).toString().trim().equalsIgnoreCase("own use");
		}
		catch(Throwable t)
		{
			return true;
		}
	}
	public boolean isTypeShared()
	{
		try
		{
			if(get(TYPE) == null || get(TYPE).toString().length() <= 0) return false;
			else return get(TYPE).toString().trim().equalsIgnoreCase("shared use");
		}
		catch(Throwable t)
		{
			return false;
		}
	}
	public boolean isTypeHostedResale()
	{
		try
		{
			if(get(TYPE) == null || get(TYPE).toString().length() <= 0) return false;
			else return get(TYPE).toString().trim().equalsIgnoreCase("hosted resale");
		}
		catch(Throwable t)
		{
			return false;
		}
	}
	
	
	// can be SimpleHelp Suite, Gateway, or just SimpleHelp (default)
	public boolean isSimpleSuite()
	{
		try
		{
			if(get(PRODUCT) == null || get(PRODUCT).toString().length() <= 0) return false;
			else return get(PRODUCT).toString().trim().equalsIgnoreCase("simplesuite");
		}
		catch(Throwable t)
		{
			return false;
		}
	}

	public boolean isSimpleHelp()
	{
		try
		{
			if(get(PRODUCT) == null || get(PRODUCT).toString().length() <= 0) return true;
			else return get(PRODUCT).toString().trim().equalsIgnoreCase("simplehelp");
		}
		catch(Throwable t)
		{
			return true;
		}
	}

	public boolean isSimpleGateway()
	{
		try
		{
			if(get(PRODUCT) == null || get(PRODUCT).toString().length() <= 0) return false;
			else return get(PRODUCT).toString().trim().equalsIgnoreCase("simplegateway");
		}
		catch(Throwable t)
		{
			return false;
		}
	}

	// --------
	
	
	public int getSessions() throws java.lang.NumberFormatException
	{
		// parseInt throws NumberFormatException for a missing key as well as for untrimmed or
		// non-numeric text such as " 10".
		return Integer.parseInt((String)get("sessions"));
	}
	
		
	/**
	 * Must be the first int both of the hex-decoded bytes and of the decrypted payload.
	 */
	static int MAGIC = 18672734;

	static String KEY = "LICENSE_KEY_PLACEHOLDER";
	static String BEGIN_MARK = "::SIMPLEHELP_LICENSE_BEGIN::";
	static String END_MARK = "::SIMPLEHELP_LICENSE_END::";
	

	public static byte[] getBytesFromHex(String s) throws IOException
	{
		// Uppercasing lets lowercase hex digits through the filter below; the marks are already
		// uppercase, so they still match.
		s = s.toUpperCase();
		
		// only get licence if file has the begin and end marks 
		
		int begin = s.lastIndexOf(BEGIN_MARK);
		// The last occurrence of each mark is used. If the last end mark comes before the last
		// begin mark, substring throws StringIndexOutOfBoundsException rather than IOException.
		int end = s.lastIndexOf(END_MARK);
	
		if(begin == -1 || end == -1) throw new IOException("Not a SimpleHelp license file");
		
		s = s.substring(begin+BEGIN_MARK.length(),end);

		// remove all non hex data between the marks (e.g. line wrapping)
		
		StringBuffer sb = new StringBuffer();
		
		char[] chars = s.toCharArray();
		for(int i=0; i<chars.length; i++)
		{
			// Keeps only 0-9 and A-F, so "0a 1B" followed by a newline becomes "0A1B".
			if((chars[i] >= '0' && chars[i] <= '9') || (chars[i] >= 'A' && chars[i] <= 'F')) 
			{
				sb.append(chars[i]);
			}
		}
		 
		 
		return HexData.hexStringToByteArray(sb.toString());
		
		
	} 
	
	
	public static License read(File f) throws IOException
	{
		FileInputStream fin = new FileInputStream(f);
		
		String hex = StreamUtils.readAllAsStringISO88951(fin);
		
		fin.close();
		
		byte[] orig = getBytesFromHex(hex);
		
		License tmp = read(orig);

		// Keeps the still-encrypted bytes for getRecoveryHash; readAny and read(String) skip this
		// step.
		tmp.setLicenseRawEncData(orig);
		
		return tmp;
	}
	
	

	
	public static License readAny(File f) throws IOException
	{
		FileInputStream fin = new FileInputStream(f);
		
		String hex = StreamUtils.readAllAsStringISO88951(fin);
		
		fin.close();
		
		byte[] orig = getBytesFromHex(hex);
		
		return read(orig);
	}


	public static License read(String hex) throws IOException
	{
		
		byte[] orig = getBytesFromHex(hex);
		
		return read(orig);
	}
	
	public static class RevokedException extends IOException
	{

		public RevokedException(String message) {
			super(message);
		}
		  
	}
	
	
	public static class ExpiredException extends IOException
	{
		public ExpiredException(String message) {
			super(message);
		}
	}

	
	public static License read(byte[] orig) throws IOException
	{		
		byte[] dat;
		ByteArrayInputStream in = new ByteArrayInputStream(orig);
		
		int magic = StreamUtils.readInt(in);	
		if(magic != MAGIC) throw new IOException("Not a SimpleHelp license file");
		
		dat = StreamUtils.readAll(in);
		
		Blowfish bf = new Blowfish();

		try {
			bf.init(KEY);
		
			// If decryptSecure throws, dat is never reassigned, so the fallback decrypts the same
			// ciphertext with the older method.
			dat = bf.decryptSecure(dat,0,true);
			
		}
		catch(Throwable t)
		{
			// try again this as may be old license type 
			
			try
			{
				bf.init(KEY);
				dat = bf.decryptOld(dat,0);	
			
				// An old-format payload passes only if the CRC32 of the whole decrypted payload is
				// one of the values in allowable. Any failure in this block becomes the same
				// generic IOException.
				CRC32 crc = new CRC32();
				crc.add(dat);
	
				int crc32 = crc.getVal32();
	
				boolean allowed = false;
				
				for(int i=0; i<allowable.length; i++)
				{
					if(crc32 == allowable[i]) allowed = true;
				}			
	
	
				if(!allowed) throw new IOException("Not a SimpleHelp license file");
			}
			catch(Throwable tt)
			{
				throw new IOException("Not a SimpleHelp license file");
			}
			
		}

		
		ByteArrayInputStream bin = new ByteArrayInputStream(dat);
		 
		// The decrypted payload must start with MAGIC, followed by an int count and that many
		// key/value strings, each read with a one-million limit.
		magic = StreamUtils.readInt(bin);	
		if(magic != MAGIC) throw new IOException("Not a SimpleHelp license file");
		
		try
		{
			License lic = new License();
			lic.setLicenseRawUnencData(dat);
					
			int len = StreamUtils.readInt(bin);
				
			for(int i=0; i<len; i++)
			{
				String key = StreamUtils.readNStringISO88591(bin,1000*1000);
				String val = StreamUtils.readNStringISO88591(bin,1000*1000);
					
				lic.setProperty(key,val);
			}
			
			// now check if has been revoked since 

			boolean revoked = LicenseRevoker.isRevoked(lic);				
			if(revoked) throw new RevokedException("License is revoked.");
			
			if(lic.isExpired()) throw new ExpiredException("License expired on "+lic.getProperty(EXPIRY)+".");
			
				
			return lic;
		}
		catch(ExpiredException e)
		{
			// This catch must come before the IOException one, since ExpiredException is its
			// subclass. It adds an "Invalid license: " prefix but keeps the type, so callers can
			// still tell expiry apart.
			System.out.println(e.getMessage());
			throw new ExpiredException("Invalid license: "+e.getMessage());
		}
		catch(IOException e)
		{
			// Every other IOException, RevokedException included, is rewrapped as a plain
			// IOException, so callers lose the revoked type. Unchecked exceptions pass through.
			System.out.println(e.getMessage());
			
			throw new IOException("Invalid license: "+e.getMessage());
		}
	}
	
	// has this build been made within 12 months of the license issue date

	public boolean builtWithin12Months()
	{
		
		try
		{
			String s = getProperty(DATE);
			
			// The stored yyyy/MM/dd date is reformatted to yyyyMMdd so it can be compared with
			// BuildDate.YMD as an integer.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			Date issuedOn = sdf.parse(s);
			
			sdf = new SimpleDateFormat("yyyyMMdd");
			
			String proper = sdf.format(issuedOn);
			
			int issued = Integer.parseInt(proper);			
			int build = Integer.parseInt(BuildDate.YMD);
			
			// Issued 20200315 with build 20210315 gives 10000 and passes; build 20210316 gives
			// 10001 and fails. A build before the issue date gives a negative difference and
			// passes. A missing or unparseable date returns false from the catch.
			if((build - issued) <= 10000) 
			{
				return true;  
			}
			else 
			{
				return false;
			}
			
			
		} catch(Throwable t)
		{
			System.out.println(t.getMessage());
			return false;
		}
		
		
	}
	
	public boolean builtWithin12MonthsOf(String yyyyMMddBuildDate)
	{
		
		try
		{
			String s = getProperty(License.DATE);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			Date issuedOn = sdf.parse(s);
			
			sdf = new SimpleDateFormat("yyyyMMdd");
			
			String proper = sdf.format(issuedOn);
			
			int issued = Integer.parseInt(proper);			
			int build = Integer.parseInt(yyyyMMddBuildDate);
			
			if((build - issued) <= 10000) 
			{
				return true;  
			}
			else 
			{
				return false;
			}
			
			
		} catch(Throwable t)
		{
			System.out.println(t.getMessage());
			return false;
		}
		
		
	}
	

	
	// --------------

	public String getResellerRef()
	{
		return getReportStatsRef();
	}
	
	public boolean mustReportStats()
	{
		return false;
	}
	
	
	public String getReportStatsRef()
	{
		try
		{
			String s = getProperty(License.REPORTSTATS);
			
			if(s == null) return null;
			
			if(s.trim().length() == 0) return null;
			
			return s;
		}
		catch(Throwable e)
		{
			return null;
		}
		
	}
	
	
	public int getRemoteMachines()
	{
		try
		{
			String s = getProperty(License.REMOTEMACHINES);
			
			// Gives 10000 machines when the value is missing, blank or not a plain integer,
			// including untrimmed text like " 5".
			if(s == null || s.trim().length() == 0) return 10000;
			
			return Integer.parseInt(s);
		}
		catch(Throwable e)
		{
			return 10000;
		}
	}
	
	public int getDemoAttendees()
	{
		try
		{
			String s = getProperty(License.DEMOATTENDEES);
			
			// The default is three attendees per session, so 10 sessions give 30. If sessions is
			// unparseable, the getSessions call in the catch throws out of this method.
			if(s == null || s.trim().length() == 0) return getSessions()*FREE_ATTENDEES_FACTOR;
			
			return Integer.parseInt(s);
		}
		catch(Throwable e)
		{
			return getSessions()*FREE_ATTENDEES_FACTOR;
		}
	}
	
	public long getCreationDate() 
	{
		try
		{
			String s = getProperty(License.DATE);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			// Parsed as midnight at the start of that day in the default time zone.
			Date expireson = sdf.parse(s);
				
			long expiresOn = expireson.getTime();
			
			return expiresOn;
		}
		catch(Throwable e) 
		{ 
			return System.currentTimeMillis();
		}
		
	}
	
	// get time that this license builds are valid to (until) 
	
	public long getExpiryDate() 
	{
		try
		{
			String s = getProperty(License.EXPIRY);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			Date expireson = sdf.parse(s);
				
			long expiresOn = expireson.getTime();
			
			return expiresOn;
		}
		catch(Throwable e) 
		{ 
			// Long.MAX_VALUE marks no usable expiry, which isExpired treats as never expiring and
			// isTrial as not a trial.
			return Long.MAX_VALUE;
		}
		
	}
	
	// expects yyyyMMdd-HHmmss format
	public long getBuildDate()
	{
		try
		{
			String build = BuildDate.YMD+"-"+BuildDate.HMS;
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
			long buildTime = sdf.parse(build).getTime();
			
			
			return buildTime;			
		}
		catch(Throwable e)
		{
			return Long.MAX_VALUE;
		}
	}
	
	
	public boolean isExpired()
	{
		long exp = getExpiryDate();
		
		// The expiry time is midnight at the start of the expiry day, so the license already
		// counts as expired during that day. An unparseable build date gives Long.MAX_VALUE, which
		// exceeds any real expiry. Without an expiry both sides are Long.MAX_VALUE and the result
		// is false.
		if(getBuildDate() > exp) return true;
		if(System.currentTimeMillis() > exp) return true;
		
		return false;
	}
	
	public boolean isTrial()
	{
		if(getExpiryDate() != Long.MAX_VALUE) return true;
		else return false;		
	}

}
