/*
 * Holds the app's shared state and builds and parses the binary frames exchanged with a device
 * over BTDev. Each encoder except CodeParamSetBoot writes startPack, a two-byte little-endian
 * length, a sequence byte, a constant 1, a two-byte record count, the id-tagged records and
 * endPack into the shared msg buffer, with pos as its length. sendSetting picks the encoder by
 * type, sends msg and marks a reply as pending. DecodeParam gathers incoming bytes in get_msg,
 * cuts out each complete frame and writes the decoded values into the string fields and the
 * arrAboutItem and arrServiceItem maps that the screens show. startPack, endPack, the item lists,
 * Clb, extDir and the formatters must be set before any of these methods run.
 */
package calratia.a11_g;

import android.content.Context;
import android.text.format.Time;

import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Every field and method is static, so all screens and the Bluetooth code read and write one
 * shared copy of this state.
 */
public final class GlobalVars {
	public static final String CalraTia_A11_G = "CalraTia A11_G";
	public static final String Version = "1.10", VersionDate = "28.04.2018", VersionHard = "1.05", VersionHardDate = "May 14 2013", VersionPDF = "a11g_re101.pdf";
	public static final String Hardware = "A11_G_v1_05.hex", sTechCode = "TECH_CODE_PLACEHOLDER";
	
	public static final int REQUEST_EDIT_VALUE = 0, REQUEST_DISCOVERED = 1;
	
	/**
	 * Each fault flag is a distinct power of two, from bit 0 up to Power_Off at bit 7, so several
	 * can be ORed into one int mask.
	 */
	public static final int Fault_V_BATT = 1, Fault_pm3_3V_OUT_AMPL = 2, Fault_USB_5V = 4, Fault_p3_3V_PRF = 8, Fault_t1C = 16, Fault_t2C = 32, Fault_t3C = 64, Power_Off = 128;
	/**
	 * The overheat flags sit at bits 20, 21 and 22, clear of the fault bits, so they can share the
	 * same mask.
	 */
	public static final int Overheat_t1C = 1048576, Overheat_t2C = 2097152, Overheat_t3C = 4194304;
	
	/**
	 * DecodeParam in boot mode 3 compares the last byte received against CAN.
	 */
	public static final byte START = 0x00, ACK = 0x06, NAK = 0x15, CAN = 0x18;
	public static final byte Num_VersionMsg = 0x01;
	
	/**
	 * These are the values iMetrika takes; CodeParam and DecodeParam switch on it to convert
	 * between the shown level unit and the dBm float carried in frames.
	 */
	public static final byte idx_dBm = 0, idx_dB = 1, idx_dBm0 = 2, idx_V = 3, idx_mV = 4;
	
	/**
	 * Record ids go on the wire as little-endian 16-bit keys, and DecodeParam switches on them, so
	 * each id must stay unique.
	 */
	public static final short idxState = 1, idxZ = 2, idxLevel = 3, idxFreq = 4, idxDelay_Off = 5, idxBAT_ATTENTION = 6, idxBAT_OFF = 7, idxBAT_STATE = 8, idxAlarm = 9, 
							  idxCntErr = 30, idxCntLoss = 31, idxCntNRdy = 32, idxV_BATT = 40, idxpm3_3V_OUT_AMPL = 41, idxUSB_5V = 42, idxp3_3V_PRF = 43, idxt1 = 50, 
							  idxt2 = 51, idxt3 = 52, idxSerNo = 60, idxVerHard = 61, idxVariantFact = 62, idxVariantPost = 63, idxVerCortex = 64, idxDateVerCortex = 65,
							  idxCalibrState = 66, idxCalibrDate = 67, idxConfirm = 99, idxClb = 100, idxBootMode = 127;
	/**
	 * Sequence number put in each outgoing frame; it is reset to 0 once it reaches 127, so the
	 * bytes written run from 0 to 126, and idxConfirm replies are matched against idxSend-1.
	 */
	public static byte idxSend = 0;
	/**
	 * Ten seconds in milliseconds, for comparison with SendTime, which sendSetting stamps on each
	 * send.
	 */
	public static final long SendTimeout = 1000*10;
	public static long SendTime;
	/**
	 * pos is the write cursor of msg and, after encoding, the number of bytes to send; cnt_Param
	 * counts the records written so far.
	 */
	public static short cnt_bytes = 0, pos = 0, cnt_Param = 0;
	public static byte[] msg;
	/**
	 * Receive accumulator holding bytes not yet parsed; null when nothing is pending.
	 */
	public static byte[] get_msg;
	public static byte getAck;
	public static byte[] startPack;
	public static byte[] endPack;
	/**
	 * Numeric copies of the string settings; DecodeParam keeps both forms in step, and CodeParam
	 * refills the numbers from the strings before sending.
	 */
	public static byte iState = 1, iMetrika = 0, iBAT_STATE = 100, iBAT_ATTENTION, iBAT_OFF;
	public static short iDelay_Off;
	public static int iAlarm = 0;
	
	public static int currentActivity;
	
	/**
	 * Clb must hold at least nClb entries; its values are in dB, and on the wire they become
	 * linear factors.
	 */
	public static final short nClb = 0x02;
	public static float Clb[];
	public static boolean isSend = false;
	public static boolean isFirst = true;
	public static boolean isGet = false;
	/**
	 * Raised once for each idxAlarm or idxV_BATT record decoded.
	 */
	public static int isGetDiag = 0;
	public static int TypeSend;
	
	public static File extDir; 
	
	public static int Info_Pos;
	
	public static String Lev1 = "10.0", LevReal1 = "10.00", Freq1 = "300.000";
	public static String Lev2 ="-20.0", LevReal2 = "-20.00", Freq2 = "300.000";
	public static String dLevReal1 = "0.00", dLevReal2 = "0.00";
	
