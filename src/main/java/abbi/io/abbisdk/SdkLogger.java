package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Wraps the Android logger to provide customized logs.
 *
 * Current format is as follows: tag "DemoKit: className", message "methodName(): Message"
 */
public class SdkLogger {
    /**
     * Both flags start false, so nothing is logged or toasted until a caller turns them on.
     */
    public static boolean loggingEnabled = false;
    public static boolean toastEnabled = false;
    public static LogListener listener;

    /**
     * Generic method to show logs
     *
     * @param priority
     *            Priority as defined in {@link Log}.*, for instance,
     *            {@link Log#DEBUG} and {@link Log#ERROR}.
     * @param msg
     *            Free text desired.
     * @param args
     *            Arguments for the free text. (For instance, number of items in
     *            a list)
     */
    private static void logInternal(final int priority, final String msg, Object... args) {
        if (loggingEnabled) {
            try {
                // The text is always run through String.format, even with no arguments. A '%' in
                // concatenated text can therefore throw here and end in the catch below.
                final String message = String.format(msg, args);
                String methodName = "noMethodFound() ";
                String tag = "DemoKit: ";
                // The first two frames are skipped. The loop then passes over every SdkLogger frame,
                // such as the public wrapper, to reach the caller's frame.
                final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                if (stackTrace.length > 2) {
                    StackTraceElement traceElement = null;
                    for (int i = 2; i < stackTrace.length; ++i) {
                        final StackTraceElement element = stackTrace[i];
                        if (!element.getClassName().equals(SdkLogger.class.getCanonicalName())) {
                            traceElement = element;
                            break;
                        }
                    }

                    // If every remaining frame belongs to SdkLogger, the message is dropped rather
                    // than logged with the default tag.
                    if (traceElement == null) return;

                    methodName = traceElement.getMethodName() + "(): ";
                    // The tag becomes "DemoKit: " plus the fully qualified caller class. With a
                    // short stack, the defaults "DemoKit: " and "noMethodFound() " stay.
                    tag = "DemoKit: " + traceElement.getClassName();
                }
                final String text = methodName + message;
                android.util.Log.println(priority, tag, text);

                // The listener gets exactly the tag and prefixed text sent to logcat, and only
                // while loggingEnabled is true.
                if (listener != null) {
                    listener.onLog(priority, tag, text);
                }
            } catch (Exception e) {
                // Any failure while formatting or logging is reported here and never reaches the
                // caller.
                android.util.Log.e("DemoKit: ", "Failed to show log.\npriority: " + priority
                    + ".\n" + "msg: " + msg + ".\nerror: " + e.getMessage());
            }
        }
    }

    /**
     * Logs at info priority.
     *
     * @param msg
     *            Message to show.
     */
    public static void logInfo(final String msg, Object... args) {
        logInternal(Log.INFO, msg, args);
    }

    /**
     * Logs at verbose priority.
     *
     * @param msg
     *            Message to show.
     */
    public static void logVerbose(final String msg, Object... args) {
        logInternal(Log.VERBOSE, msg, args);
    }

    /**
     * Logs at debug priority.
     *
     * @param msg
     *            Message to show.
     */
    public static void logDebug(final String msg, Object... args) {
        logInternal(Log.DEBUG, msg, args);
    }

    /**
     * Logs at error priority.
     *
     * @param msg
     *            Message to show.
     */
    public static void logError(final String msg, Object... args) {
        logInternal(Log.ERROR, msg, args);
    }

    /**
     * Prints the stack trace when logging is enabled.
     *
     * @param e
     *            subject exception.
     */
    public static void logException(final Exception e) {
        if (loggingEnabled) {
            // Goes straight to standard error, bypassing logInternal, so the listener is not told.
            e.printStackTrace();
        }
    }

    /**
     * Prints the stack trace when logging is enabled.
     *
     * @param e
     *   subject throwable.
     */
    public static void logException(final Throwable e) {
        if (loggingEnabled) e.printStackTrace();
    }

    public static void logWarning(String msg, Object... args) {
        logInternal(Log.WARN, msg, args);
    }

    @Deprecated
    public static void logWithTag(final String msg, final String tag) {
        logWithPriority(msg, tag, Log.DEBUG);
    }

    /**
     * Logs the message under the given tag when logging is enabled.
     *
     * @param msg
     *            free text.
     * @param tag
     *            - by which the user can filter messages.
     * @param level
     *            - priority as defined in {@link Log}.
     */
    @Deprecated
    public static void logWithPriority(final String msg, final String tag, final int level) {
        // Logs msg as given: no formatting, no caller prefix and no listener call.
        if (loggingEnabled)
            Log.println(level, tag, msg);
    }

    /**
     * Logger's own toast.
     *
     * @param value
     *            text to show.
     */
    public static void toast(final String value) {
        if (toastEnabled) {
            try {
                // Toasts are shown on the main thread. Calls from any other thread, including one
                // with no looper (myLooper() is null), re-post themselves and return.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The re-posted call runs on the main thread, so it takes the
                                // direct path below. toastEnabled is checked again at that time.
                                toast(value);
                            } catch (Exception e) {
                                logError("toast() error: " + e.getMessage());
                            }
                        }
                    });

                    return;
                }

                Toast.makeText(AbbiCore.getApplication(), value, Toast.LENGTH_SHORT).show();
                // This log line only appears when loggingEnabled is also true.
                logInfo("toast() with log: " + value);
            } catch (Exception e) {
                logError("toast() error: " + e.getMessage());
            }
        }
    }

    /**
     * Receives every message that is logged.
     */
    public interface LogListener {
        void onLog(int priority, String tag, String msg);
    }
}
