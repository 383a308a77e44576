/*
 * Runs a Bluetooth RFCOMM server that accepts one client, reads its byte stream into a ring buffer
 * and decodes framed packets from it. StartServer either starts AcceptThread or polls until the
 * adapter is enabled. Once a client is accepted, ReadThread stores one byte at a time and calls
 * handleiAP after each byte. handleiAP uses isPacketDataWaiting to find a complete, checksummed
 * frame and passes its fields to processiAP, which answers the general-lingo handshake through
 * sendiAPMessage. When the SDK token from processFIDTokens matched, processiAP opens a data
 * session whose settings timer polls until all settings arrive; all state is static and shared by
 * the accept, read and timer threads, and Stop closes everything and can restart the server.
 */
package dravimex;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import dravimex.tunelink.AccessoryTuneLink;

public class Accessory {

	/**
	 * Ring buffer size for incoming bytes; every index wraps with & (ACC_PKT_BUFF_SZ - 1), so this
	 * must stay a power of two.
	 */
	public static final int ACC_PKT_BUFF_SZ = 1024;

	private static ReadThread readThread;
	private static AcceptThread acceptThread;
	/**
	 * Set by AcceptThread before ReadThread starts and cleared first in Stop; ReadThread calls
	 * Stop(true) on a read failure only while this is true, so a failure caused by Stop itself
	 * closing the streams does not start a second Stop.
	 */
	private static boolean enabled;
	/**
	 * Service record UUID passed to every listen call in AcceptThread, so it has to be assigned
	 * before StartServer.
	 */
	protected static UUID theUUID;

	private static BluetoothSocket sock;
	private static BluetoothServerSocket ssock;
	protected static BufferedInputStream iStream;
	protected static BufferedOutputStream oStream;
	/**
	 * States of the scanner in isPacketDataWaiting; a frame is 0xFF, 0x55, a length byte (or 0
	 * followed by a big-endian 16-bit length), that many payload bytes, then one checksum byte.
	 */
	static final int PDW_HUNT		= 0;	//Hunting for 1st 0xFF
	static final int PDW_PKT		= 1;	//Hunting for 55
	static final int PDW_LEN		= 2;	//Grabbing length
	static final int PDW_EXTENDED	= 3;	//Hunting for extended length
	static final int PDW_EXTENDED_B	= 4;	//Grabbing extended length
	static final int PDW_BODY		= 5;	//Moving data
	static final int PDW_CHK		= 6;	//Checksumming
	/**
	 * Filled by ReadThread at PktInputIdxW and consumed at PktInputIdxR; the buffer is empty when
	 * both indexes are equal, and AcceptThread allocates a new one for each accepted connection.
	 */
	protected static byte PktInputBuff[];
	/**
	 * One zero byte, used as the payload of one-byte replies and as a placeholder when the length
	 * is 0.
	 */
	static byte NOBODY[] = new byte[1];
	protected static int PktInputIdxR = 0;
	protected static int PktInputIdxW = 0;

	/**
	 * Stores the status and notifies accCallback on the calling thread, which may be AcceptThread,
	 * ReadThread or a caller of Stop.
	 */
	protected static void SetServerStatus(int status)
	{
		ServerStatus = status;
		UpdateSettings();
	}

	protected static void UpdateSettings()
	{
		if(accCallback!=null)
		{
			accCallback.AccessoryStatusWasUpdated();
		}
	}

	public static IAccessory	accCallback;

	/**
	 * Tears down the link in a fixed order: flags first, then the close-session message while the
	 * output stream still exists, then streams and sockets, then session state and the settings
	 * timer.
	 */
	public static void Stop(boolean restartServer)
	{
		ServerStarted = false;
		enabled = false;
		// SendCloseSession writes through oStream and only sends while bBTConnected is true, so it
		// must run before both are cleared below.
		if (g_bAllowSession)
		{
			SendCloseSession();
		}
		bBTConnected = false;
		SetServerStatus(ACC_NO_LINK);
		Log.i("Accessory", "Stop Close all");
		try {
			if(iStream != null)
			{
				iStream.close();
				iStream = null;
			}
			if(oStream != null)
			{
				oStream.close();
				oStream = null;
			}
			if(sock  != null)
			{
				sock.close();
				sock = null;
			}
			if(ssock != null)
			{
				ssock.close();
				ssock = null;
			}
		}catch(IOException e)
		{
			Log.e("Accessory", "Stop: Unable to Close all");
		}

		// Cleared so that a later connection has to present a matching SDK token again before a
		// session is opened.
		g_bAllowSession = false;
		CancelSettingsTimer();
		// StartServer proceeds here because ServerStarted is false and both sockets were nulled
		// above.
		if(restartServer){
			StartServer();
		}
	}

	public static boolean IsServerStarted()
	{
		// True only when StartServer ran and a listening or connected socket exists; while
		// WaitForAdapter is polling this stays false.
		return ServerStarted && (ssock!=null || sock!=null);
	}

	private static void WaitForAdapter()
	{
		// Polls immediately and then every 10 seconds; once the adapter reports enabled, the task
		// and timer are cancelled before StartServer so no further polls run.
		Timer t = new Timer();
		t.schedule
		(
				new TimerTask() // Occurs once every 10 seconds after 0
				{
					@Override
					public void run()
					{
						if (BluetoothAdapter.getDefaultAdapter().isEnabled())
						{
							Log.d("Accessory", "BT finally on!");
							this.cancel();
							t.cancel();
							StartServer();
						}
						else
						{
							Log.d("Accessory", "BT Try again!");
						}
					}
				},
				0 /* run first occurrence immediatetly */,
				10000 /* run every 10 sec. */
				);
	}

