/*
 * Connects a socket to a byte protocol: read passes each byte of an array to readByte, and write
 * sends the first len bytes to the socket, dropping any exception.
 */
package com.normera.pult;

import java.net.Socket;

public class StreamConnection 
{
	ByteOrientedProtocol protocol;
	Socket stream; 
		
	public StreamConnection()
	{
	}
	
	public void setProtocol(ByteOrientedProtocol proto)
	{
		protocol=proto;
	}
	public void setStream(Socket str)
	{
		stream=str;
	}
	public void read(byte[] data)
	{ 
		
		for (int i=0;i<data.length;i++)
		{
			protocol.readByte(data[i]);
		}
		
				
		return;
		
	}
	public void write(byte[] data,int len)
	{
		try {
			
			stream.getOutputStream().write(data,0,len);
			
		} catch (Exception e) {
			
		}
		
		return;
	}
	
}
