/*
 * Stand-in for ApkMaker's build server, which can't be had here. It speaks the app's protocol: TLS
 * with stubs/server.p12 (res/raw/thecert is its certificate), the probe byte 0x56 answered with
 * 0xAB, then Am-framed commands. It keeps each project's files under <data>/<id>/files, answers M
 * from their hashes, and "builds" by packing the synced files into <name>.apk, a plain zip: it
 * compiles no Android code. Its build log, stdout.txt, lists what the last upload brought and the
 * entries packed.
 *
 * Run: java -cp target/classes buildserver.BuildServer <port> <data folder> [keystore]
 */
package buildserver;

import com.norteren.apklib.AmInputStream;
import com.norteren.apklib.AmOutputStream;
import com.norteren.apklib.HashCodeHandler;

import static com.norteren.apkmaker.CmdWorker.FILENAME_SPACE;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each connection runs on its own thread, and the threads share two maps keyed by project id: the
 * project name recorded by C or S, and the file list of the last P upload, which B reads and
 * clears when it writes stdout.txt. B takes the apk's name from that map, so B on an id that no C
 * or S has named on this server packs "null.apk". P and B always end by sending exit status 0.
 */
public class BuildServer implements Runnable {

	private final File data;
	private final ServerSocket serverSocket;
	private final Map<String, String> names = new ConcurrentHashMap<String, String>();
	private final Map<String, List<String>> uploads = new ConcurrentHashMap<String, List<String>>();

	public BuildServer(int port, File data, File keystore) throws Exception {
		this.data = data;
		data.mkdirs();
		char[] password = "apkmaker".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keystore);
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		// The default providers: inside Robolectric's sandbox that is Conscrypt.
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		serverSocket = ssl.getServerSocketFactory().createServerSocket(port);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	public static void main(String[] args) throws Exception {
		File keystore = new File(args.length > 2 ? args[2] : "stubs/server.p12");
		BuildServer server = new BuildServer(Integer.parseInt(args[0]), new File(args[1]), keystore);
		System.out.println("Build server stand-in listening on port " + server.getPort());
		server.run();
	}

