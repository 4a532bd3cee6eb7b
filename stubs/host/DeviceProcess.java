// Stand-in for the device: under Robolectric the natives Process.getElapsedCpuTime and
// Process.getGidForName answer 0. This shadow answers as a device does: the process's CPU time
// in milliseconds, and -1 for a group name it doesn't know (this host knows none). It extends
// Robolectric's own shadow of Process, which it would otherwise replace.
package host;

import android.os.Process;

import java.lang.management.ManagementFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(Process.class)
public class DeviceProcess extends ShadowProcess {

    @Implementation
    protected static long getElapsedCpuTime() {
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return os.getProcessCpuTime() / 1_000_000;
    }

    @Implementation
    protected static int getGidForName(String name) {
        return -1;
    }
}
