/*
 * Talks to an accessory over a framed byte protocol, tuning and reading a transmit frequency,
 * stereo and volume settings, region and charge bits, a name, a serial number and shared play
 * queues, with the last known values kept in static fields. Outgoing requests are built by the
 * Send, Set and Get helpers and framed by SendPacket. Incoming frames enter through HandleUserMsg
 * or ProcessReceivedBytes, are checked, and are dispatched by type to handlers that update those
 * fields, set the inherited g_bGot flags and notify accCallback. GetDeviceSettings reads those
 * flags to fetch missing settings one request at a time. Init must run before any frame is
 * handled, since the handlers add to the lists it creates; incrementActivityCount runs it for the
 * first user and starts the server.
 */
package dravimex.tunelink;

import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import dravimex.Accessory;
import dravimex.DeviceQueueEntry;

/**
 * All members are static, so one accessory's state is held per process; SerialNumber, accCallback,
 * the g_bGot flags, SendDevData and the server calls are not declared here and come from Accessory
 * or above.
 */
public final class AccessoryTuneLink extends Accessory
{
	/**
	 * Values of the frame's type byte; ProcessReceivedBytes dispatches only TYPE_COMMON,
	 * TYPE_FM_TRANSMITTER and TYPE_AMP and logs any other type.
	 */
	static final byte TYPE_COMMON = (byte) 0;				// Common
	static final byte TYPE_FM_TRANSMITTER = (byte) 0x10;	// FM transmitter
	static final byte TYPE_DEBUG = (byte) 0xf0;				// Debug

	static final byte TYPE_AMP = (byte) 0x20;
	static final byte TYPE_BT_CMD = (byte) 0x30;						//BT command

	static final byte BT_REPAIR_CMD = (byte) 1;						//to start the repair command

	static final byte ACC_OK = (byte) 0;
	static final byte ACC_BT_NOT_ENABLED = (byte) 1;

	//common messages
	static final byte COMMON_ACK = (byte) 0;
	static final byte COMMON_GET_SERIAL_NUMBER = (byte) 1;
	static final byte COMMON_RET_SERIAL_NUMBER = (byte) 2;
	static final byte COMMON_RESET_DATABASE = (byte) 3;

	//FM transmitter messages
	static final byte FMT_STATUS_REQUEST = (byte) 0;
	static final byte FMT_STATUS_RESPONSE = (byte) 1;
	static final byte FMT_SET_TRANSMITTER_CTL = (byte) 3;
	static final byte FMT_SET_RECEIVER_CTL = (byte) 4;
	static final byte FMT_START_SCAN_CTL = (byte) 5;
	static final byte FMT_SCAN_STATUS = (byte) 6;
	static final byte FMT_SETTINGS_REQUEST = (byte) 0x0a;
	static final byte FMT_SETTINGS_RESPONSE = (byte) 0x0b;
	static final byte FMT_SETTINGS_EXT_REQ = (byte) 0x0c;
	static final byte FMT_SETTINGS_EXT_RESP = (byte) 0x0d;
	static final byte FMT_SET_SETTINGS = (byte) 0x0e;
	static final byte FMT_NAME_SET = (byte) 0x10;
	static final byte FMT_NAME_GET = (byte) 0x11;
	static final byte FMT_NAME_GET_RSP = (byte) 0x12;
	static final byte FMT_OTHER_SETTINGS_REQ = (byte) 0x13;
	static final byte FMT_OTHER_SETTINGS_RSP = (byte) 0x14;
	static final byte FMT_OTHER_SETTINGS_SET = (byte) 0x15;
	static final byte FMT_COMMAND_REQ = (byte) 0x18;
	static final byte FMT_COMMAND_RESP = (byte) 0x19;
	static final byte FMT_FM_REG_SEND = (byte) 0x20;
	static final byte FMT_FM_REG_READ = (byte) 0x21;
	static final byte FMT_FM_REG_READ_RSP = (byte) 0x22;
	static final byte FMT_DAC_REG_SEND = (byte) 0x23;
	static final byte FMT_DAC_REG_READ = (byte) 0x24;
	static final byte FMT_DAC_REG_READ_RSP = (byte) 0x25;
	static final byte FMT_HCI_CMD = (byte) 0x26;

	static final byte FMT_STEREO = (byte) 0;
	static final byte FMT_MONO = (byte) 1;
	static final byte FMT_USA = (byte) 0;
	static final byte FMT_JAPAN = (byte) 1;
	static final int FMT_CETIMEOUT = 1;
	static final int FMT_AUDIO_JACK = 2;

