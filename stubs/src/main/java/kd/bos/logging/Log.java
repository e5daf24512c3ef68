// Stand-in for the Kingdee Cosmic platform: a logger; one line per message on stderr.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        write("INFO", message);
    }

    public void debug(String message) {
        write("DEBUG", message);
    }

    /** {@code {}} placeholders are replaced by the arguments in order. */
    public void debug(String format, Object... args) {
        StringBuilder s = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) break;
            s.append(format, from, at).append(arg);
            from = at + 2;
        }
        write("DEBUG", s.append(format.substring(from)).toString());
    }

    public void error(String message) {
        write("ERROR", message);
    }

    public void error(String message, Throwable e) {
        write("ERROR", message + " " + e);
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e));
    }

    private void write(String level, String message) {
        System.err.println(level + " " + name + " - " + message);
    }
}
