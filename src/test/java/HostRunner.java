import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.Injected;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs each test on a copy of its class loaded, with the game classes it reaches, by
 * MicroEmulator's MIDlet class loader, as the host loads the game: its instrumentation is what
 * lets the game open its resources through String.class. The tests are found on the plain class,
 * since the instrumented copy keeps no annotations. The host's headless J2SE device stands in for
 * the phone, so images and fonts work with no display.
 */
public class HostRunner extends BlockJUnit4ClassRunner {

    /**
     * The device is set up once for the whole run, but each test still gets a new class loader.
     */
    private static boolean deviceReady;

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * A new loader for every test, as the host makes one for every start of the game, so each
     * test begins with the game's statics fresh.
     */
    private static synchronized MIDletClassLoader hostLoader() throws Exception {
        if (!deviceReady) {
            Headless headless = new Headless();
            // The host's emulator is reached through this field by reflection, so renaming the
            // field in Headless breaks every test here.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common) field.get(headless);
            // Loads the default device descriptor with the J2SE device class, so images and fonts
            // have a device behind them.
            emulator.initParams(new ArrayList(), new DeviceEntry("d", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            deviceReady = true;
        }
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.setDelegationType("delegating");
        // Game and test classes come from these two folders, so this loader, not the runner's,
        // defines and instruments them.
        config.addAppClassPath(new File("target/classes").getAbsolutePath());
        config.addAppClassPath(new File("target/test-classes").getAbsolutePath());
        MIDletClassLoader loader = new MIDletClassLoader(HostRunner.class.getClassLoader());
        loader.configure(config, true);
        // These host classes are left uninstrumented, so the game runs against them unchanged.
        loader.disableClassPreporcessing(Injected.class);
        loader.disableClassPreporcessing(MIDletThread.class);
        loader.disableClassPreporcessing(MIDletTimer.class);
        loader.disableClassPreporcessing(MIDletTimerTask.class);
        // The game's resource lookups go through this static, so it must point at the current
        // test's loader.
        MIDletResourceLoader.classLoader = loader;
        return loader;
    }

    protected Object createTest() throws Exception {
        // The test object comes from the new loader, so the game classes it touches come from that
        // loader too; the test class needs a public no-argument constructor.
        return hostLoader().loadClass(getTestClass().getName()).getConstructor().newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    // The method is looked up by name on the loaded copy, since the
                    // FrameworkMethod belongs to the plain class, so test methods must be public
                    // and take no arguments.
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    // Unwrapping lets JUnit see the test's own assertion error.
                    throw e.getCause();
                }
            }
        };
    }
}
