package oracle.aurora.perf;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the VM's software profiler: a sampler over the JDK. Every 10 ms it takes the stack
 * of each other live thread and counts, for type 0, the method on top of it, for any other type
 * the whole call path; with excludeJava the java.* and javax.* frames are left out. It stops after
 * sampleLimit samples (0: no limit) or when terminated, and writes the counts, highest first, to
 * the file prefix + ".btl".
 */
public class OracleBTL {

    private static String prefix;
    private static int type;
    private static long sampleLimit;
    private static boolean excludeJava;
    private static Thread sampler;
    private static final Map<String, Integer> counts = new HashMap<>();

    private OracleBTL() {}

    public static synchronized void initBTL(String filePrefix, int profileType, long limit,
                                            boolean leaveOutJava) {
        prefix = filePrefix;
        type = profileType;
        sampleLimit = limit;
        excludeJava = leaveOutJava;
        counts.clear();
    }

    public static synchronized void startBTL() {
        if (sampler != null || prefix == null)
            return;
        sampler = new Thread(OracleBTL::sample, "BTL sampler");
        sampler.setDaemon(true);
        sampler.start();
    }

    /** Stops sampling and writes the profile. */
    public static void terminateBTL() {
        Thread t;
        synchronized (OracleBTL.class) {
            t = sampler;
            sampler = null;
        }
        if (t != null) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        write();
    }

    private static void sample() {
        long taken = 0;
        while (!Thread.currentThread().isInterrupted() && (sampleLimit == 0 || taken < sampleLimit)) {
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                if (e.getKey() == Thread.currentThread())
                    continue;
                String key = path(e.getValue());
                if (key.length() > 0) {
                    synchronized (counts) {
                        counts.merge(key, 1, Integer::sum);
                    }
                }
            }
            taken++;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static String path(StackTraceElement[] stack) {
        StringBuilder b = new StringBuilder();
        for (StackTraceElement f : stack) {
            if (excludeJava && (f.getClassName().startsWith("java.")
                                || f.getClassName().startsWith("javax.")))
                continue;
            if (b.length() > 0)
                b.append(" < ");
            b.append(f.getClassName()).append('.').append(f.getMethodName());
            if (type == 0)
                break;
        }
        return b.toString();
    }

    private static void write() {
        if (prefix == null)
            return;
        try (PrintWriter out = new PrintWriter(new FileWriter(prefix + ".btl"))) {
            synchronized (counts) {
                counts.entrySet().stream()
                      .sorted((a, b) -> b.getValue() - a.getValue())
                      .forEach(e -> out.println(e.getValue() + " " + e.getKey()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
