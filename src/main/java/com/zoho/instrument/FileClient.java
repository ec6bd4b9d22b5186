package com.zoho.instrument;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileClient implements StatsClient  {

	private String fileName;

	private String location;

	private int thresholdFileSizeInMB;

	private static final String SEPERATOR = "$";

	private String writing_file;

	private FileOutputStream fout;

	private File current_file;

	private Lock lock = new ReentrantLock();

	private static  long mega_byte = 1024 * 1024L;
	
	private static Logger logger = Logger.getLogger(FileClient.class.getName());

	public FileClient(String fileName, int thresholdFileSizeInMB, String location){

		this.fileName = fileName;
		this.thresholdFileSizeInMB = thresholdFileSizeInMB;
		this.location = location;

		writing_file = fileName+"_wri";

	}

	public void initialize() throws Exception{

		// The writing file path is built by plain string concatenation, so location needs its own
		// trailing separator.
		current_file = new File(location+writing_file);
		
		// file is opened in append mode
		fout = new FileOutputStream(current_file, true);
		
	}

	public void sendUdpDropStats() throws Exception {

	}

	@Override
	public void send() throws Exception {

	}

	public void send(byte[] data) throws Exception {

		checkFileSizeAndRotate();
		
		// each record is prefixed with its length and the separator
		byte[] lengthDef = (data.length+SEPERATOR).getBytes();

		byte[] finalData = new byte[data.length + lengthDef.length ];

		System.arraycopy(lengthDef, 0, finalData, 0, lengthDef.length);

		System.arraycopy(data, 0, finalData, lengthDef.length, data.length);

		// The write is made under the lock, so it never overlaps a rotation that is closing and
		// replacing fout.
		lock.lock();
		try{
			fout.write(finalData);
		}
		finally{
			lock.unlock();
		}

	}

	@Override
	public void initialize(String remote_ip, int remote_port) throws Exception {

	}

	@Override
	public ByteBuffer getByteBuffer() {
		return null;
	}

	private void checkFileSizeAndRotate() throws Exception
	{
		// The size is checked first without the lock and then again under it, so only one thread
		// rotates a file that crossed the limit.
		if(!isFileCrossedThresholdSize())
			return;

		lock.lock();
		
		try{
			if(!isFileCrossedThresholdSize())
			return;

			// need to close the stream and reopen it again
			renameCurrentFile();
	
			createNewFile();
		}
		finally{
			lock.unlock();
		}
	}

	private void createNewFile() throws Exception
	{

		closeCurrentStream();

		// The rotated file was renamed, so the same writing name now opens a fresh, empty file; it
		// is opened in append mode, so a file whose rename failed keeps its records.
		File newFile = new File(location+writing_file);

		// open a new file
		fout = new FileOutputStream(newFile, true);

		// current_file will point the newly opened file
		current_file = newFile;
	}

	private void renameCurrentFile()
	{
		// The renamed file gets the current milliseconds as suffix; two rotations in the same
		// millisecond would target the same name.
		String fileTimeStamp = String.valueOf(System.currentTimeMillis());
		// rename the current file to read it
		current_file.renameTo(new File(location+fileName+fileTimeStamp));
		
	}

	private boolean isFileCrossedThresholdSize()
	{
		// The threshold is given in megabytes. Example: 10 rotates once the file reaches 10485760
		// bytes.
		return current_file.length() >= (thresholdFileSizeInMB * mega_byte);
	}

	private void closeCurrentStream()
	{
		// closing fout
		if(fout != null)
		{
			try{
				fout.close();
			}
			catch(Exception exc)
			{
				logger.log(Level.INFO, "Exception while closing current file stream", exc);

			}
		}
	}


}
