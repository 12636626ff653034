package unnamed;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite once per test JVM in MicroEmulator (headless, memory RMS) with its own MIDlet
 * class loader, and runs test scenarios inside that loader, so that they meet the classes and
 * resources the way the running program does. Scenarios are public static Callable classes
 * without lambdas (MicroEmulator rewrites them with ASM 3.1).
 */
public final class Phone {

	private static MIDlet midlet;

	public static synchronized MIDlet start() throws Exception {
		if (midlet == null) {
			String classpath = new File("target/classes").getAbsolutePath() + File.pathSeparator
					+ new File("target/test-classes").getAbsolutePath();
			Headless.main(new String[] { "--appclasspath", classpath, "com.lanneria.realreplay.RealReplayMIDlet" });
			for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
				Thread.sleep(100);
			}
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	/** Runs the scenario class, loaded again through the MIDlet's class loader. */
	public static Object run(Class<?> scenario) throws Exception {
		ClassLoader loader = start().getClass().getClassLoader();
		return ((Callable<?>) Class.forName(scenario.getName(), true, loader).newInstance()).call();
	}

	/** Waits up to the given seconds for the condition, checked every 100 ms. */
	public static boolean waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			if (condition.call().booleanValue()) {
				return true;
			}
			Thread.sleep(100);
		}
		return condition.call().booleanValue();
	}
}
