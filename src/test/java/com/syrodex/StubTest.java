package com.syrodex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrodex.stub.StubServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: a fresh stub per test, reached through the proxy setting, and a
 * bounded wait that lets the main looper run what the background threads post to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {

	protected StubServer stub;

	@Before
	public void startStub() throws Exception {
		stub = StubServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.port()));
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
