/*
 * Covers a first run that saves rows and reopens them only with the right master password. It also
 * covers the salted hash, the switch between hidden and visible input, and the password
 * generator's options. The first test deletes any archive and uses a non-ASCII master password. It
 * saves a backquote and a very long value, then restarts the program.
 */
package com.ixsania.passwordmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

public class PasswordManagerTest extends WindowTest {

	@Test
	public void firstRunSavesTheRowsThatOnlyTheRightPasswordUnlocks() throws Exception {
		startWithoutArchive();
		enter("geheimes-wört-äöü");
		assertEquals(0, table().getRowCount());
		// The second password is 500 copies of a nine-character piece, 4500 characters in all, so
		// the test checks that long values are stored intact.
		String[][] saved = { { "alice", "pw`1", "mail" }, { "bob", String.join("", Collections.nCopies(500, "pw2-long.")), "bank" } };
		addRows(saved);
		// Leaving a cell in edit mode checks that save picks up the editor's pending text, so the
		// expected row is updated to match.
		edt(() -> {
			table().editCellAt(1, 2);
			((JTextField) table().getEditorComponent()).setText("bank`"); // still being edited when saved
		});
		saved[1][2] = "bank`";
		edt(PasswordManager::save);
		closeWindows();

		start();
		enter("wrong");
		// A wrong password must leave no table window open.
		assertTrue(showing(JTable.class).isEmpty());
		enter("geheimes-wört-äöü");
		assertArrayEquals(saved, rows());
	}

	@Test
	public void theMasterPasswordIsHashedWithItsSalt() {
		assertNotEquals(PasswordManager.sha1("secret", "12345"), PasswordManager.sha1("secret", "54321"));
	}

	@Test
	public void seeInputCharactersKeepsWhatWasTyped() throws Exception {
		start();
		edt(() -> field().setText("abc"));
		click("See input characters");
		assertEquals("abc", field().getText());
		assertFalse(field() instanceof JPasswordField);
		edt(() -> field().setText("abcd"));
		click("See input characters");
		// Switching back gives a password field that still holds the text typed while it was
		// visible.
		assertEquals("abcd", new String(((JPasswordField) field()).getPassword()));
	}

	@Test
	public void generatedPasswordsFollowTheirOptions() throws Exception {
		// The three low bits of options cover all eight on/off combinations of the flags; for
		// example, 5 turns on the first and third.
		for (int options = 0; options < 8; options++) {
			assertEquals(7, PasswordManager.generateNewPW(7, (options & 1) > 0, (options & 2) > 0, (options & 4) > 0).length());
		}
		// Over 300 characters, the patterns require at least one digit or capital when that flag
		// is on, and only lowercase letters when every flag is off.
		assertTrue(PasswordManager.generateNewPW(300, false, false, false).matches("[a-z]+"));
		assertTrue(PasswordManager.generateNewPW(300, false, true, false).matches("[a-z0-9]*[0-9][a-z0-9]*"));
		assertTrue(PasswordManager.generateNewPW(300, false, false, true).matches("[a-zA-Z]*[A-Z][a-zA-Z]*"));

		List<String> words = new BufferedReader(new InputStreamReader(PasswordManager.class.getResourceAsStream("words.txt")))
				.lines().collect(Collectors.toList());
		// With all flags on, splitting on digits yields words. Each piece but the last must be
		// capitalised and, in lowercase, appear in words.txt. The last piece is left out of the
		// check.
		String[] parts = PasswordManager.generateNewPW(300, true, true, true).split("[0-9]");
		assertTrue(parts.length > 2);
		for (String word : Arrays.copyOf(parts, parts.length - 1)) {
			assertTrue(word, Character.isUpperCase(word.charAt(0)) && words.contains(word.toLowerCase()));
		}
	}
}
