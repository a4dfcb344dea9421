/*
 * Drives the program's windows through a master-password change. Rows edited under the old
 * password must come back unchanged once the new password is entered. They must also survive a
 * save and a restart, after which only the new password opens them.
 */
package com.ixsania.passwordmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.swing.JTable;

import org.junit.Test;

public class ChangeMasterTest extends WindowTest {

	@Test
	public void changedRowsCarryOverInOneWindowAndOnlyTheNewPasswordUnlocks() throws Exception {
		startWithoutArchive();
		click("See input characters");
		enter("oldpass");
		addRows(new String[][] { { "a", "1", "x" }, { "b", "2", "y" }, { "c", "3", "z" } });
		// Selects the middle row, so the removal below leaves rows a and c before d is added.
		edt(() -> table().setRowSelectionInterval(1, 1));
		click("Remove selected passwords");
		addRows(new String[][] { { "d", "4", "w" } });
		String[][] changed = rows();

		click("Change master password");
		// While the change is under way, no table window may be showing until the new password is
		// entered.
		assertTrue(showing(JTable.class).isEmpty());
		enter("newpass2");
		assertArrayEquals(changed, rows());
		edt(PasswordManager::save);
		closeWindows();

		// The static flag outlives the closed windows in this JVM, so it is cleared by reflection
		// before starting again.
		Field isChanging = PasswordManager.class.getDeclaredField("isChanging");
		isChanging.setAccessible(true);
		isChanging.setBoolean(null, false); // as at a new start of the program
		start();
		enter("oldpass");
		// Neither the old password nor an empty one may open the table.
		enter("");
		assertTrue(showing(JTable.class).isEmpty());
		enter("newpass2");
		assertArrayEquals(changed, rows());
	}
}
