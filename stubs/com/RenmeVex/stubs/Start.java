package com.RenmeVex.stubs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start: runs the dialer under Robolectric, which stands in for the phone's Android, with the
 * engine stand-in, and reads one device command a line from standard input (see the README).
 * After each command it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures())
			failure.getException().printStackTrace();
		System.exit(result.wasSuccessful() ? 0 : 2);
	}

	@Test
	public void Run() throws Exception {
		Device device = new Device();
		device.Boot();
		System.out.println(device.Describe());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
			System.out.println("> " + line.trim());
			System.out.println(device.Command(line));
		}
	}
}