	//command request/response sub commands
	static final byte COMMAND_CONNECT = (byte) 1;
	/**
	 * These sub-command values travel as the first body byte of FMT_COMMAND_REQ and
	 * FMT_COMMAND_RESP frames.
	 */
	static final byte COMMAND_SHARE_REQ = (byte) 2;
	static final byte COMMAND_REMOTE_INFO = (byte) 3;
	static final byte COMMAND_GET_Q = (byte) 0x10;
	static final byte COMMAND_REMOVE_Q = (byte) 0x11;
	static final byte COMMAND_SKIP_TO_Q = (byte) 0x12;
	static final byte COMMAND_GET_NEW_Q = (byte) 0x13;

	//amplifier messages
	static final byte AMP_GET_VOL = (byte) 1;
	static final byte AMP_GET_VOL_RESPONSE = (byte) 2;
	static final byte AMP_SET_VOL = (byte) 3;

	static final byte SHARE_MODE_OFF = (byte) 0;
	static final byte SHARE_MODE_FREE = (byte) 1;
	static final byte SHARE_MODE_ASK = (byte) 2;
	static final byte SHARE_MODE_SHUFFLE = (byte) 3;

	static final byte AUTO_CONNECT_OFF = (byte) 0;
	static final byte AUTO_CONNECT_ON = (byte) 1;
	static final byte AUTO_PLAY_OFF = (byte) 0;
	static final byte AUTO_PLAY_ON = (byte) 1;

	/**
	 * Created by Init; each COMMAND_GET_Q or COMMAND_GET_NEW_Q response clears this same list and
	 * refills it.
	 */
	public static ArrayList<DeviceQueueEntry> DeviceQueue;		//contents of shuffle/free play queue
	/**
	 * Pending share requests keyed by six-byte address; a repeat request from an address already
	 * listed is not added again.
	 */
	public static ArrayList<DeviceQueueEntry> ShareRequests;


	private static String DongleName;					//current dongle name
	/**
	 * Post-incremented by each SendPacket, so it runs through the signed byte range and wraps from
	 * 127 to -128.
	 */
	static byte PacketSeqNum = 0;						//current sequence number
	/**
	 * One byte long so the payload argument is a real array; callers pass length 0 with it, so
	 * SendPacket never reads it.
	 */
	static byte[] NOBODY = new byte[1];					//empty packet body

	static int CurrentFrequency = 885;					//current freq in tenths mhz
	static byte CurrentStereo = 1;						//current stereo setting
	static byte CurrentVolumeLevel = 0;					//current volume level
	static byte CurrentVolume = 00;						//current volume setting

	//extended settings
	static byte ShareMode = 1;							//what type of shared play mode
	static byte AutoConnect = 1;						//auto connect to dongle
	static byte AutoPlay = 1;							//auto play music
	static byte AutoLaunchApp = 1;						//auto launch companion app

	//other settings
	static int otherSettings = 0x03800000;				//current
	/**
	 * Defaults match region 0; SetRegionParams overwrites these five fields together.
	 */
	static int minFreq = 881;
	static int maxFreq = 1079;
	static int stepSize = 2;
	static int preEmphasis = 0x00;
	static int ceTimeout = 0x00;

	/**
	 * Count of users: moving from 0 to 1 runs Init, and dropping to 0 or below calls Stop(false).
	 */
	private static int ActivityCount = 0;

	//customized init
	public static void Init()
	{
		// Replacing both lists drops any queued or pending share entries; the handlers add to
		// these lists, so this must run before the first frame is processed.
		Accessory.theUUID = UUID.fromString("00000000-DECA-FADE-DECA-DEAFDECACAFE");
		DeviceQueue = new ArrayList<DeviceQueueEntry>();
		ShareRequests = new ArrayList<DeviceQueueEntry>();
	}

	/**
	 * Entry point for raw bytes from the transport; it adds nothing to ProcessReceivedBytes.
	 */
	public static void HandleUserMsg(int bufflen, byte[] userbuff)
	{
		ProcessReceivedBytes(bufflen, userbuff);
	}