	/**
	 * Starts listening at most once: returns early when IsServerStarted is true, reports
	 * ACC_NO_BT_SUPPORT without an adapter, and defers to WaitForAdapter when Bluetooth is off.
	 */
	public static void StartServer()
	{
		Log.i("Accessory", "StartServer called");
		if(IsServerStarted())
		{
			Log.i("Accessory", "Server already running");
			return;
		}
		// Set before the adapter checks and reset only on the no-adapter path; during the wait for
		// the adapter it stays true, but IsServerStarted still returns false because no socket
		// exists.
		ServerStarted = true;
		BluetoothAdapter theAdapter = BluetoothAdapter.getDefaultAdapter();
		if (theAdapter == null)
		{
			Log.i("Accessory", "No Bluetooth adapter found!");
			ServerStarted = false;
			SetServerStatus(ACC_NO_BT_SUPPORT);
			return;
		}
		else
		{
			if(!theAdapter.isEnabled())
			{
				Log.i("Accessory", "Bluetooth not turned on");
				//Check for updates on the adapter every 10 seconds...
				WaitForAdapter();
				return;
			}
		}

		acceptThread = new AcceptThread();
		try
		{
			acceptThread.start();
		}catch(java.lang.IllegalThreadStateException e)
		{
			Log.e("Accessory", "Couldn't start read thread");
			SetServerStatus(ACC_INTERNAL_ERROR);
		}

	}


	/**
	 * Scans the bytes between the read and write indexes without consuming them, moving
	 * PktInputIdxR past any bytes that cannot start a frame. Returns true only when a whole frame
	 * with a matching checksum is buffered, leaving PktInputIdxR on its 0xFF so handleiAP can read
	 * it from the start.
	 */
	public static boolean isPacketDataWaiting()
	{
		int len = 0;
		byte chkSum = 0;
		int newIdx;
		int pktLen, logIdx;

		int state=PDW_HUNT;	//Look for FF
		int idx = PktInputIdxR;

		while(idx != PktInputIdxW)
		{
			switch(state)
			{
			case PDW_HUNT:
				if(PktInputBuff[idx]==(byte)0xFF)
				{
					state = PDW_PKT;
				}
				// The read index follows the scan, so bytes before a candidate 0xFF are dropped
				// for good.
				PktInputIdxR = idx;
				break;
			case PDW_PKT:
				// In a run of 0xFF bytes the latest one is taken as the frame start.
				if(PktInputBuff[idx]==(byte)0xFF)
				{
					state = PDW_PKT;
					PktInputIdxR = idx;
					break;
				}
				if (PktInputBuff[idx] == 0x55)
				{
					state = PDW_LEN;
					len = 0;
					chkSum = 0;
				}
				else
				{
					state = PDW_HUNT;
					PktInputIdxR = idx;
				}
				break;
			case PDW_LEN:
				len = (PktInputBuff[idx] & 0xFF);
				if (len != 0)
				{
					newIdx = len + 1;
					// Counts the bytes from idx to the write index with wrap-around, e.g. write
					// index 2 and idx 1020 give (2 - 1020) & 1023 = 6; a frame needs len + 1 of
					// them (payload plus checksum). If too few have arrived, it returns false
					// without moving the read index, so the next call rescans the same frame.
					if (newIdx <= ((PktInputIdxW - idx)& (ACC_PKT_BUFF_SZ - 1)))
					{
						state = PDW_BODY;
					}
					else
					{
						return false;
					}
					// The checksum covers the length byte as well as the payload.
					chkSum -= PktInputBuff[idx];
				}
				else
				{
					// A zero length byte announces two length bytes; the zero itself does not
					// change the checksum.
					state = PDW_EXTENDED;
				}
				break;
			case PDW_EXTENDED:
				state = PDW_EXTENDED_B;
				len = (PktInputBuff[idx] & 0xFF)<<8;
				chkSum -= PktInputBuff[idx];
				break;
			case PDW_EXTENDED_B:
				len |= (PktInputBuff[idx] & 0xFF);
				chkSum -= PktInputBuff[idx];
				state = PDW_BODY;
				break;
			case PDW_BODY:
				chkSum -= PktInputBuff[idx];
				len--;
				if(len == 0)
				{
					state = PDW_CHK;
				}
				break;
			case PDW_CHK:
				// chkSum holds the negated sum of the length and payload bytes, e.g. length 0x04
				// with payload 00 02 00 01 sums to 7, so the matching checksum byte is -7, i.e.
				// 0xF9.
				if (chkSum == PktInputBuff[idx])
				{
					// Logs pktLen + 4 bytes (0xFF, 0x55, length, payload, checksum) starting at
					// the frame start; the raw bytes go into the string separated by spaces, not
					// as hex, and for an extended frame the length byte read here is 0, so only
					// four bytes are logged.
					pktLen = PktInputBuff[(PktInputIdxR+2)&(ACC_PKT_BUFF_SZ-1)] & 0xFF;
					logIdx = PktInputIdxR;
					byte[] debug = new byte[(pktLen+4)*2];
					int i, ctr = 0;

					for(i = 0; i < (pktLen+4); i++)
					{
						debug[ctr++] = PktInputBuff[logIdx];
						debug[ctr++] = ' ';
						logIdx =((logIdx+1)&(ACC_PKT_BUFF_SZ-1));
					}

					Log.d("iAP > ", new String(debug));
					return true;
				}
				// On a mismatch the scan restarts at the checksum byte, and the bytes before it
				// are dropped.
				state = PDW_HUNT;	//bad checksum: drop the packet
				PktInputIdxR = idx;
				break;
			}
			idx = ((idx+1) & (ACC_PKT_BUFF_SZ -1));	//increment
		}
		return false;
	}

	/**
	 * Does no bounds check against the write index; callers only read after isPacketDataWaiting
	 * has returned true.
	 */
	public static byte GetNextPacketByte()
	{
		byte data = PktInputBuff[PktInputIdxR];
		PktInputIdxR = ((PktInputIdxR+1)&(ACC_PKT_BUFF_SZ-1));
		return data;
	}

	/**
	 * Loaded from each received frame, written into every sent frame and then incremented;
	 * SendOpenSession and SendCloseSession reset it to 0.
	 */
	private static short		currTransID;

