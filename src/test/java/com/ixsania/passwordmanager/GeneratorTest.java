/*
 * Opens the generator from the menu and checks that it produces a password of the chosen length.
 * Closing the generator must hide only that window. The table's scroll pane must then resize along
 * with the table window.
 */
package com.ixsania.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class GeneratorTest extends WindowTest {

	@Test
	public void generatorOpensFromTheMenuAndClosesAloneWhileTheTableFollowsItsWindow() throws Exception {
		startWithoutArchive();
		enter("secret");
		click("Open password generator");
		// The first showing spinner sets the length; the read-only text field found below holds
		// the result.
		edt(() -> showing(JSpinner.class).get(0).setValue(12));
		click("Generate");
		JTextField generated = showing(JTextField.class).stream().filter(f -> !f.isEditable()).findFirst().get();
		assertEquals(12, generated.getText().length());

		Window generator = SwingUtilities.getWindowAncestor(generated);
		// Sends a closing event, as the window's close button would, rather than disposing the
		// window directly.
		edt(() -> generator.dispatchEvent(new WindowEvent(generator, WindowEvent.WINDOW_CLOSING)));
		assertFalse(generator.isShowing());
		Window tableWindow = SwingUtilities.getWindowAncestor(table());
		edt(() -> tableWindow.setSize(600, 300));
		// An empty task queued after the resize lets pending layout events run before any sizes
		// are read.
		edt(() -> {});
		Container content = ((JFrame) tableWindow).getContentPane();
		JScrollPane tablePane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, table());
		// The scroll pane must take all of the content height but a fixed 63 pixels, so its height
		// follows the window's resize.
		assertEquals(content.getHeight() - 63, tablePane.getHeight());
	}
}
