/*
 * Stand-in for the TuneLink dongle, a Bluetooth FM transmitter that cannot be had here. It plays the
 * device over Robolectric's Bluetooth shadows: it connects to the app's listening RFCOMM socket, runs
 * the dongle's side of the iAP handshake, answers the app's TuneLink requests from its own state, keeps
 * what the app's set commands change and records every TuneLink packet it receives.
 */
package dravimex.dongle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import dravimex.Accessory;

import static org.robolectric.Shadows.shadowOf;

public class DongleStandIn {
	/** One TuneLink packet as the dongle received it. */
	public static class Packet {
		public final int type, cmd;
		public final byte[] payload;

		Packet(int type, int cmd, byte[] payload) {
			this.type = type;
			this.cmd = cmd;
			this.payload = payload;
		}
	}

	// iAP general lingo commands
	static final int ACK = 0x02, GET_DEV_AUTH_INFO = 20, RET_DEV_AUTH_INFO = 21, GET_DEV_AUTH_SIG = 23,
			RET_DEV_AUTH_SIG = 24, START_IDPS = 56, SET_FID_TOKENS = 57, FID_TOKENS_ACK = 58, END_IDPS = 59,
			OPEN_DATA_SESSION = 63, CLOSE_DATA_SESSION = 64, DEV_DATA_TRANSFER = 66, IPOD_DATA_TRANSFER = 67;
	// TuneLink packet types and commands
	static final int COMMON = 0x00, FM = 0x10, AMP = 0x20;
	static final int GET_SERIAL = 1, RET_SERIAL = 2, SET_TRANSMITTER = 0x03, SETTINGS_REQ = 0x0a, SETTINGS_RSP = 0x0b,
			SETTINGS_EXT_REQ = 0x0c, SETTINGS_EXT_RSP = 0x0d, SET_SETTINGS = 0x0e, NAME_SET = 0x10, NAME_GET = 0x11,
			NAME_RSP = 0x12, OTHER_REQ = 0x13, OTHER_RSP = 0x14, OTHER_SET = 0x15, COMMAND_REQ = 0x18, COMMAND_RSP = 0x19;
	static final int GET_VOL = 1, VOL_RSP = 2, SET_VOL = 3;
	static final int SHARE_REQ = 2, REMOVE_Q = 0x11, SKIP_TO_Q = 0x12, GET_NEW_Q = 0x13;

	// the device's state, as the app may read and change it
	public volatile int frequency = 1013;
	public volatile int stereo = 0, volumeLevel = 1, ampVolume = 7;
	public volatile int shareMode = 2, autoConnect = 1, autoPlay = 0, autoLaunch = 1;
	public volatile int otherSettings = 0x00800000;
	public volatile String name = "Car TuneLink";
	public byte[] serial = {0x12, 0x34, (byte) 0xab, (byte) 0xcd};
	public String accessoryName = "TuneLink", manufacturer = "Dravimex", sdkToken = "com.dravimex.bluefinauto";
	public byte[] firmware = {1, 0, 2}, hardware = {2, 1, 0};
	/** The devices in the dongle's play queue: six address bytes and a name each. */
	public final List<Object[]> queue = new ArrayList<Object[]>();

	public final List<Packet> received = new ArrayList<Packet>();
	public volatile boolean sessionOpen;

	private final ConcurrentLinkedQueue<byte[]> outgoing = new ConcurrentLinkedQueue<byte[]>();
	private volatile boolean running;
	private OutputStream toApp;
	private InputStream fromApp;
	private Thread worker;
	private boolean idpsAcked;
	private long idpsSentAt;
	private int seq;

	/** Waits for the app to listen, connects to its server socket and starts the handshake. */
	public void connect() {
		BluetoothServerSocket server = null;
		for(int i = 0; i < 500 && server == null; i++) {
			server = ReflectionHelpers.getStaticField(Accessory.class, "ssock");
			if(server == null)
				try { Thread.sleep(10); } catch(InterruptedException e) { }
		}
		if(server == null)
			throw new IllegalStateException("the app is not listening");
		BluetoothSocket socket = shadowOf(server).deviceConnected(
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		toApp = shadowOf(socket).getInputStreamFeeder();
		fromApp = shadowOf(socket).getOutputStreamSink();
		running = true;
		idpsAcked = false;
		worker = new Thread("DongleStandIn") {
			@Override
			public void run() {
				work();
			}
		};
		worker.start();
	}

	/** Closes the dongle's end of the link, as pulling the dongle does. */
	public void disconnect() {
		running = false;
		try {
			if(worker != null)
				worker.join(2000);
		} catch(InterruptedException e) {
		}
	}

	/** Asks the app to let another phone share, as the dongle does in ask mode. */
	public void sendShareRequest(byte[] addr, String who) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(SHARE_REQ);
		body.write(addr, 0, 6);
		body.write(who.length());
		body.write(who.getBytes(), 0, who.length());
		sendTuneLink(FM, COMMAND_REQ, body.toByteArray());
	}