	/**
	 * Decodes at most one buffered frame per call, consuming all of its bytes, and passes lingo,
	 * command and the remaining payload to processiAP.
	 */
	public static void handleiAP()
	{
		if(isPacketDataWaiting()==false)
			return;
		int temp, ctr;
		int length = 0;
		byte lingo = 0;
		byte command = 0;

		// The read index sits on the frame's 0xFF, so these two reads discard the 0xFF and the
		// 0x55.
		GetNextPacketByte(); //0xFF
		GetNextPacketByte(); //0x55

		length = GetNextPacketByte() & 0xFF;
		if(length == 0)
		{
			temp = GetNextPacketByte() & 0xFF;
			temp <<= 8;
			length = temp | (GetNextPacketByte() & 0xFF);
		}

		// A payload shorter than 4 bytes cannot hold lingo, command and transaction ID; the
		// payload and the checksum are skipped, e.g. length 2 consumes 3 bytes.
		if(length < 4)
		{
			for(ctr = 0; ctr <= length; ctr++)
			{
				GetNextPacketByte();
			}
			return;
		}

		lingo = GetNextPacketByte();
		command = GetNextPacketByte();
		temp = GetNextPacketByte();
		temp <<= 8;
		// Big-endian transaction ID, e.g. bytes 0x01 0x2C give 300; replies sent from processiAP
		// reuse it.
		currTransID = (short)(temp | (GetNextPacketByte() & 0xFF));
		byte[] body = new byte[length-4];

		for(ctr = 0; ctr < (length-4); ctr++)
		{
			body[ctr] = GetNextPacketByte();
		}
		GetNextPacketByte(); //Checksum

		processiAP(lingo, command, length-4, body);
	}

	/**
	 * Wraps data in a GENERAL_IPOD_DATA_TRANSFER message, prefixed with the same two bytes 0x00
	 * 0x01 that SendOpenSession and SendCloseSession place first.
	 */
	public static void SendDevData(int len, byte[] data)
	{
		int ctr;
		byte[] payload = new byte[len+2];
		payload[0] = 0;
		payload[1] = 0x01;
		for(ctr = 0; ctr < len; ctr++)
		{
			payload[ctr+2] = data[ctr];
		}

		sendiAPMessage(LINGO_GENERAL, GENERAL_IPOD_DATA_TRANSFER, len+2, payload);
	}

	/**
	 * Builds and writes one outgoing frame; unlike received frames, it starts with 0x55 and has no
	 * leading 0xFF.
	 */
	public static void sendiAPMessage(byte lingo, byte command, int len, byte[] data)
	{
		int buffLen = 0;
		byte checksum = 0;
		int ctr;
		byte[] packet;
		// The length field counts lingo, command, the two transaction ID bytes and the data.
		int length = (len+4);
		// Room for 0x55, up to three length bytes and the checksum; short-length frames use two
		// bytes fewer, which is why only buffLen bytes are written.
		packet = new byte[length+3+2];
		packet[buffLen++] = 0x55;
		// E.g. len 300 gives length 304, sent as 0x00 0x01 0x30.
		if(length > 255)	//Extended length
		{
			packet[buffLen++] = 0;
			packet[buffLen++] = (byte) (length>>8);
			packet[buffLen++] = (byte) length;
			checksum -= (byte) (length>>8);
			checksum -= (byte) length;
		}
		else
		{
			packet[buffLen++] = (byte)length;	//Length byte
			checksum -= (byte)length;
		}

		packet[buffLen++] = lingo;	//Lingo
		checksum -= lingo;

		packet[buffLen++] = command;	//command
		checksum -= command;

		// A reply carries the ID of the frame just received, and each send increments it, so two
		// replies to a request with ID 0x0012 carry 0x0012 and 0x0013.
		packet[buffLen++] = (byte)(currTransID>>8);
		packet[buffLen++] = (byte)(currTransID);
		checksum -= (byte)(currTransID>>8);
		checksum -= (byte)currTransID;
		currTransID++;

		for(ctr = 0; ctr < len; ctr++)
		{
			packet[buffLen++] = data[ctr];
			checksum -= data[ctr];
		}
		packet[buffLen++] = checksum;

		// Without a Bluetooth link the frame is built and dropped, but the transaction ID has
		// still advanced.
		if(bBTConnected)
		{
			try {
				oStream.write(packet,0,buffLen);
				oStream.flush();
			} catch (IOException e) {
				// Closing both streams ends the connection; the read loop's failure path then
				// calls Stop(true) while enabled is set.
				Log.e("Accessory", "Write failed - assuming stream closed");
				try {
					iStream.close();
					oStream.close();
				} catch (IOException e1) {
				}

			}
		}

	}


	public static final String PREFS_KEY = "LastBDAddr";
	/**
	 * When set, used to store the connected flag and the firmware version in shared preferences.
	 */
	public static Activity ParentActivity;
	public static int ParentActivitySharedPrefsMode;