	/**
	 * Z must parse as a short; Level is in the unit chosen by iMetrika; Freq times 1000 is the
	 * integer that gets sent.
	 */
	public static String Level = "0", Freq = "100.000", Z = "75", Level_Base = "0", strLevel, strLevel_Base;
	/**
	 * Delay_Off must keep its two digit runs, and both battery thresholds must parse as a byte
	 * (-128 to 127), or CodeParam throws.
	 */
	public static String Delay_Off = "8ч 00м", BAT_ATTENTION = "15", BAT_OFF = "10", DEV_ADDR = "";
	public static boolean TechCode = false;
	
	public static byte CalibrState;

	public static final int 	Lmax[] = new int[]{34, 22, 100, 9, 9999};
	/**
	 * Each minimum is its maximum minus a span: 34-71 = -37, 22-67 = -45, 100-180 = -80, then 0
	 * and 0.
	 */
	public static final int			Lmin[] = new int[]{Lmax[0]-71, Lmax[1]-67, Lmax[2]-180, 0, 0};
	
	public static byte BootMode;
	public static byte VersionBootLoader;
	
	public static final int Lmin_Lev1 = 0, Lmax_Lev1 = 20;
	public static final int Lmin_Lev2 = -30, Lmax_Lev2 = -15;
	public static final int Z_min = 30, Z_max = 1500;
	public static final int Lbase_min = -60, Lbase_max = 40;
	public static final int Lreal_min = -25, Lreal_max = 20;
	
	/**
	 * Raw bytes that CodeParamSetBoot sends unchanged, with no frame around them.
	 */
	public static byte[] bufSendBoot;
	
	/**
	 * DecodeParam and CodeParamSetClb format with these, so they must exist before the first frame
	 * is handled; format_i00 and format_i0000 pad to two and four digits.
	 */
	public static DecimalFormatSymbols decimalFormatSymbols;
	public static DecimalFormat format0, format00;
	public static DecimalFormat format000;
	public static DecimalFormat format_i00;
	public static DecimalFormat format_i0000;
	
	public static String[] LevBase_Array;
	public static String[] LevReal_Array;
	public static String[] metrikaArray, dBm_Array, dB_Array, dBm0_Array;
	public static String[] stateArray, services, abouts;
	
	/**
	 * Each entry is a map whose "values" key the screens show; DecodeParam writes about items 0-3
	 * and 6-9 and service items 0-12, and CodeParamSetInfo reads about items 0-3 back.
	 */
	public static ArrayList<HashMap<String, String>> arrAboutItem;
	public static ArrayList<HashMap<String, String>> arrServiceItem;
	
	public static String BT_Address;
	
	/**
	 * Parallel lists kept the same length, newest at index 0: a message and its colour.
	 */
	public static ArrayList<String> servicesMsg;
	public static ArrayList<Integer> clr_servicesMsg;
	
	/**
	 * Builds the main settings frame: state, impedance, level, frequency, auto-off delay and both
	 * battery thresholds, plus a serial-number query until the device has answered one.
	 */
	public static void CodeParam() {
		// A fresh 512-byte buffer each call; the record writers grow it if a record would not fit.
		msg = new byte[512];
		cnt_Param = 0;
		pos = 0;
		
		System.arraycopy(startPack, 0, msg, 0, startPack.length);
		pos += startPack.length;
		pos+=2; // под кол-во байт
		
		if (idxSend>=127) idxSend = 0x00;
		msg[pos++] = idxSend++;
		
		// The decoder reads this byte with the sequence byte as one 16-bit value, so sequence 5
		// arrives as 0x0105.
		msg[pos++]= (byte) 1;
		
		pos += 2; // под кол-во параметров	
		
		CodeParam(idxState, iState);
		// Records go out in this order, and Short.parseShort throws if Z is not a whole number
		// within the short range.
		CodeParam(idxZ, Short.parseShort(Z));
		float tmpLev = Float.parseFloat(Level);
		// Converts the shown level to dBm. For dB it subtracts 10*log10(Z/600): with Z=75 that
		// term is -9.03, so 0 dB goes out as 9.03 dBm. For dBm0 it adds Level_Base, so 0 with a
		// base of -10 goes out as -10.
		switch (iMetrika) {
		case idx_dB:
			tmpLev -= 10.0*Math.log10(Short.parseShort(Z) / 600f);
			break;
		case idx_dBm0:
			tmpLev += Float.parseFloat(Level_Base);
			break;
		case idx_V:
			// Converts volts to dBm: 10*log10(V^2/Z)+30. For example, 0.775 V into 600 ohms gives
			// about 0.0 dBm. idx_mV uses -30 instead, because its input is a value DecodeParam
			// shows for that unit.
			tmpLev = (float) (10.0*Math.log10(tmpLev*tmpLev/Short.parseShort(Z)) + 30);
			break;
		case idx_mV:
			tmpLev = (float) (10.0*Math.log10(tmpLev*tmpLev/Short.parseShort(Z)) - 30);
			break;
		default: break;
		}
		CodeParam(idxLevel, tmpLev);
		// The fraction beyond thousandths is cut off: "300.000" becomes 300000.
		CodeParam(idxFreq, (int) (Float.parseFloat(Freq)*1000));
		// Delay_Off has the "8ч 00м" shape: the hours, then the minutes, each one run of digits.
		String[] hoursMinutes = Delay_Off.split("\\D+");
		// "8ч 00м" splits into "8" and "00", giving 8*60+0 = 480 minutes; a text that starts with
		// a non-digit yields an empty first part, which parseInt rejects.
		iDelay_Off = (short) (Integer.parseInt(hoursMinutes[0])*60+Integer.parseInt(hoursMinutes[1]));
		CodeParam(idxDelay_Off, iDelay_Off);
		iBAT_ATTENTION = Byte.parseByte(BAT_ATTENTION);
		CodeParam(idxBAT_ATTENTION, iBAT_ATTENTION);
		iBAT_OFF = Byte.parseByte(BAT_OFF);
		CodeParam(idxBAT_OFF, iBAT_OFF);
		
		
		// isFirst stays true until DecodeParam handles an idxSerNo record, so each settings frame
		// asks for the serial number until one has been received.
		if (isFirst) {
			CodeParam(idxSerNo, (short) 0);
		}
		
		// кол-во параметров
		msg[startPack.length + 4] = (byte) (cnt_Param & 0xff);	
		msg[startPack.length + 5] = (byte) ((cnt_Param&0xFF00)>>8);
		
		// Ensures room for the end marker, which the record writers did not reserve.
		if (pos+endPack.length>msg.length){
			byte[] msg1 = new byte[pos+endPack.length]; 
			System.arraycopy(msg, 0, msg1, 0, pos);
			msg = msg1;
		}		
		System.arraycopy(endPack, 0, msg, pos, endPack.length);	
		pos += endPack.length;
		
		//кол-во байт
		cnt_bytes = (short) (pos - (startPack.length + endPack.length));
		msg[startPack.length] = (byte) (cnt_bytes & 0xff);
		msg[startPack.length+1] = (byte) ((cnt_bytes&0xFF00)>>8);
	}
	
