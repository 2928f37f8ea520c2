/*
 * Drives the running program end to end: start launches MainFrameImpl.main once for the whole
 * class against one StandInRouter in this JVM, and every test shares that router and window. Most
 * tests first call reset, which writes the router's list directly and refreshes, so each begins
 * from known mappings whatever order JUnit runs them in. Actions go through Gui, which clicks
 * buttons and answers the option panes, file choosers and dialogs they open. Results are checked
 * both on router.mappings and on the table model as read by table().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the program does, driven through the window that MainFrameImpl.main opens, against a stand-in
 * router in this JVM. The start waits for the window's title to show the router's name and keeps
 * what it listed.
 */
public class MainFrameImplTest {

	static final String EXTERNAL_IP = "203.0.113.7";
	static StandInRouter router;
	static MainFrame frame;
	/**
	 * This machine's address, which the add dialog uses for an empty client field and which export
	 * writes as an empty client column, per the assertions below.
	 */
	static String local;
	/**
	 * Kept once because the other tests replace the router's mappings, and this class sets no test
	 * order, so the start test checks what the first listing held.
	 */
	static List<List<String>> listedAtStart;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// The router must be running before main so that the program's first search finds it.
		router = new StandInRouter(EXTERNAL_IP, new StandInRouter.Mapping("TCP", 8080, "10.99.0.5", 80, "web"),
				new StandInRouter.Mapping("UDP", 9000, "10.99.0.6", 9001, "voice"));
		local = InetAddress.getLocalHost().getHostAddress();
		MainFrameImpl.main(new String[0]);
		// The title shows the router's friendly name only once it is found, so this wait of up to
		// 15 s makes sure discovery is done before any test runs.
		frame = Gui.showing(MainFrame.class, f -> f.getTitle().equals("UPnP Port Mapper (" + StandInRouter.FRIENDLY_NAME + ")"));
		listedAtStart = table();
	}

	@Test
	public void startFindsTheRouterAndListsItsMappings() throws Exception {
		assertEquals(List.of(row("TCP", 8080, "10.99.0.5", 80, "web"), row("UDP", 9000, "10.99.0.6", 9001, "voice")), listedAtStart);
		Gui.edt(() -> {
			// With a router found, all of these are enabled; delete stays disabled because no row
			// is selected yet.
			for(JButton b : List.of(frame.getBtnRefresh(), frame.getBtnAddPortMap(), frame.getBtnCopyExternalIP(), frame.getBtnExportCSV(), frame.getBtnImportCSV())){
				assertTrue(b.getText(), b.isEnabled());
			}
			assertTrue(frame.getTblPortMap().isEnabled());
			assertFalse(frame.getBtnDeletePortMap().isEnabled());
		});
	}

	@Test
	public void refreshShowsTheRoutersMappingsAgain() throws Exception {
		reset(new StandInRouter.Mapping("UDP", 3000, "10.99.0.30", 3001, "changed"));
		assertEquals(List.of(row("UDP", 3000, "10.99.0.30", 3001, "changed")), table());
	}

	@Test
	public void addWithThePortMappingDialog() throws Exception {
		reset();
		// Index 1 is UDP; the empty client port ends up equal to the external port, 5000, as the
		// assertion below shows.
		DlgPortMap dlg = openAddDialog(1, "5000", "", "10.99.0.9", "game");
		Gui.press("追加する");
		assertFalse(dlg.isShowing());
		// Index 0 is TCP; the empty client address becomes local.
		openAddDialog(0, "6000", "60", "", "own");
		Gui.press("閉じずに追加");
		// The first dlg is showing again, so the program reuses one dialog object, and the second
		// button adds without closing it.
		assertTrue(dlg.isShowing());
		assertEquals(List.of(new StandInRouter.Mapping("UDP", 5000, "10.99.0.9", 5000, "game"), new StandInRouter.Mapping("TCP", 6000, local, 60, "own")), router.mappings);
		assertEquals(rows(router.mappings), table());
		// Hidden so no dialog stays open into the next test.
		Gui.edt(() -> dlg.setVisible(false));
	}

	@Test
	public void addRejectsAnEmptyCommentAndAPortOutOfRange() throws Exception {
		reset();
		// An empty comment is refused with a message pane, which must be answered before anything
		// else.
		DlgPortMap dlg = openAddDialog(0, "5000", "", "10.99.0.9", "");
		Gui.press("追加する");
		Gui.answer(JOptionPane.OK_OPTION);
		// 65536 is one past the largest port, 65535; the comment is now valid, so only the port is
		// wrong.
		Gui.edt(() -> { dlg.getTxtPortNumber().setText("65536"); dlg.getTxtComment().setText("game"); });
		Gui.press("追加する");
		Gui.answer(JOptionPane.OK_OPTION);
		assertTrue(dlg.isShowing());
		Gui.edt(() -> dlg.setVisible(false));
		assertTrue(router.mappings.isEmpty());
	}

	@Test
	public void deleteRemovesTheSelectedRowsOnceConfirmed() throws Exception {
		StandInRouter.Mapping a = new StandInRouter.Mapping("TCP", 1001, "10.99.0.1", 1001, "a");
		StandInRouter.Mapping b = new StandInRouter.Mapping("UDP", 1002, "10.99.0.2", 1002, "b");
		StandInRouter.Mapping c = new StandInRouter.Mapping("UDP", 1003, "10.99.0.3", 1003, "c");
		reset(a, b, c);
		// A plain press selects row 0, and the Ctrl press adds row 2, so a and c are selected and
		// b is not.
		select(0, 0);
		select(2, InputEvent.CTRL_DOWN_MASK);
		Gui.click(frame.getBtnDeletePortMap());
		// Answering no must leave the router untouched.
		Gui.answer(JOptionPane.NO_OPTION);
		assertEquals(List.of(a, b, c), router.mappings);
		Gui.click(frame.getBtnDeletePortMap());
		Gui.answer(JOptionPane.YES_OPTION);
		assertEquals(List.of(b), router.mappings);
		assertEquals(rows(router.mappings), table());
	}

	@Test
	public void copyTheExternalAddress() throws Exception {
		Gui.click(frame.getBtnCopyExternalIP());
		Gui.answer(JOptionPane.OK_OPTION);
		// Reads the system clipboard, so this needs a real display.
		assertEquals(EXTERNAL_IP, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	public void exportToCsv() throws Exception {
		// The first mapping's client is local, so the export should write that client as an empty
		// column.
		reset(new StandInRouter.Mapping("TCP", 8080, local, 80, "web"), new StandInRouter.Mapping("UDP", 9000, "10.99.0.6", 9001, "voice"));
		File csv = new File(temp.getRoot(), "out.csv");
		Gui.click(frame.getBtnExportCSV());
		Gui.choose(csv);
		// After the file is chosen, two option panes follow, answered yes and then OK; the
		// expected lines have no header row, so the file holds only data rows.
		Gui.answer(JOptionPane.YES_OPTION);
		Gui.answer(JOptionPane.OK_OPTION);
		assertEquals(List.of("TCP,8080,,80,web", "UDP,9000,10.99.0.6,9001,voice"), Files.readAllLines(csv.toPath()));
	}

	@Test
	public void importFromCsv() throws Exception {
		reset(new StandInRouter.Mapping("TCP", 8080, "10.99.0.5", 80, "old"));
		importCsv("はい", "プロトコル,グローバル側ポート,クライアントIP,クライアント側ポート,コメント", "TCP,8080,10.99.0.6,81,new", "UDP,7000,,7001,blank");
		Gui.answer(JOptionPane.OK_OPTION);
		assertEquals(List.of(new StandInRouter.Mapping("TCP", 8080, "10.99.0.6", 81, "new"), new StandInRouter.Mapping("UDP", 7000, "10.99.0.2", 7001, "blank")), router.mappings);
		assertEquals(rows(router.mappings), table());
	}

	@Test
	public void importCancelAddsNothingAndNoKeepsTheMappingOnThatPort() throws Exception {
		StandInRouter.Mapping old = new StandInRouter.Mapping("TCP", 8080, "10.99.0.5", 80, "old");
		reset(old);
		// Cancelling closes the import with nothing added and no message to answer.
		importCsv("キャンセル", "UDP,7000,10.99.0.7,7001,other");
		assertEquals(List.of(old), router.mappings);
		// With no, the existing TCP 8080 mapping is kept and only the line for the free port is
		// added, after which an OK message follows.
		importCsv("いいえ", "TCP,8080,10.99.0.6,81,new", "UDP,7000,10.99.0.7,7001,other");
		Gui.answer(JOptionPane.OK_OPTION);
		assertEquals(List.of(old, new StandInRouter.Mapping("UDP", 7000, "10.99.0.7", 7001, "other")), router.mappings);
	}

	/** Gives the router these mappings and refreshes the table. */
	static void reset(StandInRouter.Mapping... mappings) throws Exception {
		// Edits the router's list directly, with no UPnP call, so the program only learns of it by
		// refreshing.
		router.mappings.clear();
		router.mappings.addAll(Arrays.asList(mappings));
		Gui.click(frame.getBtnRefresh());
		// Passes only if the refresh has finished by the time click returns.
		assertEquals(rows(router.mappings), table());
	}

	static DlgPortMap openAddDialog(int protocol, String port, String clientPort, String client, String comment) throws Exception {
		Gui.click(frame.getBtnAddPortMap());
		DlgPortMap dlg = Gui.showing(DlgPortMap.class, x -> true);
		Gui.edt(() -> {
			dlg.getCmbProtocol().setSelectedIndex(protocol);
			dlg.getTxtPortNumber().setText(port);
			dlg.getTxtPortNumClient().setText(clientPort);
			dlg.getCmbClientIP().getEditor().setItem(client);
			dlg.getTxtComment().setText(comment);
		});
		return dlg;
	}

	/** Imports these lines, with 10.99.0.2 chosen as this PC's address, answering the dialog with the button. */
	void importCsv(String button, String... lines) throws Exception {
		File csv = temp.newFile();
		Files.write(csv.toPath(), List.of(lines));
		Gui.click(frame.getBtnImportCSV());
		Gui.choose(csv);
		DlgImportCSV dlg = Gui.showing(DlgImportCSV.class, x -> true);
		Gui.edt(() -> {
			dlg.getCmbDataLocalIP().addElement("10.99.0.2");
			dlg.getCmbLocalIP().setSelectedItem("10.99.0.2");
		});
		Gui.press(button);
	}

	/** Presses the mouse on a row, as a user selects it. */
	static void select(int row, int modifiers) throws Exception {
		Gui.edt(() -> {
			JTable t = frame.getTblPortMap();
			// Press one pixel inside the cell's top-left corner so the point falls within row row.
			Rectangle r = t.getCellRect(row, 0, true);
			for(int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}){
				// BUTTON1_DOWN_MASK marks a left-button press; a caller's CTRL_DOWN_MASK makes it
				// extend the selection instead of replacing it.
				t.dispatchEvent(new MouseEvent(t, id, System.currentTimeMillis(), modifiers | InputEvent.BUTTON1_DOWN_MASK, r.x + 1, r.y + 1, 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	static List<List<String>> table() throws Exception {
		return Gui.edt(() -> {
			List<List<String>> rows = new ArrayList<>();
			// Reads the model, not the view, so sorting or column moves in the table do not change
			// the result.
			for(int i=0; i<frame.modelTblPortMap.getRowCount(); i++){
				Object[] cells = new Object[frame.modelTblPortMap.getColumnCount()];
				for(int j=0; j<cells.length; j++){
					cells[j] = frame.modelTblPortMap.getValueAt(i, j);
				}
				// Every cell goes through String.valueOf, e.g. 8080 becomes "8080", so numbers and
				// text compare alike with rows().
				rows.add(row(cells));
			}
			return rows;
		});
	}

	static List<List<String>> rows(List<StandInRouter.Mapping> mappings) {
		List<List<String>> rows = new ArrayList<>();
		for(StandInRouter.Mapping m : mappings){
			// The same column order as the table: protocol, external port, client, internal port,
			// comment.
			rows.add(row(m.protocol(), m.externalPort(), m.client(), m.internalPort(), m.description()));
		}
		return rows;
	}

	static List<String> row(Object... cells) {
		return Arrays.stream(cells).map(String::valueOf).toList();
	}
}
