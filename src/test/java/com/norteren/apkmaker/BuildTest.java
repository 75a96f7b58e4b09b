/*
 * Exercises project creation and builds end to end. Before each test, an in-process BuildServer
 * starts on a free port, and the apkmaker.host and apkmaker.port system properties point the app
 * at it, unless apkmaker.port already names a server started by hand. The tests press ApkMaker's
 * buttons, pump the main looper until the status line reaches an expected text, and then check the
 * files sent back into the project. Two tests aim apkmaker.port at a closed or silent socket to
 * check the failure path and CmdWorker's termination and single-run rule. stopServer then restores
 * or clears the properties.
 */
package com.norteren.apkmaker;

import static com.norteren.apkmaker.ApkMakerTest.launch;
import static com.norteren.apkmaker.ApkMakerTest.save;
import static com.norteren.apkmaker.ApkMakerTest.text;
import static com.norteren.apkmaker.ApkMakerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import buildserver.BuildServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Create and build through ApkMaker's buttons against the build server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The server this test started; null when apkmaker.port names one started by hand. */
	private BuildServer server;
	/**
	 * Read when the test instance is made, before startServer sets the property, so it tells
	 * whether a server was named from outside.
	 */
	private final String handPort = System.getProperty("apkmaker.port");
	private final File root = Environment.getExternalStorageDirectory();

	@Before
	public void startServer() throws Exception {
		if (handPort != null) return;
		// Port 0 lets the system choose a free port, which getPort reads back for the properties
		// below.
		server = new BuildServer(0, tmp.newFolder("data"), new File("stubs/server.p12"));
		// run() loops on accept until the socket closes, so it needs its own thread.
		new Thread(server).start();
		System.setProperty("apkmaker.host", "localhost");
		System.setProperty("apkmaker.port", "" + server.getPort());
	}

	@After
	public void stopServer() throws Exception {
		// Tests that point apkmaker.port elsewhere must hand the original port back to the next
		// test using the hand-started server.
		if (server == null) {
			System.setProperty("apkmaker.port", handPort);
			return;
		}
		server.close();
		System.clearProperty("apkmaker.host");
		System.clearProperty("apkmaker.port");
	}

	/** Runs the main looper until the status line says status. */
	static void waitFor(ApkMaker app, String status) throws InterruptedException {
		// Each of the 1500 rounds idles the main looper, running the tasks posted to it where the
		// status can change, and then sleeps 20 ms. That gives roughly 30 seconds in all.
		for (int i = 0; i < 1500 && !status.equals(text(app, R.id.tv_status_line)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Checked again after the loop, so a timeout fails showing the expected and the actual
		// status.
		assertEquals(status, text(app, R.id.tv_status_line));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void newProjectIsCreatedOnTheServerAndUnzipped() throws Exception {
		new File(root, "Taken").mkdirs();
		// The project folder is the storage root, where "Taken" already exists, so that name can
		// be refused.
		ApkMaker app = launch(root);
		app.findViewById(R.id.create_project).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.new_project_name);
		Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(ok.isEnabled());
		// OK stays disabled for a name starting with a digit and for an existing folder. Only
		// "NewApp" enables it.
		name.setText("9lives");
		assertFalse(ok.isEnabled());
		name.setText("Taken");
		assertFalse(ok.isEnabled());
		name.setText("NewApp");
		assertTrue(ok.isEnabled());
		ok.performClick();
		waitFor(app, "Project created");

		File project = new File(root, "NewApp");
		assertTrue(new File(project, "AndroidManifest.xml").isFile());
		// The server writes the name into strings.xml, so ">NewApp<" shows these files were
		// unzipped from its reply.
		assertTrue(read(new File(project, "res/values/strings.xml")).contains(">NewApp<"));
		// The server's id is saved with the project path as key, the key save() uses in the build
		// test.
		assertNotNull(app.getSP().getString(project.toString(), null));
		assertEquals("/NewApp", text(app, R.id.tv_project_folder));
	}

	@Test
	public void buildReceivesApkAndLogThenResendsOnlyChanges() throws Exception {
		File project = new File(root, "Demo");
		write(new File(project, "AndroidManifest.xml"), "<manifest/>");
		write(new File(project, "src/a/Main.java"), "class Main {}");
		write(new File(project, "res/values/strings.xml"), "<resources/>");
		// notes.txt lies loose in the project root, which ProjectFilesFilter rejects. So the first
		// upload counts 3 files: the manifest, Main.java and strings.xml.
		write(new File(project, "notes.txt"), "not part of the project");
		// An id that no earlier run used, so that a server started by hand holds no files for it.
		String id = "" + System.currentTimeMillis();
		save(project.toString(), id);
		ApkMaker app = launch(project);

		app.findViewById(R.id.build_project).performClick();
		waitFor(app, "Build finished");
		assertTrue(new File(project, "bin/Demo.apk").isFile());
		String log = read(new File(project, "bin/stdout.txt"));
		assertTrue(log, log.startsWith("Uploaded 3 file(s):"));
		assertEquals(log, text(app, R.id.build_stdout));
		assertTrue(app.findViewById(R.id.install_apk).isEnabled());

		// Second round: one changed file and one new file, so 2 are uploaded. The server still
		// holds the other two and packs 4 entries.
		write(new File(project, "src/a/Main.java"), "class Main { int x; }");
		write(new File(project, "assets/a b.txt"), "spaced");
		app.findViewById(R.id.build_project).performClick();
		waitFor(app, "Build finished");
		log = read(new File(project, "bin/stdout.txt"));
		assertTrue(log, log.startsWith("Uploaded 2 file(s):"));
		assertTrue(log, log.contains("  assets/a b.txt\n") && log.contains("  src/a/Main.java\n"));
		assertTrue(log, log.contains("Packed 4 entries"));
	}

	@Test
	public void noServerTellsNoConnectivity() throws Exception {
		// Binding and then closing a socket leaves a port where most likely nothing listens, so
		// connecting is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("apkmaker.port", "" + closed.getLocalPort());
		File project = new File(root, "Offline");
		write(new File(project, "AndroidManifest.xml"), "<manifest/>");
		save(project.toString(), "1");
		ApkMaker app = launch(project);
		app.findViewById(R.id.build_project).performClick();
		waitFor(app, "No connectivity to build server");
		assertTrue(app.findViewById(R.id.build_project).isEnabled());
	}

	@Test
	public void terminateBuildEndsARunAndOnlyOneRunsAtATime() throws Exception {
		// Callbacks may come from the worker's thread, hence a thread-safe list, a one-element
		// array to carry the error out, and a latch to wait on.
		final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
		final Throwable[] stopped = new Throwable[1];
		final CountDownLatch stop = new CountDownLatch(1);
		// A server that takes the connection and never answers.
		ServerSocket silent = new ServerSocket(0);
		// Makes accept fail after 20 seconds instead of hanging if the worker never connects.
		silent.setSoTimeout(20000);
		System.setProperty("apkmaker.port", "" + silent.getLocalPort());
		CmdWorker worker = new CmdWorker(RuntimeEnvironment.getApplication());
		worker.addListener(new CmdWorkerListener() {
			public void onServerMessageReceived(String msg, int type) {
			}

			public void onWorkerStop(Throwable error) {
				stopped[0] = error;
				stop.countDown();
			}

			public void onWorkerStatusChange(int oldStatus, int newStatus) {
				statuses.add(newStatus);
			}
		});
		File project = new File(root, "Slow");
		write(new File(project, "AndroidManifest.xml"), "<manifest/>");
		try {
			worker.startBuild(project, "1");
			Socket peer = silent.accept();
			// Reading one byte waits until the worker has connected and sent data, so it is known
			// to be running when the second start is tried.
			peer.getInputStream().read();
			try {
				// A second start during a run is expected to throw an Error, which is why Error
				// rather than Exception is caught.
				worker.startBuild(project, "1");
				fail("a second run started");
			} catch (Error expected) {
			}
			// The peer never answers, so only terminateBuild can end the run. The listener must
			// then get a non-null error.
			worker.terminateBuild();
			assertTrue(stop.await(20, TimeUnit.SECONDS));
			peer.close();
		} finally {
			silent.close();
		}
		assertNotNull(stopped[0]);
		assertFalse(worker.isRunning());
		// The run never gets past connecting, and it ends back at IDLE.
		assertEquals(Arrays.asList(CmdWorker.STARTING, CmdWorker.CONNECTING_TO_SERVER, CmdWorker.IDLE), statuses);
		assertEquals(CmdWorker.IDLE, worker.getStatus());
	}
}
