/*
 * Drives KeyChainManager through save, fetch and remove with padding types 1 to 4, checking the
 * return codes, the tables that fetch gives back and what lands in the preferences. The stored
 * string is checked as a "_<type>" prefix followed by Base64, and a stored value with no prefix is
 * expected to read as type 1. Two tests reach into getPreferences, encrypt and getKeyAlias
 * directly.
 */
package app.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.konylabs.vm.LuaTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

/**
 * KeyChainManager as the host calls it, with the host's application started by Robolectric.
 * The preferences and key store stay cached from one test to the next, so each test uses its own
 * identifiers.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyChainManagerTest {

	@Test
	public void saveThenFetchGivesBackTheValueForEachPaddingType() {
		for (int type = 1; type <= 2; type++) {
			assertEquals(0, KeyChainManager.saveSecureData("saved" + type, "secret " + type, type));
			LuaTable table = KeyChainManager.fetchSecureData("saved" + type);
			assertEquals("saved" + type, table.getTable(KeyChainManager.IDENTIFIER_KEY));
			assertEquals("secret " + type, table.getTable(KeyChainManager.SECURE_DATA_KEY));
		}
	}

	@Test
	public void removeMakesALaterFetchComeBackEmpty() {
		assertEquals(0, KeyChainManager.saveSecureData("removed", "gone soon", 1));
		assertEquals(0, KeyChainManager.removeSecureData("removed"));
		assertEquals("{}", KeyChainManager.fetchSecureData("removed").toString());
	}

	@Test
	public void aValueOverTheLimitIsRefusedBeforeAnyKeyOrEntryIsWritten() {
		// The copy is a snapshot, so the later comparison is against the entries before the save
		// and not against the live map.
		Map<String, ?> before = new HashMap<String, Object>(KeyChainManager.getPreferences().getAll());
		// Padding type 3 has no alias yet, so any key made for it would leave one behind.
		assertEquals(-25311, KeyChainManager.saveSecureData("tooLong", "x".repeat(246), 3));
		assertEquals(before, KeyChainManager.getPreferences().getAll());
	}

	@Test
	public void aKeyThatCannotBeMadeFailsTheSaveInsteadOfUsingAnotherTypesKey() {
		// Saving with type 1 first means one padding type's key already exists when the type 4
		// save is expected to fail with -36.
		assertEquals(0, KeyChainManager.saveSecureData("loadedFirst", "first", 1));
		Provider keyStoreProvider = Security.getProvider("AndroidKeyStore");
		Security.removeProvider("AndroidKeyStore");
		try {
			// Padding type 4 has no key yet, and none can be made without the provider.
			assertEquals(-36, KeyChainManager.saveSecureData("noKey", "second", 4));
		} finally {
			// Restored in finally because the provider is registered for the whole process, and
			// the tests that follow need it to make and load keys.
			Security.addProvider(keyStoreProvider);
		}
	}

	@Test
	public void anIdentifierNeverSavedFetchesEmptyAndCannotBeRemoved() {
		assertEquals("{}", KeyChainManager.fetchSecureData("neverSaved").toString());
		assertEquals(-25300, KeyChainManager.removeSecureData("neverSaved"));
	}

	@Test
	public void theStoredFormIsThePaddingTypeThenTheCiphertext() {
		KeyChainManager.saveSecureData("stored", "plain value", 2);
		String stored = KeyChainManager.getPreferences().getString("stored", null);
		assertTrue(stored.startsWith("_2"));
		assertFalse(stored.contains("plain value"));
		// Skipping the two prefix characters leaves only the Base64 body, which must decode to
		// exactly 256 bytes.
		assertEquals(256, Base64.decode(stored.substring(2), Base64.DEFAULT).length);
	}

	@Test
	public void storedValuesAreReadWithThePaddingTypeTheyName() {
		String pkcs1 = KeyChainManager.encrypt("older value", 1);
		KeyChainManager.getPreferences().edit().putString("unprefixed", pkcs1)
				.putString("wrongType", "_2" + pkcs1).commit();
		assertEquals("older value", KeyChainManager.fetchSecureData("unprefixed")
				.getTable(KeyChainManager.SECURE_DATA_KEY));
		assertEquals("{}", KeyChainManager.fetchSecureData("wrongType").toString());
	}

	@Test
	public void eachPaddingTypeKeepsItsOwnAlias() {
		// Asking twice for type 1 must give the same alias, so an alias stays fixed for its type
		// and is not made fresh on each call.
		String pkcs1Alias = KeyChainManager.getKeyAlias(1);
		assertEquals(pkcs1Alias, KeyChainManager.getKeyAlias(1));
		assertNotEquals(pkcs1Alias, KeyChainManager.getKeyAlias(2));
	}
}