	/**
	 * Expects one complete frame per buffer: two leading bytes, 0xFE, a length byte (or 0 followed
	 * by a two-byte big-endian length), sequence, type, command, body and a final checksum byte.
	 * Frames shorter than 8 bytes, or claiming more bytes than the array holds, are dropped
	 * without logging.
	 */
	public static void ProcessReceivedBytes(int bufflen, byte[] buff)
	{//assemble message: format assumes the whole packet arrives in one message buffer
		int indx = 0;
		byte checksum = 0;

		if (buff == null || bufflen < 8 || bufflen > buff.length)
		{
			return;
		}

		indx += 2;//skip the two leading bytes
		if (buff[indx++] != (byte) 0xFE)//stream start marker
		{
			return;
		}

		int len;
		// The checksum starts at 0 and subtracts every byte from the length byte up to the byte
		// before the last, so a valid frame's bytes from length through checksum add to 0 modulo
		// 256.
		checksum -= buff[indx];
		len = buff[indx++] & 0x00FF;//protocol length byte always next
		if (len == 0)
		{//too big for byte, its large so we do the big endian thing
			if (bufflen < 10)
			{
				return;
			}
			checksum -= buff[indx];
			len = (buff[indx++] & 0x00FF) << 8;
			checksum -= buff[indx];
			len = len | (buff[indx++] & 0x00FF);
		}

		// The sequence number only feeds the checksum; it is not compared with anything.
		checksum -= buff[indx++];//packet sequence number
		int type = buff[indx++];//packet type
		checksum -= (byte) type;
		int cmd = buff[indx++];
		checksum -= (byte) cmd;

		//check checksum
		int count = indx;
		// Example: length 03, sequence 00, type 10, command 0A and no body sum to 0x1D, so the
		// last byte must be 0xE3 in an 8-byte frame.
		while (count < (bufflen - 1))
		{
			checksum -= buff[count++];
		}
		// After the loop, count points at the last byte, which must equal the running checksum.
		if (checksum != buff[count])
		{
			Log.d("ProcessReceivedBytes:", " Bad checksum");
			return;
		}

		//pass the packet to the proper handler
		switch (type)
		{
		case TYPE_FM_TRANSMITTER:
			// Handlers receive the index of the first body byte and read their fields forward from
			// there.
			HandleFmTransCommand(cmd, bufflen - 6, buff, indx);
			break;
		case TYPE_AMP:
			HandleAmpCommand(cmd, bufflen - 6, buff, indx);
			break;
		case TYPE_COMMON:
			HandleCommonMsg(cmd, bufflen - 6, buff, indx);
			break;
		default://something is wrong
		    Log.d("HandleReceivedPacket invalid type", " " + type);
			break;
		}
	}

	static private void HandleCommonMsg(int cmd, int bodylen, byte[] theBuff, int bufIndex)
	{
		int index = bufIndex;
		switch (cmd)
		{
		case COMMON_ACK:
			break;
		case COMMON_RET_SERIAL_NUMBER:
			// Four body bytes form an eight-digit hex serial; toUpperCase evens out the mixed %02x
			// and %02X, so bytes 0A 1B 2C 3D become "0A1B2C3D". A non-null SerialNumber is what
			// GetDeviceSettings checks.
			SerialNumber = String.format("%02x%02x%02x%02X", theBuff[index++] & 0xFF, theBuff[index++] & 0xFF,
			                             theBuff[index++] & 0xFF, theBuff[index++] & 0xFF);
			SerialNumber = SerialNumber.toUpperCase();
			break;
		default:
			Log.d("HandleCommonMsg:", " " + cmd);
			break;
		}
	}