	/** The packets received so far with this type and command. */
	public synchronized List<Packet> received(int type, int cmd) {
		List<Packet> found = new ArrayList<Packet>();
		for(Packet p : received)
			if(p.type == type && p.cmd == cmd)
				found.add(p);
		return found;
	}

	private void work() {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		sendIap(START_IDPS, new byte[0]);
		try {
			while(running) {
				byte[] out;
				while((out = outgoing.poll()) != null) {
					toApp.write(out);
					toApp.flush();
				}
				if(!idpsAcked && System.currentTimeMillis() - idpsSentAt > 500)
					sendIap(START_IDPS, new byte[0]);
				if(fromApp.available() == 0) {
					Thread.sleep(2);
					continue;
				}
				frame.write(fromApp.read());
				byte[] f = frame.toByteArray();
				// frames from the app: 0x55, length, lingo, command, transaction id (2), data, checksum
				if(f[0] != 0x55) {
					frame.reset();
				} else if(f.length >= 2 && f.length == (f[1] & 0xff) + 3) {
					frame.reset();
					if(checksum(f, 1, f.length - 1) == f[f.length - 1] && f[2] == 0)
						onIap(f[3] & 0xff, Arrays.copyOfRange(f, 6, f.length - 1));
				}
			}
			toApp.close();
		} catch(IOException e) {
			running = false;
		} catch(InterruptedException e) {
			running = false;
		}
	}

	private void onIap(int cmd, byte[] data) {
		switch(cmd) {
		case ACK:
			if((data[1] & 0xff) == START_IDPS) {
				if(data[0] == 0) {
					idpsAcked = true;
					sendIap(SET_FID_TOKENS, fidTokens());
				} else {
					sendIap(START_IDPS, new byte[0]);
				}
			}
			break;
		case FID_TOKENS_ACK:
			sendIap(END_IDPS, new byte[] {0});
			break;
		case GET_DEV_AUTH_INFO:
			sendIap(RET_DEV_AUTH_INFO, new byte[] {2, 0, 1, 1});
			break;
		case GET_DEV_AUTH_SIG:
			sendIap(RET_DEV_AUTH_SIG, Arrays.copyOf(serial, 20));
			break;
		case OPEN_DATA_SESSION:
			sessionOpen = true;
			break;
		case CLOSE_DATA_SESSION:
			sessionOpen = false;
			break;
		case IPOD_DATA_TRANSFER:
			// session id (2), then 0xFE, length, sequence, type, command, payload, checksum
			if(data.length >= 8 && data[2] == (byte) 0xfe && checksum(data, 3, data.length - 1) == data[data.length - 1])
				onTuneLink(data[5] & 0xff, data[6] & 0xff, Arrays.copyOfRange(data, 7, data.length - 1));
			break;
		}
	}

	private byte[] fidTokens() {
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		t.write(5);
		accInfo(t, 0x01, accessoryName.getBytes());
		accInfo(t, 0x06, manufacturer.getBytes());
		accInfo(t, 0x04, firmware);
		accInfo(t, 0x05, hardware);
		// the SDK protocol token: protocol index, then the null-terminated protocol name
		byte[] token = sdkToken.getBytes();
		t.write(token.length + 4);
		t.write(0x00);
		t.write(0x04);
		t.write(1);
		t.write(token, 0, token.length);
		t.write(0);
		return t.toByteArray();
	}

	private static void accInfo(ByteArrayOutputStream t, int type, byte[] value) {
		t.write(value.length + 3);
		t.write(0x00);
		t.write(0x02);
		t.write(type);
		t.write(value, 0, value.length);
	}

