/*
 * Stand-in for a UPnP router (Internet Gateway Device), which these machines lack. It is no
 * product code: it runs only inside the namespace LAN of stubs/lan.sh and in the tests. It keeps
 * real port mappings in memory, in the order added, and answers the four WANIPConnection
 * actions that MainFrameImpl calls. The external address it reports is the system property
 * router.externalIP.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.device.InvalidDescriptionException;

public class StandInRouter implements ActionListener {

	/** 名前 (タイトルに表示される) */
	public static final String FRIENDLY_NAME = "Stand-in Router";

	/** ポートマッピング 1件 */
	public record Mapping(String protocol, int externalPort, String client, int internalPort, String description) {}

	/** ポートマッピング一覧 (追加順) */
	public final List<Mapping> mappings = Collections.synchronizedList(new ArrayList<Mapping>());

	private final String externalIP;

	public StandInRouter(String externalIP, Mapping... initial) throws InvalidDescriptionException {
		this.externalIP = externalIP;
		Collections.addAll(mappings, initial);
		Device device = new Device();
		device.loadDescription(DESCRIPTION);
		device.getService(SERVICE).loadSCPD(SCPD);
		device.setActionListener(this, true);
		device.start();
	}

	@Override
	public boolean actionControlReceived(Action action) {
		synchronized(mappings){
			switch(action.getName()){
			case "GetGenericPortMappingEntry": {
				int i = action.getArgumentIntegerValue("NewPortMappingIndex");
				if(i < 0 || i >= mappings.size()){
					return error(action, 713, "SpecifiedArrayIndexInvalid");
				}
				Mapping m = mappings.get(i);
				// Only five of the out arguments that the UPnP IGD standard gives for this action
				// are set, and the SCPD declares only those five; NewRemoteHost, NewEnabled and
				// NewLeaseDuration are never returned.
				action.setArgumentValue("NewProtocol", m.protocol());
				action.setArgumentValue("NewExternalPort", m.externalPort());
				action.setArgumentValue("NewInternalClient", m.client());
				action.setArgumentValue("NewInternalPort", m.internalPort());
				action.setArgumentValue("NewPortMappingDescription", m.description());
				return true;
			}
			case "AddPortMapping": {
				Mapping m = new Mapping(action.getArgumentValue("NewProtocol"), action.getArgumentIntegerValue("NewExternalPort"),
						action.getArgumentValue("NewInternalClient"), action.getArgumentIntegerValue("NewInternalPort"),
						action.getArgumentValue("NewPortMappingDescription"));
				// Entries are keyed on external port and protocol alone; NewRemoteHost, NewEnabled
				// and NewLeaseDuration are ignored, so every mapping stays until deleted. In the
				// standard, the remote host is part of the key and leases expire.
				int i = indexOf(m.externalPort(), m.protocol());
				if(i < 0){
					mappings.add(m);
				}else if(mappings.get(i).client().equals(m.client())){
					mappings.set(i, m);
				}else{
					return error(action, 718, "ConflictInMappingEntry");
				}
				return true;
			}
			case "DeletePortMapping": {
				int i = indexOf(action.getArgumentIntegerValue("NewExternalPort"), action.getArgumentValue("NewProtocol"));
				if(i < 0){
					return error(action, 714, "NoSuchEntryInArray");
				}
				mappings.remove(i);
				return true;
			}
			case "GetExternalIPAddress":
				action.setArgumentValue("NewExternalIPAddress", externalIP);
				return true;
			}
		}
		// Only these four actions are answered; a WANIPConnection service in the standard also has
		// others, such as GetSpecificPortMappingEntry.
		return error(action, 401, "Invalid Action");
	}

	private int indexOf(int externalPort, String protocol){
		for(int i=0; i<mappings.size(); i++){
			if(mappings.get(i).externalPort() == externalPort && mappings.get(i).protocol().equals(protocol)){
				return i;
			}
		}
		return -1;
	}

	private static boolean error(Action action, int code, String description){
		action.setStatus(code, description);
		return false;
	}

	/**
	 * ルータを起動する。外部IPアドレスは -Drouter.externalIP (既定は文書用アドレス 203.0.113.1)
	 */
	public static void main(String[] args) throws InvalidDescriptionException {
		new StandInRouter(System.getProperty("router.externalIP", "203.0.113.1"));
	}

	private static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";

	private static final String DESCRIPTION = """
		<?xml version="1.0"?>
		<root xmlns="urn:schemas-upnp-org:device-1-0">
		<specVersion><major>1</major><minor>0</minor></specVersion>
		<device>
		<deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>
		<friendlyName>%s</friendlyName>
		<manufacturer>stubs</manufacturer>
		<modelName>StandInRouter</modelName>
		<UDN>uuid:stand-in-router-igd</UDN>
		<deviceList><device>
		<deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType>
		<friendlyName>WANDevice</friendlyName>
		<manufacturer>stubs</manufacturer>
		<modelName>StandInRouter</modelName>
		<UDN>uuid:stand-in-router-wan</UDN>
		<deviceList><device>
		<deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType>
		<friendlyName>WANConnectionDevice</friendlyName>
		<manufacturer>stubs</manufacturer>
		<modelName>StandInRouter</modelName>
		<UDN>uuid:stand-in-router-wanconn</UDN>
		<serviceList><service>
		<serviceType>%s</serviceType>
		<serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>
		<SCPDURL>/WANIPConnection.xml</SCPDURL>
		<controlURL>/WANIPConnection/control</controlURL>
		<eventSubURL>/WANIPConnection/event</eventSubURL>
		</service></serviceList>
		</device></deviceList>
		</device></deviceList>
		</device>
		</root>
		""".formatted(FRIENDLY_NAME, SERVICE);

	private static final String SCPD = """
		<?xml version="1.0"?>
		<scpd xmlns="urn:schemas-upnp-org:service-1-0">
		<specVersion><major>1</major><minor>0</minor></specVersion>
		<actionList>
		<action><name>GetGenericPortMappingEntry</name><argumentList>
		%s%s%s%s%s%s
		</argumentList></action>
		<action><name>AddPortMapping</name><argumentList>
		%s%s%s%s%s%s%s%s
		</argumentList></action>
		<action><name>DeletePortMapping</name><argumentList>
		%s%s%s
		</argumentList></action>
		<action><name>GetExternalIPAddress</name><argumentList>
		%s
		</argumentList></action>
		</actionList>
		<serviceStateTable>
		<stateVariable sendEvents="no"><name>PortMappingNumberOfEntries</name><dataType>ui2</dataType></stateVariable>
		<stateVariable sendEvents="no"><name>RemoteHost</name><dataType>string</dataType></stateVariable>
		<stateVariable sendEvents="no"><name>ExternalPort</name><dataType>ui2</dataType></stateVariable>
		<stateVariable sendEvents="no"><name>PortMappingProtocol</name><dataType>string</dataType></stateVariable>
		<stateVariable sendEvents="no"><name>InternalPort</name><dataType>ui2</dataType></stateVariable>
		<stateVariable sendEvents="no"><name>InternalClient</name><dataType>string</dataType></stateVariable>
		<stateVariable sendEvents="no"><name>PortMappingEnabled</name><dataType>boolean</dataType></stateVariable>
		<stateVariable sendEvents="no"><name>PortMappingDescription</name><dataType>string</dataType></stateVariable>
		<stateVariable sendEvents="no"><name>PortMappingLeaseDuration</name><dataType>ui4</dataType></stateVariable>
		<stateVariable sendEvents="no"><name>ExternalIPAddress</name><dataType>string</dataType></stateVariable>
		</serviceStateTable>
		</scpd>
		""".formatted(
			arg("NewPortMappingIndex", "in", "PortMappingNumberOfEntries"), arg("NewProtocol", "out", "PortMappingProtocol"),
			arg("NewExternalPort", "out", "ExternalPort"), arg("NewInternalClient", "out", "InternalClient"),
			arg("NewInternalPort", "out", "InternalPort"), arg("NewPortMappingDescription", "out", "PortMappingDescription"),
			arg("NewRemoteHost", "in", "RemoteHost"), arg("NewExternalPort", "in", "ExternalPort"),
			arg("NewInternalClient", "in", "InternalClient"), arg("NewInternalPort", "in", "InternalPort"),
			arg("NewProtocol", "in", "PortMappingProtocol"), arg("NewPortMappingDescription", "in", "PortMappingDescription"),
			arg("NewEnabled", "in", "PortMappingEnabled"), arg("NewLeaseDuration", "in", "PortMappingLeaseDuration"),
			arg("NewRemoteHost", "in", "RemoteHost"), arg("NewExternalPort", "in", "ExternalPort"),
			arg("NewProtocol", "in", "PortMappingProtocol"),
			arg("NewExternalIPAddress", "out", "ExternalIPAddress"));

	private static String arg(String name, String direction, String variable){
		return "<argument><name>" + name + "</name><direction>" + direction + "</direction><relatedStateVariable>" + variable + "</relatedStateVariable></argument>";
	}
}
