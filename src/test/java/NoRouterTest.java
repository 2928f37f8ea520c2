/*
 * Runs the program in its own JVM while only a MediaRenderer device answers on the LAN, so the
 * first search finds no router. It checks that every action but refresh is disabled, that refresh
 * disables itself while it searches, and that it finds a StandInRouter started only after those
 * searches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import javax.swing.JButton;

import org.cybergarage.upnp.Device;
import org.junit.Test;

/**
 * The program started before any router is up, on a LAN with another UPnP device, in a JVM of its own.
 */
public class NoRouterTest {

	@Test
	public void withNoRouterRefreshSearchesAgainAndFindsOneThatComesUp() throws Exception {
		// Another UPnP device on the LAN, which is no router
		Device tv = new Device();
		// A device with no WANIPConnection service, so it shows up in a search yet is not taken as
		// a router.
		tv.loadDescription("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
				+ "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>TV</friendlyName><UDN>uuid:tv</UDN></device></root>");
		tv.start();
		MainFrameImpl.main(new String[0]);
		MainFrame frame = Gui.showing(MainFrame.class, f -> f.getTitle().equals("UPnP Port Mapper (ルータが見つかりません)"));
		Gui.until(() -> frame.getBtnRefresh().isEnabled());
		Gui.edt(() -> {
			for(JButton b : List.of(frame.getBtnAddPortMap(), frame.getBtnDeletePortMap(), frame.getBtnCopyExternalIP(), frame.getBtnExportCSV(), frame.getBtnImportCSV())){
				assertFalse(b.getText(), b.isEnabled());
			}
			assertFalse(frame.getTblPortMap().isEnabled());
		});

		Gui.click(frame.getBtnRefresh());
		// Refresh disables itself until its search ends.
		assertFalse(Gui.edt(frame.getBtnRefresh()::isEnabled));
		Gui.until(() -> frame.getBtnRefresh().isEnabled());

		// Constructing it starts the device.
		new StandInRouter("203.0.113.7", new StandInRouter.Mapping("TCP", 8080, "10.99.0.5", 80, "web"));
		Gui.click(frame.getBtnRefresh());
		Gui.until(() -> frame.getTitle().equals("UPnP Port Mapper (" + StandInRouter.FRIENDLY_NAME + ")"));
		assertEquals(1, (int) Gui.edt(frame.modelTblPortMap::getRowCount));
		assertEquals("web", Gui.edt(() -> frame.modelTblPortMap.getValueAt(0, 4)));
	}
}
