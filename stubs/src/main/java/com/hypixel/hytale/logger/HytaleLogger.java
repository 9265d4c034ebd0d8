// Stand-in for the game server's logger: a thin layer over java.util.logging, one line per record on stdout.
package com.hypixel.hytale.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class HytaleLogger {

    static {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) {
            root.removeHandler(h);
        }
        ConsoleHandler out = new ConsoleHandler() {
            {
                setOutputStream(System.out);
            }

            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        out.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                StringBuilder sb = new StringBuilder()
                        .append('[').append(r.getLevel().getName()).append("] [")
                        .append(r.getLoggerName()).append("] ").append(r.getMessage()).append('\n');
                if (r.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(sw));
                    sb.append(sw);
                }
                return sb.toString();
            }
        });
        root.addHandler(out);
    }

    private final Logger logger;

    protected HytaleLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    @Nonnull
    public static HytaleLogger get(@Nonnull String name) {
        return new HytaleLogger(name);
    }

    @Nonnull
    public static HytaleLogger forEnclosingClass() {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        return new HytaleLogger(caller.getSimpleName());
    }

    @Nonnull
    public HytaleLogger getSubLogger(@Nonnull String name) {
        return new HytaleLogger(logger.getName() + "|" + name);
    }

    public Api atInfo() {
        return at(Level.INFO);
    }

    public Api atWarning() {
        return at(Level.WARNING);
    }

    public Api atSevere() {
        return at(Level.SEVERE);
    }

    public Api at(@Nonnull Level level) {
        return new Api(level);
    }

    /** One pending log statement. */
    public class Api {
        private final Level level;
        private Throwable cause;

        Api(Level level) {
            this.level = level;
        }

        public Api withCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public void log(String message) {
            LogRecord record = new LogRecord(level, message);
            record.setLoggerName(logger.getName());
            record.setThrown(cause);
            logger.log(record);
        }

        public void log(String format, Object... args) {
            log(String.format(format, args));
        }
    }
}
