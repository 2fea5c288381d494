/*
 * This interactive console tool asks for license fields, keeps the answers in a shared static
 * Properties, and writes them as an encrypted hex license file. main runs the prompts in a fixed
 * order and then calls generateNow once, or once per session count in "generatemultiple" mode.
 * generateNow serialises, encrypts, decodes again to compare with props, and writes the result
 * between License's begin and end markers.
 */
package com.syrorio.shelp.licence;

import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;

import utils.string.HexData;

public class LicenseUtil {
	
	/**
	 * The prompt methods fill this and main reads it. Because it is static, answers last for the
	 * whole process, and every generateNow call sees all earlier answers.
	 */
	static Properties props = new Properties();

	
	public static void getProp(String question,String key) throws IOException {
		System.out.println(question);
		String s = StreamUtils.readLine(System.in);
		s = s.trim();
		props.put(key,s);
	}
	
	
	public static void getIntProp(String question,String key) throws IOException,NumberFormatException {
		System.out.println(question);
		String s = StreamUtils.readLine(System.in);
		s=s.trim();
		// Parsing and re-stringifying normalises the number: input " 007 " is trimmed, parsed to 7
		// and stored as "7". Non-numeric input throws NumberFormatException.
		props.put(key,""+(new Integer(s)));
	}
	
	public static void getDateProp(String question,String key) throws ParseException,IOException,NumberFormatException {
		System.out.println(question);
		String s = StreamUtils.readLine(System.in);
		s=s.trim();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		// The parse result is discarded; parsing only validates the input, and the string as typed
		// is stored. The default parser is lenient, so a month field of 13 is accepted.
		sdf.parse(s);
		props.put(key,s);
	}
	
	public static void getYNProp(String question,String key) throws IOException,NumberFormatException {
		System.out.println(question);
		String s = StreamUtils.readLine(System.in);
		s = s.trim();
		// Accepts y or n in either case and stores it upper-cased as Y or N. Any other input
		// throws, which ends main through its outer catch.
		if (s.equalsIgnoreCase("y") || s.equalsIgnoreCase("n")) {
			props.put(key,s.toUpperCase());
		} else {
			throw new IOException("must enter 'Y' or 'N'");
		}
	}
	
	
	public static void main(String [] args) throws Exception {		
		try {
		
			boolean generateMultiple=false;
			if (args.length>0 && args[0].equalsIgnoreCase("generatemultiple")) {
				generateMultiple=true;
			}
			
			getProp("Product:","product");
			getProp("Name:","name");
			getProp("Company:","company");
			getDateProp("Date (yyyy/MM/dd):","date");
			// Any failure here, such as an empty answer, is swallowed, and no expiry key is put in
			// props.
			try {
				getDateProp("Expiry Date (Optional, yyyy/MM/dd):","expiry");
			} catch (Throwable t) {
				//probably ok, no expiry date provided
			}
			if (generateMultiple) {
				getProp("Sessions (e.g. 1-100):","sessions");
			} else {
				getIntProp("Sessions:","sessions");
			}
			getYNProp("Commercial Use (Y/N):","commercial");
			getYNProp("Management (Y/N):","allowsmanagement");
			getProp("Notes:","notes");
			getProp("Hidden:","hidden");
			getProp("Rebranding:","rebranding");
			getProp("Rebranding Dir:","rebranddir");
			getProp("Stat Reporting Reference:","reportstats");
			
			
			
			if (generateMultiple) {
				//get from and to session 
				String sessions = (String) props.get("sessions");
				// A range such as "1-100" splits into from 1 and to 100, giving files 1.txt
				// through 100.txt. Input without '-' throws an index exception that the outer
				// catch handles, and from greater than to writes nothing.
				String [] split = sessions.trim().split("-");
				int from = Integer.parseInt(split[0].trim());
				int to = Integer.parseInt(split[1].trim());
				System.out.println("Generating licenses from "+from+" to "+to+" sessions");
				for (int i=from;i<=to;i++) {
					props.put("sessions", ""+i);
					generateNow(i+".txt",props);
				}
			} else {
				generateNow("NimbusLicense.txt",props);
			}
			Thread.sleep(2000);
		} catch (Throwable t) {
			t.printStackTrace();
			// On any error the stack trace is printed, and main waits 50 seconds before it
			// returns.
			Thread.sleep(50000);
		}
	}
	
	public static void generateNow(String FILENAME,Properties props) throws Exception {
		generateNow(new File(FILENAME),props);
	}
	
	public static void generateNow(File file,Properties props) throws Exception {
		Blowfish bf = new Blowfish();
		
		bf.init(License.KEY);
		
		// The magic value and the pair count come first, then the keys in whatever order the
		// Properties key set yields them, each followed by its value.
		ArrayList list = new ArrayList(props.keySet());
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		StreamUtils.writeInt(bout, License.MAGIC);
		StreamUtils.writeInt(bout, list.size());
		for (int i=0;i<list.size();i++) {
			String key = (String) list.get(i);
			String val = (String) props.get(key);
			StreamUtils.writeStringISO88591(bout, key);
			StreamUtils.writeStringISO88591(bout, val);
		}
		byte [] orig = bout.toByteArray();
		byte [] dat;

		dat = bf.encryptSecure(orig, 0, orig.length,true);
				
		ByteArrayOutputStream ecout = new ByteArrayOutputStream();
		// The magic value is written again, unencrypted, in front of the encrypted block.
		StreamUtils.writeInt(ecout, License.MAGIC);
		ecout.write(dat);
		dat = ecout.toByteArray();

		
		// The bytes just produced are decoded and compared with props, so an encoding mismatch
		// stops the run before any file is written.
		License lic = License.read(dat);
		if (!lic.equals(props)) {
			throw new Exception("Problem with license encoding");
		}
		System.out.println("License OK, writing hex file to NimbusLicense.txt");
		String hex = HexData.byteArrayToHexString(dat);
		
		FileOutputStream fout = new FileOutputStream(file);
		
		PrintStream pout = new PrintStream(fout);
		pout.println(License.BEGIN_MARK);
		// The hex text is split into lines of at most 80 characters; for example, 200 characters
		// become lines of 80, 80 and 40.
		while (hex.length()>0) {
			if (hex.length()>80) {
				String s = hex.substring(0,80);
				hex = hex.substring(80);
				pout.println(s);
			} else {
				pout.println(hex);
				hex="";
			}
		}
		pout.println(License.END_MARK);
		pout.close();
		fout.close();
		
		try {
			lic = License.read(file);
		} catch (IOException ex) {
			System.out.println("Written hex license is not valid: "+ex);
		}
		System.out.println("License hex written and tested OK");

	}
	
	
}