	/**
	 * Handles replies and accessory-initiated requests of the FM type; commands with an empty case
	 * are accepted and ignored, and unknown commands are logged.
	 */
	static private void HandleFmTransCommand(int cmd, int bodylen, byte[] theBuff,
	                                         int bufIndex)
	{
		int index = bufIndex;
		//got a transmitter response. Update buffered data & signal app if needed
		byte pktIndex = 0;

		switch (cmd)
		{
		case FMT_STATUS_REQUEST:
			break;
		case FMT_STATUS_RESPONSE:
			break;
		case FMT_NAME_GET_RSP:
			// A negative or overlong length byte is treated as zero, which leaves DongleName
			// unchanged, yet g_bGotDongleName is still set so GetDeviceSettings moves on.
			int nameLength = theBuff[index++];
			if (nameLength < 0 || nameLength > theBuff.length - index)
			{
				nameLength = 0;
			}
			char[] nameChars = new char[nameLength];
			if (nameLength != 0)
			{
				for (int i = 0; i < nameLength; i++)
				{
					nameChars[i] = (char) theBuff[index + i];
				}
				SetTheDongleName(nameChars);
			}
			g_bGotDongleName = true;
			break;
		case FMT_SET_TRANSMITTER_CTL:
			break;
		case FMT_SET_RECEIVER_CTL:
			break;
		case FMT_SCAN_STATUS:
			break;
		case FMT_START_SCAN_CTL:
			break;
		case FMT_SETTINGS_EXT_REQ:
			break;
		case FMT_SET_SETTINGS:
			break;
		case FMT_NAME_SET:
			break;
		case FMT_SETTINGS_RESPONSE:
			// While g_bGotDeviceSettings is set, later settings responses are ignored.
			if (!g_bGotDeviceSettings)
			{
				index++;//first body byte is not used
				g_bGotDeviceSettings = true;
				// Frequency is a big-endian 16-bit count of tenths: bytes 03 75 give 885, shown as
				// 88.5.
				CurrentFrequency = theBuff[index++] & 0xFF;
				CurrentFrequency = (CurrentFrequency << 8) | (theBuff[index++] & 0xFF);
				CurrentStereo = theBuff[index++];
				CurrentVolumeLevel = theBuff[index++];
				if (accCallback != null)
					accCallback.UpdateFMFreqScreen();
			}
			break;
		case FMT_SETTINGS_EXT_RESP:
			// Four one-byte flags in the same order SendSetSettingsExt writes them.
			ShareMode = theBuff[index++];
			AutoConnect = theBuff[index++];
			AutoPlay = theBuff[index++];
			AutoLaunchApp = theBuff[index++];
			g_bGotSettingsExt = true;
			break;
		case FMT_OTHER_SETTINGS_RSP:
			// Big-endian, matching the order SendSetOtherSettings sends.
			otherSettings = (theBuff[index++] & 0xFF) << 24;
			otherSettings |= (theBuff[index++] & 0xFF) << 16;
			otherSettings |= (theBuff[index++] & 0xFF) << 8;
			otherSettings |= theBuff[index++] & 0xFF;
			// Example: a word of 0x00060000 gives region 6, so SetRegionParams sets the band to
			// 760 through 900 with step 1.
			int Region = (otherSettings & 0x000F0000) >> 16;
			SetRegionParams(Region);
			g_bGotOtherSettings = true;
			break;
		case FMT_COMMAND_REQ:
			switch (theBuff[index++])
			{
				// for handle the share ask
			case COMMAND_SHARE_REQ:
				// Six address bytes and a name length byte must remain.
				if (theBuff.length - index < 7)
				{
					Log.d("Command request", " short share request");
					break;
				}
				byte BdAddr[] = new byte[6];
				for (int i = 0; i < 6; i++)
				{
					BdAddr[i] = theBuff[index++];
				}
				int NameLen = theBuff[index++];
				// A negative length, or one longer than the rest of the array, drops the request.
				if (NameLen < 0 || NameLen > theBuff.length - index)
				{
					Log.d("Command request", " bad name length " + NameLen);
					break;
				}
				char Name[] = new char[NameLen];
				for (int i = 0; i < NameLen; i++)
				{
					Name[i] = (char) theBuff[index++];
				}
				DeviceQueueEntry qEntry = new DeviceQueueEntry();
				qEntry.DeviceName = new String(Name);

				qEntry.SetBdAddr(BdAddr);
				qEntry.Flags = 0;

				// add to q if not in already
				boolean found = false;
				int qIndx;
				for (qIndx = 0; qIndx < ShareRequests.size(); qIndx++)
				{
					DeviceQueueEntry tmpEntry = ShareRequests.get(qIndx);
					if (tmpEntry.IsBdAddrEqual(qEntry.GetBdAddr()))
					{
						found = true;
						break;
					}
				}
				// Duplicates are judged by address alone: a repeat leaves the first entry in
				// place, but ShareAskRequest below is still called for it.
				if (found == false)
				{
					ShareRequests.add(qEntry);
				}
				if (accCallback != null)
					accCallback.ShareAskRequest(BdAddr, Name);
				break;

			default:
				Log.d("Command request Unhandled", " " + theBuff[index]);
			}
			break;
		case FMT_COMMAND_RESP:
			// Scratch buffers reused for every entry; the 33-char Name bounds what any sub-command
			// here can copy.
			byte BdAddr[] = new byte[6];
			char Name[] = new char[33];
			int NameLen;

			switch (theBuff[index++])
			{
			case COMMAND_GET_Q:
				// Versions are compared with String.compareTo, character by character; at or above
				// "1.0.1" this reply is not parsed and the queue is requested again through
				// SendGetPlayQueue.
				if (GetSoftwareVersion().compareTo("1.0.1") >= 0)
				{
					SendGetPlayQueue();
					break;
				}

				// Clearing before parsing means a short frame leaves only the entries read so far.
				DeviceQueue.clear();
				// The count is a signed byte, so a value of 0x80 or more is negative and yields an
				// empty queue.
				byte qCount = theBuff[index++];
				for (int i = 0; i < qCount; i++)
				{
					// Each entry in this format is a fixed 30 bytes: 2-byte little-endian length,
					// 6 address, 16 name, 4 big-endian flags, try count and device type.
					if (theBuff.length - index < 30)
					{
						break;
					}
					int len = theBuff[index++];
					len = len | (theBuff[index++] << 8);

					pktIndex++;
					//read in the entries
					DeviceQueueEntry qEntry = new DeviceQueueEntry();

					for (int ii = 0; ii < 6; ii++)
					{
						BdAddr[ii] = theBuff[index++];
					}
					qEntry.SetBdAddr(BdAddr);
					for (int ii = 0; ii < 16; ii++)
					{
						Name[ii] = (char) theBuff[index++];
					}
					// The name is 16 chars long whatever bytes fill it.
					qEntry.DeviceName = new String(Name, 0, 16);
					qEntry.Flags = (theBuff[index++] & 0xFF) << 24;
					qEntry.Flags |= (theBuff[index++] & 0xFF) << 16;
					qEntry.Flags |= (theBuff[index++] & 0xFF) << 8;
					qEntry.Flags |= theBuff[index++] & 0xFF;
					qEntry.TryCount = theBuff[index++];
					qEntry.DeviceType = theBuff[index++];
					DeviceQueue.add(qEntry);
				}
				break;
			case COMMAND_GET_NEW_Q:
				DeviceQueue.clear();
				qCount = theBuff[index++];
				for (int i = 0; i < qCount; i++)
				{
					// Entries here are variable: 6 address bytes, a name length byte, the name,
					// then 6 bytes of flags, try count and device type; a 5-char name makes an
					// 18-byte entry.
					if (theBuff.length - index < 7)
					{
						break;
					}
					//read in the entries
					DeviceQueueEntry qEntry = new DeviceQueueEntry();
					for (int ii = 0; ii < 6; ii++)
					{
						BdAddr[ii] = theBuff[index++];
					}
					qEntry.SetBdAddr(BdAddr);

					NameLen = theBuff[index++];
					if (NameLen > 32) NameLen = 32;
					// A negative length copies no name and counts as 0 when checking the bytes
					// left.
					if (theBuff.length - index < Math.max(NameLen, 0) + 6)
					{
						break;
					}
					for (int ii = 0; ii < NameLen; ii++)
					{
						Name[ii] = (char) theBuff[index++];
					}
					qEntry.DeviceName = new String(Name, 0, Math.max(NameLen, 0));
					qEntry.Flags = (theBuff[index++] & 0xFF) << 24;
					qEntry.Flags |= (theBuff[index++] & 0xFF) << 16;
					qEntry.Flags |= (theBuff[index++] & 0xFF) << 8;
					qEntry.Flags |= theBuff[index++] & 0xFF;
					qEntry.TryCount = theBuff[index++];
					qEntry.DeviceType = theBuff[index++];
					DeviceQueue.add(qEntry);
				}
				break;
			case COMMAND_REMOTE_INFO:
				if (theBuff.length - index < 7)
				{
					break;
				}

				for (int ii = 0; ii < 6; ii++)
				{
					BdAddr[ii] = theBuff[index++];
				}
				NameLen = theBuff[index++];
				// Clamped to the 33-char buffer and to the bytes left: a length of 40 with 50
				// bytes remaining copies 33, and a negative length copies nothing.
				NameLen = Math.min(NameLen, Math.min(Name.length, theBuff.length - index));

				for (int ii = 0; ii < NameLen; ii++)
				{
					Name[ii] = (char) theBuff[index++];
				}
				break;
			default:
				Log.d("Command response Unhandled", " " + theBuff[index]);
			}

			break;
		default:
			Log.d("HandleFmTransCommand", " " + cmd);
		}
	}

