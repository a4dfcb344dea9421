/*
 * Selects the first and third of four one-column rows, then checks that removal keeps only b and
 * d, with their two unset columns read back as null.
 */
package com.ixsania.passwordmanager;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RemoveTest extends WindowTest {

	@Test
	public void removeSelectedPasswordsRemovesExactlyTheSelectedRows() throws Exception {
		startWithoutArchive();
		enter("secret");
		addRows(new String[][] { { "a" }, { "b" }, { "c" }, { "d" } });
		edt(() -> {
			table().setRowSelectionInterval(0, 0);
			table().addRowSelectionInterval(2, 2);
		});
		click("Remove selected passwords");
		assertArrayEquals(new String[][] { { "b", null, null }, { "d", null, null } }, rows());
	}
}
