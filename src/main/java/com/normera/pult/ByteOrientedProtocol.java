/*
 * Base transport layer whose readByte and write do nothing; it keeps the command layer and stream
 * connection handed in through its setters.
 */
package com.normera.pult;

public class ByteOrientedProtocol 
{	
	public CommandProtocol command;
	public StreamConnection conn;
	
	public ByteOrientedProtocol()
	{
	
	}
	public void readByte(byte b)
	{}
	
	public void write(byte[] data)
	{}
	
	public void setConnection(StreamConnection connection)
	{
		conn=connection;
	}
	public void setCommandProtocol(CommandProtocol commandProtocol)
	{
		command=commandProtocol;
	}
}