	static private void HandleAmpCommand(int cmd, int bodylen, byte[] theBuff, int bufIndex)
	{
		int index = bufIndex;
		//got a amplifier response. Update buffered data & signal app if needed
		switch (cmd)
		{
		case AMP_SET_VOL:
			break;
		case AMP_GET_VOL:
			break;

		case AMP_GET_VOL_RESPONSE:
			// The stored volume is the raw signed byte from the body.
			g_bGotCurrentVolume = true;
			CurrentVolume = theBuff[index++];
			Log.d("Accessory Volume set to", " " + CurrentVolume);
			break;
		default:
			Log.d("HandleAmpCommand", " " + cmd);
			break;
		}
	}

	public static String GetFrequencyAsString()
	{
		// CurrentFrequency is in tenths, so 885 gives "88.5".
		return Double.toString(CurrentFrequency / 10.0);
	}

	public static double GetFrequencyAsDouble()
	{
		return CurrentFrequency / 10.0;
	}

	/**
	 * Sends at most one request per call, for the first missing item in this order: transmitter
	 * settings, extended settings, name, serial number, other settings. Each response handler sets
	 * the value checked here, so calling again after each reply advances one step; once all five
	 * are present it sets g_bGotAllSettings and calls UpdateSettings.
	 */
	public static void GetDeviceSettings()
	{
		// Volume is marked as received without a request, so it never holds up this sequence.
		g_bGotCurrentVolume = true;
		if ((g_bGotDeviceSettings == true) && (SerialNumber != null) && (g_bGotSettingsExt == true)
		    && (g_bGotDongleName == true) && (g_bGotOtherSettings == true))
		{
			g_bGotAllSettings = true;
			UpdateSettings();
		}
		else if (g_bGotDeviceSettings == false)
		{
			GetTransmitterSettings();
		}
		else if (g_bGotSettingsExt == false)
		{
			SendGetSettingsExt();
		}
		else if (g_bGotDongleName == false)
		{
			SendGetName();
		}
		else if (SerialNumber == null)
		{
			ReadSerialNumber();
		}
		else if (g_bGotOtherSettings == false)
		{
			SendGetOtherSettings();
		}
	}

