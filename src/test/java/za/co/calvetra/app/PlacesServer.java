package za.co.calvetra.app;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * Starts the place search stand-in (stubs/places) on this machine, at the port that the tests'
 * public/config.json names, once for the test run.
 */
final class PlacesServer {
    static final int PORT = 18765;
    private static Process process;

    private PlacesServer() {}

    static synchronized void start() {
        if (listening()) return;
        try {
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/places/PlacesStubServer.java", String.valueOf(PORT))
                    .redirectErrorStream(true).redirectOutput(new File("target/places-stub.log")).start();
        } catch (IOException failed) {
            throw new AssertionError(failed);
        }
        Process started = process;
        // Stopped with the test run, and gone before the next run (the Fleet app's) starts its own.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            started.destroy();
            try {
                started.waitFor(10, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }));
        long end = System.currentTimeMillis() + 30_000;
        while (!listening()) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new AssertionError("the places stand-in did not start; see target/places-stub.log");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", PORT), 200);
            return true;
        } catch (IOException closed) {
            return false;
        }
    }
}