	/**
	 * Command bytes of the general lingo; processiAP switches on the incoming ones, and the send
	 * methods use the outgoing ones.
	 */
	static final byte GENERAL_ACK_DEV_AUTH_INFO = 22;	//GENERAL LINGO
	static final byte GENERAL_ACK_DEV_AUTH_SIG = 25;	//GENERAL LINGO
	static final byte GENERAL_GET_DEV_AUTH_INFO = 20;	//GENERAL LINGO
	static final byte GENERAL_GET_DEV_AUTH_SIG = 23;	//GENERAL LINGO
	static final byte GENERAL_RET_DEV_AUTH_INFO = 21;	//GENERAL LINGO
	static final byte GENERAL_RET_DEV_AUTH_SIG = 24;	//GENERAL LINGO
	static final byte GENERAL_ACK = 0x02;				//GENERAL LINGO
	static final byte GENERAL_REQ_IDENTIFY = 0x00;		//GENERAL LINGO
	static final byte GENERAL_IDENTIFY = 0x01;			//GENERAL LINGO
	static final byte GENERAL_ENTER_UI = 0x05;			//GENERAL LINGO
	static final byte GENERAL_EXIT_UI = 0x06;			//GENERAL LINGO
	static final byte GENERAL_GET_IPOD_OPTIONS = 0x24;	//GENERAL LINGO
	static final byte GENERAL_RET_IPOD_OPTIONS = 0x25;	//GENERAL LINGO
	static final byte GENERAL_GET_LINGO_OPTIONS = 75;	//GENERAL LINGO
	static final byte GENERAL_RET_LINGO_OPTIONS = 76;	//GENERAL LINGO
	static final byte GENERAL_CLOSE_DATA_SESSION = 0x40;//GENERAL LINGO
	static final byte GENERAL_DEV_ACK = 65;				//GENERAL LINGO
	static final byte GENERAL_DEV_DATA_TRANSFER = 66;	//GENERAL LINGO
	static final byte GENERAL_OPEN_DATA_SESSION = 63;	//GENERAL LINGO
	static final byte GENERAL_GET_FIDTOKENS = 58;		//GENERAL LINGO
	static final byte GENERAL_SET_FIDTOKENS = 57;		//GENERAL LINGO
	static final byte GENERAL_REQ_IPOD_NAME = 0x07;		//GENERAL LINGO
	static final byte GENERAL_RETURN_IPOD_NAME = 0x08;	//GENERAL LINGO
	static final byte GENERAL_REQ_IPOD_SOFTWARE_VER = 0x09;	//GENERAL LINGO
	static final byte GENERAL_RETURN_IPOD_SOFTWARE_VER = 0x0A;	//GENERAL LINGO
	static final byte GENERAL_REQ_IPOD_MODEL = 0x0D;		//GENERAL LINGO
	static final byte GENERAL_RET_IPOD_MODEL = 0x0E;		//GENERAL LINGO
	static final byte GENERAL_REQUEST_UI = 0x03;			//GENERAL LINGO
	static final byte GENERAL_REQUEST_APP_LAUNCH = 100;
	static final byte GENERAL_SET_IPOD_PREF = 0x2B;			//GENERAL LINGO
	static final byte GENERAL_IPOD_DATA_TRANSFER = 67;		//GENERAL LINGO
	static final byte GENERAL_GET_LINGO_VERSION = 15;		//GENERAL LINGO
	static final byte GENERAL_RET_LINGO_VERSION = 16;		//GENERAL LINGO
	static final byte GENERAL_IDENTIFY_LINGOES = 19;		//GENERAL LINGO
	static final byte GENERAL_RETURN_UI = 4;				//GENERAL LINGO
	static final byte GENERAL_START_IDPS = 56;				//GENERAL LINGO
	static final byte GENERAL_STATUS_IDPS = 60;				//GENERAL LINGO
	static final byte GENERAL_END_IDPS = 59;				//GENERAL LINGO
	static final byte GENERAL_IPOD_NOTIFICATION = 74;		//GENERAL LINGO
	static final byte GENERAL_GET_ACC_INFO = 39;			//GENERAL LINGO
	static final byte GENERAL_RET_ACC_INFO = 40;			//GENERAL LINGO
	static final byte GENERAL_NOTIFY_STATE = 35;			//GENERAL LINGO

	static final byte END_IDPS_AUTH = 0x00;
	static final byte END_IDPS_RESET = 0x01;
	static final byte END_IDPS_CANCEL = 0x02;

	static final byte SIMPLE_ACK = 1;	//SIMPLE LINGO
	static final byte SIMPLE_BUTTON_STATUS = 0;	//SIMPLE LINGO
	static final byte SIMPLE_IMAGE_BUTTON = 2;	//SIMPLE LINGO
	static final byte SIMPLE_VIDEO_BUTTON = 3;	//SIMPLE LINGO
	static final byte SIMPLE_AUDIO_BUTTON = 4;	//SIMPLE LINGO

	//power states
	static final byte POWER_BEGIN_HIGH_POWER = 2;
	static final byte POWER_END_HIGH_POWER = 3;

	static final byte LINGO_GENERAL = 0x00;		//LINGO ID
	static final byte LINGO_MIC = 0x01;			//LINGO ID
	static final byte LINGO_SIMPLE_REMOTE = 0x02;	//LINGO ID
	static final byte LINGO_DISPLAY_REMOTE = 0x03;	//LINGO ID

	static final int FID_TOKEN_IDENTIFY = 0;
	static final int FID_TOKEN_ACCCAPS = 1;
	static final int FID_TOKEN_ACCINFO = 2;
	static final int FID_TOKEN_IPODPREF = 3;
	static final int FID_TOKEN_SDKPROTO = 4;
	static final int FID_TOKEN_SEED = 5;
	static final int FID_TOKEN_MICCAPS = 256;
	/**
	 * processFIDTokens opens a session only when the SDK protocol token equals this string
	 * exactly, all 24 characters followed by one terminator byte.
	 */
	public static final String SDKToken = "com.dravimex.bluefinauto";

	static final byte ACC_INFO_NAME = 0x01;
	static final byte ACC_INFO_CAPS = 0x00;
	static final byte ACC_INFO_MIN_IPOD_VERSION = 0x02;
	static final byte ACC_INFO_MIN_SUP_LINGOS = 0x03;
	static final byte ACC_INFO_FIRM_VERSION = 0x04;
	static final byte ACC_INFO_HARD_VERSION = 0x05;
	static final byte ACC_INFO_MANUFACTURER = 0x06;
	static final byte ACC_INFO_MODEL_NUMBER = 0x07;
	static final byte ACC_INFO_SERIAL_NUMBER = 0x08;
	static final byte ACC_INFO_MAX_PAYLOAD_SIZE = 0x09;

	static final byte IPOD_MUSIC_DB = 0x01;	//IPOD STATE INFO
	static final byte IPOD_VIDEO_DB = 0x02;	//IPOD STATE INFO

	static final byte DISPLAY_GET_IPOD_STATE_INFO = 12;
	static final byte DISPLAY_RET_IPOD_STATE_INFO = 13;
	static final byte DISPLAY_SET_IPOD_STATE_INFO = 14;

	static final byte DISPLAY_GET_NUM_PLAYING_TRACKS = 20;

	static final byte DISPLAY_RET_NUM_PLAYING_TRACKS = 21;

