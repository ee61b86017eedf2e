/*
 * Builds a headless MicroEmulator once per JVM, so MIDP classes such as Image, Graphics and
 * RecordStore work under JUnit. It sets up a device from device240x320/device.xml with a display
 * component that opens no window, an in-memory record store manager, and a current MIDlet whose
 * lifecycle methods do nothing. Each test class calls setUp from @BeforeAll, and calls after the
 * first return at once.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** MicroEmulator's device, record stores and a current MIDlet, without a window. */
public final class MicroEmuTestSupport {
    /**
     * Set only after every step has succeeded, so if setUp throws, the next caller tries again.
     */
    private static boolean ready;
    /**
     * Static so the anonymous MicroEmulator can return the same manager that init is given;
     * records stay in memory for the life of the JVM.
     */
    static MemoryRecordStoreManager recordStores;

    private MicroEmuTestSupport() {
    }

    /**
     * Synchronized, so two test classes starting together cannot build the device twice.
     */
    public static synchronized void setUp() throws Exception {
        if (ready) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resources are looked up on the test classpath.
            public InputStream getResourceAsStream(String name) {
                return MicroEmuTestSupport.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The device description is found through the test class loader, and the device is set
        // before the emulator and MIDlet are registered.
        DeviceFactory.setDevice(DeviceImpl.create(context, MicroEmuTestSupport.class.getClassLoader(),
                "device240x320/device.xml", J2SEDevice.class));
        recordStores = new MemoryRecordStoreManager();
        MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return recordStores;
            }

            public Launcher getLauncher() {
                // There is no launcher, and getAppProperty gives null for every key.
                return null;
            }

            public String getAppProperty(String key) {
                return null;
            }

            public InputStream getResourceAsStream(String name) {
                return MicroEmuTestSupport.class.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                // 1 is MIDP's value for an allowed permission, so every permission check passes.
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The manager is tied to the emulator before the emulator is made current.
        recordStores.init(emulator);
        MIDletBridge.setMicroEmulator(emulator);
        // A current MIDlet has to be registered for MIDP calls that look it up, such as
        // Display.getDisplay.
        MIDletBridge.setCurrentMIDlet(new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        });
        ready = true;
    }
}
