/*
 * Runs a modal Swing dialog that copies a user-chosen JMSL.lic into a .qualalor directory under
 * user.home. The constructor builds the window and then calls checkLicense, which reads any
 * license already in that directory and reports its key=value fields in the text area. A new file
 * arrives either through the File menu chooser (actionPerformed) or by dropping it on the gray
 * pane (FileDropper), and both routes go to installLicenseFile, which checks the name, copies the
 * bytes and sets success. main obtains the single dialog through getInstance, sizes it and shows
 * it, and closing the window prints the success flag and exits the JVM.
 */
package com.qualalor.install;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

public final class JMSLLicenseInstaller extends JDialog implements ActionListener {

	static String JMSLLicenseInstaller_BUILD = "2025-01-21";
	private JTextArea textArea;
	private JDesktopPane desktopPane;
	/**
	 * Set only by installLicenseFile after a finished copy and never reset, so once true it stays
	 * true and is what the close handler prints.
	 */
	private boolean success = false;

	// singleton instance
	private static JMSLLicenseInstaller _instance;

	private JMenu browseMenu;
	private JMenuItem browseMenuItem;

	/**
	 * The first call runs the whole constructor, including the existing-license report, and later
	 * calls return that same dialog.
	 */
	public static JMSLLicenseInstaller getInstance() {
		if (_instance == null) {
			_instance = new JMSLLicenseInstaller();
		}
		return _instance;
	}