	//posible state data
	static final byte IPOD_STATE_INFO_PLAYBACK_STOPPED = 0;	//IPOD STATE INFO
	static final byte IPOD_STATE_INFO_PLAYING = 1;	//IPOD STATE INFO
	static final byte IPOD_STATE_INFO_PLAYBACK_PAUSED = 2;	//IPOD STATE INFO
	static final byte IPOD_STATE_INFO_FF = 3;	//IPOD STATE INFO
	static final byte IPOD_STATE_INFO_RW = 4;	//IPOD STATE INFO
	static final byte IPOD_STATE_INFO_END_FF_RW = 5;	//IPOD STATE INFO

	//Repeat Types
	static final byte REPEAT_OFF = 0;
	static final byte REPEAT_SINGLE = 1;
	static final byte REPEAT_ALL = 2;

	static final byte DISPLAY_SET_REMOTE_NOTIFY = 8;
	static final byte DISPLAY_RET_REMOTE_NOTIFY = 9;

	static final byte DISPLAY_GET_PLAY_STATUS = 15;
	static final byte DISPLAY_RET_PLAY_STATUS = 16;

	static final byte IPOD_GET_POWER_BATTERY_STATE = 26;
	static final byte IPOD_RETURN_POWER_BATTERY_STATE = 27;


	static final byte PS_STOPPED = 0;
	static final byte PS_TRACK_CHANGE = 1;
	static final byte PS_FWD_STOP = 2;
	static final byte PS_REW_STOP = 3;
	static final byte PS_TRACK_POS = 4;
	static final byte PS_CHAPTER_CHANGE = 5;

	public static String		PairedNames[];

	/**
	 * Non-null while the settings poll started by SendOpenSession runs; at most one exists.
	 */
	private static Timer settingsTimer;

	static public String SerialNumber;
	static int CurrentVolume;

	/**
	 * All reset by SendOpenSession and SendCloseSession; g_bGotAllSettings stops the settings poll
	 * once it becomes true.
	 */
	public static boolean g_bGotDeviceSettings = false;
	public static boolean g_bGotCurrentVolume = false;
	public static boolean g_bGotSettingsExt = false;
	public static boolean g_bGotDongleName = false;
	public static boolean g_bGotOtherSettings = false;
	public static boolean g_bGotAllSettings = false;

	/**
	 * Gates every write in sendiAPMessage; set after ReadThread starts and cleared in Stop.
	 */
	static boolean bBTConnected = false;
	/**
	 * Set by processFIDTokens when the SDK token matched; it decides whether a signature reply
	 * opens a session and whether Stop sends a close.
	 */
	static boolean g_bAllowSession = false;
	/**
	 * Counts START_IDPS requests since the last session open or close.
	 */
	static int g_FastAuthenticateTimes = 0;
	/**
	 * Status codes stored in ServerStatus through SetServerStatus.
	 */
	public static final int ACC_OK = 0;
	public static final int ACC_BT_NOT_ENABLED = 1;
	public static final int ACC_INTERNAL_ERROR = 2;
	public static final int ACC_NO_LINK = 3;
	public static final int ACC_QUERY_USER = 4;
	public static final int ACC_NO_BT_SUPPORT = 5;
	public static final int ACC_NO_PAIRED_DEVS = 6;
	public static final int ACC_SERVER_PENDING = 7;
	public static final int ACC_SERVER_CONNECT = 8;

	public static int ServerStatus = ACC_NO_LINK;
	static boolean ServerStarted = false;

	private static String accessoryName;
	private static String Manufacturer;
	private static String firmwareRevision;
	private static String hardwareRevision;

	/**
	 * True between SendOpenSession and SendCloseSession; the info getters and the settings poll
	 * depend on it.
	 */
	static boolean bIsConnected = false;

	static final int PLAY_STATUS_STOPPED = 0;
	static final int PLAY_STATUS_PLAYING = 1;
	static final int PLAY_STATUS_PAUSED = 2;

	static final byte EXT_TRACK_CAPS_INFO = 0x00;
	static final byte EXT_PODCAST_NAME = 0x01;
	static final byte EXT_RELEASE_DATE = 0x02;
	static final byte EXT_DESCRIPTION = 0x03;
	static final byte EXT_SONG_LYRICS = 0x04;
	static final byte EXT_TRACK_GENRE = 0x05;
	static final byte EXT_TRACK_COMPOSER = 0x06;
	static final byte EXT_TRACK_ART_COUNT = 0x07;

	static final int EXT_ACK							= 0x01;
	static final int EXT_GET_IPOD_NAME					= 0x14;
	static final int EXT_RET_IPOD_NAME					= 0x15;
	static final int EXT_GET_PLAYING_INFO				= 0x0C;
	static final int EXT_RET_PLAYING_INFO				= 0x0D;
	static final int EXT_GET_ARTWORK_FORMAT				= 0x0E;
	static final int EXT_RET_ARTWORK_FORMAT				= 0x0F;
	static final int EXT_GET_ARTWORK_DATA				= 0x10;
	static final int EXT_RET_ARTWORK_DATA				= 0x11;
	static final int EXT_GET_NUM_PLAYING_TRACKS			= 0x35;
	static final int EXT_RET_NUM_PLAYING_TRACKS			= 0x36;
	static final int EXT_GET_MONO_DISPLAY				= 0x33;
	static final int EXT_RET_MONO_DISPLAY				= 0x34;
	static final int EXT_GET_COLOR_DISPLAY				= 0x39;
	static final int EXT_RET_COLOR_DISPLAY				= 0x3A;

	static final int EXT_GET_PROTOCOL_VERSION			= 0x12;
	static final int EXT_RET_PROTOCOL_VERSION			= 0x13;
	static final int EXT_GET_NUM_CATEGORYS				= 0x18;
	static final int EXT_RET_NUM_CATEGORYS				= 0x19;
	static final int EXT_GET_RECORDS					= 0x1A;
	static final int EXT_RET_RECORDS					= 0x1B;
	static final int EXT_SELECT_RECORD					= 0x17;
	static final int EXT_RESET_DB_SELECTION				= 0x16;
	static final int EXT_RESET_DB_HIERARCHY				= 0x3B;

