// Stand-in for the platform: a logger that writes to the console.
package kd.bos.logging;

import java.io.PrintStream;

/**
 * 日志：debug/info 写到标准输出，warn/error 写到标准错误。带参数的消息按 "{}" 依次替换，否则按 String.format 格式化。
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void debug(String msg, Object... args) {
        write(System.out, "DEBUG", format(msg, args), null);
    }

    public void info(String msg) {
        write(System.out, "INFO", msg, null);
    }

    public void info(String msg, Throwable e) {
        write(System.out, "INFO", msg, e);
    }

    public void warn(String msg) {
        write(System.err, "WARN", msg, null);
    }

    public void warn(Throwable e) {
        write(System.err, "WARN", String.valueOf(e.getMessage()), e);
    }

    public void error(Throwable e) {
        write(System.err, "ERROR", String.valueOf(e.getMessage()), e);
    }

    public void error(String msg, Throwable e) {
        write(System.err, "ERROR", msg, e);
    }

    private static String format(String msg, Object[] args) {
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        if (!msg.contains("{}")) {
            return String.format(msg, args);
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(msg, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }

    private void write(PrintStream out, String level, String msg, Throwable e) {
        synchronized (out) {
            out.println(level + " " + name + " - " + msg);
            if (e != null) {
                e.printStackTrace(out);
            }
        }
    }
}