	public static void SetTheDongleName(char[] name)
	{
		DongleName = new String(name);
	}

	public static String GetDeviceName()
	{
		// Returns null when no device is connected, even if a name was stored earlier.
		if (IsDeviceConnected())
		{
			return DongleName;
		}
		return null;
	}

	public static void GetTransmitterSettings()
	{
		SendPacket(TYPE_FM_TRANSMITTER, FMT_SETTINGS_REQUEST, NOBODY, 0);
	}

	public static void SetTransmitterControl()
	{
		// Five-byte body: frequency high and low byte, stereo, volume level and a zero byte; 885
		// goes out as 03 75.
		byte buff[] = new byte[5];
		int index;
		index = 0;
		buff[index++] = (byte) ((CurrentFrequency >> 8) & 0xFF);
		buff[index++] = (byte) (CurrentFrequency & 0xFF);
		buff[index++] = CurrentStereo;
		buff[index++] = CurrentVolumeLevel;
		buff[index++] = 0;
		SendPacket(TYPE_FM_TRANSMITTER, FMT_SET_TRANSMITTER_CTL, buff, index);
	}

	public static void ChangeFrequency(int change)
	{
		CurrentFrequency += change;
		// A zero change skips the wrap check and only resends the current settings.
		if (change != 0)
		{
			// Wraps at fixed bounds: 1079 + 2 gives 1081, which becomes 881, and 881 - 2 becomes
			// 1079.
			if (CurrentFrequency > 1079)
				CurrentFrequency = 881;
			else if (CurrentFrequency < 881)
				CurrentFrequency = 1079;
		}
		SetTransmitterControl();
	}

	public static void SetFrequency(int frequency)
	{
		// The value is sent as given, with no range check, and the screen callback is told
		// afterwards.
		CurrentFrequency = frequency;
		SetTransmitterControl();
		if (accCallback != null)
			accCallback.UpdateFMFreqScreen();
	}

	public static void SetVolume(int newVolume)
	{
		byte buff[] = new byte[1];
		int index = 0;
		// Only the low 8 bits of newVolume are sent.
		buff[index++] = (byte) newVolume;
		SendPacket(TYPE_AMP, AMP_SET_VOL, buff, index);
	}

	public static void GetVolumeSettings()
	{
		SendPacket(TYPE_AMP, AMP_GET_VOL, NOBODY, 0);
	}

	public static void SendBluetoothRepairCmd()
	{
		SendPacket(TYPE_BT_CMD, BT_REPAIR_CMD, NOBODY, 0);
	}

	public static void SendGetSettingsExt()
	{
		SendPacket(TYPE_FM_TRANSMITTER, FMT_SETTINGS_EXT_REQ, NOBODY, 0);
	}

	/**
	 * Regions 0 to 7 each have a case; any other value leaves the five fields as they were. Only
	 * region 0 sets preEmphasis, only region 2 sets ceTimeout, and region 6 moves the band to 760
	 * through 900.
	 */
	public static void SetRegionParams(int region)
	{
		switch (region)
		{
		case 0://USA
			ceTimeout = 0x00;
			preEmphasis = 0x800000;
			minFreq = 881;
			maxFreq = 1079;
			stepSize = 2;
			break;
		case 1:
			ceTimeout = 0x00;
			preEmphasis = 0x00;
			minFreq = 875;
			maxFreq = 1080;
			stepSize = 1;
			break;
		case 2:
			ceTimeout = 0x01;
			preEmphasis = 0x00;
			minFreq = 875;
			maxFreq = 1080;
			stepSize = 1;
			break;
		case 3:
			ceTimeout = 0x00;
			preEmphasis = 0x00;
			minFreq = 875;
			maxFreq = 1080;
			stepSize = 1;
			break;
		case 4:
			ceTimeout = 0x00;
			preEmphasis = 0x00;
			minFreq = 875;
			maxFreq = 1080;
			stepSize = 1;
			break;
		case 5:
			ceTimeout = 0x00;
			preEmphasis = 0x00;
			minFreq = 875;
			maxFreq = 1080;
			stepSize = 1;
			break;
		case 6:
			ceTimeout = 0x00;
			preEmphasis = 0x00;
			minFreq = 760;
			maxFreq = 900;
			stepSize = 1;
			break;
		case 7:
			ceTimeout = 0x00;
			preEmphasis = 0x00;
			minFreq = 875;
			maxFreq = 1080;
			stepSize = 1;
			break;
		}
	}

	public static boolean GetChargeMode()
	{
		return ((otherSettings & 0x08) != 0);
	}

