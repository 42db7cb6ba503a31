/*
 * Frames commands for the serial link and rebuilds replies from incoming bytes. A frame is one
 * 0xFF, the payload with each 0xFF followed by 0xFE, a CRC byte, then 0xFF 0xFF. readByte undoes
 * this into inBuf and passes finished frames to command.receive.
 */
package com.normera.pult;

public class NormeraProtocol extends ByteOrientedProtocol {

	private byte SYN_BYTE = (byte) 0xFF;
	private byte SYN_TO_INFO_BYTE = (byte) 0xFE;
	public byte[] inBuf = new byte[1000];
	public byte[] outBuf;
	
	private Crc8 inCrc = new Crc8();
	private boolean inBufFlag = false;
	private int inBufPtr = 0;
	private Crc8 outCrc = new Crc8();
	
	@Override
	public void readByte(byte data) {
		// A SYN only arms inBufFlag, and the next byte decides: SYN ends the frame, 0xFE is an
		// escaped data SYN, anything else starts a new frame.
		if (data == SYN_BYTE) {
			if (inBufFlag) {
				// The CRC over the payload plus the received CRC byte must be zero, or the frame
				// is dropped.
				if (inCrc.crcGet() == 0x0) {
					command.receive(inBuf, inBufPtr);
				}
				// A new array keeps later bytes from overwriting the buffer passed to receive.
				inBuf = new byte[1000];
				inBufFlag = false;
				inBufPtr = 0;
				inCrc.crcReset();
			} else {
				inBufFlag = true;
			}
		} else if (data == SYN_TO_INFO_BYTE) {
			// a SYN byte followed by SYN_TO_INFO is an escaped data SYN byte
			if (inBufFlag) {
				appendByte(SYN_BYTE);
				inBufFlag = false;
			} else {
				appendByte(SYN_TO_INFO_BYTE);
			}
		} else {
			if (inBufFlag) {
				inBuf = new byte[1000];
				inBufPtr = 0;
				inCrc.crcReset();
				inBufFlag = false;
			}
			appendByte(data);
		}
	}

	private void appendByte(byte data) {
		// Past 1000 bytes the partial frame is dropped and collection starts again.
		if (inBufPtr >= inBuf.length) {
			inBuf = new byte[1000];
			inBufPtr = 0;
			inCrc.crcReset();
		}
		inBuf[inBufPtr++] = data;
		inCrc.crcAdd(data);
	}

	@Override
	public void write(byte[] buf) {
		int i, ptr;
		outBuf = new byte[32];
		ptr = 0;
		outCrc.crcReset();
		
		outBuf[ptr++] = SYN_BYTE;
		
		for (i = 0; i < buf.length; i++) {
			outBuf[ptr++] = buf[i];
			if ( buf[i] == SYN_BYTE ) {
				outBuf[ptr++] = SYN_TO_INFO_BYTE;
			}
			outCrc.crcAdd(buf[i]);
		}
	
		outCrc.crcAdd((byte) 0);
		
		outBuf[ptr++] = outCrc.crcGet();
		if (outCrc.crcGet() == SYN_BYTE){
			outBuf[ptr++] = SYN_TO_INFO_BYTE;
		}
		
		outBuf[ptr++] = SYN_BYTE;
		outBuf[ptr++] = SYN_BYTE;
		
		conn.write(outBuf, ptr);
	}

}
