/*
 * Writes the tagged records that AmInputStream.read parses: a type byte, a four-byte little-endian
 * length, then the payload. Strings are sent as UTF-8 bytes and files are copied from disk in
 * chunks. Every write ends with a flush, so the receiver can read the record at once.
 */
package com.norteren.apklib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AmOutputStream
{
	private final OutputStream os;

	public AmOutputStream(OutputStream os)
	{
		this.os=os;
	}

	public void write(String msg) throws IOException
	{
		byte[] buf=msg.getBytes("UTF-8");
		os.write(AmInputStream.CMD_MSG);
		writeInt(buf.length);
		os.write(buf);	
		os.flush();
	}

	public void write(File file) throws IOException
	{
		int maxChunk=16*1024;
		if (!file.isFile())
		{
			throw new IOException("File does not exist: "+file.toString());
		}
		long longLen=file.length();
		// The length field is only four bytes, so a file longer than int range changes value when
		// cast and is rejected before any header is sent.
		int len=(int)longLen;
		if (len!=longLen)
		{
			throw new IOException("File is too big: "+file.toString());
		}
		
		os.write(AmInputStream.CMD_FILE);
		writeInt(len);

		int chunk=len<=maxChunk?len:maxChunk;
		byte[] buf=new byte[chunk];
		int total=0;
		FileInputStream fis=new FileInputStream(file);
		while (total<len)
		{
			int remains=len-total;
			int toRead=remains<buf.length?remains:buf.length;

			try
			{
				int n=fis.read(buf, 0, toRead);
				if (n==-1) throw new IOException("Unexpected EOF");
				os.write(buf, 0, n);
				total+=n;
			}
			catch (Throwable e)
			{
				fis.close();
				os.flush();
				throw e;
			}
		}
		fis.close();
		os.flush();
	}

	private void writeInt(int val) throws IOException
	{
		for(int i=0;i<4;i++)
		{
			// Lowest byte first: 300 is sent as 0x2C, 0x01, 0, 0.
			int v=(val>>(i*8))&0xFF;
			os.write(v);
		}
	}
}
