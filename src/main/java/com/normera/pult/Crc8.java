package com.normera.pult;

public class Crc8 
{
   private byte crc;
   	   
	public  Crc8()
	{
		crc=0;
	}   
	/**
	 * Shifts the bits of x into crc, most significant bit first, and XORs in polynomial 0x69
	 * whenever a 1 leaves the top bit.
	 */
	public void crcAdd(byte x)
	{
		byte j;
		for (j=0;j<8;j++)
		{
			//if high bit of crc is 1
			if ((crc&0x80)==0x80)
			{   
				//shift crc 1 position to left
				crc<<=1;
				//insert x's high bit to right of crc
				if ((x&0x80)==0x80) crc++;
				//logical add polinome
				crc^=0x69;

			}
			else
		    //if high bit of crc is 0
			{
				//shift crc 1 position to left
				crc<<=1;
				//insert x's high bit to right of crc
				if ((x&0x80)==0x80) crc++;
			}
		   //shift x left to its next bit
			x<<=1;
		}
   }
   public void crcReset()
   {    
		crc=0;
   }
   public byte crcGet()
   {
	   return crc;
   }
   
}
