/*
 * Sets up file logging to two files in the app's files directory and uploads them, with a user
 * message, to a log server. init builds both file paths and passes the files directory to
 * NetUtils. configureLogger attaches a file appender that writes to one of those two file names.
 * sendLog starts a LogSenderThread, which posts a deflate-compressed report over HTTPS, truncates
 * both log files after a successful upload and reports the result in a dialog on the UI thread.
 */
package com.dortelix.sdk.dlna;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.dortelix.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.zip.DeflaterOutputStream;

/**
 * LogManager configures file logging and sends the collected log files to the log server.
 */
public class LogManager {
    /** Logging subsystem tag **/
    private static final Class<?> logTag = LogManager.class;

    /**
     * Absolute path of the main log, set by init and null until then; the sender thread reads this
     * file and then truncates it.
     */
    public static String logFilePath;

    /**
     * Path of the file that configureLogger writes to when called with mainThread false; it is
     * uploaded and truncated together with the main log.
     */
    public static String serviceLogFilePath;

    static {
        new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    }

    /**
     * Must run before sendLog, because the sender thread opens the paths set here.
     */
    public static void init(final Context context) {
        logFilePath = context.getFilesDir().getAbsolutePath() + "/ZappoTV.log";
        serviceLogFilePath = context.getFilesDir().getAbsolutePath() + "/ZappoTVServ.log";

        // Base directory used by the file appender, see configureLogger().
        NetUtils.setBaseDir(context.getFilesDir().getAbsolutePath() + "/");
    }

    /**
     * Both modes attach the two log files; ML_SILENT differs only in skipping the success dialog.
     */
    public enum LogSendMode { ML, ML_SILENT,  };

    static final class LogSenderThread extends Thread {

        /** text to inform developer leaved by user. */
        private String logText;

        /** address reported with the log; the package name is used when empty. */
        private String email = "";

        /** Activity - used for system services and result dialogs */
        private Activity activity;

        private LogSendMode mode;

        /**
         * Constructor.
         *
         * @param logText log text as entered by user
         * @param activity Activity.
         * @param mode sending mode
         */
        public LogSenderThread(String logText, Activity activity, LogSendMode mode) {
            this.logText = logText == null ? "" : logText;
            this.activity = activity;
            this.mode = mode;
            setName("LogSenderThread | Thread");
        }

        /** Send the log text and log files to the server. */
        @Override
        public final void run() {

            XmlUtils.getLogger(logTag).info("Log sending started");

            // Falls back to "sdk" when the app's own package has not been granted
            // READ_PHONE_STATE.
            String deviceID = "sdk";
            TelephonyManager manager = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);

            if (this.activity.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE,
                    this.activity.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                deviceID = manager.getDeviceId();
            }

            String reportKind = "[FEEDBACK]";

            // Both enum values pass the mode test, so the kind depends only on the text. Fewer
            // than four characters, for example "ok", marks the report [EMPTY]; anything longer
            // stays [FEEDBACK].
            if ((mode == LogSendMode.ML || mode == LogSendMode.ML_SILENT) && (logText == null || logText.length() < 4)) {
                reportKind = "[EMPTY]";
            }

            URLConnection connection = null;
            try {

                URL url;
                // The log server's address is a setting (runs and tests point it at this machine).
                String host = System.getProperty("cinematix.logHost", "203.0.113.10");

                // The query carries the device id, the message length as pos, and in email the
                // package name (or a set address) joined to the report kind by an encoded space.
                if (this.email.length() == 0) {
                    url = new URL("https://" + host + "/log2.php?id=" + deviceID + "&pos=" + logText.length() + "&email="
                            + this.activity.getPackageName() + "%20" + reportKind);
                } else {
                    url = new URL("https://" + host + "/log2.php?id=" + deviceID + "&pos=" + logText.length() + "&email="
                            + this.email + "%20" + reportKind);
                }
                connection = url.openConnection();
                connection.setDoOutput(true);
                // The stream below zlib-deflates the body, which matches the declared content
                // encoding.
                connection.setRequestProperty("Content-encoding", "deflate");
                connection.setRequestProperty("Content-type", "application/octet-stream");
                // Header lines go first, then the log files, then the user's message after a blank
                // line, all through one compressed stream.
                DeflaterOutputStream stream = new DeflaterOutputStream(connection.getOutputStream());
                stream.write("Android log\n\n".getBytes());
                stream.write("SDK release 12\n".getBytes());
                PackageInfo packageInfo = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
                stream.write((packageInfo.packageName + "; v." + packageInfo.versionName + "\n").getBytes());
                stream.write(("Device: " + Build.MANUFACTURER + " / " + Build.MODEL + " / " + Build.BRAND + "\n").getBytes());
                stream.write((Build.DISPLAY + " / " + Build.VERSION.RELEASE + "; SDK Level " + Build.VERSION.SDK_INT + "\n")
                        .getBytes());

                if (mode == LogSendMode.ML || mode == LogSendMode.ML_SILENT) {
                    appendMicroLog(stream, logFilePath);
                    appendMicroLog(stream, serviceLogFilePath);
                }

                stream.write(("\n" + logText).getBytes());
                stream.flush();
                // Closing finishes the deflate data, so the server receives a complete compressed
                // body.
                stream.close();
                // Reading the response completes the exchange, and only its first line is read and
                // then discarded. An HTTP error status makes getInputStream throw, which sends
                // control to the failure branch.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                reader.readLine();
                reader.close();

                XmlUtils.getLogger(logTag).info("Log sent");

                // Opening each file without append truncates it to zero bytes, so lines already
                // sent are not sent again. This runs only after a successful upload, and a failure
                // here leaves the reported result unchanged.
                try {
                    FileOutputStream fout = new FileOutputStream(logFilePath);
                    fout.write(new String().getBytes());
                    fout.close();

                    FileOutputStream fout2 = new FileOutputStream(serviceLogFilePath);
                    fout2.write(new String().getBytes());
                    fout2.close();
                } catch (Exception e) {
                    XmlUtils.getLogger(logTag).warn("Could not clear log file.");
                }

                // ML_SILENT suppresses only the success dialog; the failure branch below shows its
                // dialog in every mode.
                if (this.mode != LogSendMode.ML_SILENT) {
                    showResultDialog(this.activity, true);
                }
            } catch (Exception e) {
                XmlUtils.getLogger(logTag).error("log sending failed: " + NetUtils.getStackTraceString(e));
                // Only HTTP(S) connections can be disconnected, and the https URL yields one.
                if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();

                showResultDialog(this.activity, false);
            }
        }

