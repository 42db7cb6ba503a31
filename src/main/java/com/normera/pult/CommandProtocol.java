/*
 * Base command layer whose receive and sendQuery do nothing; it keeps the activity and transport
 * protocol handed in through its setters.
 */
package com.normera.pult;

public class CommandProtocol 
{	
    protected PultActivity activity;
	protected ByteOrientedProtocol protocol;
	
	
	public CommandProtocol()
	{
	
	}
	public void receive(byte[] data,int len)
	{
			
	}
	public void sendQuery(int index)
	{}
	public void setActivity(PultActivity act)
	{
		activity=act;
	}
	public void setTransportProtocol(ByteOrientedProtocol protocol1)
	{
		protocol=protocol1;
	}
	
}
