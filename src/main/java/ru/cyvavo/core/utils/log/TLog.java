/*
 * Provides a static logging front end. The methods i, d, w and e filter by level, turn their
 * arguments into one message string and pass it to each registered ILoggerTarget. Targets are
 * added to and removed from a shared static list; until one is added, nothing is logged. A level
 * and time prefix is added for a target only when both the global withTime flag and that target's
 * own flag are set.
 */
package ru.cyvavo.core.utils.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TLog {
  /**
   * Created lazily by the first addTarget call and null until then.
   */
  private static ArrayList<ILoggerTarget> targets;

  public static void addTarget(ILoggerTarget value) {
    if (targets == null) {
      targets = new ArrayList<ILoggerTarget>();
    }
    targets.add(value);
  }

  public static void removeTarget(ILoggerTarget value) {
    if (targets != null) {
      targets.remove(value);
    }
  }

  public static ArrayList<ILoggerTarget> getTargets() {
    return targets;
  }

  
  private static Boolean active = true;
  public static Boolean withTime = true;

  private static final String TAB_CHAR = "\t";

  public static int OBJECT_FIELDS_CNT = 1000;

  /**
   * Minimum level passed on; the Log constants rise from VERBOSE to ERROR, so DEBUG lets all four
   * wrappers through, while WARN would pass only w and e.
   */
  public static int level = Log.DEBUG;

  /**
   * Simple class names whose values are printed as text; any other argument is printed as its type
   * name in angle brackets.
   */
  private static final List<String> simpleTypes = Arrays.asList(new String[] { "Integer", "Byte", "Short", "Long",
    "Boolean", "null", "XML", "void", "Double", "Char", "Float", "String" });

  /**
   * SimpleDateFormat is not thread-safe, which is why its only user, getLogTimeSting, is
   * synchronized.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM HH:mm:ss.SSS", Locale.ROOT);

  public static void i(Object... args) {
    if (TLog.level <= Log.INFO)
      TLog.messageOut(argsToMsg(args), Log.INFO);
  }

  public static void d(Object... args) {
    if (TLog.level <= Log.DEBUG)
      TLog.messageOut(argsToMsg(args), Log.DEBUG);
  }

  public static void e(Object... args) {
    if (TLog.level <= Log.ERROR)
      TLog.messageOut(argsToMsg(args), Log.ERROR);
  }

  public static void w(Object... args) {
    if (TLog.level <= Log.WARN)
      TLog.messageOut(argsToMsg(args), Log.WARN);
  }

  private static String argsToMsg(Object[] arr) {
    String msg = "";
    if (arr.length > 0) {
      for (int i = 0; i < arr.length; i++) {
        // For example, d(ExceptionRegistrator.class, "hi", 5, null) gives "<ExceptionRegistrator>
        // hi 5 null ". A Class argument reports its own simple name, String, Integer and null
        // count as simple, and every part is followed by a space.
        msg +=
          (isSimple(arr[i]) ? arr[i] : "<" + getType(arr[i]) + ">")
          + " ";
      }
    }

    return msg;
  }

  private static boolean isSimple(Object o) {
    String _type = getType(o);
    return (simpleTypes.indexOf(_type) >= 0);
  }

  private static String getType(Object o) {
    String type = "null";
    if (o != null) {
      try {
        if (o instanceof Class) {
          type = ((Class<?>) o).getSimpleName();
        } else if (o.getClass().isAnonymousClass()) {
          String[] tmp = o.getClass().getName().split("\\.");
          if (tmp.length > 0) {
            type = tmp[tmp.length - 1];
          }
        } else {
          type = o.getClass().getSimpleName();
        }
      } catch (Error e) {
      }
    }
    return type;
  }

  private static void messageOut(String message, int level) {
    // Returns early when no target has ever been added.
    if (!active || targets == null) {
      return;
    }

    // Добавление даты лога
    String logTime = null;

    if (withTime) {
      switch (level) {
      case Log.DEBUG:
        logTime = "[D] ";
        break;
      case Log.INFO:
        logTime = "[i] ";
        break;
      case Log.ERROR:
        logTime = "[E] ";
        break;
      case Log.WARN:
        logTime = "[W] ";
        break;
      }
      // Produces a prefix such as "[D] " followed by the time in dd-MM HH:mm:ss.SSS form and two
      // tabs.
      logTime += getLogTimeSting() + TAB_CHAR + TAB_CHAR;
    }    

    for (int i = 0; i < targets.size(); i++) {
      if (withTime && targets.get(i).getWithTime()) {
        targets.get(i).internalLog(logTime + message, level);
      } else {
        targets.get(i).internalLog(message, level);
      }
    }
  }

  private static synchronized String getLogTimeSting() {
    Date date = new Date();
    return dateFormat.format(date);
  }

  public static Object getStackTraceString(Throwable e) {
    String result = Log.getStackTraceString(e);
    // When the platform returns an empty trace, the cause's trace is used instead; the exception
    // message, if present, is placed on the line before it.
    if(result != null && result.isEmpty()){
      result = Log.getStackTraceString(e.getCause());
    }
    if(e.getMessage() != null && !e.getMessage().isEmpty()){
      result = e.getMessage() + "\n" + result;
    }
    return result;
  }
}