        /**
         * Show result dialog.
         * @param activity activity
         * @param success if true - "everything ok", otherwise - "uh oh"
         */
        private static void showResultDialog(final Activity activity, final boolean success) {

            final Context context = activity;

            // The dialog has to be built on the UI thread, because run() executes on the sender
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(success ? R.string.ztv_AppLogSent : R.string.ztv_SendLogFail);
                        builder.setMessage(success ? R.string.ztv_ThankYouCoop : R.string.ztv_TryAgainLater);
                        builder.setNeutralButton(R.string.ztv_ok, new ClickDebounce.DialogClickDebounce() {
                            @Override
                            public final void onDebouncedDialogClick(DialogInterface dialog) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } catch (Throwable t) {
                        Resources res = context.getResources();
                        String message = res.getString(success ? R.string.ztv_AppLogSent : R.string.ztv_SendLogFail);
                        message += "\n\n" + res.getString(success ? R.string.ztv_ThankYouCoop : R.string.ztv_TryAgainLater);
                        Toast.makeText(context,
                                message,
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        /**
         * Copies one log file into the stream line by line, under a section header that tells the
         * service log from the main log by its path. Errors are logged and the file is skipped, so
         * the upload still goes on.
         */
        private static void appendMicroLog(DeflaterOutputStream stream, String logName) {
            FileInputStream fstream = null;
            try {

                File logFile = new File(logName);
                long size = logFile.length();
                XmlUtils.getLogger(logTag).info("MicroLog lenght: " + logFile.length() + " bytes");

                fstream = new FileInputStream(logFile);
                BufferedInputStream bus = new BufferedInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(bus));
                String strLine;

                // Large logs are trimmed from the front: a 300000-byte file skips 50000
                // characters, keeping roughly the last 250000. The first kept line may therefore
                // begin partway through a line.
                if (size > 250000) {
                    br.skip(size - 250000);
                    XmlUtils.getLogger(logTag).info("Log too long. Sending last 250000 bytes.");
                } else {
                    XmlUtils.getLogger(logTag).info("Sending full log.");
                }

                if (logName.equals(serviceLogFilePath)) {
                    stream.write("\n===== MicroLog SERVICES =====\n".getBytes());
                } else {
                stream.write("\n===== MicroLog =====\n".getBytes());
                }

                int lines = 0;
                //Read File Line By Line
                while ((strLine = br.readLine()) != null) {
                    // Each line gets a newline added back, because readLine strips line endings.
                    stream.write((strLine + "\n").getBytes());
                    stream.flush();
                    lines++;
                }

                XmlUtils.getLogger(logTag).info("MicroLog lines: " + lines);
                bus.close();
            } catch (Exception e) {
                XmlUtils.getLogger(logTag).warn("Appending microlog failed.");
                try {
                    if (fstream != null) fstream.close();
                } catch (Exception e2) { }
            }

        }
    }

    /**
     * Returns at once; the upload and all file I/O run on the new thread.
     */
    public static void sendLog(final String messageToSend, final Activity activity, LogSendMode mode) {

        new LogSenderThread(messageToSend, activity, mode).start();
    }

    public static void logWarning(Logger logger, Throwable throwable) {
        // Logs the full stack trace as text at WARN level, not the throwable object.
        logger.log(LogLevel.WARN, NetUtils.getStackTraceString(throwable));
    }

    /**
     * The two file names match the ones init turns into logFilePath and serviceLogFilePath, so
     * these are the files the sender uploads. Append mode keeps earlier entries across runs, and
     * the root level INFO drops anything below it.
     */
    public static void configureLogger(boolean mainThread) {

        PatternFormatter signLayout = new PatternFormatter();
        signLayout.setPattern("%d{ISO8601} %P %c - %m %T");

        LoggerRepository.INSTANCE.getRootLogger().setLevel(LogLevel.INFO);
        FileAppender fileAppender = new FileAppender(NetUtils.baseDir);
        fileAppender.fileName = mainThread ? "ZappoTV.log" : "ZappoTVServ.log";
        fileAppender.append = true;
        fileAppender.setFormatter(signLayout);
        Logger.addAppender(fileAppender);
    }
}
