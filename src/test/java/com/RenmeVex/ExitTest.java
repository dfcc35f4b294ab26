/*
 * Starts the dialer's start class in a child JVM and feeds it one command per line on standard
 * input, because the exit path ends the whole process. The test then checks the echoed transcript
 * and the exit code.
 */
package com.RenmeVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Exit ends the process, so it runs the start in a child JVM. */
public class ExitTest {

	@Test
	public void BackAsksAndYesStopsTheEngineAndEndsTheProcess() throws Exception {
		// The child uses the same java binary and class path as this test run.
		Process start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Drobolectric.usePreinstrumentedJars=false",
				"-cp", System.getProperty("java.class.path"), "com.RenmeVex.stubs.Start")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try (OutputStream in = start.getOutputStream()) {
			// the first Back closes the operator-code form
			in.write("back\nback\npress No\nback\npress Yes\n".getBytes(StandardCharsets.UTF_8));
		}
		String out = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(start.waitFor(5, TimeUnit.MINUTES));
		// Exit code 1 is what Yes on the confirmation gives.
		assertEquals(out, 1, start.exitValue());
		// Answering No leaves RenmeVex on top with no dialog showing.
		assertTrue(out, out.contains("> back\nRenmeVex | dialog: Confirmation\n> press No\nRenmeVex\n"));
		assertTrue(out, out.endsWith("> press Yes\nengine: exit\n"));
	}
}
