/*
 * Decides whether a license is revoked by comparing its sessions, name, date and product
 * properties against a fixed list of entries, and sends an HTTP request for each entry that
 * matches. The single static method runs every entry in turn, each inside its own try block, and
 * combines the outcomes in one local flag. Entries do not stop at the first match, so a license
 * that fits several entries triggers several requests. An exception in one entry, from a property
 * comparison or from the network call, is swallowed and the remaining entries still run. The class
 * holds no fields, so calls share no state.
 */
package com.syrorio.shelp.licence;

import java.io.InputStream;
import java.net.URL;

/**
 * Its only member is static, so callers use it without creating an instance.
 */
public class LicenseRevoker {

	// Each block matches one revoked license and reports the match to the licensing server.
	public static boolean isRevoked(License license) {

		// Starts false and is only ever set to true, never reset, so the result is the OR of all
		// entries. With no match, or when every entry throws before reaching its assignment, the
		// method returns false.
		boolean revoked=false;
		// Each entry has its own try so that a failure in one entry is contained to it; with a
		// single try around all entries, one exception would skip every entry after it.
		try {
			// Locals declared inside a try block go out of scope at its closing brace, so every
			// entry declares and reads these properties again instead of sharing one lookup.
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			// The variable named email holds the product property; this first entry never compares
			// it, so any product value passes here.
			String email=license.getProperty("product");
			// Only sessions, name and date are tested in this entry. Each test is String.equals,
			// which is exact and case-sensitive with no trimming, so a sessions value of "01" does
			// not match "1". Because && stops at the first false test and sessions is tested
			// first, name and date are compared only when sessions matches; if a property came
			// back null, the equals call on it would throw and the catch would leave this entry
			// unmatched.
			if (license.getProperty("sessions").equals("1") && (name.equals("FIXERSDESK.EXAMPLE")) && (date.equals("2007/05/02"))) {
			    // The flag is set before the request is built and sent, so the license counts as
			    // revoked even when the network call fails; moving this after openStream would let
			    // a connection failure hide a match.
			    revoked=true;
			    // replaceAll turns every character outside A-Z, a-z and 0-9 into an underscore, so
			    // a value such as 12/34 is sent as 12_34 and each space in a name becomes _. The
			    // version parameter is a fixed literal and the time parameter is the current time
			    // in milliseconds, which makes each request URL differ from the last. The numeric
			    // suffix on the path is 0 here and counts up by one per entry in file order, so
			    // the path identifies which entry matched.
			    URL url=new URL("http://www.vendor.example/revoked_license_0?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    // openStream opens the connection and sends the request; a malformed URL or a
		    // connection failure throws, and the catch below swallows it.
		    InputStream in=url.openStream();
		    // The stream is closed without reading, so the response body is ignored and has no
		    // effect on the result.
		    in.close();
		 	}
		} catch (Exception ie) {};

// Entries from here on repeat the first one's steps; what changes is the sessions string, the
// name, the date, sometimes the product, and the path suffix.
try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Unlike the first entry, this one also requires the product property to equal the
			// given value, so four exact comparisons must all pass; sessions must be exactly "5".
			if (license.getProperty("sessions").equals("5") && (name.equals("Adam Brook")) && (date.equals("2010/04/18")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    // Sent under path suffix 1; the time value is taken when this URL is built, not
			    // when the method started.
			    URL url=new URL("http://www.vendor.example/revoked_license_1?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Requires sessions "1" plus exact name, date and product; reports under suffix 2.
			if (license.getProperty("sessions").equals("1") && (name.equals("Bernard Cole")) && (date.equals("2014/10/25")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_2?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1" with all four properties exact; a match reports under suffix 3.
			if (license.getProperty("sessions").equals("1") && (name.equals("Carlos Dunn")) && (date.equals("2012/02/02")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_3?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Same four-way test with sessions "1"; suffix 4 on a match.
			if (license.getProperty("sessions").equals("1") && (name.equals("Dean Ellis")) && (date.equals("2012/02/12")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_4?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions must be exactly "5" here; a match sends suffix 5.
			if (license.getProperty("sessions").equals("5") && (name.equals("Frank Gill")) && (date.equals("2013/03/05")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_5?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1", four exact comparisons, reporting under suffix 6.
			if (license.getProperty("sessions").equals("1") && (name.equals("Gordon Hale")) && (date.equals("2015/07/07")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_6?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; a match sets the flag and reports as suffix 7.
			if (license.getProperty("sessions").equals("1") && (name.equals("Harvey Irons")) && (date.equals("2011/03/24")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_7?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions must be the string "2"; a match reports as suffix 8.
			if (license.getProperty("sessions").equals("2") && (name.equals("Ingrid Jansen")) && (date.equals("2013/01/04")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_8?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Shares its name with the previous entry but needs sessions "7" and a different date,
			// so a license fits at most one of the two; reports as suffix 9.
			if (license.getProperty("sessions").equals("7") && (name.equals("Ingrid Jansen")) && (date.equals("2013/01/14")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_9?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1", four exact comparisons, suffix 10.
			if (license.getProperty("sessions").equals("1") && (name.equals("Jack Keller")) && (date.equals("2013/10/07")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_10?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "5"; a match reports under suffix 11.
			if (license.getProperty("sessions").equals("5") && (name.equals("Kevin Lowe")) && (date.equals("2013/04/07")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_11?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 12 on a match.
			if (license.getProperty("sessions").equals("1") && (name.equals("Leon Marsh")) && (date.equals("2011/10/24")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_12?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// The name must match character for character, spaces included, since equals does no
			// trimming or collapsing of whitespace; sessions "1", suffix 13.
			if (license.getProperty("sessions").equals("1") && (name.equals("Marco  Nunes")) && (date.equals("2010/12/01")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_13?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "7" with exact name, date and product; reports as suffix 14.
			if (license.getProperty("sessions").equals("7") && (name.equals("Ingrid Jansen")) && (date.equals("2013/01/14")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_14?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; a match reports as suffix 15.
			if (license.getProperty("sessions").equals("1") && (name.equals("Neil Oakes")) && (date.equals("2011/09/18")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_15?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Same name, sessions and product as the entry before, but a different date, so the
			// date comparison decides which of the two fires; suffix 16.
			if (license.getProperty("sessions").equals("1") && (name.equals("Neil Oakes")) && (date.equals("2011/11/18")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_16?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1" with four exact tests; suffix 17.
			if (license.getProperty("sessions").equals("1") && (name.equals("Oscar Pryce")) && (date.equals("2012/09/18")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_17?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; reports under suffix 18 when all four properties match.
			if (license.getProperty("sessions").equals("1") && (name.equals("Oscar Pryce")) && (date.equals("2012/09/18")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_18?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; a match reports as suffix 19.
			if (license.getProperty("sessions").equals("1") && (name.equals("Peter Quayle")) && (date.equals("2015/03/26")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_19?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 20.
			if (license.getProperty("sessions").equals("1") && (name.equals("Quentin Reed")) && (date.equals("2014/08/25")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_20?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Because equals is case-sensitive, the stored name must have exactly the letter case
			// written here; a capitalised form would not match. Sessions "1", suffix 21.
			if (license.getProperty("sessions").equals("1") && (name.equals("ruben stone")) && (date.equals("2012/07/09")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_21?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions must be "5"; a match reports as suffix 22.
			if (license.getProperty("sessions").equals("5") && (name.equals("Simon Thorne")) && (date.equals("2014/01/15")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_22?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "2"; suffix 23 on a match.
			if (license.getProperty("sessions").equals("2") && (name.equals("Trevor Upton")) && (date.equals("2013/12/02")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_23?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; reports as suffix 24.
			if (license.getProperty("sessions").equals("1") && (name.equals("Ulrich Vance")) && (date.equals("2011/01/30")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_24?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "2"; reports as suffix 25.
			if (license.getProperty("sessions").equals("2") && (name.equals("Victor Webb")) && (date.equals("2011/09/09")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_25?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Exact name match includes its internal whitespace and letter case as written;
			// sessions "1", suffix 26.
			if (license.getProperty("sessions").equals("1") && (name.equals("Walter  york")) && (date.equals("2010/10/02")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_26?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "5"; suffix 27.
			if (license.getProperty("sessions").equals("5") && (name.equals("Xavier Yates")) && (date.equals("2012/04/07")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_27?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions is compared as text, so it must be exactly "10"; a stored value of "10.0"
			// or " 10" would not match. Reports as suffix 28.
			if (license.getProperty("sessions").equals("10") && (name.equals("Yusuf Zane")) && (date.equals("2010/12/21")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_28?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 29.
			if (license.getProperty("sessions").equals("1") && (name.equals("Alan Archer")) && (date.equals("2012/07/14")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_29?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; reports under suffix 30.
			if (license.getProperty("sessions").equals("1") && (name.equals("Boris Banks")) && (date.equals("2011/12/06")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_30?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "3"; the hyphen and spaces in the name are replaced with underscores only
			// in the reported URL, while the comparison itself uses the raw name; suffix 31.
			if (license.getProperty("sessions").equals("3") && (name.equals("Pieter Vos AB-systems")) && (date.equals("2010/10/28")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_31?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 32.
			if (license.getProperty("sessions").equals("1") && (name.equals("Calvin Carter")) && (date.equals("2014/09/17")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_32?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "10"; reports as suffix 33.
			if (license.getProperty("sessions").equals("10") && (name.equals("Derek Dawson")) && (date.equals("2012/11/27")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_33?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "10"; reports as suffix 34.
			if (license.getProperty("sessions").equals("10") && (name.equals("Eli Easton")) && (date.equals("2012/07/30")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_34?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "10"; reports as suffix 35.
			if (license.getProperty("sessions").equals("10") && (name.equals("Felix Foster")) && (date.equals("2012/02/09")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_35?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 36.
			if (license.getProperty("sessions").equals("1") && (name.equals("Glen Garner")) && (date.equals("2011/09/20")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_36?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 37.
			if (license.getProperty("sessions").equals("1") && (name.equals("Hugo Hart")) && (date.equals("2012/08/30")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_37?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "5"; suffix 38.
			if (license.getProperty("sessions").equals("5") && (name.equals("Ivan Ingram")) && (date.equals("2012/05/03")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_38?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 39.
			if (license.getProperty("sessions").equals("1") && (name.equals("Jonas Judd")) && (date.equals("2013/05/22")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_39?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 40.
			if (license.getProperty("sessions").equals("1") && (name.equals("Kurt Kemp")) && (date.equals("2014/01/17")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_40?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "2"; suffix 41.
			if (license.getProperty("sessions").equals("2") && (name.equals("Lars Lind")) && (date.equals("2011/03/02")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_41?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 42.
			if (license.getProperty("sessions").equals("1") && (name.equals("Max Mercer")) && (date.equals("2010/11/02")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_42?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Like the first entry, this one tests only sessions, name and date, so the product
			// property is read but never compared and any product matches. Sessions must be the
			// string "10000". Reports as suffix 43.
			if (license.getProperty("sessions").equals("10000") && (name.equals("Nate Noble")) && (date.equals("2008/04/01"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_43?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Another three-property entry with no product test; sessions "1". Spaces in the name
			// become underscores in the URL. Reports as suffix 44.
			if (license.getProperty("sessions").equals("1") && (name.equals("QRS Field Services GmbH")) && (date.equals("2007/10/24"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_44?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "10000" and the product must equal a value different from the one the
			// preceding entries require, so a license with that other product never matches those
			// entries; suffix 45.
			if (license.getProperty("sessions").equals("10000") && (name.equals("Bright Orbit")) && (date.equals("2008/05/24")) && (email.equals("SimpleHelp"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_45?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "10000" with the same product value as the entry above; suffix 46.
			if (license.getProperty("sessions").equals("10000") && (name.equals("Otto Ogden")) && (date.equals("2009/02/17")) && (email.equals("SimpleHelp"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_46?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "10000", same product as the two entries before; suffix 47.
			if (license.getProperty("sessions").equals("10000") && (name.equals("Philip Pratt")) && (date.equals("2009/02/08")) && (email.equals("SimpleHelp"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_47?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1" with that same product value; suffix 48.
			if (license.getProperty("sessions").equals("1") && (name.equals("Rex Rowe")) && (date.equals("2009/03/25")) && (email.equals("SimpleHelp"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_48?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Back to the product value the earlier entries use; sessions "1", suffix 49.
			if (license.getProperty("sessions").equals("1") && (name.equals("Samir Sethi")) && (date.equals("2009/04/20")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_49?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Tests only sessions, name and date, with no product comparison, the same shape as
			// the first entry; sessions "1", suffix 50.
			if (license.getProperty("sessions").equals("1") && (name.equals("Tobias Tuck")) && (date.equals("2007/05/23"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_50?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1", four exact tests; suffix 51.
			if (license.getProperty("sessions").equals("1") && (name.equals("Umar Underhill")) && (date.equals("2014/07/14")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_51?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 52.
			if (license.getProperty("sessions").equals("1") && (name.equals("Vito Vargas")) && (date.equals("2013/10/14")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_52?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "5"; suffix 53.
			if (license.getProperty("sessions").equals("5") && (name.equals("Wade Wolfe")) && (date.equals("2013/03/20")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_53?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// The name must match with the exact lower case and spacing written here; sessions
			// "10", suffix 54.
			if (license.getProperty("sessions").equals("10") && (name.equals("hector  quinn")) && (date.equals("2010/09/20")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_54?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 55.
			if (license.getProperty("sessions").equals("1") && (name.equals("Abel Ashford")) && (date.equals("2011/08/18")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_55?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions must be exactly "25"; reports as suffix 56.
			if (license.getProperty("sessions").equals("25") && (name.equals("Boyd Bristow")) && (date.equals("2013/02/19")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_56?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 57.
			if (license.getProperty("sessions").equals("1") && (name.equals("Clive Cross")) && (date.equals("2011/06/06")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_57?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "3"; every space in the name becomes an underscore in the URL; suffix 58.
			if (license.getProperty("sessions").equals("3") && (name.equals("rui miguel sousa pereira")) && (date.equals("2013/09/27")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_58?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 59.
			if (license.getProperty("sessions").equals("1") && (name.equals("Dirk Doyle")) && (date.equals("2012/10/07")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_59?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 60.
			if (license.getProperty("sessions").equals("1") && (name.equals("Emil Everett")) && (date.equals("2012/05/11")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_60?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "10000" with a product test, unlike the other "10000" entry above that
			// skips the product; suffix 61.
			if (license.getProperty("sessions").equals("10000") && (name.equals("Floyd Fenwick")) && (date.equals("2010/10/27")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_61?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "2"; suffix 62.
			if (license.getProperty("sessions").equals("2") && (name.equals("Grant Gibbs")) && (date.equals("2013/08/14")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_62?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "3"; suffix 63.
			if (license.getProperty("sessions").equals("3") && (name.equals("Hal Hollis")) && (date.equals("2012/10/24")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_63?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "2"; suffix 64.
			if (license.getProperty("sessions").equals("2") && (name.equals("Ira Irwin")) && (date.equals("2012/12/04")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_64?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 65.
			if (license.getProperty("sessions").equals("1") && (name.equals("Joel Jarvis")) && (date.equals("2011/08/29")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_65?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 66.
			if (license.getProperty("sessions").equals("1") && (name.equals("Kirk Kimball")) && (date.equals("2012/03/19")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_66?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Requires a third product value that none of the earlier entries use; sessions "1",
			// suffix 67.
			if (license.getProperty("sessions").equals("1") && (name.equals("Meshline Group Q Co")) && (date.equals("2008/12/19")) && (email.equals("SimpleGateway"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_67?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Same name, date and sessions as the entry reporting suffix 47, but a different
			// product value, so one license can match at most one of the two; reports as suffix
			// 68.
			if (license.getProperty("sessions").equals("10000") && (name.equals("Philip Pratt")) && (date.equals("2009/02/08")) && (email.equals("SimpleGateway"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_68?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1" with the third product value; suffix 69.
			if (license.getProperty("sessions").equals("1") && (name.equals("Lyle Lambert")) && (date.equals("2009/09/16")) && (email.equals("SimpleGateway"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_69?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Identical to the entry before except for sessions "2", so the sessions string alone
			// decides which of the pair fires; suffix 70.
			if (license.getProperty("sessions").equals("2") && (name.equals("Lyle Lambert")) && (date.equals("2009/09/16")) && (email.equals("SimpleGateway"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_70?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "10000" with the third product value; suffix 71.
			if (license.getProperty("sessions").equals("10000") && (name.equals("Manoj Mehta")) && (date.equals("2009/05/14")) && (email.equals("SimpleGateway"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_71?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; the hyphen in the name is turned into an underscore only in the URL;
			// suffix 72.
			if (license.getProperty("sessions").equals("1") && (name.equals("Ned Nash-Orr")) && (date.equals("2010/04/16")) && (email.equals("SimpleGateway"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_72?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "2" with the third product value; suffix 73.
			if (license.getProperty("sessions").equals("2") && (name.equals("Omar Olsen")) && (date.equals("2010/04/02")) && (email.equals("SimpleGateway"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_73?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Product test returns to the value used by the earlier entries; sessions "1", suffix
			// 74.
			if (license.getProperty("sessions").equals("1") && (name.equals("Perry Platt")) && (date.equals("2010/05/26")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_74?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "5"; suffix 75.
			if (license.getProperty("sessions").equals("5") && (name.equals("Ross Radley")) && (date.equals("2010/06/28")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_75?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Same name, date and sessions as the entry reporting suffix 71, but requires the
			// second product value, so the product comparison picks between them; suffix 76.
			if (license.getProperty("sessions").equals("10000") && (name.equals("Manoj Mehta")) && (date.equals("2009/05/14")) && (email.equals("SimpleHelp"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_76?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "10000" with the second product value; suffix 77.
			if (license.getProperty("sessions").equals("10000") && (name.equals("Seth Sutton")) && (date.equals("2009/07/24")) && (email.equals("SimpleHelp"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_77?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// No trimming is applied, so the stored name must carry exactly the whitespace written
			// here, trailing space included; sessions "1", suffix 78.
			if (license.getProperty("sessions").equals("1") && (name.equals("Tony  Truman ")) && (date.equals("2014/10/17")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_78?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 79.
			if (license.getProperty("sessions").equals("1") && (name.equals("Uri Unwin")) && (date.equals("2009/07/13")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_79?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "3"; suffix 80.
			if (license.getProperty("sessions").equals("3") && (name.equals("Vern Vickers")) && (date.equals("2010/09/02")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_80?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// The comma, period and spaces in this name each become an underscore in the URL,
			// while the comparison needs the raw text exactly; sessions "1", suffix 81.
			if (license.getProperty("sessions").equals("1") && (name.equals("Dale Dorsey IV, PLC")) && (date.equals("2009/09/26")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_81?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "3"; suffix 82.
			if (license.getProperty("sessions").equals("3") && (name.equals("Wes Whitfield")) && (date.equals("2010/10/01")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_82?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 83.
			if (license.getProperty("sessions").equals("1") && (name.equals("Yann Young")) && (date.equals("2010/03/09")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_83?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Lower-case name, matched case-sensitively; sessions "1", suffix 84.
			if (license.getProperty("sessions").equals("1") && (name.equals("zach zimmer")) && (date.equals("2010/04/30")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_84?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "10000" with a product test; suffix 85.
			if (license.getProperty("sessions").equals("10000") && (name.equals("Alec Abbott")) && (date.equals("2010/12/03")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_85?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "1"; suffix 86.
			if (license.getProperty("sessions").equals("1") && (name.equals("Runa Holm")) && (date.equals("2011/03/03")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_86?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "5"; suffix 87.
			if (license.getProperty("sessions").equals("5") && (name.equals("BQX Networks")) && (date.equals("2010/12/23")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_87?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "3"; suffix 88.
			if (license.getProperty("sessions").equals("3") && (name.equals("Brent Boyle")) && (date.equals("2012/07/17")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_88?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// Sessions "3" with exact name, date and product; reports as suffix 89.
			if (license.getProperty("sessions").equals("3") && (name.equals("Brent Boyle")) && (date.equals("2012/07/17")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_89?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

try {
			String name=license.getProperty("name");
			String date=license.getProperty("date");
			String email=license.getProperty("product");
			// The last entry: sessions "1", suffix 90.
			if (license.getProperty("sessions").equals("1") && (name.equals("Cody Crane")) && (date.equals("2012/05/16")) && (email.equals("SimpleSuite"))) {
			    revoked=true;
			    URL url=new URL("http://www.vendor.example/revoked_license_90?name="+name.replaceAll("[^A-Za-z0-9]", "_")+"?date="+date.replaceAll("[^A-Za-z0-9]", "_")+"?version="+"4-3"+"?time="+System.currentTimeMillis());
		    InputStream in=url.openStream();
		    in.close();
		 	}
		} catch (Exception ie) {};

// By this point every entry has run and a request has been attempted for each match, so the caller
// gets the combined flag only after all network calls have finished or failed.
return revoked;
	}
}