	/**
	 * Builds a query frame with one idxSerNo record of value 0; its length field is 2+1+1+2+4 =
	 * 10.
	 */
	public static void CodeParamGetInfo() {
		msg = new byte[512];
		cnt_Param = 0;
		pos = 0;	
		
		System.arraycopy(startPack, 0, msg, 0, startPack.length);
		pos += startPack.length;
		pos+=2; // под кол-во байт
		
		if (idxSend>=127) idxSend = 0x00;
		msg[pos++] = idxSend++;
		msg[pos++]= (byte) 1;
		
		pos += 2; // под кол-во параметров
		
		CodeParam(idxSerNo, (short) 0);

		// кол-во параметров
		msg[startPack.length + 4] = (byte) (cnt_Param & 0xff);	
		msg[startPack.length + 5] = (byte) ((cnt_Param&0xFF00)>>8);
		
		if (pos+endPack.length>msg.length){
			byte[] msg1 = new byte[pos+endPack.length]; 
			System.arraycopy(msg, 0, msg1, 0, pos);
			msg = msg1;
		}		
		System.arraycopy(endPack, 0, msg, pos, endPack.length);	
		pos += endPack.length;
		
		//кол-во байт
		cnt_bytes = (short) (pos - (startPack.length + endPack.length));
		msg[startPack.length] = (byte) (cnt_bytes & 0xff);
		msg[startPack.length+1] = (byte) ((cnt_bytes&0xFF00)>>8);
	}
	
	/**
	 * Sends the first four about items back to the device: serial number, two variant codes and
	 * hardware version; a value still showing "--" is sent as zero.
	 */
	public static void CodeParamSetInfo() {
		msg = new byte[512];
		cnt_Param = 0;
		pos = 0;
		
		System.arraycopy(startPack, 0, msg, 0, startPack.length);
		pos += startPack.length;
		pos+=2; // под кол-во байт
		
		if (idxSend>=127) idxSend = 0x00;
		msg[pos++] = idxSend++;
		
		msg[pos++]= (byte) 1;
		
		pos += 2; // под кол-во параметров	

		HashMap<String, String> mapAbouts = arrAboutItem.get(0);
		String TmpStringVal = mapAbouts.get("values");
		if (TmpStringVal.contains("--")) TmpStringVal = "029.0000";
		// "029.0017" loses its prefix through getValFromStr, leaving "0017", which is sent as 17.
		CodeParam(idxSerNo, Short.parseShort(getValFromStr(TmpStringVal, "029.")));
		
		mapAbouts = arrAboutItem.get(1);
		TmpStringVal = mapAbouts.get("values");
		if (TmpStringVal.contains("--")) TmpStringVal = "0";
		// The six hex digits DecodeParam shows are parsed back: "00A1F0" becomes 0xA1F0 and goes
		// out as a 4-byte record.
		CodeParam(idxVariantFact, Integer.parseInt(TmpStringVal, 16));
		
		mapAbouts = arrAboutItem.get(2);
		TmpStringVal = mapAbouts.get("values");
		if (TmpStringVal.contains("--")) TmpStringVal = "0";
		// Three hex digits reach at most FFF = 4095, which fits a short.
		CodeParam(idxVariantPost, Short.parseShort(TmpStringVal, 16));
		
		mapAbouts = arrAboutItem.get(3);
		TmpStringVal = mapAbouts.get("values");
		if (TmpStringVal.contains("--")) TmpStringVal = "0";
		// Adding 0.5 before truncating rounds to the nearest hundredth: "2.5" gives 250.5, sent as
		// 250.
		CodeParam(idxVerHard, (short) ( ( Float.parseFloat(TmpStringVal)*100 + 0.5) ) );
		
		// кол-во параметров
		msg[startPack.length + 4] = (byte) (cnt_Param & 0xff);	
		msg[startPack.length + 5] = (byte) ((cnt_Param&0xFF00)>>8);
		
		if (pos+endPack.length>msg.length){
			byte[] msg1 = new byte[pos+endPack.length]; 
			System.arraycopy(msg, 0, msg1, 0, pos);
			msg = msg1;
		}		
		System.arraycopy(endPack, 0, msg, pos, endPack.length);	
		pos += endPack.length;
		
		//кол-во байт
		cnt_bytes = (short) (pos - (startPack.length + endPack.length));
		msg[startPack.length] = (byte) (cnt_bytes & 0xff);
		msg[startPack.length+1] = (byte) ((cnt_bytes&0xFF00)>>8);
	}
	
