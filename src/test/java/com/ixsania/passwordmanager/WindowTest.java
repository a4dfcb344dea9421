/*
 * Helpers start the program through main and find components by walking every showing window.
 * Tests can then click buttons by their text, type into the editable field, and read or fill the
 * single table. All Swing access goes through edt, which blocks until the event thread has run the
 * action. Windows are disposed after each test.
 */
package com.ixsania.passwordmanager;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;

/** Starts the program as main does and drives its open windows on the event thread. */
public abstract class WindowTest {

	static void edt(Runnable action) throws Exception {
		EventQueue.invokeAndWait(action);
	}

	/**
	 * The empty task waits until work that main queued on the event thread has run, so its windows
	 * can be found.
	 */
	static void start() throws Exception {
		PasswordManager.main(new String[0]);
		edt(() -> {});
	}

	/** A first run: no archive in the working directory. */
	static void startWithoutArchive() throws Exception {
		new File("data.dat").delete();
		start();
	}

	static <T> List<T> showing(Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Window window : Window.getWindows()) {
			if (window.isShowing()) {
				collect(window, type, found);
			}
		}
		return found;
	}

	private static <T> void collect(Component component, Class<T> type, List<T> found) {
		if (type.isInstance(component)) {
			found.add(type.cast(component));
		}
		// A JMenu keeps its items in its popup rather than as its own children, so
		// getMenuComponents is walked instead.
		Component[] children = component instanceof JMenu ? ((JMenu) component).getMenuComponents()
				: component instanceof Container ? ((Container) component).getComponents() : new Component[0];
		for (Component child : children) {
			collect(child, type, found);
		}
	}

	/**
	 * Returns the first showing button whose text matches exactly, in window order, or fails the
	 * test.
	 */
	static AbstractButton button(String text) {
		for (AbstractButton button : showing(AbstractButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	static void click(String text) throws Exception {
		edt(() -> button(text).doClick());
	}

	/** The field a person types into: the visible, editable one. */
	static JTextField field() {
		for (JTextField field : showing(JTextField.class)) {
			// Hidden or read-only fields, such as the generator's output, are skipped.
			if (field.isVisible() && field.isEditable()) {
				return field;
			}
		}
		throw new AssertionError("no field to type into");
	}

	static void enter(String password) throws Exception {
		edt(() -> field().setText(password));
		click("Enter password");
	}

	static JTable table() {
		List<JTable> tables = showing(JTable.class);
		// Zero tables or more than one table fail the test, so a call here also checks that the
		// password screen has been left.
		if (tables.size() != 1) {
			throw new AssertionError(tables.size() + " table windows open");
		}
		return tables.get(0);
	}

	/**
	 * Each row is appended with the add button and then written into the last row; a shorter array
	 * leaves the remaining columns unset.
	 */
	static void addRows(String[][] rows) throws Exception {
		for (String[] row : rows) {
			click("Add new password");
			edt(() -> {
				JTable table = table();
				for (int column = 0; column < row.length; column++) {
					table.setValueAt(row[column], table.getRowCount() - 1, column);
				}
			});
		}
	}

	/**
	 * Copies every cell as a String; a cell holding any other type would fail the cast.
	 */
	static String[][] rows() {
		JTable table = table();
		String[][] rows = new String[table.getRowCount()][table.getColumnCount()];
		for (int row = 0; row < rows.length; row++) {
			for (int column = 0; column < rows[row].length; column++) {
				rows[row][column] = (String) table.getValueAt(row, column);
			}
		}
		return rows;
	}

	@After
	public void closeWindows() throws Exception {
		edt(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}
}
