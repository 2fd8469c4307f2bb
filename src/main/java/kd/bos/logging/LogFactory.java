/*
 * Wraps a java.util.logging Logger in a Log: each message method fills the "{}" placeholders from
 * its arguments, then logs at the matching level (debug is FINE, error is SEVERE).
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers that write to java.util.logging.
 */
public class LogFactory {

	public static Log getLog(Class<?> cls) {
		return getLog(cls.getName());
	}

	public static Log getLog(String name) {
		Logger logger = Logger.getLogger(name);
		return new Log() {
			@Override
			public void info(String msg, Object... args) {
				log(Level.INFO, msg, args);
			}

			@Override
			public void error(Throwable t) {
				logger.log(Level.SEVERE, String.valueOf(t), t);
			}

			@Override
			public void warn(String msg, Object... args) {
				log(Level.WARNING, msg, args);
			}

			@Override
			public void error(String msg, Object... args) {
				log(Level.SEVERE, msg, args);
			}

			@Override
			public void debug(String msg, Object... args) {
				log(Level.FINE, msg, args);
			}

			@Override
			public boolean isDebugEnabled() {
				return logger.isLoggable(Level.FINE);
			}

			private void log(Level level, String msg, Object[] args) {
				// Skips building the text when the level is off.
				if (!logger.isLoggable(level)) {
					return;
				}
				Throwable thrown = null;
				StringBuilder text = new StringBuilder();
				int arg = 0;
				int from = 0;
				int at;
				String m = String.valueOf(msg);
				// Each "{}" takes the next argument, and placeholders left over stay as text: "a
				// {} b {}" with [1] gives "a 1 b {}".
				while ((at = m.indexOf("{}", from)) >= 0 && args != null && arg < args.length) {
					text.append(m, from, at).append(args[arg++]);
					from = at + 2;
				}
				text.append(m.substring(from));
				// The last argument is attached as the exception only if no placeholder used it:
				// ("failed {}", id, ex) prints id and attaches ex.
				if (args != null && args.length > arg && args[args.length - 1] instanceof Throwable) {
					thrown = (Throwable) args[args.length - 1];
				}
				logger.log(level, text.toString(), thrown);
			}
		};
	}
}
