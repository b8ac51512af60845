/*
 * Wraps one file path and offers whole-file reads and writes, deletion, renaming, copying, and
 * size and timestamp queries. Nothing is kept open between calls: each method builds a File or
 * stream from mFilePath and reports failure through null, false or 0 rather than exceptions.
 */
package ca.bravarex.farhadlibrary;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

////!!accessing file in storage in android requires permission

public class FMFile {

	////use this to read and write files for app

	private String mFilePath = null;

	public FMFile(String filePath)
	{
		this.mFilePath = filePath;
	}
	
	/**
	 * Decodes the bytes as UTF-8, and null from a missing or unreadable file passes through as
	 * null.
	 */
	public String readFromFileAsString()
	{
		byte[] bytes = readFromFileAsBytes();
		
		if (bytes == null) {
			return null;
		}

		try {
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns null when the file is missing or any step throws. Maps the whole file read-only and
	 * copies it into a byte array sized from the channel, and the channel is closed in finally
	 * either way.
	 */
	public byte[] readFromFileAsBytes()
	{
		if (!exists()) {
			return null;
		}

		FileChannel channel = null;
		MappedByteBuffer bb = null;

		try {
			channel = new FileInputStream(mFilePath).getChannel();
			byte[] buffer = null;

			bb = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
			buffer = new byte[(int) channel.size()];
			bb.get(buffer);

			return buffer;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (channel != null) {
				try {
					channel.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Deletes any existing file first, then writes data in full; returns false if opening or
	 * writing throws.
	 */
	public boolean writeFromBytes(byte[] data)
	{
		File file = new File(mFilePath);
		
		if (file.exists()) {
			file.delete();
		}
		
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file, false))) {
			bos.write(data);
			bos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public boolean writeFromString(String data)
	{
		
		File file = new File(mFilePath);
		if (file.exists()) {
			file.delete();
		}
		
		try (FileWriter stream = new FileWriter(file)) {
			stream.write(data);
			stream.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * Returns true when the file is already absent, so the result means the file no longer exists.
	 */
	public boolean deleteFile()
	{
		File f = new File(mFilePath);
		
		if (f.exists()) {
			return f.delete();	
		}
		else {
			return true;
		}		
	}
	
	public boolean exists()
	{
		File f = new File(mFilePath);
		return f.exists();
	}
	
	public long size()
	{
		File f = new File(mFilePath);
		
		if (f.exists()){
			return f.length();
		}
		else {
			return 0;
		}
	}
	
	public boolean renameTo(String newFilePath)
	{
		File old = new File(mFilePath);
		return old.renameTo(new File(newFilePath));
	}
	
	public boolean copyTo(String newFilePath)
	{
		boolean success = true;
		
		File oldFile = new File(mFilePath);
		File newFile = new File(newFilePath);

		int length;
	    byte[] buffer = new byte[1024];
	    
	    try (InputStream in = new FileInputStream(oldFile);
		    OutputStream out = new FileOutputStream(newFile)) {
		   
		    // Copies in 1024-byte chunks. Any exception returns false; both streams are closed
		    // either way.
		    while((length = in.read(buffer)) > 0){
				out.write(buffer, 0, length);
			}
		} catch (Exception e) {
			return false;
		} 
	      
	    return success;
	}
	
	public long getLastModifyTimeMS()
	{
		File f = new File(mFilePath);
		if (f.exists()) {
			return f.lastModified();
		} else {
			return 0;
		}
	}
	
	/**
	 * Each FMFile has its own formatter, and the pattern gives an abbreviated English weekday,
	 * day, month name, year and 24-hour time.
	 */
	private SimpleDateFormat mTimeFormatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
	/**
	 * A modify time of 0, which is returned for a missing file, yields <Unknown>.
	 */
	public String getLastModifiedTimeString()
	{
		long ms = getLastModifyTimeMS();
		if (ms == 0) {
			return "<Unknown>";
		}
		
		return mTimeFormatter.format(new Date(ms));
	}
}
