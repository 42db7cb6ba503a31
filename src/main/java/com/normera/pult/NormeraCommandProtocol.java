/*
 * Turns pult query codes into two-byte scale commands and decodes the scale's replies into display
 * state on the activity. sendQuery hands the command array to the framing protocol. Replies reach
 * receive already unframed, with byte 0 equal to 1 and byte 1 repeating the request's command
 * byte, and receive sets the activity's flags and weightString from them.
 */
package com.normera.pult;

public class NormeraCommandProtocol extends CommandProtocol {

	byte[] COMMAND_GET_BRUTTO = {1, -61};
	byte[] COMMAND_SET_ZERO = {1, -111};
	byte[] COMMAND_SET_TARE = {1, -110};
	byte[] COMMAND_SET_MENU = {1, -106};
	byte[] COMMAND_SET_BN = {1, -109};
	byte[] COMMAND_GET_NETTO = {1, -62};
	byte[] COMMAND_GET_DISPLAY = {1, -58};
	
	@Override
	public void sendQuery(int command) {
		// A query code without a case sends nothing.
		switch (command) {
			case PultActivity.QUERY_SET_ZERO:
				protocol.write(COMMAND_SET_ZERO);
				break;
			case PultActivity.QUERY_GET_DISPLAY:
				protocol.write(COMMAND_GET_DISPLAY);
				break;
			case PultActivity.QUERY_SET_TARE:
				protocol.write(COMMAND_SET_TARE);
				break;
			case PultActivity.QUERY_GET_NETTO:
				protocol.write(COMMAND_GET_NETTO);
				break;
			case PultActivity.QUERY_GET_BRUTTO:
				protocol.write(COMMAND_GET_BRUTTO);
				break;
			case PultActivity.QUERY_SET_BN:
				protocol.write(COMMAND_SET_BN);
				break;
			case PultActivity.QUERY_SET_MENU:
				protocol.write(COMMAND_SET_MENU);
				break;
		}
	}

	@Override
	public void receive(byte[] buf, int length) {
		int i, weight, expLevel;
		// length must lie within buf because the display case indexes back from it.
		if (buf == null || length < 2 || length > buf.length) {
			return;
		}
		if ( buf[0] == (byte) 0x01 ) {
			switch (buf[1]) {
				case -61:
				case -62:
					// Byte 5 is read below, so a weight reply shorter than six bytes changes
					// nothing.
					if (length < 6) {
						break;
					}
					// weight is packed as six BCD digits in bytes 2..4
					weight = (buf[2] & 0x0F) + 
						(10 * ((buf[2] & 0xF0) >> 4)) + 
						(100 * (buf[3] & 0x0F)) + 
						(1000 * ((buf[3] & 0xF0) >> 4)) + 
						(10000 * (buf[4] & 0x0F)) +
						(100000 * ((buf[4] & 0xF0) >> 4));
					
					// low three bits of byte 5 hold the number of decimal places
					expLevel = 1;
					// Bytes 0x34 0x12 0x00 give 4+30+200+1000 = 1234, and with low bits 2 this
					// loop leaves expLevel at 100.
					for (i = 0; i < (buf[5] & 0x07); expLevel = expLevel * 10, i++);
					
					if ((buf[5] & 0x80) != 0x00 ) {
						weight = weight * -1;
					}
					
					if ((buf[5] & 0x08) != 0x00 ) {
						activity.overloadFlag = true;
					} else {
						activity.overloadFlag = false;
					}
					if ((buf[5] & 0x20) != 0x00 ) {
						activity.nettoFlag = true;
					} else {
						activity.nettoFlag = false;
					}
					if ((buf[5] & 0x40) != 0x00 ) {
						activity.textAnswerFlag = true;
					} else {
						activity.textAnswerFlag = false;
					}
					if ((buf[5] & 0x10) != 0x00 ) {
						activity.controlFlag = true;
					} else {
						activity.controlFlag = false;
					}
					
					// On overload the fixed text replaces the number.
					if (activity.overloadFlag) {
						activity.weightString = "ПЕРЕГ.";
					} else if (expLevel == 1) {
						// With no decimals the integer text is kept, e.g. "1234" rather than
						// "1234.0".
						activity.weightString = String.valueOf(weight);
					} else  {
						// 1234/100 prints "12.34", but 1200/100 prints "12.0", because double
						// conversion drops trailing zeros.
						activity.weightString = String.valueOf((double) weight / (double) expLevel);
					}
					break;
				case -58:
					// Display replies keep their status in the byte before the last one, with
					// different bit positions from weight replies.
					if ( (buf[length - 2] & 0x02) != 0x00 ) {
						activity.nettoFlag = true;
					} else {
						activity.nettoFlag = false;
					}
					if ( (buf[length - 2] & 0x80) != 0x00 ) {
						activity.textAnswerFlag = true;
					} else {
						activity.textAnswerFlag = false;
					}
					if ( (buf[length - 2] & 0x01) != 0x00 ) {
						activity.controlFlag = true;
					} else {
						activity.controlFlag = false;
					}					
					
					activity.weightString = "";
					// The text runs from byte 2 up to that status byte, one char per byte.
					for (i = 2; i < length - 2; i++) {
						activity.weightString += String.valueOf((char) buf[i]);
					}
					break;
				}
		}
	}

}
