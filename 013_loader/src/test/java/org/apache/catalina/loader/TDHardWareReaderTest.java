/*
 * Compares what TDHardWareReader reports for the disk and CPU with values read directly from sysfs
 * and /proc/cpuinfo on Linux. It also checks the two lines that main prints, and that a separate
 * JVM running the class without its native library exits nonzero with UnsatisfiedLinkError.
 */
package org.apache.catalina.loader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class TDHardWareReaderTest {

    /** The serial that sysfs gives for the disk holding a path, read here without the library. */
    private static String sysfsSerial(String path) throws Exception {
        // Splits the file system's device number into the major and minor numbers that name its
        // entry under /sys/dev/block.
        long dev = (Long) Files.getAttribute(Path.of(path), "unix:dev");
        long major = ((dev >> 8) & 0xfff) | ((dev >> 32) & ~0xfffL);
        long minor = (dev & 0xff) | ((dev >> 12) & ~0xffL);
        Path sys = Path.of("/sys/dev/block/" + major + ":" + minor);
        if (!Files.exists(sys)) {
            return "";
        }
        sys = sys.toRealPath();
        // A partition's entry has a partition file, and the serial sits on its parent, the whole
        // disk.
        if (Files.exists(sys.resolve("partition"))) {
            sys = sys.getParent();
        }
        // Uses the first of the two files that exists and is not blank, keeping only its first
        // line. The result is empty when neither file qualifies or when the device has no sysfs
        // entry.
        for (Path p : List.of(sys.resolve("serial"), sys.resolve("device/serial"))) {
            if (Files.exists(p) && !Files.readString(p).isBlank()) {
                return Files.readString(p).lines().findFirst().orElse("");
            }
        }
        return "";
    }

    @Test
    void mainPrintsTheSerialsTheLibraryReads() throws Exception {
        assertEquals(sysfsSerial("/"), TDHardWareReader.getMachineCode("/"));
        assertEquals("", TDHardWareReader.getHardDiskSerialNumber("/no/such/path"));

        String cpu = TDHardWareReader.getCpuSerialNumber();
        String cpuinfo = Files.readString(Path.of("/proc/cpuinfo"));
        // Takes the first Serial or vendor_id line of /proc/cpuinfo, trimmed after its colon,
        // which must begin the reported CPU serial. When neither line exists this is empty, and
        // any result starts with it.
        String first = cpuinfo.lines().filter(l -> l.startsWith("Serial") || l.startsWith("vendor_id"))
                .findFirst().map(l -> l.substring(l.indexOf(':') + 1).trim()).orElse("");
        assertTrue(cpu.startsWith(first), cpu);

        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // main prints to System.out, so its output is captured in a buffer; finally puts the real
        // stream back even if main throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            TDHardWareReader.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals(List.of("serialID = " + TDHardWareReader.getHardDiskSerialNumber("D:\\"), "CpuID = " + cpu),
                buffer.toString().lines().toList());
    }

    @Test
    void loadingFailsWithoutTheLibrary() throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), TDHardWareReader.class.getName())
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        assertNotEquals(0, p.waitFor());
        assertTrue(output.contains("UnsatisfiedLinkError"), output);
    }
}
