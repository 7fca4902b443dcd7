package oracle.aurora.debug;

import java.io.IOException;
import java.lang.management.ManagementFactory;

/**
 * Stand-in for the VM's debugger agent, which connects a session to a debugger proxy. A JDK VM
 * takes its debugger agent only at start (-agentlib:jdwp), so start() checks that this VM was
 * started with one and otherwise says how to start it for the given proxy.
 */
public class OracleAgent {

    private OracleAgent() {}

    /**
     * Makes the session debuggable from the proxy at host:port, waiting at most timeout seconds.
     *
     * @exception IOException if this VM runs without a debugger agent.
     */
    public static void start(String host, int port, long timeout) throws IOException {
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-agentlib:jdwp") || arg.startsWith("-Xrunjdwp"))
                return;
        }
        throw new IOException("this VM has no debugger agent; start it with -agentlib:jdwp="
                              + "transport=dt_socket,server=n,address=" + host + ":" + port
                              + ",timeout=" + (timeout * 1000));
    }
}
