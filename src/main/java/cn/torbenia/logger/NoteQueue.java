/*
 * Buffers text lines in a shared vector and has a daemon thread append them to a file, rotating
 * the file into numbered backups once the bytes written since the last rotation reach maxSize.
 * getInstance shifts any existing file into the backups, opens the file and starts the writer.
 * offer queues lines under the vector's lock, folds repeats of the last queued line into a count,
 * and restarts the writer if it has stopped. run checks the queue every 10 ms and drains it
 * through poll; once ifexit is set, it writes a closing line and closes the file.
 */
package cn.torbenia.logger;

import cn.torbenia.net.heartbeat.DeadThreadWacther;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class NoteQueue implements Runnable {
	private String filename;
	private int maxSize = 0;
	private int offset = 0;
	private int backNum = 0;

	private Vector<String> q = new Vector<String>(10240);
	
	private FileOutputStream fos = null;
	private Thread writeThread = null;
	private String writeThreadName = null;
	private boolean ifexit = false;
	private int repetCount = 0;

	/**
	 * Returns null when the file cannot be opened; the finalize call there only sets ifexit, since
	 * no thread has been started yet.
	 */
	protected static NoteQueue getInstance(String genre, String fileName,
			int maxSize, int backNum) {
		NoteQueue nq = new NoteQueue(fileName, maxSize, backNum);
		nq.writeThreadName = genre;
		Thread.activeCount();
		
		try {
			nq.fos = new FileOutputStream(nq.filename);
			nq.writeThread = new Thread(nq, genre);
			nq.writeThread.setUncaughtExceptionHandler(DeadThreadWacther.getInstance(null));
			nq.ifexit = false;
			nq.writeThread.setDaemon(true);
			nq.writeThread.start();

		} catch (FileNotFoundException e) {
			try{
			nq.finalize();
			}catch(Throwable e1){
				
			}
			nq = null;
		}
		return nq;
	}

	/**
	 * Rotates an existing file before it is reopened: with backNum 3, name-3 is deleted, name-2
	 * becomes name-3, name-1 becomes name-2 and name becomes name-1. The stream itself is opened
	 * by getInstance.
	 */
	private NoteQueue(String fileName, int maxSize, int backNum) {
		this.filename = fileName;
		this.maxSize = maxSize;
		this.backNum = backNum;
		this.offset = 0;
		File f = new File(this.filename);
		File bF = null;
		if (f.exists()) {
			bF = new File(this.filename + "-" + this.backNum);
			if (bF.exists()) {
				bF.delete();
			}
			for (int i = this.backNum - 1; i > 0; i--) {
				bF = new File(String.format("%s-%d", this.filename, i));
				if (bF.exists()) {
					bF.renameTo(new File(String.format("%s-%d", this.filename,
							i + 1)));
					
				}
			}
			f.renameTo(new File(String.format("%s-%d", this.filename, 1)));
		}

	}

	protected void offer(String o) {
		synchronized(this.q)
		{
			// Only the last line still queued is compared, so a repeat after the writer has taken
			// that line is queued again. Offering a, a, a, b queues a, then the count line for 2,
			// then b.
			if (this.q.isEmpty() || !o.equals(this.q.lastElement())){
				if (this.repetCount>0){
					this.q.add("Repeted "+this.repetCount+"times.\r\n");
					this.repetCount=0;
				}
				this.q.addElement(o);
			}
			else
				this.repetCount++;
			this.repairWriteThread();
		}
	}

	private void repairWriteThread(){
		if (!this.writeThread.isAlive())
		{
			this.writeThread = new Thread(this, this.writeThreadName);
			this.writeThread.setUncaughtExceptionHandler(DeadThreadWacther.getInstance(null));
			this.ifexit = false;
			this.writeThread.setDaemon(true);
			this.writeThread.start();
		}
	}
	
	
	/**
	 * Takes up to 1000 lines per batch and writes them as one byte array in the platform charset,
	 * adding the byte count to offset. The vector's lock is not held across a batch, so offer may
	 * add lines between removals. A failed write is skipped and its bytes are not counted.
	 */
	protected void poll() {
		StringBuilder sb = new StringBuilder();
		while (!this.q.isEmpty()) {
			sb.setLength(0);
			for (int i = 0; i < 1000 && !this.q.isEmpty(); i++) {
				sb.append(this.q.remove(0));
			}
			byte[] wr = null;

			try {

				wr = sb.toString().getBytes();
				this.fos.write(wr);
				this.fos.flush();

				this.offset += wr.length;
			} catch (IOException e) {

			}
			this.fileBackup();
		}
	}
	
    @Override
    protected void finalize() {
    	this.ifexit = true;
    	try{
    		super.finalize();
    	}catch(Throwable e){
    		
    	}
    }

	/**
	 * Runs after every batch; with maxSize 0 it rotates after each one. A failed rotation is
	 * queued as a log line that lists the exception and each of its causes.
	 */
	private void fileBackup() {
		if (this.offset >= this.maxSize)
			try {
				this.fos.close();
				File bF = new File(this.filename + "-" + this.backNum);
				if (bF.exists())
					bF.delete();
				File nextBf = null;
				for (int i = this.backNum - 1; i > 0; i--) {
					nextBf = new File(String.format("%s-%d", this.filename, i));
					if (nextBf.exists()) {
						File nbF = new File(String.format("%s-%d",
								this.filename, i + 1));
						nextBf.renameTo(nbF);
					}
				}
				File f = new File(this.filename);
				f.renameTo(new File(String.format("%s-%d", this.filename, 1)));
				this.fos = new FileOutputStream(this.filename);
				this.offset = 0;
			} catch (IOException e) {
				Throwable basecause = null;
				String msg = e.toString() + "\n";
				basecause = e;
				while (basecause.getCause() != null) {
					basecause = basecause.getCause();
					msg += basecause.toString() + "\n";
				}
				this.offer(msg);
			}
	}

	public void run() {
		while (!this.ifexit) {
			try {
				if (this.q.isEmpty()) {
					// The lock is needed to call wait, and the timed wait serves as a pause before
					// the queue is checked again.
					synchronized (this.writeThread) {
						this.writeThread.wait(10, 0);
					}
				} else
					this.poll();
			} catch (Exception e) {

			}
		}
		try {
			String str = String.format("writeThread exiting q.size=<%d>...\n",
					this.q.size());
			this.fos.write(str.getBytes());
			this.fos.flush();
			this.fos.close();

			this.q = null;
			this.fos = null;
			
		} catch (Exception e) {

		}
	}
}