	private JMSLLicenseInstaller() {
		// The dialog is modal and owned by a new Frame, so setVisible(true) in main blocks until
		// the dialog is hidden.
		super(new Frame(), true);
		setTitle("Install JMSL License");
		getContentPane().setLayout(new BorderLayout());
		
		Font bigFont = new Font("Sans-Serif", Font.PLAIN, 18);

		// create heading message panel
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		browseMenu = new JMenu("File");
		browseMenuItem = new JMenuItem("Browse for JMSL.lic");
		menuBar.add(browseMenu);
		browseMenu.add(browseMenuItem);
		browseMenuItem.addActionListener(this);

		JLabel msgLabel;
		// The add(String, Component) form uses the BorderLayout constraint strings, putting the
		// title above the instructions.
		topPanel.add("North",
				msgLabel = new JLabel("JMSL License Installer, build " + JMSLLicenseInstaller_BUILD, JLabel.CENTER));
		msgLabel.setFont(bigFont);
		topPanel.add("South", msgLabel = new JLabel(
				"Drag JMSL.lic into the gray panel below, or use File menu to browse for JMSL.lic", JLabel.CENTER));
		msgLabel.setFont(bigFont);
		
		getContentPane().add("North", topPanel);

		// create a desktop pane
		desktopPane = new JDesktopPane();
		desktopPane.setBackground(Color.lightGray);
		getContentPane().add(desktopPane, "Center");

		// create a file drop listener for that pane
		new DropTarget(desktopPane, new FileDropper());

		// this shows any messages
		getContentPane().add("South", textArea = new JTextArea(6, 80));

		// Closing ends the whole JVM with status 0 whether or not a license was installed; success
		// only appears in the printed line.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.out.println("JMSLLicenseInstaller done, success=" + isSuccess());
				System.exit(0);
			}
		});

		// This must run after textArea is created because the report is appended to it. It also
		// creates the .qualalor directory through getLicenseFile.
		checkLicense();
	}

	/**
	 * get the string after the "="
	 * 
	 * @param line
	 * @return the second token, or null if there is no "="
	 */
	String getSecondToken(String line) {
		String secondToken = null;
		// A limit of -1 keeps trailing empty strings, so "firstname=" yields "" instead of
		// failing, and only the text between the first and second "=" is returned, e.g. "a=b=c"
		// gives "b".
		if (line.indexOf("=") != -1) {
			secondToken = line.split("=", -1)[1];
		}
		return secondToken;
	}

	/**
	 * Look for an existing license file and report its details.
	 */
	private void checkLicense() {
		File existingLicense = getLicenseFile();

		StringBuffer report = new StringBuffer();
		// When no license file exists, nothing is reported and the text area stays empty.
		if (existingLicense.exists()) {
			try {
				String licenseType = null, firstName = null, lastName = null, dateIssued = null;

				BufferedReader in = new BufferedReader(new FileReader(existingLicense));
				String line = in.readLine();
				while (line != null) {
					// Keys are matched by prefix, so a later line with the same key overwrites the
					// earlier value, and a key never found stays null and prints as "null".
					if (line.startsWith("licensetype")) {
						licenseType = getSecondToken(line);
					} else if (line.startsWith("firstname")) {
						firstName = getSecondToken(line);
					} else if (line.startsWith("lastname")) {
						lastName = getSecondToken(line);
					} else if (line.startsWith("dateissued")) {
						dateIssued = getSecondToken(line);
					}
					line = in.readLine();

				}
				in.close();
				report.append("   JMSL.lic already exists on your system.\n");
				
				report.append("   It is a " 
						+ licenseType + " license, issued to "
						+ firstName + " " + lastName + " on " + dateIssued + "\n" );

				// display important details
				if ("DEMO".equals(licenseType)) {
					report.append("   This DEMO license will be overwritten by the new JMSL.lic file you drag into this window\n");
				} else {
					report.append("   Caution: This " + licenseType + " license will be replaced by "
							+ "the new JMSL.lic file you drag into this window (are you sure \n" 
							+ "   you want to do this?)\n");
					// NON-COMMERCIAL gets both the caution above and this note, because this check
					// sits inside the non-DEMO branch.
					if ("NON-COMMERCIAL".equals(licenseType)) {
						report.append("   Your current license is " + licenseType + " and does not need to be replaced\n");
					}

				}
				System.out.println(report.toString());
				textArea.append(report.toString());
				return;
			} catch (FileNotFoundException e) {
				report.append("" + e);
			} catch (IOException e) {
				report.append("" + e);
			}
		}
	}


	public boolean isSuccess() {
		return success;
	}

	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if (source == browseMenuItem) {
			// Create a file chooser
			JFileChooser chooser = new JFileChooser();
			LicenseFileFilter filter = new LicenseFileFilter();
			chooser.setFileFilter(filter);
			// Blocks until the user picks or dismisses the chooser; any result other than
			// APPROVE_OPTION, including an error, is shown as a cancel.
			int returnVal = chooser.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				System.out.println("You chose to open this file: " + chooser.getSelectedFile().getName());
				try {
					File file = chooser.getSelectedFile();
					installLicenseFile(file);
				} catch (Exception e) {
					// The name-check message set inside installLicenseFile is overwritten here by
					// the text of the IOException it throws.
					textArea.setText("Error: " + e);
				}
			} else {
				textArea.setText("User cancelled");
			}
		}
	}

	private void installLicenseFile(File file) throws FileNotFoundException, IOException {
		// This is a case-sensitive prefix test, so "JMSL.lic.bak" passes and "jmsl.lic" fails.
		if (!file.getName().startsWith("JMSL.lic")) {
			textArea.setText("User did not choose a file named JMSL.lic: " + file.getName());
			throw new IOException(file.getName() + " is not a JMSL.lic file");
		} else {
			File licenseFile = getLicenseFile();
			
			// Opening the output truncates any existing license at this point, before the source
			// file is opened or read.
			OutputStream out = new FileOutputStream(licenseFile);
			byte buf[] = new byte[512];
			InputStream in = new FileInputStream(file);
			// Copies in 512-byte chunks until read returns -1; a 1300-byte file is written as 512,
			// 512 and 276 bytes.
			int numRead = in.read(buf);
			while (numRead != -1) {
				out.write(buf, 0, numRead);
				numRead = in.read(buf);
			}
			in.close();
			out.close();
			success = true;
			textArea.setText("JMSL.lic successfully installed.");
		}
	}

	private File getLicenseFile() {
		// Find user.home, create the .qualalor directory if it doesn't exists
		// put the JMSL.lic file there

		File userHome = new File(System.getProperty("user.home"));
		System.out.println("user.home=" + userHome);
		File licenseDirectory = new File(userHome, ".qualalor");
		// Only the .qualalor level is created, so user.home must already exist; the same path is
		// returned whether or not JMSL.lic is there yet.
		if (!licenseDirectory.exists()) {
			licenseDirectory.mkdir();
		}
		File licenseFile = new File(licenseDirectory, "JMSL.lic");
		return licenseFile;
	}

	/**
	 * Replaces the text area content rather than appending to it.
	 */
	public void setMsg(String msg) {
		textArea.setText(msg);
	}

	/**
	 * Handles file dropped into the application window.
	 */
	class FileDropper extends DropTargetAdapter {
		public void drop(DropTargetDropEvent e) {
			try {
				// Each dropped File is installed in order to the same target, so the last valid
				// one wins, and the first name-check failure stops the loop and is only printed as
				// a stack trace below.
				e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				Transferable t = e.getTransferable();
				Object data = t.getTransferData(DataFlavor.javaFileListFlavor);
				if (data instanceof List) {
					List list = (List) data;
					for (int k = 0; k < list.size(); k++) {
						Object item = list.get(k);
						if (item instanceof File) {
							File f = (File) item;
							System.out.println("File: " + f.toString());
							installLicenseFile(f);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		JMSLLicenseInstaller installer = JMSLLicenseInstaller.getInstance();
		// The size is set before setVisible because the modal dialog blocks inside that call.
		installer.setSize(800, 300);

		installer.setVisible(true);
	}

	/**
	 * Limits a JFileChooser to directories and *.lic files
	 */
	class LicenseFileFilter extends FileFilter {
		public boolean accept(File f) {
			// Matching uses the whole path string and is case sensitive, so "x.LIC" is hidden,
			// while directories stay listed so the user can navigate.
			if (f.isDirectory() || f.toString().endsWith(".lic")) {
				return true;
			} else {
				return false;
			}
		}

		public String getDescription() {
			return "*.lic";
		}
	}

}