	/**
	 * Sends the serial number, the calibration factors, the calibration flag, the state and a
	 * calibration date string.
	 */
	public static void CodeParamSetClb() {
		msg = new byte[512];
		cnt_Param = 0;
		pos = 0;
		
		System.arraycopy(startPack, 0, msg, 0, startPack.length);
		pos += startPack.length;
		pos+=2; // под кол-во байт
		
		if (idxSend>=127) idxSend = 0x00;
		msg[pos++] = idxSend++;
		
		msg[pos++]= (byte) 1;
		
		pos += 2; // под кол-во параметров	

		HashMap<String, String> mapAbouts = arrAboutItem.get(0);
		String TmpStringVal = mapAbouts.get("values");
		if (TmpStringVal.contains("--")) TmpStringVal = "029.0000";
		CodeParam(idxSerNo, Short.parseShort(getValFromStr(TmpStringVal, "029.")));
		
		float k_Clb[] = new float[nClb];
		// Converts each dB value to a linear factor 10^(-dB/20): 6 dB gives about 0.501; the
		// idxClb case of DecodeParam turns it back with -20*log10.
		for (int i=0; i<nClb; i++)
			k_Clb[i] = (float) (Math.pow(10.0f, -Clb[i]/20.0f));
		CodeParam(idxClb, k_Clb, nClb);
		CodeParam(idxCalibrState, CalibrState);
		CodeParam(idxState, iState);
		String strMsg = "--";
		// Only a calibrated state gets today's date, as day.month.year padded to 2.2.4 digits;
		// Time.month counts from 0, hence the +1. Otherwise "--" is sent.
		if(CalibrState > 0){
			Time today = new Time(Time.getCurrentTimezone());
			today.setToNow();
			strMsg = format_i00.format(today.monthDay) + "." + format_i00.format(today.month+1) + "." + format_i0000.format(today.year);
		}
		CodeParam(idxCalibrDate, strMsg);
		
		// кол-во параметров
		msg[startPack.length + 4] = (byte) (cnt_Param & 0xff);	
		msg[startPack.length + 5] = (byte) ((cnt_Param&0xFF00)>>8);
		
		if (pos+endPack.length>msg.length){
			byte[] msg1 = new byte[pos+endPack.length]; 
			System.arraycopy(msg, 0, msg1, 0, pos);
			msg = msg1;
		}		
		System.arraycopy(endPack, 0, msg, pos, endPack.length);	
		pos += endPack.length;
		
		//кол-во байт
		cnt_bytes = (short) (pos - (startPack.length + endPack.length));
		msg[startPack.length] = (byte) (cnt_bytes & 0xff);
		msg[startPack.length+1] = (byte) ((cnt_bytes&0xFF00)>>8);
	}
	
	/**
	 * Writes one record as a 2-byte little-endian id plus a single value byte, adding 100 bytes to
	 * msg when fewer than 3 are free.
	 */
	public static void CodeParam(short idx_param, byte value) {
		if (pos+3>msg.length){
			byte[] msg1 = new byte[pos+100]; 
			System.arraycopy(msg, 0, msg1, 0, pos);
			msg = msg1;
		}
		msg[pos++] = (byte) (idx_param & 0xff);
		msg[pos++] = (byte) ((idx_param&0xFF00)>>8);
		msg[pos++] = value;
		
		cnt_Param++;		
	}
	
	/**
	 * Record of 4 bytes: id then the short, both low byte first.
	 */
	public static void CodeParam(short idx_param, short value) {
		if (pos+4>msg.length){
			byte[] msg1 = new byte[pos+100]; 
			System.arraycopy(msg, 0, msg1, 0, pos);
			msg = msg1;
		}
		msg[pos++] = (byte) (idx_param & 0xff);
		msg[pos++] = (byte) ((idx_param&0xFF00)>>8);
		msg[pos++] = (byte) (value & 0xff);
		msg[pos++] = (byte) ((value&0xFF00)>>8);
		
		cnt_Param++;		
	}
	
	/**
	 * Record of 6 bytes: id then the int in little-endian byte order.
	 */
	public static void CodeParam(short idx_param, int value) {
		if (pos+6>msg.length){
			byte[] msg1 = new byte[pos+100]; 
			System.arraycopy(msg, 0, msg1, 0, pos);
			msg = msg1;
		}
			
		msg[pos++] = (byte) (idx_param & 0xff);
		msg[pos++] = (byte) ((idx_param&0xFF00)>>8);
		msg[pos++] = (byte) (value & 0xff);
		msg[pos++] = (byte) ((value&0xFF00)>>8);
		msg[pos++] = (byte) ((value&0xFF0000)>>16);
		msg[pos++] = (byte) ((value&0xFF000000)>>24);
		
		cnt_Param++;
	}
		
	/**
	 * Sends the float as its IEEE 754 bit pattern, low byte first; DecodeParam rebuilds it with
	 * Float.intBitsToFloat.
	 */
	public static void CodeParam(short idx_param, float value) {
		if (pos+6>msg.length){
			byte[] msg1 = new byte[pos+100]; 
			System.arraycopy(msg, 0, msg1, 0, pos);
			msg = msg1;
		}
		
		msg[pos++] = (byte) (idx_param & 0xff);
		msg[pos++] = (byte) ((idx_param&0xFF00)>>8);
		int data = Float.floatToIntBits(value);
		msg[pos++] = (byte) (data & 0xff);
		msg[pos++] = (byte) ((data&0x0000FF00) >> 8);
		msg[pos++] = (byte) ((data&0x00FF0000) >> 16);
		msg[pos++] = (byte) ((data&0xFF000000) >> 24);
		
		cnt_Param++;
	}
	
