/*
 * Routes fluent HTTP requests through one place, so the tray indicator runs for exactly the length
 * of each call and every request carries headers naming the application method that made it. The
 * one-argument execute passes a null status to the two-argument one. That overload starts
 * TrayIndicator, sets the headers from resolveCaller and runs the request. It stops the indicator
 * in a finally block, so the indicator is cleared even when the request throws. resolveCaller
 * reads the current thread's stack, and simplify trims the package from the frame it picks.
 */
package e.robot;

import java.io.IOException;

import org.apache.http.client.fluent.Content;
import org.apache.http.client.fluent.Request;

/**
 * Wraps HTTP calls to the WS so the tray indicator can react to traffic
 * without each call site needing to remember to start/stop the indicator.
 * Also stamps every outgoing request with the calling class and method, so
 * the WS side can identify which part of the application originated the call.
 */
public final class WSHelper {

    private static final String USER_AGENT_PREFIX = "e-robo";

    private WSHelper() {
    }

    /**
     * Executes the given fluent request, stamps the User-Agent / X-Erobo-Caller
     * headers with the application method that called this helper, and toggles
     * the tray indicator while the call is in flight.
     */
    public static Content execute(Request request) throws IOException {
        return execute(request, null);
    }

    /**
     * Variant that also embeds a textual status in the User-Agent and sends it
     * in the X-Erobo-Status header.
     */
    public static Content execute(Request request, String statusHeader) throws IOException {
        TrayIndicator.start();
        try {
            String caller = resolveCaller();
            String userAgent = USER_AGENT_PREFIX + "/" + caller;
            request.setHeader("User-Agent", userAgent);
            request.setHeader("X-Erobo-Caller", caller);

            // A blank or whitespace-only status is treated like null, so only the caller headers
            // are sent. A status of " OK " gives the User-Agent "e-robo/Foo#bar STATUS=OK".
            if (statusHeader != null && !statusHeader.trim().isEmpty()) {
                String appended = userAgent + " STATUS=" + statusHeader.trim();
                // setHeader replaces the User-Agent set above rather than adding a second one.
                request.setHeader("User-Agent", appended);
                request.setHeader("X-Erobo-Status", statusHeader.trim());
            }

            // returnContent throws for a response status of 300 or above. The error therefore
            // reaches the caller as an IOException, after the finally block has stopped the
            // indicator.
            return request.execute().returnContent();
        } finally {
            TrayIndicator.stop();
        }
    }

    /**
     * Walks the current stack looking for the first frame that does not belong
     * to this helper class (or to {@link Thread}) and returns
     * "ClassName#methodName" — that is the application method which initiated
     * the request.
     */
    private static String resolveCaller() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement frame : stack) {
            String className = frame.getClassName();
            // The first frames are Thread.getStackTrace itself, then resolveCaller and the execute
            // overloads, so skipping both kinds leaves the caller of execute. The prefix test also
            // skips any class whose name merely starts with java.lang.Thread.
            if (className.equals(WSHelper.class.getName())) {
                continue;
            }
            if (className.startsWith("java.lang.Thread")) {
                continue;
            }
            return simplify(className) + "#" + frame.getMethodName();
        }
        // Reached only when every frame was skipped.
        return "unknown";
    }

    /** Strips the package prefix from a fully-qualified class name. */
    private static String simplify(String className) {
        int idx = className.lastIndexOf('.');
        // "e.robot.gui.Colecao" becomes "Colecao". A name with no dot, or one ending in a dot,
        // comes back unchanged.
        return idx >= 0 && idx < className.length() - 1
                ? className.substring(idx + 1)
                : className;
    }
}
