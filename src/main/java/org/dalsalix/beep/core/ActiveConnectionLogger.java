/*
 * Tracks which sockets belong to each remote process, keyed as host:pid, and from time to time
 * logs how many sockets each one has open, but only when the system property
 * infa.stat.activeConnections is true. A caller first stores the host and socket text for the
 * current thread with setConnectionInfo. connectionInited then binds them to the remote pid and
 * clears the thread slot. connectionClosed removes the socket from both maps and, at most once per
 * 30 minutes, logs each remaining entry. Each map is guarded by locking on itself.
 */
package org.dalsalix.beep.core;

import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActiveConnectionLogger {


	private static Log LOGGER = LogFactory.getLog(ActiveConnectionLogger.class);
	private static long prevLoggedTimestamp = System.currentTimeMillis();
    private static int pid = -1;
    /**
     * Boolean.getBoolean reads the system property once, when the class loads, so later changes to
     * it have no effect.
     */
    private static boolean isLoggingEnabled = Boolean.getBoolean("infa.stat.activeConnections");
    private static ThreadLocal<ConnectionInfo> thLocal = new ThreadLocal<ConnectionInfo>();
    private static Map<String, Set<String>> pidToSocketMap = new HashMap<String, Set<String>>();
    private static Map<String, String> socketToPIDMap = new HashMap<String, String>();


    static class ConnectionInfo {
        String socketStr;
        String hostName;

        public ConnectionInfo(String remoteHostName,
                              String socketStrValue) {
            this.hostName = remoteHostName;
            this.socketStr = socketStrValue;
        }
    }

    static {
        // Keeps the text before the first "@" of the runtime name, so "4321@node1" gives 4321; any
        // non-numeric result leaves pid at -1.
        String pidStr = ManagementFactory.getRuntimeMXBean().getName();
        if (pidStr.indexOf("@") > -1)
            pidStr = pidStr.substring(0, pidStr.indexOf("@"));
        try {
            pid = Integer.parseInt(pidStr);
        } catch (NumberFormatException ex) {
			// pid stays -1
		}
    }

    public static Integer getPid() {
        return pid;
    }

    public static void setConnectionInfo(String remoteHostName,
                                             String socketStrValue) {
        thLocal.set(new ConnectionInfo(remoteHostName, socketStrValue));
    }

    public static void connectionInited(String pid) {
		if (!isLoggingEnabled)
			return;
        ConnectionInfo tLocal = thLocal.get();
        // The key pairs the remote host with the remote pid, for example "hostA:4321";
        // setConnectionInfo must already have run on this thread, or tLocal is null.
        String fullPID = tLocal.hostName + ":" + pid;
        synchronized (pidToSocketMap) {
            Set<String> sockets = pidToSocketMap.get(fullPID);
            if (sockets == null) {
                sockets = new HashSet<String>();
                pidToSocketMap.put(fullPID, sockets);
            }
            sockets.add(tLocal.socketStr);
        }
        synchronized (socketToPIDMap) {
            socketToPIDMap.put(tLocal.socketStr, fullPID);
        }
        // Clearing the slot stops this connection's data from being paired with a later
        // connectionInited call on the same thread.
        thLocal.remove();
    }

    public static void connectionClosed(String socket) {
		if (!isLoggingEnabled)
			return;
        String pid = null;
        synchronized (socketToPIDMap) {
            // A socket that was never registered, or was already closed, returns here without
            // touching pidToSocketMap.
            pid = socketToPIDMap.remove(socket);
            if (pid == null)
                return;
        }

        synchronized (pidToSocketMap) {
            Set<String> sockets = pidToSocketMap.get(pid);
            if (sockets == null)
                return;
            sockets.remove(socket);
            // Dropping empty sets means the periodic dump only lists processes that still have
            // open sockets.
            if (sockets.isEmpty())
                pidToSocketMap.remove(pid);
            long timeIntervalBetweenLogging = 30*60*1000; // 30 minutes
            long currentTime = System.currentTimeMillis();
            // The interval is 30*60*1000 = 1,800,000 ms. The check runs only when a socket closes
            // and only while holding the pidToSocketMap lock, so no logging happens if nothing
            // closes.
            if ((currentTime - prevLoggedTimestamp) >= timeIntervalBetweenLogging) {
                Date now = new Date(currentTime);
                for (Map.Entry<String, Set<String>> entry : pidToSocketMap.entrySet()) {
                    int size = entry.getValue().size();
                    if (size > 0) {
                        LOGGER.error(now + " [" + entry.getKey() + " -> " + size + "]\n");
                    }
                }
                prevLoggedTimestamp = currentTime;
            }
        }
    }

}