	/**
	 * Writes the id and then sz floats with no count field, so the reader must know sz
	 * (DecodeParam assumes nClb); the whole array counts as one record.
	 */
	public static void CodeParam(short idx_param, float[] value, int sz) {
		if ((pos+2+sz*4)>msg.length){
			byte[] msg1 = new byte[pos+2+sz*4+1]; 
			System.arraycopy(msg, 0, msg1, 0, pos);
			msg = msg1;
		}
		
		msg[pos++] = (byte) (idx_param & 0xff);
		msg[pos++] = (byte) ((idx_param&0xFF00)>>8);
		
		int data;
		for (int j=0; j<sz; j++) {
			data = Float.floatToIntBits(value[j]);
			msg[pos++] = (byte) (data & 0xff);
			msg[pos++] = (byte) ((data&0x0000FF00) >> 8);
			msg[pos++] = (byte) ((data&0x00FF0000) >> 16);
			msg[pos++] = (byte) ((data&0xFF000000) >> 24);
		}
		cnt_Param++;
	}
	
	/**
	 * Writes id, a 2-byte length, then one byte per char; the cast keeps only the low 8 bits of
	 * each char, so only chars up to 0xFF arrive intact. "--" becomes the id, 2, 0, '-', '-'.
	 */
	public static void CodeParam(short idx_param, String value) {
		short sz = (short) value.length();
		if ((pos+4+sz)>msg.length){
			byte[] msg1 = new byte[pos+4+sz+1]; 
			System.arraycopy(msg, 0, msg1, 0, pos);
			msg = msg1;
		}
		
		msg[pos++] = (byte) (idx_param & 0xff);
		msg[pos++] = (byte) ((idx_param&0xFF00)>>8);
		
		msg[pos++] = (byte) (sz & 0xff);
		msg[pos++] = (byte) ((sz&0xFF00)>>8);
		
		for (int i=0; i<value.length(); i++)
			msg[pos++] = (byte) value.charAt(i);
		
		cnt_Param++;
	}
	
	/**
	 * If bufSendBoot is null or empty, msg and pos keep their previous contents, and sendSetting
	 * sends those bytes again.
	 */
	public static void CodeParamSetBoot() {
		if ((bufSendBoot != null) && (bufSendBoot.length > 0)) {
			pos = (short) bufSendBoot.length;
			msg = new byte[pos];
			System.arraycopy(bufSendBoot, 0, msg, 0, pos);
		}
	}
	
	/**
	 * Does nothing while BTDev reports no connection. Types 1 to 4 pick an encoder, and any other
	 * value builds the settings frame.
	 */
	public static void sendSetting(int typeSend) {
		if (!BTDev.isConnectState) return;
		
		TypeSend = typeSend;
		switch (typeSend) {
		case 1:
			CodeParamGetInfo();
			break;
		case 2:
			CodeParamSetInfo();
			break;
		case 3:
			CodeParamSetClb();
			break;
		case 4:
			CodeParamSetBoot();
			break;
		default:
			CodeParam();
			break;
		}
		// Only the first pos bytes of msg are sent, never the spare buffer space.
		BTDev.SendMsg(msg, pos);
		isSend = true;
		// isGet is cleared here and set by DecodeParam when a matching reply arrives; SendTime
		// marks the start of the wait.
		isGet = false;
		SendTime = System.currentTimeMillis();
	}
	
