package utils.ostools;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class OSTest {

	@After
	public void restore() {
		OS.detect(System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));
	}

	@Test
	public void detectsThisMachine() {
		String name = System.getProperty("os.name").toLowerCase();
		assertEquals(name.startsWith("linux"), OS.isLinux());
		assertEquals(name.startsWith("windows"), OS.isWindows());
		assertEquals(name.startsWith("mac"), OS.isMacOS());
		if (OS.isLinux()) {
			String arch = System.getProperty("os.arch");
			int expected = arch.equals("amd64") || arch.equals("x86_64") ? OS.ARCH_X86_64 : arch.equals("aarch64") ? OS.ARCH_ARM64 : OS.linux_arch;
			assertEquals(expected, OS.linux_arch);
			assertEquals(2, OS.base_type);
		}
	}

	@Test
	public void windowsVariantsAreOrdered() {
		OS.detect("Windows XP", "5.1", "x86");
		assertTrue(OS.isWindows() && OS.isWindowsXpOr2003());
		assertFalse(OS.isWindowsVistaOrAbove());
		OS.detect("Windows 7", "6.1", "amd64");
		assertTrue(OS.isWindowsVistaOrAbove() && OS.isVariantWindows7OrAbove(OS.variant));
		assertFalse(OS.isWindows8OrAbove());
		OS.detect("Windows 10", "10.0", "amd64");
		assertTrue(OS.isWindows8OrAbove() && !OS.isWindowsXpOr2003());
		OS.detect("Windows NT (unknown)", "10.0", "amd64"); // an older runtime on a newer Windows
		assertTrue(OS.isWindows8OrAbove() && !OS.isWindowsPreXp());
		OS.detect("Mac OS X", "14.1", "aarch64");
		assertTrue(OS.isMacOS() && !OS.isWindows() && OS.base_type == 1);
	}
}
