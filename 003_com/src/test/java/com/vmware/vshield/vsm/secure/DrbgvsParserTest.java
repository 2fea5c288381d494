package com.vmware.vshield.vsm.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DrbgvsParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** SHA-1 and SHA-512 without, SHA-256 with prediction resistance, 15 COUNTs each. */
	@Test
	public void runnerWritesTheReturnedBitsOfBouncyCastle() throws Exception {
		File request = new File(folder.getRoot(), "hash_drbg.req");
		try (InputStream in = getClass().getResourceAsStream("/drbg/hash_drbg.req")) {
			Files.copy(in, request.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		DrbgvsParser.main(new String[] { request.getPath() });

		String expected = new String(getClass().getResourceAsStream("/drbg/hash_drbg_bc.resp").readAllBytes());
		String actual = new String(Files.readAllBytes(new File(folder.getRoot(), "hash_drbg.resp").toPath()));
		assertEquals(90, actual.split("\n").length);
		assertEquals(expected, actual);
	}

	/** The primes of the first RSA KAT vector (RsaVerify), 1024 bits each. */
	private static final String P = "b59f51f03598fb37fc23c4e467bb4e4533cc8564a5c62bbd28d0d8328eba56aeaee458ba565052aadb6d83a83804eaeb679afaf730c4b3940f312e4c7cf619c2"
			+ "1d3de14e06dc77156e8ed5dc5b0755ecc118efcf3c88a9d5c59f768f7532193695162369d53b3d20439e2b72e54b569a0d61872632f0b74c01766458ae6ae89d";
	private static final String Q = "e7dadc84ae6689dab62e5c1accc79864a90006f5302d7201a5708f2e0835f09d18b8005854acd9b8337dc2e8752fc808f4ea8986c70a448442d3e3c8393a36d2"
			+ "ee31c3b24d1b1c043d71f60ab23b45f4d1c3ae25f73ec18784a9a5a16e0474afb89a3eba39c15f9343b2213e4b3d9f9e4a3d5a57706e52ddefc22e47e1a5132b";

	private static final String B33_HEADER = "[PrimeMethod = Probable Random Primes]\n[mod = 2048]\n"
			+ "[Table for M-R Test = C.3]\n";

	private static String b33Vector(String e, String result) {
		return "e = " + e + "\nprandom = " + P + "\nqrandom = " + Q
				+ "\nResult = " + result + "\n";
	}

	private static void runB33(String input) throws Exception {
		new DrbgvsParser().parseRsa2B33Test(new BufferedReader(new StringReader(input)),
				new BufferedWriter(new StringWriter()));
	}

	/** A bare "P" or "F" result is accepted; a result that key generation contradicts throws. */
	@Test
	public void rsaB33ResultsAreChecked() throws Exception {
		runB33(B33_HEADER + b33Vector("37a7f1", "P") + b33Vector("03", "F (e too small)"));

		assertThrows(RuntimeException.class, () -> runB33(B33_HEADER + b33Vector("37a7f1", "F")));
	}

	/** Hex digits are read in either case. */
	@Test
	public void rsaB33ReadsUpperCaseHex() throws Exception {
		runB33(B33_HEADER + b33Vector("37A7F1", "P"));
	}
}