	/**
	 * Takes one received chunk. In boot mode 3 it only checks the last byte; otherwise it appends
	 * the chunk to get_msg and parses every complete frame found there.
	 */
	public static void DecodeParam(byte[] buffer, int bytes_read) {

           if (BootMode != 3) {
		
		if (get_msg == null)  {
			get_msg = new byte[bytes_read];
			System.arraycopy(buffer, 0, get_msg, 0, bytes_read);
		} else {
			byte[] msg1 = new byte[get_msg.length+bytes_read]; 
			System.arraycopy(get_msg, 0, msg1, 0, get_msg.length);
			System.arraycopy(buffer, 0, msg1, get_msg.length, bytes_read);
			get_msg = msg1;
		}
		
		// Repeats while bytes remain, so one chunk holding several frames yields all of them.
		do {
			int pos_start = -1, pos_end = -1, cnt_param_get;
			short idx_param_get;
			
			// Linear search for the first start marker; when get_msg is shorter than startPack the
			// loop never runs and pos_start stays -1.
			for (int i=0; i<get_msg.length-startPack.length+1; i++) {
				boolean Pr = true;
				for (int j=0; j<startPack.length; j++) 
					Pr &= (startPack[j] == get_msg[i+j]); 
				if (Pr) {
					pos_start = i;
					break;
				}
			}
				
			for (int i=pos_start+startPack.length; i<get_msg.length-endPack.length+1; i++) {
				boolean Pr = true;
				for (int j=0; j<endPack.length; j++) 
					Pr &= (endPack[j] == get_msg[i+j]); 
				if (Pr) {
					pos_end = i;
					break;
				}
			}
			
			// The end marker is looked for after the start marker. A frame is handled only when
			// both are found. Otherwise the loop stops and the bytes wait for the next call, so a
			// half-received frame is never thrown away.
			if (pos_end > pos_start && pos_start > -1) {
				// The declared length is rebuilt from two unsigned bytes, low byte first.
				short cnt_bytes = (short) ((get_msg[pos_start+startPack.length] & 0xFF) | ((get_msg[pos_start+startPack.length+1] & 0xFF) << 8));
				short cnt_bytes_real = (short) (pos_end + endPack.length - pos_start);
				// The declared payload length must equal the measured distance between the
				// markers. On a mismatch this start marker is dropped and the search goes on
				// after it.
				if (cnt_bytes + startPack.length + endPack.length == cnt_bytes_real) {
					
					try {
					// Skips the two length bytes; the next two are the sequence byte and the
					// constant byte that every encoder writes.
					short cnt_pos = (short) (pos_start + startPack.length + 2);
					short num_msg = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
					cnt_param_get = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
					
					float fTmp;
					short shTmp;
					int iTmp;
					String tmpStr;
					
					// Stops at the declared record count or once no 2-byte id fits before the end
					// marker. An id with no case here consumes no value bytes, so every id the
					// device may send needs a case that reads its full size.
					for (int i=0; i<cnt_param_get && cnt_pos+2 <= pos_end; i++) {
						idx_param_get = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
						switch (idx_param_get) {
						case idxState:
							iState = get_msg[cnt_pos++];
							break;
							
						case idxZ:
							shTmp = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
							Z = Short.toString(shTmp);
							break;
							
						// The inverse of the level conversion in CodeParam. For volts, 0 dBm into
						// 600 ohms gives sqrt(10^-3*600) = 0.775; for millivolts the +30 gives
						// sqrt(10^3*600) = 774.6, shown as 775.
						case idxLevel:
							iTmp = (get_msg[cnt_pos++]&0x000000FF)|(get_msg[cnt_pos++]&0x000000FF)<<8|(get_msg[cnt_pos++]&0x000000FF)<<16|(get_msg[cnt_pos++]&0x000000FF)<<24;
							fTmp = Float.intBitsToFloat(iTmp);
							switch (iMetrika) {
							case idx_dB:
									fTmp += 10.0*Math.log10(Float.parseFloat(Z) / 600.0);
							// Values between -0.05 and 0 are set to 0 so a negative zero is not
							// shown after rounding.
							if (fTmp < 0.000f && fTmp > -0.050f) fTmp = 0;
								Level = format0.format(fTmp);
								break;
							case idx_dBm0:
								fTmp -= Float.parseFloat(Level_Base);
							if (fTmp < 0.000f && fTmp > -0.050f) fTmp = 0;
								Level = format0.format(fTmp);
								break;
							case idx_V:
								fTmp = (float) (Math.sqrt(Math.pow(10, (fTmp-30.0f)/10.0f)*Float.parseFloat(Z)));
								Level = format00.format(fTmp);
								break;
							case idx_mV:
								fTmp =  (float) (Math.sqrt(Math.pow(10, (fTmp+30.0f)/10.0f)*Float.parseFloat(Z)));
								Level = Integer.toString(Math.round(fTmp));
								break;
							default:
							if (fTmp < 0.000f && fTmp > -0.050f) fTmp = 0;
								Level = format0.format(fTmp);
								break;
							}
							break;
							
						case idxFreq:
							iTmp = (get_msg[cnt_pos++]&0x000000FF)|(get_msg[cnt_pos++]&0x000000FF)<<8|(get_msg[cnt_pos++]&0x000000FF)<<16|(get_msg[cnt_pos++]&0x000000FF)<<24;
							// 300000 becomes 300.0 before formatting.
							Freq = format000.format(iTmp/1000.0);
							break;
							
						case idxDelay_Off:
							shTmp = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
							iDelay_Off = shTmp;
							// Minutes become hours and leftover minutes: 95 is shown as 1 hour 35
							// minutes.
							Delay_Off = String.format("%dч %02dм", iDelay_Off/60, iDelay_Off - (iDelay_Off/60)*60);
							break;
							
						case idxBAT_ATTENTION:
							iBAT_ATTENTION = get_msg[cnt_pos++];
							BAT_ATTENTION = String.format("%d", iBAT_ATTENTION);
							break;
							
						case idxBAT_OFF:
							iBAT_OFF = get_msg[cnt_pos++];
							BAT_OFF = String.format("%d", iBAT_OFF);
							break;
							
						case idxBAT_STATE:
							iBAT_STATE = get_msg[cnt_pos++];
							HashMap<String, String> mapServices = arrServiceItem.get(0);
							mapServices.put("values", Integer.toString(iBAT_STATE) + " %");
							break;
							
						// The low 16 bits go to service item 11 and the high 16 to item 12 as
						// binary strings left-padded to at least 8 digits: 0x00030005 gives
						// "00000101" and "00000011".
						case idxAlarm:
							iTmp = (get_msg[cnt_pos++]&0x000000FF)|(get_msg[cnt_pos++]&0x000000FF)<<8|(get_msg[cnt_pos++]&0x000000FF)<<16|(get_msg[cnt_pos++]&0x000000FF)<<24;
							tmpStr = Integer.toBinaryString(iTmp&0x0000FFFF);
							mapServices = arrServiceItem.get(11);
							while (tmpStr.length()<8) tmpStr = "0" + tmpStr;
							mapServices.put("values", tmpStr);
							tmpStr = Integer.toBinaryString((iTmp&0xFFFF0000)>>16);
							mapServices = arrServiceItem.get(12);
						
							while (tmpStr.length()<8) tmpStr = "0" + tmpStr;
							mapServices.put("values", tmpStr);
							isGetDiag++;
							
							break;
							
						case idxCntErr:
							iTmp = (get_msg[cnt_pos++]&0x000000FF)|(get_msg[cnt_pos++]&0x000000FF)<<8|(get_msg[cnt_pos++]&0x000000FF)<<16|(get_msg[cnt_pos++]&0x000000FF)<<24;
							tmpStr = Integer.toBinaryString(iTmp);
							mapServices = arrServiceItem.get(8);
							
							mapServices.put("values", tmpStr);
							break;
							
						case idxCntLoss:
							iTmp = (get_msg[cnt_pos++]&0x000000FF)|(get_msg[cnt_pos++]&0x000000FF)<<8|(get_msg[cnt_pos++]&0x000000FF)<<16|(get_msg[cnt_pos++]&0x000000FF)<<24;
							tmpStr = Integer.toBinaryString(iTmp);
							mapServices = arrServiceItem.get(9);
							
							mapServices.put("values", tmpStr);
							break;
							
						case idxCntNRdy:
							iTmp = (get_msg[cnt_pos++]&0x000000FF)|(get_msg[cnt_pos++]&0x000000FF)<<8|(get_msg[cnt_pos++]&0x000000FF)<<16|(get_msg[cnt_pos++]&0x000000FF)<<24;
							tmpStr = Integer.toBinaryString(iTmp);
							mapServices = arrServiceItem.get(10);
							
							mapServices.put("values", tmpStr);
							break;	
							
						case idxV_BATT:
							shTmp = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
							mapServices = arrServiceItem.get(1);
							
							mapServices.put("values", Integer.toString(shTmp)+" мВ");
							isGetDiag++;
							
							break;	
							
						// Above 3000 mV service item 0 is replaced by a fixed status text; records
						// are applied in frame order, so a later idxBAT_STATE in the same frame
						// overwrites it again.
						case idxUSB_5V:
							shTmp = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
							mapServices = arrServiceItem.get(3);
							
							mapServices.put("values", Integer.toString(shTmp)+" мВ");
							if (shTmp > 3000) {
								HashMap<String, String> mapServices1 = arrServiceItem.get(0);
								mapServices1.put("values", "заряжается");
							}
							 
							break;	
							
						case idxpm3_3V_OUT_AMPL:
							shTmp = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
							mapServices = arrServiceItem.get(2);
							
							mapServices.put("values", Integer.toString(shTmp)+" мВ");
							break;	
							
						case idxp3_3V_PRF:
							shTmp = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
							mapServices = arrServiceItem.get(4);
							
							mapServices.put("values", Integer.toString(shTmp)+" мВ");
							break;	
							
						// Temperatures arrive in tenths of a degree: 235 is shown as 23.5.
						case idxt1:
							shTmp = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
							mapServices = arrServiceItem.get(5);
							mapServices.put("values", format0.format(shTmp/10.0f) + " C");
							break;	
							
						case idxt2:
							shTmp = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
							mapServices = arrServiceItem.get(6);
							mapServices.put("values", format0.format(shTmp/10.0f) + " C");
							break;	
						
						case idxt3:
							shTmp = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
							mapServices = arrServiceItem.get(7);
							mapServices.put("values", format0.format(shTmp/10.0f) + " C");
							break;	
							
						// Receiving a serial number ends the queries added by CodeParam. Values
						// outside 0-9999 are shown as 9999, and 17 is shown as "029.0017", the
						// form CodeParamSetInfo parses back.
						case idxSerNo:
							isFirst = false;
							
							shTmp = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
							if (shTmp > 9999 || shTmp < 0)
								shTmp = 9999;
							HashMap<String, String> mapAbouts = arrAboutItem.get(0);
							mapAbouts.put("values", "029." + format_i0000.format(shTmp));
							break;	
							
						case idxVerHard:
							shTmp = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
							mapAbouts = arrAboutItem.get(3);
							mapAbouts.put("values", format00.format(shTmp/100.0f));
							break;	
							
						case idxVariantFact:
							iTmp = (get_msg[cnt_pos++]&0x000000FF)|(get_msg[cnt_pos++]&0x000000FF)<<8|(get_msg[cnt_pos++]&0x000000FF)<<16|(get_msg[cnt_pos++]&0x000000FF)<<24;
							
							// Shows the low 24 bits as exactly six uppercase hex digits: 0xA1F0
							// becomes "00A1F0"; the top byte is dropped.
							tmpStr = (Integer.toHexString((iTmp&0x00F00000)>>20).toUpperCase() + 
									Integer.toHexString((iTmp&0x000F0000)>>16).toUpperCase() + 
									Integer.toHexString((iTmp&0x0000F000)>>12).toUpperCase() + 
									Integer.toHexString((iTmp&0x00000F00)>>8).toUpperCase() +
									Integer.toHexString((iTmp&0x000000F0)>>4).toUpperCase() +
									Integer.toHexString(iTmp&0x0000000F).toUpperCase());
							mapAbouts = arrAboutItem.get(1);
							mapAbouts.put("values", tmpStr);
							break;	
							
						case idxVariantPost:
							shTmp = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
							
							// Shows the low 12 bits as three hex digits, which CodeParamSetInfo
							// parses back as a short.
							tmpStr = (Integer.toHexString((shTmp&0x0F00)>>8).toUpperCase() +
									Integer.toHexString((shTmp&0x00F0)>>4).toUpperCase() +
									Integer.toHexString(shTmp&0x000F).toUpperCase());
							mapAbouts = arrAboutItem.get(2);
							mapAbouts.put("values", tmpStr);
							break;	
							
						case idxVerCortex:
							shTmp = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
							mapAbouts = arrAboutItem.get(6);
							mapAbouts.put("values", format00.format(shTmp/100.0f));
							// Copies BTDev's current address when this record arrives.
							BT_Address = BTDev.BT_Address;
							break;	
							
						case idxDateVerCortex:
							shTmp = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
							// A length that is negative or runs past the end marker moves cnt_pos
							// to pos_end, which ends the record loop and skips the rest of this
							// frame.
							if (shTmp < 0 || shTmp > pos_end - cnt_pos) {
								cnt_pos = (short) pos_end;
								break;
							}
							byte tmpByte[] = new byte[shTmp];
							System.arraycopy(get_msg, cnt_pos, tmpByte, 0, shTmp);
							cnt_pos += shTmp;
							// Bytes become text in the platform default charset.
							tmpStr = new String(tmpByte);
							mapAbouts = arrAboutItem.get(7);
							mapAbouts.put("values", tmpStr);
							break;	
							
						case idxCalibrState:
							mapAbouts = arrAboutItem.get(8);
							// Any nonzero byte counts as calibrated.
							if ((get_msg[cnt_pos++] & 0xFF) > 0) {
								CalibrState = 1;
								mapAbouts.put("values", "калиброван");
							} else {
								CalibrState = 0;
								mapAbouts.put("values", "НЕ КАЛИБРОВАН");
							}
							break;	
							
						case idxCalibrDate:
							shTmp = (short) ((get_msg[cnt_pos++] & 0xFF) | ((get_msg[cnt_pos++] & 0xFF) << 8));
							mapAbouts = arrAboutItem.get(9);
							// A zero length shows the "--" placeholder; a length past the end
							// marker stops the record loop.
							if (shTmp > pos_end - cnt_pos) {
								cnt_pos = (short) pos_end;
							} else if (shTmp > 0) {
								tmpByte = new byte[shTmp];
								System.arraycopy(get_msg, cnt_pos, tmpByte, 0, shTmp);
								cnt_pos += shTmp;
								tmpStr = new String(tmpByte);
								mapAbouts.put("values", tmpStr);
							} else {
								mapAbouts.put("values", "--");
							}
							break;	
							
						case idxConfirm:
							BootMode = 0;
							// The echoed byte must equal the last sequence number sent, idxSend-1,
							// for the reply to count as confirmation of that send.
							if (get_msg[cnt_pos++] == idxSend-1) {
								isGet = true;
							}
							break;
							
						case idxClb:
							for (int j=0; j<nClb;j++) {
								iTmp = (get_msg[cnt_pos++]&0x000000FF)|(get_msg[cnt_pos++]&0x000000FF)<<8|(get_msg[cnt_pos++]&0x000000FF)<<16|(get_msg[cnt_pos++]&0x000000FF)<<24;
								fTmp = Float.intBitsToFloat(iTmp);
								// A zero factor maps to 0 dB, since log10(0) is negative infinity;
								// otherwise 0.501 turns back into about 6.0 dB.
								if (fTmp != 0.0f)
									Clb[j] = (float) (-20.0*Math.log10(fTmp));
								else
									Clb[j] = 0.0f;
							}
							dLevReal1 = format00.format(Clb[0]);
							dLevReal2 = format00.format(Clb[1]);
							break;
							
						// A boot-mode reply carries the bootloader version and sets BootMode to 1.
						case idxBootMode:
							VersionBootLoader = get_msg[cnt_pos++];
							isGet = true;
							BootMode = 1;
							break;
						}
					} // for param
					} catch (ArrayIndexOutOfBoundsException e) {}
					
					// Removes the handled frame and every byte before it; any remainder is
					// searched on the next pass, and null ends the loop.
					pos_end += endPack.length;
					if (get_msg.length > pos_end) {
						byte[] msg1 = new byte[get_msg.length-pos_end]; 
						System.arraycopy(get_msg, pos_end, msg1, 0, get_msg.length-pos_end);
						get_msg = msg1;
					} else
						get_msg = null;
					
				} else {
					// On a length mismatch, drops everything up to and including this start
					// marker, so the next search can find a later one.
					get_msg = Arrays.copyOfRange(get_msg, pos_start + startPack.length, get_msg.length);
				} // if разбор
			} else
				break;
			
		} while (get_msg != null);
           }
		else {
			// In boot mode 3 there is no framing: the last byte of the chunk is the reply, and
			// anything other than CAN sets isGet; get_msg is left untouched.
			if (bytes_read > 0) {
				getAck = buffer[bytes_read-1];
				if (getAck != CAN) isGet = true;
			}
		}
	}
	