	/** Accepts connections until closed, each served on its own thread. */
	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}).start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) e.printStackTrace();
			}
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();
			if (is.read() != 0x56) return;
			os.write(0xAB);
			os.flush();
			AmInputStream ais = new AmInputStream(is);
			ais.setFolder(data);
			AmOutputStream aos = new AmOutputStream(os);
			for (Object obj = ais.read(); obj != null; obj = ais.read())
				command((String) obj, ais, aos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void command(String cmd, AmInputStream ais, AmOutputStream aos) throws Exception {
		String[] parts = cmd.split(":", 4);
		String id = parts[1];
		switch (cmd.charAt(0)) {
			case 'C':
				create(parts[1], aos);
				break;
			case 'S':
				synchronize(id, parts[2], parts.length > 3 ? parts[3] : "", aos);
				break;
			case 'P':
				File zip = (File) ais.read();
				uploads.put(id, unzip(zip, files(id)));
				zip.delete();
				aos.write("T:" + id + ":0");
				break;
			case 'B':
				build(id, aos);
				break;
			default:
				throw new IOException("Unknown command: " + cmd);
		}
	}

	private File files(String id) {
		return new File(new File(data, id), "files");
	}

	/** "C:<name>": a new id, "I:<id>:<name>", then a zip of the new project's files. */
	private void create(String name, AmOutputStream aos) throws IOException {
		String id;
		synchronized (this) {
			int n = 1;
			while (new File(data, "" + n).exists()) n++;
			id = "" + n;
			files(id).mkdirs();
		}
		names.put(id, name);
		String pkg = "com.example." + name.toLowerCase();
		File folder = files(id);
		write(new File(folder, "AndroidManifest.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\">\n"
				+ "  <application android:label=\"@string/app_name\">\n"
				+ "    <activity android:name=\".MainActivity\">\n"
				+ "      <intent-filter>\n"
				+ "        <action android:name=\"android.intent.action.MAIN\" />\n"
				+ "        <category android:name=\"android.intent.category.LAUNCHER\" />\n"
				+ "      </intent-filter>\n"
				+ "    </activity>\n"
				+ "  </application>\n"
				+ "</manifest>\n");
		write(new File(folder, "res/values/strings.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<resources>\n  <string name=\"app_name\">" + name + "</string>\n</resources>\n");
		write(new File(folder, "src/" + pkg.replace('.', '/') + "/MainActivity.java"), "package " + pkg + ";\n\n"
				+ "import android.app.Activity;\n\npublic class MainActivity extends Activity {\n}\n");
		aos.write("I:" + id + ":" + name);
		File zip = new File(data, id + ".zip");
		zip(folder, zip);
		aos.write(zip);
		zip.delete();
	}

	/** "S:<id>:<name>:<rel>#<hash> ...": forgets unlisted files, answers M with those it lacks. */
	private void synchronize(String id, String project, String list, AmOutputStream aos) throws Exception {
		names.put(id, project);
		HashCodeHandler hasher = new HashCodeHandler(null);
		Set<String> listed = new HashSet<String>();
		StringBuilder missing = new StringBuilder();
		for (String entry : list.split(" ")) {
			int idx = entry.lastIndexOf('#');
			if (idx < 0) continue;
			String rel = entry.substring(0, idx);
			String name = rel.replace(FILENAME_SPACE, ' ');
			listed.add(name);
			File file = new File(files(id), name);
			if (!file.isFile() || !hasher.getHashCode(file).equals(entry.substring(idx + 1))) {
				if (missing.length() > 0) missing.append(' ');
				missing.append(rel);
			}
		}
		for (String rel : list(files(id)))
			if (!listed.contains(rel)) new File(files(id), rel).delete();
		aos.write("M:" + id + ":" + missing);
	}

	/** "B:<id>": packs the files into <name>.apk, writes stdout.txt, sends both, then "T:<id>:0". */
	private void build(String id, AmOutputStream aos) throws IOException {
		String name = names.get(id);
		File out = new File(new File(data, id), "out");
		out.mkdirs();
		aos.write("O:Packing " + name + ".apk");
		File apk = new File(out, name + ".apk");
		List<String> packed = zip(files(id), apk);
		File log = new File(out, "stdout.txt");
		PrintWriter pw = new PrintWriter(log, "UTF-8");
		List<String> uploaded = uploads.remove(id);
		pw.println("Uploaded " + (uploaded == null ? 0 : uploaded.size()) + " file(s):");
		if (uploaded != null)
			for (String rel : uploaded) pw.println("  " + rel);
		pw.println("Packed " + packed.size() + " entries into " + apk.getName() + ":");
		for (String rel : packed) pw.println("  " + rel);
		pw.close();
		aos.write("O:Build finished");
		for (File f : new File[] { apk, log }) {
			aos.write("F:" + id + ":" + f.getName());
			aos.write(f);
		}
		aos.write("T:" + id + ":0");
	}

	/** Relative names of the files below folder, sorted. */
	private static List<String> list(File folder) {
		List<String> result = new ArrayList<String>();
		File[] files = folder.listFiles();
		if (files == null) return result;
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory())
				for (String rel : list(f)) result.add(f.getName() + "/" + rel);
			else
				result.add(f.getName());
		}
		return result;
	}

	private static List<String> zip(File folder, File zip) throws IOException {
		List<String> entries = list(folder);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		for (String rel : entries) {
			zos.putNextEntry(new ZipEntry(rel));
			InputStream in = new FileInputStream(new File(folder, rel));
			in.transferTo(zos);
			in.close();
			zos.closeEntry();
		}
		zos.close();
		return entries;
	}

	private static List<String> unzip(File zip, File folder) throws IOException {
		List<String> entries = new ArrayList<String>();
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
		for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
			File file = new File(folder, e.getName());
			file.getParentFile().mkdirs();
			OutputStream fos = new FileOutputStream(file);
			zis.transferTo(fos);
			fos.close();
			entries.add(e.getName());
		}
		zis.close();
		return entries;
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(file);
		os.write(text.getBytes("UTF-8"));
		os.close();
	}
}
