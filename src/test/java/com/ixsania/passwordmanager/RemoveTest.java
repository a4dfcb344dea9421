package com.ixsania.passwordmanager;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.Test;

public class RemoveTest extends WindowTest {

	@Test
	public void removeSelectedPasswordsRemovesExactlyTheSelectedRows() throws Exception {
		new File("data.dat").delete();
		start();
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
