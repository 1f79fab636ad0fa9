package app.keychain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host's application starts (Robolectric, see robolectric.properties), then the
 * keychain is called as a host app would, on the entries and padding type given as system
 * properties, and each call's result is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyChainExample {

	@Test
	public void run() {
		String[] entries = System.getProperty("entries", "").split(",");
		int padding = Integer.parseInt(System.getProperty("padding", "1"));
		for (String entry : entries) {
			String[] pair = entry.split("=", 2);
			System.out.println("save " + pair[0] + " -> "
					+ KeyChainManager.saveSecureData(pair[0], pair.length > 1 ? pair[1] : "", padding));
		}
		for (String call : new String[] { "fetch", "remove", "fetch" }) {
			for (String entry : entries) {
				String identifier = entry.split("=", 2)[0];
				Object result = call.equals("remove") ? KeyChainManager.removeSecureData(identifier)
						: KeyChainManager.fetchSecureData(identifier);
				System.out.println(call + " " + identifier + " -> " + result);
			}
		}
	}
}
