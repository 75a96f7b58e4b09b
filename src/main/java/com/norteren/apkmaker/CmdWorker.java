/*
 * Runs one session with a build server over TLS on a background thread. The session either creates
 * a project, unpacking the server's starter zip into the project folder, or builds an existing
 * one. startBuild records the folder and id and starts the thread. run connects, checks a one-byte
 * handshake, wraps the socket streams in AmOutputStream/AmInputStream, and picks create when the
 * id is null and build otherwise. A build sends a hashed file list, uploads only the files the
 * server names, then stores returned files under bin. Status changes, server output and the stop
 * event go to listeners.
 */
package com.norteren.apkmaker;

import android.content.Context;
import android.util.Log;

import com.norteren.apklib.AmInputStream;
import com.norteren.apklib.AmOutputStream;
import com.norteren.apklib.HashCodeHandler;
import com.norteren.apklib.ProjectFilesFilter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class CmdWorker implements Runnable {

	/**
	 * Spaces in relative paths become this tab in the S command, because the file list and the
	 * server's M reply are both space-separated; recodeFileNames turns tabs back into spaces.
	 */
	public static final char FILENAME_SPACE = '\t';

	public String getProjectId() {
		return projectId;
	}

	private final Context context;
	private String projectId;
	private int action;
	private String projectName;
	private SSLContext sslContext;
	private File projectFolder;
	private FileFilter projectFilter;
	
	public static final int ACTION_CREATE = 1;
    public static final int ACTION_BUILD = 2;

	/**
	 * Volatile so getStatus on another thread sees changes made by the worker thread.
	 */
	private volatile int status;
	
	public static final int IDLE = 0;
	public static final int STARTING = 1;
	public static final int CONNECTING_TO_SERVER = 3;
	public static final int CREATING_PROJECT_ON_SERVER = 4;
	public static final int SYNCHRONIZING_PROJECT_FILES = 5;
	public static final int SENDING_FILES_TO_SERVER = 6;
	public static final int BUILDING_PROJECT = 7;
	
	public int getStatus() {
		return status;
	}

	public int getAction() {
		return action;
	}

	/**
	 * Copy-on-write lets listeners be added or removed while the worker thread is iterating;
	 * adding one twice has no effect.
	 */
	private final CopyOnWriteArraySet<CmdWorkerListener> listeners = new CopyOnWriteArraySet<CmdWorkerListener>();
	
	public CmdWorker(Context context) {
		this.context = context;
        setSslContext();
        status = IDLE;
	}
	
	public void addListener(CmdWorkerListener l) {
		listeners.add(l);
	}
	
	public void removeListener(CmdWorkerListener l) {
		listeners.remove(l);
	}

	public Throwable getError() {
		return error;
	}
	
	private HashCodeHandler hasher;
	
	private InputStream is;
	private OutputStream os;
	private AmInputStream ais;
	private AmOutputStream aos;
	
	/**
	 * Set in startBuild and cleared in run's finally block.
	 */
	private volatile boolean running;
	public boolean isRunning() {
		return running;
	}

	private SSLSocket socket;
    private final String host = System.getProperty("apkmaker.host", "build-server.example");
    private final int port = Integer.getInteger("apkmaker.port", 443);
    
	private Throwable error;
	
	/**
	 * Notifies each listener with the old and new value on the calling thread, so STARTING is
	 * reported on the caller of startBuild.
	 */
	private void setStatus(int s) {
		int old = status;
		status = s;
		for(CmdWorkerListener l : listeners)
			l.onWorkerStatusChange(old, status);
	}
	
	/**
	 * Synchronized so two callers cannot both pass the running check; a second call while running
	 * throws Error. If the HashCodeHandler cannot be made, running is reset before throwing, so
	 * the worker can be started again.
	 */
	public synchronized void startBuild(File projectFolder, String projectId) {
		if(this.running) throw new Error("Worker already running");
		this.running = true;
		this.projectFolder = projectFolder;
		this.projectId = projectId;
		this.projectName = projectFolder.getName();
		this.projectFilter = new ProjectFilesFilter(projectFolder);
		try {
			hasher = new HashCodeHandler(null);
		} catch (Exception e) {
			this.running = false;
			throw new Error(e);
		}
		setStatus(STARTING);
	    new Thread(this).start();		
	}

	/**
	 * Closing the socket from another thread makes pending socket I/O in run fail, so run ends
	 * through its catch and finally blocks.
	 */
	public void terminateBuild() {
		if(!running) return;
		try {
			if(socket != null) socket.close();
		} catch (Throwable e) {}
	}
	
	@Override
	public void run() {
		try{
			error = null;
			setStatus(CONNECTING_TO_SERVER);
			socket = (SSLSocket) sslContext.getSocketFactory()
					.createSocket(host, port);
			socket.setEnabledCipherSuites(sslContext.getSocketFactory()
					.getDefaultCipherSuites());
			// A read waiting more than 60 seconds throws, which ends the session with that error.
			socket.setSoTimeout(60000);
			is = socket.getInputStream();
			os = socket.getOutputStream();
			// The handshake uses the raw streams before the Am wrappers are created.
			testServer();
			aos = new AmOutputStream(os);
			ais = new AmInputStream(is);
			if(projectId == null) {
				action = ACTION_CREATE;
				createProject();
			} else {
				action = ACTION_BUILD;
				buildProject();
			}
		} catch (Throwable ex) {
            // Any Throwable, Errors included, is kept for getError and onWorkerStop.
            error = ex;
    		Log.e("ApkMaker", "CmdWorker", ex);
		} finally {
			// Resets the connection state so the same worker can start again. running is cleared
			// before IDLE and onWorkerStop are reported, so listeners already see isRunning() as
			// false.
			try {
				if(socket != null) socket.close();
			} catch (Throwable e) {}
			socket = null;
			is = null;
			os = null;
			ais = null;
			aos = null;
			running = false;
			setStatus(IDLE);
			for(CmdWorkerListener l : listeners)
				l.onWorkerStop(error);
		}
	}

	/**
	 * Sends "C:<name>" and expects "I:<id>:<name>". For example, a project "Demo" with reply
	 * "I:42:Demo" gets id "42". A reply with a different name or no id leaves projectId null and
	 * throws.
	 */
	private void createProject() throws Throwable {
		setStatus(CREATING_PROJECT_ON_SERVER);
		aos.write("C:" + projectName);
		String icmd = readCmdNotNull("I:").substring(2);
		int idx = icmd.indexOf(':');
		// idx > 0 requires a non-empty id before the colon.
		if(idx > 0) {
			String id = icmd.substring(0, idx);
			String nm = icmd.substring(idx+1);
			if(nm.equals(projectName)) projectId = id;
		}
		if(projectId == null)
			throw new Exception("Invalid I command from server");
		File zip = new File(context.getFilesDir() , "izip.zip");
		// Tells the input stream where to store the next received file; read must then return this
		// same File object.
		ais.setFileToUse(zip);
		Object obj = readObject();
		if(obj != zip)
			throw new Exception("Unexpected object, expected new project zip");
		// overwrite is false, so files already in the project folder are kept.
		unzipFile(zip, projectFolder, false);
		zip.delete();
	}

	/**
	 * Builds "S:<id>:<name>:" followed by "path#hash" items separated by single spaces. For
	 * example, folder /p/Demo holding "src/a b.java" with hash h gives
	 * "S:42:Demo:src/a\tb.java#h". With no files the command ends at the last colon.
	 */
	private void buildProject() throws Throwable {
		setStatus(SYNCHRONIZING_PROJECT_FILES);
		ArrayList<File> files = new ArrayList<File>();
		enumerateFiles(projectFolder, projectFilter, files);
		StringBuffer cmd = new StringBuffer();
		cmd.append("S:");
		cmd.append(projectId);
		cmd.append(':');
		cmd.append(projectName);
		cmd.append(':');
		// The +1 also drops the separator after the folder path, leaving relative names.
		int prefLen = projectFolder.toString().length()+1;
		for(File f : files) {
			String hc = hasher.getHashCode(f);
			String name = f.toString().substring(prefLen).replace(' ', FILENAME_SPACE);
			cmd.append(name);
			cmd.append('#');
			cmd.append(hc);
			cmd.append(' ');
		}
		// Removes the trailing space added after the last item.
		if(!files.isEmpty()) cmd.setLength(cmd.length()-1);
		aos.write(cmd.toString());
		
		// The reply lists the files the server wants, space-separated; an empty list skips the
		// upload.
		String prefix = "M:" + projectId + ":";
		String mcmd = readCmdNotNull(prefix);
		mcmd = mcmd.substring(prefix.length());
		setStatus(SENDING_FILES_TO_SERVER);
		HashSet<String> names = new HashSet<String>();
		// The HashSet drops repeated names.
		splitBy(mcmd, ' ', names);
		if(names.size() != 0) {
			HashSet<String> recodedNames = new HashSet<String>();
			recodeFileNames(names, recodedNames);
			File zip = new File(projectFolder, "send.zip");
			zipFiles(zip, recodedNames, projectFolder);
			aos.write("P:" + projectId);
			aos.write(zip);
			zip.delete();
			prefix = "T:" + projectId + ":";
			String tcmd = readCmdNotNull(prefix);
			tcmd = tcmd.substring(prefix.length());
			// After the upload the server answers "T:<id>:<code>". Any code other than "0" ends
			// the session here without sending B, and run then finishes with no error.
			if(!tcmd.equals("0")) return;
		}
		setStatus(BUILDING_PROJECT);
		aos.write("B:" + projectId);
		// Each "F:<id>:<name>" is followed by one file object stored under bin. The loop ends at
		// the first "T:<id>:" line.
		while(true) {
			String prefix1 = "F:" + projectId + ":";
			String prefix2 = "T:" + projectId + ":";
			String tcmd = readCmdNotNull(prefix1, prefix2);
			if(tcmd.startsWith(prefix2)) break;
			String fname = tcmd.substring(prefix1.length());
			File file; 
			// Any name ending in .apk is saved as <folder name>.apk, whatever the server calls it.
			if(fname.endsWith(".apk"))
				file = getApkFile();
			else
				file = resolveInside(getBinFolder(), fname);
			ais.setFileToUse(file);
			if(ais.read() != file)
				throw new Exception("Expected a file object");
			ais.setFileToUse(null);
		}
		
	}

	private File getBinFolder() {
		File binFolder = new File(projectFolder, "bin");
		if(!binFolder.isDirectory()) binFolder.mkdirs();
		return binFolder;
	}
	
	/**
	 * Compares canonical paths, appending a separator so a sibling like /p/bin2 does not pass for
	 * base /p/bin. For example, the name "../x" resolves to /p/x and throws IOException; an empty
	 * name resolves to the base itself and also throws.
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File file = new File(base, name);
		String basePath = base.getCanonicalPath();
		if(!basePath.endsWith(File.separator)) basePath += File.separator;
		if(!file.getCanonicalPath().startsWith(basePath))
			throw new IOException("Invalid file name: " + name);
		return file;
	}

	private File getApkFile() {
		String name = projectFolder.getName();
		return new File(getBinFolder(), name + ".apk");
	}

	/**
	 * Splits on each separator and adds every piece, including empty ones between adjacent
	 * separators, but no empty trailing piece. For example, "a  b" gives "a", "" and "b"; "a b "
	 * gives "a" and "b"; "" adds nothing.
	 */
	private void splitBy(String s, char ch, Collection<String> list) {
		int pos = 0;
		int len = s.length();
		while(pos < len) {
			int idx = s.indexOf(ch, pos);
			// indexOf returns -1 when no separator remains, which ends the loop.
			if(idx < pos) break;
			String v = s.substring(pos, idx);
			list.add(v);
			pos = idx + 1;
		}
		if(pos < len) {
			String v = s.substring(pos, len);
			list.add(v);
		}
	}

	private void recodeFileNames(Collection<String> names, Collection<String> recodedNames) {
		for(String s : names) {
			String sr = s.replace(FILENAME_SPACE, ' ');
			recodedNames.add(sr);
		}
	}

	/**
	 * Forwards each "O:" or "E:" string, without its prefix, to listeners as stdout or stderr. It
	 * returns the first other object, or null, which the callers treat as the end of the stream.
	 */
	private Object readObject() throws IOException {
		while(true) {
			Object obj = ais.read();
			if(obj instanceof String) {
				String cmd = (String) obj;
				if(cmd.startsWith("O:") || cmd.startsWith("E:")) {
					int type = CmdWorkerListener.MSG_TYPE_STDOUT;
					if(cmd.charAt(0) == 'E') type = CmdWorkerListener.MSG_TYPE_STDERR;
					notifyListeners(cmd.substring(2), type);
					continue;
				}
			}
			return obj;
		}
	}
	
	/**
	 * Returns a string starting with prefix, or null at the end of the stream. Any other string or
	 * object type throws.
	 */
	private String readCmd(String prefix) throws Exception {
		String s;
		Object obj = readObject();
		if(obj instanceof String) {
			s = (String) obj;
			if(!s.startsWith(prefix)) {
				throw new Exception("Wrong cmd from server: "
						+ s + "; expected " + prefix);        		
			}
		}
		else if (obj == null) {  
			s = null;
		}
		else
			throw new Exception("Wrong object: " + obj.getClass().getName());
		return s;
	}

	/**
	 * Same as the one-prefix form, but accepts either prefix.
	 */
	private String readCmd(String prefix1, String prefix2) throws Exception {
		String s;
		Object obj = readObject();
		if(obj instanceof String) {
			s = (String) obj;
			if(!s.startsWith(prefix1) && !s.startsWith(prefix2)) {
				throw new Exception("Wrong cmd from server: "
						+ s + "; expected " + prefix1 + " or " + prefix2);        		
			}
		}
		else if (obj == null) {  
			s = null;
		}
		else
			throw new Exception("Wrong object: " + obj.getClass().getName());
		return s;
	}

	private String readCmdNotNull(String prefix) throws Exception {
		String res = readCmd(prefix); 
		if(res != null) return res;
        throw new Exception("Unexpected end of stream");
	}

	private String readCmdNotNull(String prefix1, String prefix2) throws Exception {
		String res = readCmd(prefix1, prefix2); 
		if(res != null) return res;
        throw new Exception("Unexpected end of stream");
	}

	private void notifyListeners(String msg, int type) {
		for(CmdWorkerListener l : listeners)
			l.onServerMessageReceived(msg, type);
	}

	/**
	 * Trust managers come from an empty keystore holding only the certificate from the raw
	 * resource. A failure is logged and stored in error, and sslContext stays null.
	 */
	private void setSslContext() {
    	try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream iscrt = context.getResources().openRawResource(R.raw.thecert);
			BufferedInputStream caInput = new BufferedInputStream(iscrt);
			Certificate ca; 
			try {
			    ca = cf.generateCertificate(caInput);
			} finally {
			    caInput.close();
			}        	
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, tmf.getTrustManagers(), null);
    	} catch (Throwable e) {
    		error = e;
    		Log.e("ApkMaker", "setSslContext", e);
    	}
	}

    /**
     * Writes one byte and expects one specific byte back. Any other value, including -1 at the end
     * of the stream, throws Error, which run catches.
     */
    private void testServer() throws Throwable {
    	os.write(0x56); 
    	os.flush();
    	int v = is.read();
    	if(v != 0xAB) throw new Error("Invalid server response: " + v);
    }
    
    /**
     * Entries are named by their relative paths. Names that are not regular files are skipped.
     * Each file is read into one buffer sized by its length.
     */
    private void zipFiles(File zip, Collection<String> filenames, File base) 
		throws Throwable {
    	FileOutputStream fos = new FileOutputStream(zip);
    	ZipOutputStream zos = new ZipOutputStream(fos);
    	try {
    	for(String name : filenames) {
    		File file = new File(base, name);
    		if(!file.isFile()) continue;
    		ZipEntry e = new ZipEntry(name);
    		zos.putNextEntry(e);
    		int len = (int) (file.length());
    		byte[] data = new byte[len];
    		FileInputStream fi = new FileInputStream(file);
    		int n;
    		try {
    			n = fi.read(data);
    		} finally {
    			fi.close();
    		}
    		zos.write(data, 0, n);
    		zos.closeEntry();
    	}
    	} finally {
    	zos.close();
    	}
    }

    /**
     * Backslashes in entry names become slashes, and entries resolving outside folder throw.
     * Existing files are kept unless overwrite is true.
     */
    private void unzipFile(File zipFile, File folder, boolean overwrite)
    		throws Throwable {
    	ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
    	try {
    	ZipEntry ze = zis.getNextEntry();
    	while(ze != null){
    		// Converts backslash separators before the path is resolved and checked.
    		String fileName = ze.getName().replace('\\', '/');
    		File newFile = resolveInside(folder, fileName);
    		if(overwrite || !newFile.isFile()) {
    			newFile.getParentFile().mkdirs();
    			FileOutputStream fos = new FileOutputStream(newFile);
    			byte[] buf = new byte[16384];
    			try {
    			while(true) {
    				int n = zis.read(buf);
    				// read returns -1 at the end of the current entry, which ends this entry's
    				// copy.
    				if(n <= 0) break;
    				fos.write(buf, 0, n);
    			}
    			} finally {
    			fos.close();
    			}
    		}
    		ze = zis.getNextEntry();
    	}
    	zis.closeEntry();
    	} finally {
    	zis.close();   
    	}
    }

    /**
     * Recurses depth-first, applying the filter at every level and adding only regular files, in
     * the order listFiles returns them.
     */
    private void enumerateFiles(File folder, FileFilter filter, List<File> list) {
		File[] files = folder.listFiles(filter);
		for(File f : files) {
			if(f.isFile())
				list.add(f);
			else
				enumerateFiles(f, filter, list);
		}
	}

}
