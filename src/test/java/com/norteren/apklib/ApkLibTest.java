/*
 * Checks the apklib helpers on their own, without Android. A string and a file written by
 * AmOutputStream must come back in order from AmInputStream, with the file saved into the folder
 * given to setFolder, and a malformed stream must fail with IOException. It also checks
 * HashCodeHandler's upper-case hex digest and which paths below a project folder
 * ProjectFilesFilter accepts.
 */
package com.norteren.apklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkLibTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Makes the parent folders first, so a nested path such as "p/src/abc.txt" can be written in
	 * one call.
	 */
	private File file(String rel, String text) throws IOException {
		File f = new File(tmp.getRoot(), rel);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void stringAndFileMakeTheRoundTrip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		AmOutputStream aos = new AmOutputStream(bytes);
		aos.write("S:1:Näme");
		aos.write(file("in.bin", "payload"));
		AmInputStream ais = new AmInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		ais.setFolder(tmp.newFolder("received"));
		// The non-ASCII "ä" shows that a string survives the round trip unchanged.
		assertEquals("S:1:Näme", ais.read());
		File received = (File) ais.read();
		assertEquals("payload", new String(Files.readAllBytes(received.toPath()), "UTF-8"));
		// Once the bytes run out, read gives null rather than throwing.
		assertNull(ais.read());
	}

	@Test
	public void unknownTypeOrCutFrameThrows() {
		// The first input is a lone byte the test expects to be no known type. The second starts
		// like a message frame but ends after a single payload byte.
		byte[][] inputs = { { 9 }, { AmInputStream.CMD_MSG, 5, 0, 0, 0, 'a' } };
		for (byte[] in : inputs) {
			try {
				new AmInputStream(new ByteArrayInputStream(in)).read();
				fail("read " + in.length + " bytes without error");
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void hashesAndPicksTheProjectFiles() throws Exception {
		HashCodeHandler hasher = new HashCodeHandler(null);
		File abc = file("p/src/abc.txt", "abc");
		assertEquals("900150983CD24FB0D6963F7D28E17F72", hasher.getHashCode(abc));
		// A digest that differs only in its last digit must not match.
		assertFalse(hasher.checkHashCode(abc, "900150983CD24FB0D6963F7D28E17F73"));

		File base = new File(tmp.getRoot(), "p");
		ProjectFilesFilter filter = new ProjectFilesFilter(base);
		// Accepted paths include a name with a space. Build output, loose files in the root other
		// than the manifest, and a manifest under gen are all rejected.
		for (String rel : new String[] { "AndroidManifest.xml", "src/abc.txt", "res/values/s.xml",
				"assets/a b.txt", "libs/x.jar" })
			assertTrue(rel, filter.accept(file("p/" + rel, "x")));
		for (String rel : new String[] { "bin/p.apk", "notes.txt", "gen/AndroidManifest.xml" })
			assertFalse(rel, filter.accept(file("p/" + rel, "x")));
	}
}