	static final int EXT_GET_PLAY_STATUS				= 0x1C;
	static final int EXT_RET_PLAY_STATUS				= 0x1D;
	static final int EXT_GET_PLAYING_INDEX				= 0x1E;
	static final int EXT_RET_PLAYING_INDEX				= 0x1F;
	static final int EXT_GET_INDEXEDPLAYTITLE			= 0x20;
	static final int EXT_RET_INDEXEDPLAYTITLE			= 0x21;
	static final int EXT_GET_INDEXEDPLAYARTIST			= 0x22;
	static final int EXT_RET_INDEXEDPLAYARTIST			= 0x23;
	static final int EXT_GET_INDEXEDPLAYALBUM			= 0x24;
	static final int EXT_RET_INDEXEDPLAYALBUM			= 0x25;
	static final int EXT_SET_PLAYSTATUSNOTIFY			= 0x26;
	static final int EXT_GET_PLAYSTATUSNOTIFY			= 0x27;
	static final int EXT_PLAY_SELECTED_ITEM				= 0x28;
	static final int EXT_PLAY_CONTROL					= 0x29;
	static final int EXT_SET_SHUFFLE					= 0x2E;
	static final int EXT_GET_REPEAT						= 0x2F;
	static final int EXT_RETURN_REPEAT					= 0x30;
	static final int EXT_SET_REPEAT						= 0x31;
	static final int EXT_SET_DISPLAY_IMAGE				= 0x32;
	static final int EXT_SET_CURRENT_TRACK				= 0x37;

	static final int EXT_UNKNOWN_ID						= 0x05;

	static final int EXT_GET_TRACK_ARTWORK_TIMES		= 0x2A;
	static final int EXT_RET_TRACK_ARTWORK_TIMES		= 0x2B;

	static final int EXT_SELECT_SORT_DB					= 0x38;

	/**
	 * Moves bytes from the socket into PktInputBuff and decodes frames as they complete, until
	 * enabled is cleared or the stream fails.
	 */
	static private class ReadThread extends Thread
	{
		public ReadThread() {
			setName("ReadThread");
		}

		@Override
		public void run()
		{
			Log.i("Accessory", "ReadThread Started" + this);
			while(enabled && iStream != null)
			{
				try {
					// Reads a single byte at the write index, so handleiAP runs after every byte
					// received; -1 means the remote end closed the stream.
					if(iStream.read(PktInputBuff, PktInputIdxW, 1) == -1)
					{
						Log.i("Accessory", "Stream closed (-1)");
						if (enabled)
						{
							Stop(true);
						}
						break;
					}
					else
					{
						PktInputIdxW++;
						if(PktInputIdxW == ACC_PKT_BUFF_SZ)
							PktInputIdxW = 0;
					}
				} catch (IOException e) {
					Log.i("Accessory", "Stream closed (e)");
					if (enabled)
					{
						Stop(true);
					}
					break;
				}

				handleiAP();
			}
			Log.i("Accessory", "ReadThread Ended" + this);
		}

	};

	/**
	 * Listens until one client connects, sets up its streams and ReadThread, then ends; a listen
	 * or accept failure also ends it, with ACC_NO_LINK.
	 */
	static private class AcceptThread extends Thread
	{
		public AcceptThread()
		{
			setName("AcceptThread");
		}

		@Override
		public void run() {
			Log.i("Accessory", "AcceptThread Started" + this);

			BluetoothAdapter theAdapter = BluetoothAdapter.getDefaultAdapter();
			while(true)
			{
				try {
					SetServerStatus(ACC_SERVER_PENDING);
					// API level 9 and below use the secure listen call; newer levels look up the
					// insecure one by reflection, and each reflection failure falls back to the
					// secure call.
					if(Build.VERSION.SDK_INT <= 9)
					{
						ssock = theAdapter.listenUsingRfcommWithServiceRecord("TuneLink", theUUID);
					}
					else
					{
						try{
							Method listener = theAdapter.getClass().getMethod("listenUsingInsecureRfcommWithServiceRecord", String.class, UUID.class);
							ssock = (BluetoothServerSocket)listener.invoke(theAdapter, "TuneLink",theUUID);
							Log.d("Accesory", "Using insecure bluetooth server socket");
						}catch(NoSuchMethodException e)
						{
							Log.e("Accessory", "listenUsingInsecureRfcommWithServiceRecord not found");
							ssock = theAdapter.listenUsingRfcommWithServiceRecord("TuneLink", theUUID);
						}catch(InvocationTargetException e)
						{
							Log.e("Accessory", "listenUsingInsecureRfcommWithServiceRecord not available on mBtAdapter");
							ssock = theAdapter.listenUsingRfcommWithServiceRecord("TuneLink", theUUID);
						}catch(IllegalAccessException e)
						{
							Log.e("Accessory", "listenUsingInsecureRfcommWithServiceRecord not available on mBtAdapter");
							ssock = theAdapter.listenUsingRfcommWithServiceRecord("TuneLink", theUUID);
						}
					}

					Log.i("Accessory", "Waiting on Accept...");
					if(ssock!=null)
						sock = ssock.accept();//Block on accept
					Log.i("Accessory", "Accept from Listen Socket");
					if(sock!=null)
					{
						Log.i("Accessory", "Init streams");
						iStream = new BufferedInputStream(sock.getInputStream());
						oStream = new BufferedOutputStream(sock.getOutputStream());
					}
				}catch(IOException e)
				{
					Log.e("Accessory", "Server socket closed or stream creation error");
					SetServerStatus(ACC_NO_LINK);
					return;
				}

				if(sock!=null)
				{
					// enabled and the new buffer must be set before readThread.start, because its
					// loop checks the one and writes into the other at once.
					enabled = true;
					readThread = new ReadThread();

					PktInputBuff = new byte[ACC_PKT_BUFF_SZ];

					Log.i("Accessory", "Handling TuneLink");
					try {
						// Closing the listening socket means only this one connection is served
						// until Stop restarts the server.
						ssock.close();
						ssock = null;
					} catch (IOException e) {
						Log.e("Accessory", "Unable to Close server Socket");
					}
					readThread.start();
					bBTConnected = true;
					SetServerStatus(ACC_SERVER_CONNECT);

					if (ParentActivity!=null)
					{
						SharedPreferences settings = ParentActivity.getSharedPreferences("DockEverConnected",0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("DockEverConnected", true);
						editor.commit();
					}
					// The thread ends here; the loop only repeats when accept produced no socket.
					return;
				}

			}



		}

	}