	private void onTuneLink(int type, int cmd, byte[] p) {
		synchronized(this) {
			received.add(new Packet(type, cmd, p));
		}
		if(type == COMMON && cmd == GET_SERIAL) {
			sendTuneLink(COMMON, RET_SERIAL, serial);
		} else if(type == AMP && cmd == GET_VOL) {
			sendTuneLink(AMP, VOL_RSP, new byte[] {(byte) ampVolume});
		} else if(type == AMP && cmd == SET_VOL) {
			ampVolume = p[0];
		} else if(type == FM) {
			switch(cmd) {
			case SETTINGS_REQ:
				sendTuneLink(FM, SETTINGS_RSP, new byte[] {0, (byte) (frequency >> 8), (byte) frequency, (byte) stereo, (byte) volumeLevel});
				break;
			case SET_TRANSMITTER:
				frequency = ((p[0] & 0xff) << 8) | (p[1] & 0xff);
				stereo = p[2];
				volumeLevel = p[3];
				break;
			case SETTINGS_EXT_REQ:
				sendTuneLink(FM, SETTINGS_EXT_RSP, new byte[] {(byte) shareMode, (byte) autoConnect, (byte) autoPlay, (byte) autoLaunch});
				break;
			case SET_SETTINGS:
				shareMode = p[0];
				autoConnect = p[1];
				autoPlay = p[2];
				autoLaunch = p[3];
				break;
			case NAME_GET:
				ByteArrayOutputStream n = new ByteArrayOutputStream();
				n.write(name.length());
				n.write(name.getBytes(), 0, name.length());
				sendTuneLink(FM, NAME_RSP, n.toByteArray());
				break;
			case NAME_SET:
				// length counts the terminating zero
				name = new String(p, 1, (p[0] & 0xff) - 1);
				break;
			case OTHER_REQ:
				sendTuneLink(FM, OTHER_RSP, new byte[] {(byte) (otherSettings >> 24), (byte) (otherSettings >> 16), (byte) (otherSettings >> 8), (byte) otherSettings});
				break;
			case OTHER_SET:
				otherSettings = ((p[0] & 0xff) << 24) | ((p[1] & 0xff) << 16) | ((p[2] & 0xff) << 8) | (p[3] & 0xff);
				break;
			case COMMAND_REQ:
				onQueueCommand(p);
				break;
			}
		}
	}

	private void onQueueCommand(byte[] p) {
		int at = -1;
		for(int i = 0; i < queue.size(); i++)
			if(Arrays.equals((byte[]) queue.get(i)[0], Arrays.copyOfRange(p, 1, 7)))
				at = i;
		if(p[0] == REMOVE_Q && at >= 0) {
			queue.remove(at);
		} else if(p[0] == SKIP_TO_Q && at >= 0) {
			queue.add(0, queue.remove(at));
		} else if(p[0] == GET_NEW_Q) {
			ByteArrayOutputStream q = new ByteArrayOutputStream();
			q.write(GET_NEW_Q);
			q.write(queue.size());
			for(int i = 0; i < queue.size(); i++) {
				String who = (String) queue.get(i)[1];
				q.write((byte[]) queue.get(i)[0], 0, 6);
				q.write(who.length());
				q.write(who.getBytes(), 0, who.length());
				// flags: active, and playing for the head of the queue
				q.write(new byte[] {0, 0, 0, (byte) (i == 0 ? 0x09 : 0x01), 0, 1}, 0, 6);
			}
			sendTuneLink(FM, COMMAND_RSP, q.toByteArray());
		}
	}

	/** Sends one TuneLink packet inside an iAP data transfer. */
	public void sendTuneLink(int type, int cmd, byte[] payload) {
		byte[] d = new byte[payload.length + 8];
		d[0] = 0;
		d[1] = 1;
		d[2] = (byte) 0xfe;
		d[3] = (byte) (payload.length + 3);
		d[4] = (byte) seq++;
		d[5] = (byte) type;
		d[6] = (byte) cmd;
		System.arraycopy(payload, 0, d, 7, payload.length);
		d[d.length - 1] = checksum(d, 3, d.length - 1);
		sendIap(DEV_DATA_TRANSFER, d);
	}

	/** Queues one iAP frame of the general lingo: 0xFF 0x55, length, lingo, command, transaction id, data, checksum. */
	void sendIap(int cmd, byte[] data) {
		byte[] f = new byte[data.length + 8];
		f[0] = (byte) 0xff;
		f[1] = 0x55;
		f[2] = (byte) (data.length + 4);
		f[3] = 0;
		f[4] = (byte) cmd;
		System.arraycopy(data, 0, f, 7, data.length);
		f[f.length - 1] = checksum(f, 2, f.length - 1);
		if(cmd == START_IDPS)
			idpsSentAt = System.currentTimeMillis();
		outgoing.add(f);
	}

	/** The two's complement of the sum of bytes from..to-1, as both protocols check it. */
	public static byte checksum(byte[] b, int from, int to) {
		byte sum = 0;
		for(int i = from; i < to; i++)
			sum -= b[i];
		return sum;
	}
}
