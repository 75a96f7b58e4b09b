/*
 * Reads a stream of tagged records and returns each one as a UTF-8 String or as a File written to
 * disk. Each record is a one-byte type, a four-byte little-endian length and that many payload
 * bytes, which is the format AmOutputStream writes. Call setFolder or setFileToUse before a file
 * record arrives; fileToUse is never cleared, so while it is set every later file record
 * overwrites that same file. End of stream before a type byte returns null, while end of stream
 * inside a record throws.
 */
package com.norteren.apklib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AmInputStream
{
	private final InputStream is;
	/**
	 * One exception instance is created here and thrown for every truncated record.
	 */
	private final IOException unexpectedEos;
	private File fileToUse;
	private File folder;

	public static final int CMD_MSG=1;
	public static final int CMD_FILE=2;

	public AmInputStream(InputStream is)
	{
		this.is=is;
		unexpectedEos=new IOException("Unexpected EOS");
	}

	public void setFolder(File folder)
	{
		this.folder=folder;
	}

	public void setFileToUse(File file)
	{
		fileToUse=file;
	}

	public Object read() throws IOException
	{
		Object result;
		int cmd=is.read();
		switch(cmd)
		{
			// End of stream at a record boundary is a normal end, so read returns null.
			case -1:
				result=null;
				break;	
			case CMD_MSG:
			{
				int len=readInt();
				byte[] buf=new byte[len];
				for(int i=0;i<len;i++)
				{
					int ch=is.read();
					if (ch<0) throw unexpectedEos;
					buf[i]=(byte)ch;
				}
				result=new String(buf, "UTF-8");
			}	
			break;
			case CMD_FILE:
			{
				File file=fileToUse;
				if (file==null)
				{
					// Draws random numeric names below 10,000,000 and keeps the first one that
					// does not yet exist in folder.
					for(;;)
					{
						String name=""+((int)(Math.random()*10000000));
						file=new File(folder, name);
						if (!file.exists()) break;
					}
				}
				int len=readInt();
				int total=0;
				byte[] buf=new byte[16*1024];
				FileOutputStream fos=new FileOutputStream(file);
				while (total<len)
				{
					int remains=len-total;
					// Reads at most 16 KiB per pass and never past len, so the bytes of the next
					// record stay in the stream.
					int toRead=remains<buf.length?remains:buf.length;
					try
					{
						int n=is.read(buf, 0, toRead);
						if (n==-1) throw unexpectedEos;
						fos.write(buf, 0, n);
						total+=n;
					}
					catch (Throwable e)
					{
						fos.close();
						throw e;
					}
				}
				fos.close();
				result=file;
			}
			break;
			default:
				throw new IOException("Unrecognized object type in input stream: "+cmd);
		}
		return result;
	}

	private int readInt() throws IOException
	{
		int val=0;
		for(int i=0;i<4;i++)
		{
			int v=is.read();
			if (v==-1) throw unexpectedEos;
			// Takes the lowest byte first: the bytes 0x10, 0x27, 0, 0 give 10000.
			val|=v<<(i*8);
		}
		return val;
	}
}
