/*
 * Stand-in for the A11/G signal generator, the device at the far end of the app's Bluetooth
 * (RFCOMM/SPP) socket. It plays the device over the socket's two plain streams: it reads the
 * frames the app writes (start marker, 2-byte length, sequence byte, 1, 2-byte parameter count,
 * parameters as a 2-byte id and a value whose size the id gives, end marker), keeps the values
 * it is sent, and answers each frame with one frame of the same layout. In boot mode it also
 * takes firmware lines and acknowledges each complete one.
 */
package a11g;

import calratia.a11_g.GlobalVars;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Generator {
	/** Parameters the device sends back, in this order, when a frame asks for the serial number. */
	private static final short[] INFO = {GlobalVars.idxSerNo, GlobalVars.idxVerHard, GlobalVars.idxVariantFact,
			GlobalVars.idxVariantPost, GlobalVars.idxCalibrState, GlobalVars.idxCalibrDate, GlobalVars.idxClb};

	private final byte[] startPack, endPack;
	/** The value bytes of every parameter written to the device, by parameter id. */
	private final Map<Integer, byte[]> memory = new ConcurrentHashMap<Integer, byte[]>();
	/** The firmware lines taken in boot mode, line endings included. */
	public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	private byte sequence;

	// What only the device itself measures or knows; the caller sets them.
	public volatile int battery = 100, batteryMv = 4100, amplifierMv = 3300, usbMv = 0, prfMv = 3300;
	public volatile int t1 = 250, t2 = 250, t3 = 250; // tenths of a degree
	public volatile int errors, losses, notReady, alarm;
	public volatile int firmwareVersion = 105; // hundredths
	public volatile String firmwareDate = "May 14 2013";
	public volatile boolean bootMode;
	public volatile int loaderVersion;
	/** Frames still to be lost on the air: read, but not answered. */
	public volatile int framesToLose;
	/** Firmware lines still to come in damaged: refused with NAK. */
	public volatile int linesToRefuse;
	/** Frames read so far. */
	public volatile int frames;

	public Generator(byte[] startPack, byte[] endPack) {
		this.startPack = startPack;
		this.endPack = endPack;
	}

	/**
	 * Serves the streams of one connection on a thread of its own, until they break.
	 */
	public void attach(final InputStream fromApp, final OutputStream toApp) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					serve(new DataInputStream(fromApp), toApp);
				} catch (IOException e) {
					// the link is gone
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** The bytes last written for a parameter, or null. */
	public byte[] stored(int id) {
		return memory.get(id);
	}

	/** The last written value of a parameter of up to four bytes, as a little-endian number. */
	public int number(int id) {
		byte[] value = memory.get(id);
		int n = 0;
		for (int i = Math.min(value.length, 4) - 1; i >= 0; i--)
			n = (n << 8) | (value[i] & 0xFF);
		return n;
	}

	private void serve(DataInputStream in, OutputStream out) throws IOException {
		while (true) {
			int first = in.readUnsignedByte();
			if (first == ':') {
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				line.write(first);
				int b;
				do {
					b = in.readUnsignedByte();
					line.write(b);
				} while (b != '\n');
				if (!bootMode)
					continue;
				if (linesToRefuse > 0) {
					linesToRefuse--;
					out.write(GlobalVars.NAK);
				} else {
					line.writeTo(firmware);
					out.write(GlobalVars.ACK);
				}
				out.flush();
			} else if (first == startPack[0]) {
				byte[] marker = new byte[startPack.length];
				marker[0] = (byte) first;
				in.readFully(marker, 1, marker.length - 1);
				if (!Arrays.equals(marker, startPack))
					continue;
				int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
				byte[] body = new byte[length - 2 + endPack.length];
				in.readFully(body);
				frames++;
				if (framesToLose > 0) {
					framesToLose--;
					continue;
				}
				out.write(answer(body));
				out.flush();
			}
		}
	}

	/**
	 * Takes the values a frame body carries and builds the answer: idxConfirm with the frame's
	 * sequence number, the device's own value of each parameter the frame sent, the device info
	 * when the frame holds idxSerNo, then the measured values, and idxBootMode in boot mode.
	 */
	private byte[] answer(byte[] body) {
		Set<Integer> ids = new LinkedHashSet<Integer>();
		int paramCount = (body[2] & 0xFF) | (body[3] & 0xFF) << 8;
		int pos = 4;
		for (int i = 0; i < paramCount; i++) {
			int id = (body[pos] & 0xFF) | (body[pos + 1] & 0xFF) << 8;
			pos += 2;
			byte[] value = Arrays.copyOfRange(body, pos, pos + size(id, body, pos));
			pos += value.length;
			// A serial number of 0 asks for the device info; any other is written. Either way
			// the answer carries the info.
			if (id == GlobalVars.idxSerNo)
				for (short info : INFO)
					ids.add((int) info);
			if (id != GlobalVars.idxSerNo || value[0] != 0 || value[1] != 0)
				memory.put(id, value);
			ids.add(id);
		}
		ByteArrayOutputStream params = new ByteArrayOutputStream();
		put(params, GlobalVars.idxConfirm, new byte[] {body[0]});
		for (int id : ids)
			put(params, id, memory.containsKey(id) ? memory.get(id) : blank(id));
		int count = 1 + ids.size();
		if (ids.contains((int) GlobalVars.idxSerNo)) {
			put(params, GlobalVars.idxVerCortex, le(firmwareVersion, 2));
			put(params, GlobalVars.idxDateVerCortex, text(firmwareDate));
			count += 2;
		}
		int[][] measured = {{GlobalVars.idxBAT_STATE, battery, 1}, {GlobalVars.idxV_BATT, batteryMv, 2},
				{GlobalVars.idxpm3_3V_OUT_AMPL, amplifierMv, 2}, {GlobalVars.idxUSB_5V, usbMv, 2},
				{GlobalVars.idxp3_3V_PRF, prfMv, 2}, {GlobalVars.idxt1, t1, 2}, {GlobalVars.idxt2, t2, 2},
				{GlobalVars.idxt3, t3, 2}, {GlobalVars.idxCntErr, errors, 4}, {GlobalVars.idxCntLoss, losses, 4},
				{GlobalVars.idxCntNRdy, notReady, 4}, {GlobalVars.idxAlarm, alarm, 4}};
		for (int[] m : measured) {
			put(params, m[0], le(m[1], m[2]));
			count++;
		}
		if (bootMode) {
			put(params, GlobalVars.idxBootMode, new byte[] {(byte) loaderVersion});
			count++;
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.writeBytes(startPack);
		frame.writeBytes(le(2 + 1 + 1 + 2 + params.size(), 2));
		frame.write(sequence++);
		frame.write(1);
		frame.writeBytes(le(count, 2));
		frame.writeBytes(params.toByteArray());
		frame.writeBytes(endPack);
		return frame.toByteArray();
	}

	/** The size of a parameter's value, which its id gives; strings carry a 2-byte length first. */
	private static int size(int id, byte[] body, int pos) {
		switch (id) {
		case GlobalVars.idxState: case GlobalVars.idxBAT_ATTENTION: case GlobalVars.idxBAT_OFF:
		case GlobalVars.idxBAT_STATE: case GlobalVars.idxCalibrState: case GlobalVars.idxConfirm:
		case GlobalVars.idxBootMode:
			return 1;
		case GlobalVars.idxLevel: case GlobalVars.idxFreq: case GlobalVars.idxAlarm: case GlobalVars.idxCntErr:
		case GlobalVars.idxCntLoss: case GlobalVars.idxCntNRdy: case GlobalVars.idxVariantFact:
			return 4;
		case GlobalVars.idxClb:
			return 4 * GlobalVars.nClb;
		case GlobalVars.idxDateVerCortex: case GlobalVars.idxCalibrDate:
			return 2 + ((body[pos] & 0xFF) | (body[pos + 1] & 0xFF) << 8);
		default:
			return 2;
		}
	}

	/** The value of a parameter never written: zero, or an empty string. */
	private static byte[] blank(int id) {
		return new byte[size(id, new byte[2], 0)];
	}

	private static void put(ByteArrayOutputStream params, int id, byte[] value) {
		params.writeBytes(le(id, 2));
		params.writeBytes(value);
	}

	private static byte[] text(String s) {
		byte[] chars = s.getBytes();
		byte[] value = Arrays.copyOf(le(chars.length, 2), 2 + chars.length);
		System.arraycopy(chars, 0, value, 2, chars.length);
		return value;
	}

	private static byte[] le(int n, int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = (byte) (n >> (8 * i));
		return b;
	}
}
