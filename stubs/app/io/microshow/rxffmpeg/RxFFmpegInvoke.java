// Stand-in for the RxFFmpeg library: runs each command with Debian's ffmpeg in a process and calls
// the subscriber back on the main thread, with progress read from ffmpeg's "time=" against the
// input's "Duration".
package io.microshow.rxffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxFFmpegInvoke {
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+\\.\\d+)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+\\.\\d+)");
    private static RxFFmpegInvoke instance;

    public static RxFFmpegInvoke getInstance() {
        if (instance == null) {
            instance = new RxFFmpegInvoke();
        }
        return instance;
    }

    /** A command waiting for its subscriber; it runs once subscribed. */
    public static class Run {
        private final String[] command;

        Run(String[] command) {
            this.command = command;
        }

        public void subscribe(RxFFmpegSubscriber subscriber) {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                long duration = 0;
                StringBuilder line = new StringBuilder();
                String last = "";
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
                    for (int c; (c = reader.read()) != -1; ) {
                        if (c != '\r' && c != '\n') {
                            line.append((char) c);
                            continue;
                        }
                        if (line.length() == 0) {
                            continue;
                        }
                        last = line.toString();
                        line.setLength(0);
                        Matcher d = DURATION.matcher(last);
                        Matcher t = TIME.matcher(last);
                        if (duration == 0 && d.find()) {
                            duration = millis(d);
                        } else if (duration > 0 && t.find()) {
                            long time = millis(t);
                            int progress = (int) Math.min(100, time * 100 / duration);
                            main.post(() -> subscriber.onProgress(progress, time));
                        }
                    }
                    String message = line.length() > 0 ? line.toString() : last;
                    if (process.waitFor() == 0) {
                        main.post(subscriber::onFinish);
                    } else {
                        main.post(() -> subscriber.onError(message));
                    }
                } catch (IOException | InterruptedException e) {
                    main.post(() -> subscriber.onError(String.valueOf(e.getMessage())));
                }
            }, "ffmpeg").start();
        }
    }

    /**
     * Returns a plain Run where RxFFmpeg returns an RxJava Flowable; as with that Flowable, the
     * command starts only on subscribe.
     */
    public Run runCommandRxJava(String[] command) {
        return new Run(command);
    }

    /** ffmpeg's own report of the file (its "Input" part), or the error it gave. */
    public String getMediaInfo(String path) {
        try {
            Process process = new ProcessBuilder("ffmpeg", "-hide_banner", "-i", path)
                    .redirectErrorStream(true).start();
            String report = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return report.replaceAll("\\s*At least one output file must be specified\\s*$", "");
        } catch (IOException | InterruptedException e) {
            return String.valueOf(e.getMessage());
        }
    }

    private static long millis(Matcher m) {
        return (long) ((Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                + Double.parseDouble(m.group(3))) * 1000);
    }
}
