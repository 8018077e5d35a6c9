/*
 * Drives the license installer dialog through its real Swing parts (menu, file chooser, drop
 * target and status text area) and checks what lands in the .qualalor folder under user.home.
 * Before each case, user.home is moved to a temporary folder. The open helper then clears the
 * singleton so that getInstance builds a dialog that reads whatever license the case wrote first.
 * Helpers find the status area and drop pane by their BorderLayout positions. Only the main test
 * runs in a separate process.
 */
package com.qualalor.install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each case points user.home at a temporary folder and works on a fresh dialog. Needs a display.
 */
public class JMSLLicenseInstallerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private String realHome;
	private File home;
	private JMSLLicenseInstaller installer;
	private FileFilter chooserFilter;

	@Before
	public void pointUserHomeAtTemporaryFolder() throws Exception {
		// Kept so the @After can put it back, or later classes in the same JVM would keep writing
		// into a deleted temporary folder.
		realHome = System.getProperty("user.home");
		home = temp.newFolder("home");
		// Set before open() builds any dialog, so the license path the dialog uses is the one
		// installedLicense() reads.
		System.setProperty("user.home", home.getPath());
	}

	@After
	public void closeDialogAndRestoreUserHome() {
		close();
		System.setProperty("user.home", realHome);
	}

	@Test
	public void mainOpensDialogAndClosingPrintsResult() throws Exception {
		File log = temp.newFile("main.log");
		// Uses the same java binary and classpath as this run, and passes user.home on the command
		// line, because System.setProperty here does not reach a child process.
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), CloseWhenShown.class.getName());
		// Merging stderr into the log puts any stack trace from the child into the assertion
		// messages below.
		builder.redirectErrorStream(true);
		builder.redirectOutput(log);
		Process process = builder.start();
		// Returns false if the child is still running after 60 seconds; destroy then stops a
		// dialog that never closed, and does nothing to a process that has ended.
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		process.destroy();
		String out = new String(Files.readAllBytes(log.toPath()));
		assertTrue(out, ended);
		assertEquals(out, 0, process.exitValue());
		assertTrue(out, out.contains("user.home=" + home + "\n"));
		assertTrue(out, out.contains("shown: Install JMSL License\n"));
		assertTrue(out, out.contains("JMSLLicenseInstaller done, success=false\n"));
		// No license was installed, yet the folder must exist, so start-up alone is expected to
		// create it.
		assertTrue(new File(home, ".qualalor").isDirectory());
	}

	@Test
	public void startReportsInstalledLicenseByType() throws Exception {
		open();
		// With no JMSL.lic under the temporary home, the status area starts empty.
		assertEquals("", text());

		installLicenseOfType("DEMO");
		assertTrue(text(), text().contains("It is a DEMO license, issued to Ann Lee on 2025-01-21\n"));
		assertTrue(text(), text().contains("This DEMO license will be overwritten"));

		installLicenseOfType("NON-COMMERCIAL");
		assertTrue(text(), text().contains("Caution: This NON-COMMERCIAL license will be replaced"));
		assertTrue(text(), text().contains("Your current license is NON-COMMERCIAL and does not need to be replaced"));

		installLicenseOfType("COMMERCIAL");
		assertTrue(text(), text().contains("Caution: This COMMERCIAL license will be replaced"));
		assertFalse(text(), text().contains("does not need to be replaced"));

		// No licensetype and an empty lastname are expected to give the plain "already exists"
		// message instead of the typed report.
		openWithInstalledLicense("firstname=Ann\nlastname=\n");
		assertTrue(text(), text().contains("JMSL.lic already exists on your system."));
	}

	@Test
	public void secondTokenIsTextBetweenFirstAndSecondEquals() throws Exception {
		open();
		// "a=b=c" splits at the first two '=' signs, giving "b"; text without '=' gives null.
		assertEquals("b", installer.getSecondToken("a=b=c"));
		assertNull(installer.getSecondToken("no equals sign"));
	}

	@Test
	public void browseInstallsChosenLicenseByteForByte() throws Exception {
		open();
		// 1300 random bytes make an equal array after install very unlikely unless the file was
		// copied in full.
		File chosen = license("JMSL.lic", 1300);
		browse(chosen);
		assertArrayEquals(Files.readAllBytes(chosen.toPath()), Files.readAllBytes(installedLicense().toPath()));
		assertTrue(installer.isSuccess());
		assertEquals("JMSL.lic successfully installed.", text());

		// The chooser's filter accepts directories and any .lic name, so the exact name JMSL.lic
		// is only checked after a choice is approved.
		assertTrue(chooserFilter.accept(temp.getRoot()));
		assertTrue(chooserFilter.accept(new File("other.lic")));
		assertFalse(chooserFilter.accept(new File("JMSL.txt")));
	}

	@Test
	public void browseRefusesWronglyNamedFileAndReportsCancel() throws Exception {
		open();
		// other.lic passes the chooser filter but must be refused at install, leaving no file
		// behind.
		browse(license("other.lic", 10));
		assertTrue(text(), text().startsWith("Error:"));
		assertFalse(installedLicense().exists());
		assertFalse(installer.isSuccess());

		browse(null);
		assertEquals("User cancelled", text());
	}

	@Test
	public void droppedFilesAreInstalledInTurnUntilOneIsWronglyNamed() throws Exception {
		open();
		// Both files are named JMSL.lic but have different sizes and contents, so the installed
		// bytes show which one was copied last.
		File first = license("JMSL.lic", 600), last = license("JMSL.lic", 700);
		drop(first, last);
		assertArrayEquals(Files.readAllBytes(last.toPath()), Files.readAllBytes(installedLicense().toPath()));

		installedLicense().delete();
		// The wrongly named file comes first, so the valid one after it must not be installed
		// either.
		drop(license("other.lic", 10), first);
		assertFalse(installedLicense().exists());
	}

	/** Runs the real main in a child JVM, since closing exits, and closes the dialog once it is shown. */
	public static class CloseWhenShown {
		public static void main(String[] args) {
			Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
				public void eventDispatched(AWTEvent e) {
					if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JMSLLicenseInstaller) {
						JMSLLicenseInstaller dialog = (JMSLLicenseInstaller) e.getSource();
						System.out.println("shown: " + dialog.getTitle());
						dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
					}
				}
			}, AWTEvent.WINDOW_EVENT_MASK);
			JMSLLicenseInstaller.main(args);
		}
	}

	/** A new dialog, as at start: the singleton is reset first. */
	private void open() throws Exception {
		close();
		// The singleton field is cleared by reflection so that getInstance builds a new dialog
		// instead of returning the disposed one.
		Field instance = JMSLLicenseInstaller.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		installer = JMSLLicenseInstaller.getInstance();
	}

	private void close() {
		if (installer != null) {
			installer.dispose();
			// The owner window is disposed as well, so no window from one case stays open into the
			// next.
			installer.getOwner().dispose();
		}
	}

	private void installLicenseOfType(String type) throws Exception {
		openWithInstalledLicense("licensetype=" + type + "\nfirstname=Ann\nlastname=Lee\ndateissued=2025-01-21\n");
	}

	private void openWithInstalledLicense(String content) throws Exception {
		Files.write(installedLicense().toPath(), content.getBytes());
		open();
	}

	private File installedLicense() {
		return new File(home, ".qualalor/JMSL.lic");
	}

	/** A file of random bytes with that name, in a folder of its own. */
	private File license(String name, int size) throws Exception {
		byte[] content = new byte[size];
		new Random().nextBytes(content);
		// A fresh folder per file lets several files share the name JMSL.lic.
		File file = new File(temp.newFolder(), name);
		Files.write(file.toPath(), content);
		return file;
	}

	private Component part(String where) {
		return ((BorderLayout) installer.getContentPane().getLayout()).getLayoutComponent(where);
	}

	private String text() {
		return ((JTextArea) part(BorderLayout.SOUTH)).getText();
	}

	/** Clicks File > Browse for JMSL.lic and, in the chooser that opens, approves choice or cancels if null. */
	private void browse(final File choice) throws Exception {
		// The first item of the first menu is taken to be Browse; the assertion fails fast if the
		// menu order changes.
		final JMenuItem item = installer.getJMenuBar().getMenu(0).getItem(0);
		assertEquals("Browse for JMSL.lic", item.getText());
		AWTEventListener answer = new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				// The only JDialog opened during the click is taken to be the chooser, whose first
				// content component is the JFileChooser.
				if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog) {
					JFileChooser chooser = (JFileChooser) ((JDialog) e.getSource()).getContentPane().getComponent(0);
					chooserFilter = chooser.getFileFilter();
					if (choice == null) {
						chooser.cancelSelection();
					} else {
						chooser.setSelectedFile(choice);
						chooser.approveSelection();
					}
				}
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(answer, AWTEvent.WINDOW_EVENT_MASK);
		try {
			// The modal chooser blocks inside doClick on the event thread until the listener
			// answers it, so invokeAndWait returns only after the install attempt and status
			// update are done.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					item.doClick();
				}
			});
		} finally {
			// Removed in finally so a stale listener cannot answer a later chooser with this
			// choice.
			Toolkit.getDefaultToolkit().removeAWTEventListener(answer);
		}
	}

	/** Drops the files on the gray pane through the drop target that the dialog put there. */
	private void drop(File... files) {
		final List<File> list = Arrays.asList(files);
		// Calls drop on the pane's DropTarget directly, on the test thread, without a real drag
		// gesture.
		DropTarget target = part(BorderLayout.CENTER).getDropTarget();
		target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY,
				DnDConstants.ACTION_COPY) {
			// Overridden so the dialog receives the file list without any drag source or system
			// clipboard.
			public Transferable getTransferable() {
				return new Transferable() {
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { DataFlavor.javaFileListFlavor };
					}

					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return DataFlavor.javaFileListFlavor.equals(flavor);
					}

					// Returns the same list for any flavor asked for, since javaFileListFlavor is
					// the only one offered.
					public Object getTransferData(DataFlavor flavor) {
						return list;
					}
				};
			}
		});
	}
}