	public static void SetChargeMode(byte on)
	{

		// Any value other than 1 clears bit 3; the whole 32-bit word is then sent.
		if (on == 1) otherSettings |= 0x08;
		else
			otherSettings &= ~0x08;
		SendSetOtherSettings();
	}

	public static void SetRegionSetting(int region)
	{
		// The mask clears bit 0, the region nibble and bits 22 and 23 before they are rebuilt;
		// region must be 0 to 15 so the shift stays in the nibble. Example: 0x03800000 with region
		// 2 becomes 0x03000000, then 0x03020000, then 0x03020001 once ceTimeout is added.
		otherSettings &= ~0x00cf0001; // mask off old region & preemp
		SetRegionParams(region);
		otherSettings |= region << 16;
		otherSettings |= ceTimeout;
		otherSettings |= preEmphasis;
		SendSetOtherSettings();
	}

	public static int GetRegionSetting()
	{
		int reg = (otherSettings & 0x000F0000) >> 16;
		// A nibble above 7 has no SetRegionParams case and is reported as 0.
		if (reg > 7)
			reg = 0;
		return reg;
	}

	public static void SendSetSettingsExt()
	{
		byte buff[] = new byte[4];
		int index = 0;
		buff[index++] = ShareMode;
		buff[index++] = AutoConnect;
		buff[index++] = AutoPlay;
		buff[index++] = AutoLaunchApp;
		SendPacket(TYPE_FM_TRANSMITTER, FMT_SET_SETTINGS, buff, index);
	}

	public static void SendGetOtherSettings()
	{
		SendPacket(TYPE_FM_TRANSMITTER, FMT_OTHER_SETTINGS_REQ, NOBODY, 0);

	}

	public static void SendSetOtherSettings()
	{
		byte buff[] = new byte[4];
		int index = 0;
		buff[index++] = (byte) (otherSettings >> 24);
		buff[index++] = (byte) (otherSettings >> 16);
		buff[index++] = (byte) (otherSettings >> 8);
		buff[index++] = (byte) otherSettings;
		SendPacket(TYPE_FM_TRANSMITTER, FMT_OTHER_SETTINGS_SET, buff, index);
	}

	public static void SendGetName()
	{
		SendPacket(TYPE_FM_TRANSMITTER, FMT_NAME_GET, NOBODY, 0);
	}

	public static void SendSetName()
	{
		// DongleName must be set first. The body is a length byte counting the name plus its
		// terminating zero, then each char cut to 8 bits, then 0: "Car" goes out as 04 43 61 72
		// 00.
		int len = DongleName.length() + 1;
		byte buff[] = new byte[len + 1];
		int index = 0;
		buff[index++] = (byte) (DongleName.length() + 1);
		for (int i = 0; i < DongleName.length(); i++)
		{
			buff[index++] = (byte) DongleName.charAt(i);
		}
		buff[index++] = 0;

		SendPacket(TYPE_FM_TRANSMITTER, FMT_NAME_SET, buff, index);
	}

	public static void SendFMWriteRegister(byte number, byte value, byte mask)
	{
		byte buff[] = new byte[3];
		int index = 0;
		buff[index++] = number;
		buff[index++] = value;
		buff[index++] = mask;

		SendPacket(TYPE_FM_TRANSMITTER, FMT_FM_REG_SEND, buff, index);
	}

	public static void SendFMReadRegister(byte Number)
	{
		byte buff[] = new byte[1];
		int index = 0;
		buff[index++] = Number;

		SendPacket(TYPE_FM_TRANSMITTER, FMT_FM_REG_READ, buff, index);
	}

	public static void SendDACWriteRegister(byte number, byte value)
	{
		byte buff[] = new byte[2];
		int index = 0;
		buff[index++] = number;
		buff[index++] = value;
		SendPacket(TYPE_FM_TRANSMITTER, FMT_DAC_REG_SEND, buff, index);
	}

	public static void SendDACReadRegister(byte number)
	{
		byte buff[] = new byte[1];
		int index = 0;
		buff[index++] = number;

		SendPacket(TYPE_FM_TRANSMITTER, FMT_DAC_REG_READ, buff, index);
	}

	public static void SendHciCmd(int pLen, byte[] pData)
	{
		// pData is framed as given; only its first pLen bytes are sent.
		SendPacket(TYPE_FM_TRANSMITTER, FMT_HCI_CMD, pData, pLen);
	}

	public static void ReadSerialNumber()
	{
		SendPacket(TYPE_COMMON, COMMON_GET_SERIAL_NUMBER, NOBODY, 0);
	}

