/*
 * A Swing password vault. At startup it reads a salt, a hash and Base64 ciphertext from data.dat
 * and shows a master-password window. A matching salted SHA-1, a first run or a master change
 * opens the main window, where the decrypted JSON becomes an editable three-column table. All
 * state lives in static fields shared by the windows: the current frame, the table model, the row
 * array, the master password and the isChanging flag. Closing a window copies the table back into
 * the array, turns it into JSON with Gson, AES-encrypts it with a key made from the master
 * password and rewrites the file. A separate window builds random passwords.
 */
package com.ixsania.passwordmanager;

import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public class PasswordManager extends JFrame {

	private static final long serialVersionUID = 1L;
	private static JPanel contentPane;
	/**
	 * Rows of username, password and service. Filled from decrypted JSON, or rebuilt from the
	 * table model by updatePasswordField before saving and before a master change.
	 */
	private static String[][] passwords;
	/**
	 * Ciphertext as read by load; save writes new ciphertext to disk without changing this field.
	 */
	private static String encryptedPasswords;
	private static DefaultTableModel model;
	private static JTextField textField;
	private static JPasswordField passField;
	/**
	 * Five digits from checkPasswordField, or line one of the file; null when no file could be
	 * read, which checkPasswordField treats as a first run.
	 */
	private static String salt;
	private static String hash;
	private static String masterPW;
	/**
	 * True while the plain text field, not the password field, holds the visible input, so
	 * checkPasswordField reads the right one.
	 */
	private static boolean useTxt;
	/**
	 * Whichever of the master or main window is current; the generator keeps its own local frame.
	 */
	private static JFrame frame;
	private static JScrollPane tablePane;
	private static JTable table;
	private static PasswordManager manager;
	/**
	 * Set only by the change-master menu item and never cleared, so every later master entry takes
	 * the new-password path.
	 */
	private static boolean isChanging = false;

	/**
	 * Order matters: manager must exist before startMainDisplay creates its ResizeListener, and
	 * load must run before the first password check so hash tells a first run from an unlock.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					manager = new PasswordManager();
					load();
					startMasterDisplay();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void startMainDisplay() {
		frame = new JFrame();
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {

		}
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setBounds(50, 50, 600, 480);
		frame.setResizable(true);
		frame.setMinimumSize(new Dimension(600, 160));
		frame.setMaximumSize(new Dimension(600, 200000));
		frame.addComponentListener(manager.new ResizeListener());
		// On a first run encryptedPasswords is null, so decrypt catches the failure and returns an
		// empty string; Gson yields null for that and the table model starts with no rows.
		String decrypted = decrypt(encryptedPasswords, masterPW);
		// During a master change the rows come from the live table copied by updatePasswordField,
		// not from the stored ciphertext.
		if (!isChanging) {
			passwords = new Gson().fromJson(decrypted, String[][].class);
		}
		JMenuBar menuBar = new JMenuBar();
		menuBar.setEnabled(false);
		frame.setJMenuBar(menuBar);
		JMenu menuGroupPreferences = new JMenu("Preferences");
		menuBar.add(menuGroupPreferences);
		JMenuItem menuChangeMaster = new JMenuItem("Change master password");
		menuGroupPreferences.add(menuChangeMaster);
		menuChangeMaster.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Pending edits are copied into passwords before the window goes, since the next
				// main window builds its table from that array.
				updatePasswordField();
				frame.dispose();
				isChanging = true;
				startMasterDisplay();
			}
		});
		JMenuItem menuGenerate = new JMenuItem("Open password generator");
		menuGroupPreferences.add(menuGenerate);
		menuGenerate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startGenerator();
			}
		});

		contentPane = new JPanel();
		frame.setContentPane(contentPane);
		// Absolute positioning; ResizeListener moves only the table pane, and the header controls
		// stay fixed.
		contentPane.setLayout(null);
		String[] columnNames = { "Username", "Password", "Service" };
		model = new DefaultTableModel(passwords, columnNames);
		table = new JTable(model);
		tablePane = new JScrollPane(table);
		tablePane.setBounds(10, 47, 564, 383);
		contentPane.add(tablePane);
		table.setFillsViewportHeight(true);
		frame.getContentPane().add(tablePane);
		JLabel label = new JLabel("Quillon's Password Manager");
		label.setBounds(10, 11, 184, 25);
		contentPane.add(label);
		JButton buttonRemovePassword = new JButton("Remove selected passwords");
		buttonRemovePassword.setBounds(394, 11, 180, 25);
		contentPane.add(buttonRemovePassword);
		JButton buttonNewPassword = new JButton("Add new password");
		buttonNewPassword.setBounds(204, 11, 180, 25);
		contentPane.add(buttonNewPassword);
		buttonNewPassword.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The model pads the empty row with null cells up to the column count.
				model.addRow(new String[] {});
			}
		});
		buttonRemovePassword.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each removal shifts later rows up while keeping them selected. With rows 1 and 3
				// selected, row 1 goes first, old row 3 becomes row 2 and goes next.
				while (table.getSelectedRows().length > 0) {
					model.removeRow(table.getSelectedRow());
				}
			}
		});
		frame.setVisible(true);
		// Listeners run before the EXIT_ON_CLOSE default, so the archive is saved before the
		// process ends.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent winEvt) {
				save();
				System.exit(0);
			}
		});
	}

	public class ResizeListener extends ComponentAdapter {
		@Override
		public void componentResized(ComponentEvent e) {
			// Fits the table under the header row. A 584×430 content pane gives a 563×367 table at
			// y 52.
			Dimension size = frame.getContentPane().getSize();
			tablePane.setBounds(10, 52, size.width - 21, size.height - 63);
		}
	}

	public static void startGenerator() {

		JFrame frame = new JFrame();
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {

		}
		frame.setResizable(false);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setBounds(100, 100, 380, 130);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		frame.setContentPane(contentPane);
		contentPane.setLayout(null);
		JCheckBox chckbxUseRealWords = new JCheckBox("Use real words");
		chckbxUseRealWords.setBounds(6, 7, 122, 23);
		contentPane.add(chckbxUseRealWords);
		JCheckBox chckbxUseNumbers = new JCheckBox("Use numbers");
		chckbxUseNumbers.setBounds(130, 7, 122, 23);
		contentPane.add(chckbxUseNumbers);
		JCheckBox chckbxUseCapitals = new JCheckBox("Use capitals");
		chckbxUseCapitals.setBounds(254, 7, 121, 23);
		contentPane.add(chckbxUseCapitals);
		JTextField textField2 = new JTextField();
		textField2.setEditable(false);
		textField2.setBounds(6, 68, 222, 20);
		contentPane.add(textField2);
		textField2.setColumns(10);
		JSpinner spinner = new JSpinner();
		spinner.setBounds(6, 37, 51, 20);
		// Starts at 1 with no upper limit, so the requested length is at least 1.
		spinner.setModel(new SpinnerNumberModel(1, 1, null, 1));
		contentPane.add(spinner);
		JLabel lblLength = new JLabel("Length");
		lblLength.setBounds(71, 40, 46, 14);
		contentPane.add(lblLength);
		JButton btnGenerate = new JButton("Generate");
		btnGenerate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				textField2.setText(generateNewPW(((Integer) spinner.getValue()), chckbxUseRealWords.isSelected(),
						chckbxUseNumbers.isSelected(), chckbxUseCapitals.isSelected()));
			}
		});
		btnGenerate.setBounds(238, 66, 127, 23);
		contentPane.add(btnGenerate);
		frame.setVisible(true);
	}

	public static void startMasterDisplay() {
		// A new window shows the password field first, so the flag must match it.
		useTxt = false;
		frame = new JFrame();
		frame.setVisible(true);
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {

		}
		frame.setResizable(false);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setBounds(100, 100, 275, 145);
		// Closing the master window also triggers a save, as the main window does.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent winEvt) {
				save();
				System.exit(0);
			}
		});
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		frame.setContentPane(contentPane);
		contentPane.setLayout(null);

		JLabel label = new JLabel("Enter the master password to unlock the archive.");
		label.setBounds(10, 11, 250, 30);
		contentPane.add(label);
		textField = new JTextField();
		textField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				checkPasswordField();
			}
		});
		textField.setBounds(10, 49, 250, 26);
		textField.setVisible(false);
		contentPane.add(textField);
		passField = new JPasswordField();
		passField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				checkPasswordField();
			}
		});
		passField.setBounds(10, 49, 250, 26);
		contentPane.add(passField);
		JCheckBox box = new JCheckBox("See input characters");
		box.setBounds(10, 84, 130, 26);
		box.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Toggling copies the text into whichever field becomes visible, so the typed
				// input survives the switch.
				if (!textField.isVisible()) {
					textField.setVisible(true);
					passField.setVisible(false);
					String pw = "";
					char[] chars = passField.getPassword();
					for (int i = 0; i < chars.length; i++) {
						pw += chars[i];
					}
					textField.setText(pw);
					useTxt = true;
				} else {
					textField.setVisible(false);
					passField.setVisible(true);
					passField.setText(textField.getText());
					useTxt = false;
				}
			}
		});
		contentPane.add(box);
		JButton button = new JButton("Enter password");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				checkPasswordField();
			}
		});
		button.setBounds(140, 86, 120, 23);
		contentPane.add(button);
	}

	public static final void checkPasswordField() {
		try {
			String text = "";
			if (!useTxt) {
				char[] chars = passField.getPassword();
				for (int i = 0; i < chars.length; i++) {
					text += chars[i];
				}
			} else {
				text = textField.getText();
			}
			// No stored hash (first run) or a master change: whatever was typed becomes the new
			// master password. The salt is five digits, each 0 to 8 from nextInt(9), such as
			// "30718".
			if (hash == null || isChanging) {
				String genSalt = "";
				Random random = new Random();
				for (int i = 0; i < 5; i++) {
					genSalt += random.nextInt(9);
				}
				salt = genSalt;
				hash = sha1(text, salt);
				masterPW = text;
				frame.dispose();
				startMainDisplay();
				return;
			} else if (sha1(text, salt).equals(hash)) {
				masterPW = text;
				frame.dispose();
				startMainDisplay();
			}
		} catch (Exception g) {
			g.printStackTrace();
		}
	}

	public static final void load() {
		try {
			// Line one is the salt, line two the hash, and every later line up to a blank line or
			// the end is joined. This drops the line breaks the MIME encoder puts in the
			// ciphertext.
			BufferedReader reader = new BufferedReader(new FileReader("data.dat"));
			salt = reader.readLine();
			hash = reader.readLine();
			encryptedPasswords = "";
			String next = reader.readLine();
			while (next != null && !next.equals("")) {
				encryptedPasswords += next;
				next = reader.readLine();
			}
			reader.close();
		} catch (Exception e) {
			// A missing file leaves salt and hash null, which sends the next password entry down
			// the first-run path.
			e.printStackTrace();
		}
	}

	public static final void save() {
		try {
			updatePasswordField();
			String encrypted = encrypt(new Gson().toJson(passwords, String[][].class), masterPW);
			if (encrypted.equals("")) {
				return; // encrypt failed and printed why; the archive on disk stays as it was
			}
			FileWriter writer = new FileWriter(new File("data.dat"));
			// Written in the order load reads it: salt line, hash line, then ciphertext.
			writer.write(salt + "\n");
			writer.write(hash + "\n");
			writer.write(encrypted);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final String encrypt(String toBeEncrypted, String cipherkey) {
		try {
			// The master password is padded with backticks, or cut, to exactly 16 UTF-8 bytes,
			// giving an AES-128 key. The IV is sixteen zero bytes each time, matching decrypt.
			SecretKeySpec key = new SecretKeySpec(pad(cipherkey, '`', 16).getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
			// NoPadding needs a multiple of 16 bytes. The JSON byte length is rounded up to the
			// next multiple with a floor of 4096: 50 bytes gives 64 and then 4096, while 5000
			// gives 5008.
			int length = Math.max(4096, (toBeEncrypted.getBytes("UTF8").length + 15) / 16 * 16);
			byte[] stringBytes = pad(toBeEncrypted, '`', length).getBytes("UTF8");
			byte[] raw = cipher.doFinal(stringBytes);
			Base64.Encoder encoder = Base64.getMimeEncoder();
			return encoder.encodeToString(raw);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static final String decrypt(String toBeDecrypted, String cipherkey) {
		try {
			SecretKeySpec key = new SecretKeySpec(pad(cipherkey, '`', 16).getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
			Base64.Decoder decoder = Base64.getMimeDecoder();
			byte[] raw = decoder.decode(toBeDecrypted);
			byte[] stringBytes = cipher.doFinal(raw);
			String clear = new String(stringBytes, "UTF8");
			// Removes the run of backtick padding that encrypt added at the end.
			return clear.replaceAll("`+$", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Each backtick is one UTF-8 byte, so the short branch ends at exactly newLength bytes. The
	 * long branch cuts at least one character per pass and recurses. A 20-character ASCII key cut
	 * to 16 is returned as it is, and nine two-byte letters (18 bytes) become eight letters, which
	 * is 16 bytes.
	 */
	public static final String pad(String toBePadded, char padChar, int newLength) {
		String modifiedString = toBePadded;
		if (modifiedString.getBytes(StandardCharsets.UTF_8).length < newLength) {
			int loop = newLength - modifiedString.getBytes(StandardCharsets.UTF_8).length;
			for (int i = 0; i < loop; i++) {
				modifiedString += padChar;
			}
			return modifiedString;
		} else if (modifiedString.getBytes(StandardCharsets.UTF_8).length > newLength) {
			modifiedString = modifiedString.substring(0, Math.min(newLength, modifiedString.length() - 1));
			return pad(modifiedString, padChar, newLength);
		} else {
			return modifiedString;
		}
	}

	public static final void updatePasswordField() {
		// Ends an open cell edit first, so text still in the editor reaches the model before it is
		// copied.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		// Cells are Strings, or null in rows added by the add button.
		passwords = new String[model.getRowCount()][model.getColumnCount()];
		for (int row = 0; row < model.getRowCount(); row++) {
			for (int column = 0; column < model.getColumnCount(); column++) {
				passwords[row][column] = (String) model.getValueAt(row, column);
			}
		}
	}

	public static final String sha1(String input, String salt) {
		try {
			MessageDigest mDigest = MessageDigest.getInstance("SHA1");
			// The salt is prefixed to the input, and the bytes use the platform default charset.
			byte[] result = mDigest.digest((salt + input).getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < result.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
				// byte 0x0a gives "10a" and then "0a"; the digest becomes 40 lowercase hex
				// characters.
				sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String generateNewPW(int length, boolean useRealWords, boolean useNumbers, boolean useCapitals) {
		Character[] alphabet = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
				'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };
		Random random = new Random();
		String result = "";
		// Word mode draws random lines of the bundled words.txt resource. It capitalizes each
		// word's first letter if asked and puts a digit 0 to 9 before every word after the first.
		// Once the text is long enough it is cut to exactly length: for 10, "Apple" + "3" +
		// "Orange" gives "Apple3Oran".
		if (useRealWords) {
			String[] words = new BufferedReader(new InputStreamReader(PasswordManager.class.getResourceAsStream("words.txt"),
					StandardCharsets.UTF_8)).lines().toArray(String[]::new);
			while (result.length() < length) {
				String word = words[random.nextInt(words.length)];
				if (useCapitals) {
					word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
				}
				if (useNumbers && !result.isEmpty()) {
					result += random.nextInt(10);
				}
				result += word;
			}
			return result.substring(0, length);
		}
		// Character mode draws every position uniformly from a pool of 26 lowercase letters, plus
		// 26 capitals and 10 digits when chosen, so the pool holds up to 62 symbols.
		List<Character> characters = new ArrayList<Character>(Arrays.asList(alphabet));
		// The flag sits in the loop condition, so when it is false the loop adds nothing.
		for (int i = 0; useCapitals && i < alphabet.length; i++) {
			characters.add(Character.toUpperCase(alphabet[i]));
		}
		for (int i = 0; useNumbers && i < 10; i++) {
			characters.add(Character.forDigit(i, 10));
		}
		for (int i = 0; i < length; i++) {
			result += characters.get(random.nextInt(characters.size()));
		}
		return result;
	}
}
