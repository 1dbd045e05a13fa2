/*
 * Builds catalog endpoint URLs by joining a server base to fixed paths and checks whether a host
 * name can be resolved. In test mode, pickServer always returns the first server key. In any other
 * mode, it picks one of four servers at random, so two URL calls can name different hosts. Only
 * the instrument URL includes the appId segment. isOnline does its lookup on a single background
 * thread and waits at most two seconds.
 */
package app.catalog;

import app.rhythm.util.InstrumentKeys;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ApiUrls {

    public static int ENV_PROD = 0;
    public static int ENV_TEST = 1;

    private final int mode;
    private final String appId;

    public static String instrumentListPath = "/instrument/list";
    public static String rhythmListPath = "/rhythms/list";
    public static String rhythmFilePath = "/rhythms/rhythmfile/";

    public ApiUrls(int mode, String appId) {
        this.mode = mode;
        this.appId = appId;
    }

    public String instrumentListUrl() {
        // Only ENV_TEST selects the test server, and any other mode value takes the random pick.
        // For example, base S and appId "x" give S + "/x/instrument/list".
        if (mode == ENV_TEST) return pickServer(true) + '/' + appId + instrumentListPath;
        else return pickServer(false) + '/'+ appId + instrumentListPath;
    }

    public String rhythmFileUrl() {
        // The path ends in a slash, so the returned URL does too.
        if (mode == ENV_TEST) return pickServer(true) + rhythmFilePath;
        else return pickServer(false) + rhythmFilePath;
    }

    public String rhythmListUrl() {
        if (mode == ENV_TEST) return pickServer(true) + rhythmListPath;
        else return pickServer(false) + rhythmListPath;
    }

    public static String pickServer(boolean test) {
        if (test) return InstrumentKeys.serverFirst;
        // Math.random returns a value in [0, 1), split into four ranges of width 0.25. For
        // example, r = 0.6 fails the first two tests, passes r < 0.75 and returns serverFourth.
        double r = Math.random();
        if (r < 0.25) return InstrumentKeys.serverSecond;
        else if (r < 0.5) return InstrumentKeys.serverThird;
        else if (r < 0.75) return InstrumentKeys.serverFourth;
        else return InstrumentKeys.serverFifth;
    }

    public static boolean isOnline() throws InterruptedException, IOException {

        InetAddress internetAddress = null;
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Callable<InetAddress> callable = new Callable<InetAddress>() {
            public InetAddress call() {
                try {
                    return InetAddress.getByName("google.com");
                } catch (UnknownHostException e) {
                    // An unresolved name yields null, which isOnline reports as offline.
                    return null;
                }
            }
        };

        Future<InetAddress> future = executor.submit(callable);
        // Shutdown still lets the already submitted lookup run, but the executor accepts nothing
        // further, so its thread ends once the lookup finishes.
        executor.shutdown();

        try {
            // On timeout, interruption or a failed task, internetAddress stays null and the method
            // returns false instead of throwing.
            internetAddress = future.get(2000, TimeUnit.MILLISECONDS);
            future.cancel(true);
        } catch (InterruptedException | ExecutionException | TimeoutException ignored) {
            // do nothing
        }
        return internetAddress != null && !internetAddress.equals("");
    }
}