	/**
	 * Payload is the result byte followed by the command being acknowledged.
	 */
	public static void SendGeneralAck(byte result, byte cmdAck)
	{
		int i=0;
		byte data[] = new byte[2];
		data[i++] = result;
		data[i++] = cmdAck;
		sendiAPMessage(LINGO_GENERAL, GENERAL_ACK, i, data);
	}

	/**
	 * Sends the open-session message, then clears all per-session state and starts polling for
	 * device settings.
	 */
	public static void SendOpenSession()
	{
		byte[] body = new byte[3];
		body[0] = 0;
		body[1] = 1;
		body[2] = 1;
		sendiAPMessage(LINGO_GENERAL, GENERAL_OPEN_DATA_SESSION, 3, body);
		bIsConnected = true;

		// The reset comes after the send, so the open message still carries the received
		// transaction ID and later messages count from 0.
		SerialNumber = null;
		CurrentVolume = 0;

		g_bGotDeviceSettings = false;
		g_bGotCurrentVolume = false;
		g_bGotSettingsExt = false;
		g_bGotDongleName = false;
		g_bGotOtherSettings = false;
		g_bGotAllSettings = false;
		currTransID = 0;

		g_FastAuthenticateTimes = 0;

		// Polls immediately and then every 500 ms, calling GetDeviceSettings while settings are
		// missing and a session is open; once g_bGotAllSettings is true, it cancels itself and
		// clears settingsTimer.
		if (settingsTimer == null)
		{
			settingsTimer = new Timer();
			settingsTimer.schedule
			(
					new TimerTask() // Occurs once every half second after 0
					{
						@Override
						public void run()
						{
							if (!g_bGotAllSettings)
							{
								if (IsDeviceConnected())
								{
									AccessoryTuneLink.GetDeviceSettings();
								}
							}
							if (g_bGotAllSettings)
							{
								this.cancel();
								CancelSettingsTimer();
							}
						}
					},
					0 /* run first occurrence immediatetly */,
					500 /* run every half second */
					);
		}
	}

	/**
	 * Sends the close message first, then clears the same session state that SendOpenSession sets
	 * up and stops the settings poll.
	 */
	public static void SendCloseSession()
	{
		byte[] body = new byte[2];
		body[0] = 0;
		body[1] = 1;//Session Identifier
		sendiAPMessage(LINGO_GENERAL, GENERAL_CLOSE_DATA_SESSION, 2, body);
		bIsConnected = false;

		SerialNumber = null;
		CurrentVolume = 0;

		g_bGotDeviceSettings = false;
		g_bGotCurrentVolume = false;
		g_bGotSettingsExt = false;
		g_bGotDongleName = false;
		g_bGotOtherSettings = false;
		g_bGotAllSettings = false;
		g_FastAuthenticateTimes = 0;
		currTransID = 0;

		CancelSettingsTimer();
	}

	protected static void CancelSettingsTimer()
	{
		if (settingsTimer != null)
		{
			settingsTimer.cancel();
			settingsTimer = null;
		}
	}

	public static boolean IsBluetoothConnected()
	{
		return bBTConnected;
	}

	public static boolean IsDeviceConnected()
	{
		return bIsConnected;
	}
	/**
	 * Each getter returns null while no session is open, even if a value was parsed earlier.
	 */
	public static String GetAccessoryname()
	{
		return (IsDeviceConnected()) ? accessoryName : null;
	}