	public static void SendGetPlayQueue()
	{

		byte buff[] = new byte[7];
		int index = 0;

		// if older, use 0x10 else use 0x13 version of the command
		if (GetSoftwareVersion().compareTo("1.0.1") >= 0)
		{
			buff[index++] = COMMAND_GET_NEW_Q;
		}
		else
		{
			buff[index++] = COMMAND_GET_Q;
		}
		buff[index++] = 0;
		buff[index++] = 0;
		buff[index++] = 0;
		buff[index++] = 0;
		buff[index++] = 0;
		buff[index++] = 0;

		SendPacket(TYPE_FM_TRANSMITTER, FMT_COMMAND_REQ, buff, index);
	}

	public static void SendGetRemoteInfo()
	{
		byte buff[] = new byte[7];
		int index = 0;
		buff[index++] = COMMAND_REMOTE_INFO;
		buff[index++] = 0;
		buff[index++] = 0;
		buff[index++] = 0;
		buff[index++] = 0;
		buff[index++] = 0;
		buff[index++] = 0;

		SendPacket(TYPE_FM_TRANSMITTER, FMT_COMMAND_REQ, buff, index);
	}

	public static void SendShareReqResponse(boolean isAccepted, byte[] forAddr)
	{
		byte buff[] = new byte[7];
		int index = 0;

		// Only an acceptance is sent; a rejection or an empty address sends nothing. forAddr needs
		// at least 6 bytes, and the sub-command byte 1 equals COMMAND_CONNECT.
		if ((forAddr.length != 0) && (isAccepted == true))
		{
			buff[index++] = 1;
			buff[index++] = forAddr[0];
			buff[index++] = forAddr[1];
			buff[index++] = forAddr[2];
			buff[index++] = forAddr[3];
			buff[index++] = forAddr[4];
			buff[index++] = forAddr[5];

			SendPacket(TYPE_FM_TRANSMITTER, FMT_COMMAND_REQ, buff, index);
		}
	}

	public static void SendRemoveFromQueue(byte[] forAddr)
	{
		byte buff[] = new byte[7];
		int index = 0;
		// forAddr must hold at least 6 bytes; the body is the sub-command followed by the address,
		// as in SendSkipToQueue.
		buff[index++] = COMMAND_REMOVE_Q;
		buff[index++] = forAddr[0];
		buff[index++] = forAddr[1];
		buff[index++] = forAddr[2];
		buff[index++] = forAddr[3];
		buff[index++] = forAddr[4];
		buff[index++] = forAddr[5];

		SendPacket(TYPE_FM_TRANSMITTER, FMT_COMMAND_REQ, buff, index);
	}

	public static void SendSkipToQueue(byte[] forAddr)
	{
		byte buff[] = new byte[7];
		int index = 0;
		buff[index++] = COMMAND_SKIP_TO_Q;
		buff[index++] = forAddr[0];
		buff[index++] = forAddr[1];
		buff[index++] = forAddr[2];
		buff[index++] = forAddr[3];
		buff[index++] = forAddr[4];
		buff[index++] = forAddr[5];

		SendPacket(TYPE_FM_TRANSMITTER, FMT_COMMAND_REQ, buff, index);
	}

	public static void SendResetDatabase()
	{
		SendPacket(TYPE_COMMON, COMMON_RESET_DATABASE, NOBODY, 0);
	}


	/**
	 * Frames len payload bytes as 0xFE, a length byte of len + 3, sequence, type, cmd, payload and
	 * checksum, len + 6 bytes in all, with no leading bytes added here. The checksum follows the
	 * rule ProcessReceivedBytes checks; GetTransmitterSettings with sequence 0 sends FE 03 00 10
	 * 0A E3.
	 */
	public static void SendPacket(byte type, byte cmd, byte[] payload, int len)
	{

		byte[] buff = new byte[len + 6];
		int indx = 0;
		byte checksum = 0;
		buff[indx++] = (byte) 0xFE;//stream start marker
		buff[indx++] = (byte) (len + 3);
		checksum -= (byte) (len + 3);

		// Each assignment yields the stored byte, which is then subtracted from the checksum.
		checksum -= buff[indx++] = PacketSeqNum++;

		checksum -= buff[indx++] = type;
		checksum -= buff[indx++] = cmd;
		for (int i = 0; i < len; i++)
		{
			checksum -= buff[indx++] = payload[i];
		}
		buff[indx++] = checksum;
		SendDevData(indx, buff);
	}

	public static void incrementActivityCount()
    {
        ActivityCount++;
        Log.i("Accessory","incrementActivityCount = " + ActivityCount);
        // Init runs only on the move from 0 to 1, but StartServer is called on every increment.
        if(ActivityCount > 0)
        {
            if(ActivityCount == 1)
                Init();
            StartServer();
        }
    }

    public static void decrementActivityCount()
    {
        ActivityCount--;
        Log.i("Accessory","decrementActivityCount = " + ActivityCount);
        // Stop runs after any decrement that leaves the count at or below zero.
        if(ActivityCount <= 0)
            Stop(false);
    }
}
