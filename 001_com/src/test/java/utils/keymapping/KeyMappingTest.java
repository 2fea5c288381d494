package utils.keymapping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.event.KeyEvent;
import java.util.Locale;

import org.junit.Test;

public class KeyMappingTest
{
	@Test
	public void localeFindsItsLayoutAndTheKeysForACharacter()
	{
		KeyMapping uk = KeyMapping.getKeyMapping(new MappingName(Locale.UK));
		assertEquals(KeyMapping.getOSPrefix() + "_en_GB_English", uk.getName());
		assertArrayEquals(new int[] { KeyEvent.VK_3, KeyMapping.SHIFT }, uk.getCodeAndModifiersFor('\u00a3'));
		assertArrayEquals(new int[] { KeyEvent.VK_4, KeyMapping.ALT_GRAPH }, uk.getCodeAndModifiersFor('\u20ac'));

		// A German keyboard's name without a country falls back to the German layout.
		KeyMapping de = KeyMapping.getKeyMapping(new MappingName("Mac_de__German__"));
		assertEquals("Mac_de_DE_German", de.getName());
		assertArrayEquals(new int[] { KeyEvent.VK_Y, 0 }, de.getCodeAndModifiersFor('z'));
		assertNull(KeyMapping.getKeyMapping(new MappingName("Linux_xx_XX_Klingon")));
	}
}