	public static String GetManufacturer()
	{
		return (IsDeviceConnected()) ? Manufacturer : null;
	}
	public static String GetSoftwareVersion()
	{
		return (IsDeviceConnected()) ? firmwareRevision : null;
	}
	public static String GetHardwareVersion()
	{
		return (IsDeviceConnected()) ? hardwareRevision : null;
	}
	public static String GetSerialNumber()
	{
		return (IsDeviceConnected()) ? SerialNumber : null;
	}
	/**
	 * Parses a count byte and then that many tokens, each a length byte followed by type, subtype
	 * and data. E.g. 05 00 02 01 'A' 'B' is accessory info (type 0, subtype 2) of kind
	 * ACC_INFO_NAME, which sets accessoryName to "AB". Parsing stops at a token whose length does
	 * not fit.
	 */
	public static void processFIDTokens(int len, byte[] body)
	{
		int idx = 0;
		int type;
		byte numFIDTokens = 0;
		if (len < 1 || body.length < len)
		{
			return;
		}
		numFIDTokens = body[idx++];
		while (numFIDTokens > 0 && idx < len)
		{
			boolean bWrong = false;
			int FIDTypeLen = body[idx++] & 0xFF;
			// The token length covers type, subtype and data, so it must be at least 2 and must
			// not run past len.
			if (FIDTypeLen < 2 || FIDTypeLen > len - idx)
			{
				break;
			}
			int FIDType = body[idx++] & 0xFF;
			FIDTypeLen--;
			int subType = body[idx++] & 0xFF;
			FIDTypeLen--;
			byte tempData[];
			switch(FIDType)
			{
			case 0x0:	//iPod Accessory protocol
				switch(subType)
				{
				case 0x2:	//return accessory info
					if (FIDTypeLen < 1)
					{
						break;
					}
					type = body[idx++] & 0xFF;
					FIDTypeLen--;
					// One extra slot holds a terminator; the name strings are built only from the
					// first ctr bytes.
					tempData = new byte[FIDTypeLen + 1];
					int ctr;
					for(ctr = 0; ctr < FIDTypeLen; ctr++)
					{
						tempData[ctr] = body[idx++];
					}
					tempData[ctr] = '\0';
					switch(type)
					{
					case ACC_INFO_NAME:
						accessoryName = new String(tempData, 0, ctr);
						break;
					case ACC_INFO_CAPS:
						break;
					case ACC_INFO_HARD_VERSION:
						if (tempData.length < 3)
						{
							break;
						}
						// The first three bytes are formatted as signed decimals, e.g. 1, 2, 3
						// give "1.2.3".
						hardwareRevision = String.format("%d.%d.%d", tempData[0], tempData[1], tempData[2]);
						break;
					case ACC_INFO_FIRM_VERSION:
						if (tempData.length < 3)
						{
							break;
						}
						firmwareRevision = String.format("%d.%d.%d", tempData[0], tempData[1], tempData[2]);
						if(ParentActivity!=null)
						{
							SharedPreferences settings = ParentActivity.getSharedPreferences("FirmwareVersion",0);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("FirmwareVersion", firmwareRevision);
							editor.commit();
						}

						break;
					case ACC_INFO_MANUFACTURER:
						Manufacturer = new String(tempData, 0, ctr);
						break;
					case ACC_INFO_MAX_PAYLOAD_SIZE:
						break;
					case ACC_INFO_MIN_IPOD_VERSION:
						break;
					case ACC_INFO_MIN_SUP_LINGOS:
						break;
					case ACC_INFO_MODEL_NUMBER:
						break;
					case ACC_INFO_SERIAL_NUMBER:
						break;
					default:
					}
					break;
				case 0x4:	//SDK protocol token, must match SDKToken
					if (FIDTypeLen < 1)
					{
						g_bAllowSession = false;
						break;
					}
					type = body[idx++] & 0xFF;
					FIDTypeLen--;
					tempData = new byte[FIDTypeLen + 1];
					// E.g. the 24-character token needs FIDTypeLen 25 here: the 24 compared
					// characters plus one terminator byte.
					bWrong = (FIDTypeLen-1) != SDKToken.length();
					for(ctr = 0; ctr < FIDTypeLen-1; ctr++)
					{
						tempData[ctr] = body[idx++];
						if(!bWrong && tempData[ctr]!=SDKToken.charAt(ctr))
							bWrong = true;
					}
					tempData[ctr] = '\0';
					// Skips the remaining terminator byte so idx lands on the next token.
					idx += FIDTypeLen - ctr;	//the terminator
					if(bWrong == true)
					{
						g_bAllowSession = false;
					}
					else
					{
						g_bAllowSession = true;
					}

					break;
				default:
					// Other subtypes are skipped by their data length.
					idx += FIDTypeLen;	//unsupported ID
				}
				break;
			default:
				idx += FIDTypeLen;
				break;
			}
			numFIDTokens--;
		}
	}
	/**
	 * Handles only general-lingo commands; each branch either replies through sendiAPMessage or
	 * passes the payload on, and other lingoes or commands are logged.
	 */
	public static void	processiAP(byte lingo, byte command, int len, byte[] body)
	{
		switch(lingo)
		{
		case LINGO_GENERAL:
			switch(command)
			{
			case GENERAL_RET_DEV_AUTH_INFO:
				// If the condition fails, a general ACK with result 0 for this command is sent
				// instead.
				if(len >= 4 && body.length >= 4 && body[2] == body[3])
				{
					byte[] data = new byte[21];
					data[0] = 0;
					sendiAPMessage(LINGO_GENERAL, GENERAL_ACK_DEV_AUTH_INFO,1,data);
					// Set after the first send, which reads only byte 0; the signature request
					// carries 20 zero bytes and then 1.
					data[20] = 1;
					sendiAPMessage(LINGO_GENERAL, GENERAL_GET_DEV_AUTH_SIG, 21, data);
				}
				else
				{
					SendGeneralAck((byte)0, GENERAL_RET_DEV_AUTH_INFO);
				}
				break;
			case GENERAL_RET_DEV_AUTH_SIG:
				// The signature is acknowledged first, and a session opens only if
				// processFIDTokens accepted the SDK token.
				sendiAPMessage(LINGO_GENERAL, GENERAL_ACK_DEV_AUTH_SIG, 1, NOBODY);
				if (g_bAllowSession)
				{
					SendOpenSession();
				}
				break;
			case GENERAL_START_IDPS:
				// The first two requests are answered with result -52 and the third onward with 0,
				// until a session open or close resets the counter.
				g_FastAuthenticateTimes++;
				if (g_FastAuthenticateTimes > 2)
				{
					SendGeneralAck((byte)0, GENERAL_START_IDPS);
				}
				else
				{
					SendGeneralAck((byte)-52, GENERAL_START_IDPS);
				}
				break;
			case GENERAL_SET_FIDTOKENS:
				byte temp1[] = new byte[1];
				temp1[0] = 0;
				// The reply is sent before parsing; parsing then sets g_bAllowSession, which the
				// later signature reply checks.
				sendiAPMessage(LINGO_GENERAL, GENERAL_GET_FIDTOKENS, 1, temp1);
				processFIDTokens(len, body);
				break;
			case GENERAL_DEV_ACK:
				break;
			case GENERAL_DEV_DATA_TRANSFER:
				AccessoryTuneLink.HandleUserMsg(len, body);
				break;
			case GENERAL_END_IDPS:
				byte data[] = new byte[1];
				data[0] = 0;
				sendiAPMessage(LINGO_GENERAL, GENERAL_STATUS_IDPS, 1, data);
				// Length 0, so none of NOBODY is sent; the two sends use consecutive transaction
				// IDs.
				sendiAPMessage(LINGO_GENERAL, GENERAL_GET_DEV_AUTH_INFO, 0, NOBODY);
				break;
			default:
				Log.e("Accessory", "Invalid General command: " + command);
			}
			break;
		default:
			Log.e("Accessory", "Invalid Lingo Type: " + lingo);
		}
	}

}