	/**
	 * Returns the text after the first delimiter, or the whole string if the delimiter is absent:
	 * "029.0017" with "029." gives "0017".
	 */
	public static String getValFromStr(String str, String delimiter) {
		String ret = str;
		int pos = str.indexOf(delimiter);
		if (pos > -1) {
			ret = str.substring(pos+delimiter.length());
		}
		return ret;
	}
	
	/**
	 * Adds a time-stamped message at the top of the log, or refreshes the top entry if it already
	 * contains the same text, so repeats collapse into one line; then signals the handler of the
	 * screen that currentActivity names (0, 4, 5 or 6, others get no signal).
	 */
	public static String UpdateMsg(Context ctx, int idx_msg, int clr) {
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
		// %k is the hour 0-23 padded with a space.
		String strMsg = today.format("%k:%M:%S") + " " + ctx.getString(idx_msg); 
		
		boolean isIns = true;
		if (servicesMsg.size()>0)
			if (servicesMsg.get(0).contains(ctx.getString(idx_msg)))
				isIns = false;
		
		if (isIns) {
			servicesMsg.add(0, strMsg);
			clr_servicesMsg.add(0, clr);
		} else {
			servicesMsg.set(0, strMsg);
			clr_servicesMsg.set(0, clr);
		}
		
		switch(GlobalVars.currentActivity) {
		case 0:
			MainActivity.handler2.sendEmptyMessage(200);
			break;
		case 4:
			ProtocolActivity.handler.sendEmptyMessage(1);
			break;
		case 5:
			CalibrateActivity.handler.sendEmptyMessage(1);
			break;
		case 6:
			LoadActivity.handler.sendEmptyMessage(1);
			break;
		}
		
		return strMsg;
	}
	
	public static void DebugStrInit() {
		// extDir must be set first; the file lives in an app-named folder under it.
		File f1 = new File(extDir.getPath() + "/" + GlobalVars.CalraTia_A11_G + "/debug.txt");
		if (f1.exists()) f1.delete();
	}
	
	public static void DebugStr(String Str) {
		try {
			// Opens in append mode, so lines accumulate until DebugStrInit deletes the file; any
			// failure, such as a missing folder, is ignored and the line is lost.
			FileWriter f = new FileWriter(extDir.getPath() + "/" + GlobalVars.CalraTia_A11_G + "/debug.txt", true);
			f.write(Str + "\r\n");
			f.flush();
			f.close();
		} catch (Exception e) {}
	}
}
