/*
 * Sends named log messages through SLF4J loggers backed by Logback. Each logger name is a device
 * prefix built from manufacturer and product, followed by the caller's short name. initFileLogger
 * optionally attaches a file appender and stores the logger in a shared cache. The level methods
 * add the same prefix, look the name up in that cache, and fall back to a factory logger that they
 * then cache. Callers therefore pass the short name, such as GPS_NMEA_LOG, to both kinds of call.
 */
package com.dorritec.polnav.mobile.util;

import android.os.Build;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

public class AppLogger {
   public static final String INITIAL_LOG = "InitialLog";
   public static final String GPS_LOCATION_LOG = "GpsLocationLog";
   public static final String GPS_NMEA_LOG = "GpsNmeaLog";
   public static final String APPLINK_GPS_LOG = "ApplinkGpsLog";
   private static final Map<String, org.slf4j.Logger> loggers = new ConcurrentHashMap<>();
   /**
    * Computed once per process; manufacturer M and product P with name GpsNmeaLog give the logger
    * name "M-P-GpsNmeaLog".
    */
   private static final String loggerPrefix = Build.MANUFACTURER + "-" + Build.PRODUCT + "-";

   // Registers a logger; output goes to the given file only if that file already exists.
   public static void initFileLogger(String filePath, String name) {
      File file = new File(filePath);
      String loggerName = loggerPrefix + name;
      Logger logger = (Logger)LoggerFactory.getLogger(loggerName);
      if (file.exists()) {
         // Without the file, no appender is added and the level is left alone, so messages follow
         // whatever Logback configuration already applies to this name.
         LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();
         FileAppender<ILoggingEvent> appender = new FileAppender<>();
         appender.setContext(context);
         appender.setFile(filePath);
         PatternLayoutEncoder encoder = new PatternLayoutEncoder();
         encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
         encoder.setContext(context);
         // The encoder and appender each get the context and are started before the appender is
         // attached, since Logback components write only after they are started.
         encoder.start();
         appender.setEncoder(encoder);
         appender.start();
         // TRACE lets trace2 messages, the lowest level used here, reach the file.
         logger.setLevel(Level.TRACE);
         logger.addAppender(appender);
      }

      // Cached even when no file was attached, so later level calls reuse this logger.
      loggers.put(loggerName, logger);
   }

   public static void debug2(String name, String message) {
      getLogger(loggerPrefix + name).debug(message);
   }

   public static void error2(String name, String message) {
      getLogger(loggerPrefix + name).error(message);
   }

   /**
    * Expects the already prefixed name; on a cache miss it asks LoggerFactory and stores the
    * result, so later calls skip the factory.
    */
   private static org.slf4j.Logger getLogger(String loggerName) {
      Map<String, org.slf4j.Logger> cache = loggers;
      org.slf4j.Logger cached = cache.get(loggerName);
      org.slf4j.Logger logger = cached;
      if (cached == null) {
         logger = LoggerFactory.getLogger(loggerName);
         cache.put(loggerName, logger);
      }

      return logger;
   }

   public static void info2(String name, String message) {
      getLogger(loggerPrefix + name).info(message);
   }

   public static void trace2(String name, String message) {
      getLogger(loggerPrefix + name).trace(message);
   }

   /** General log line (the GPS listeners' and the session's name for debug2). */
   public static void log(String name, String message) {
      debug2(name, message);
   }

   public static void debug(String name, String message) {
      debug2(name, message);
   }

   public static void warn(String name, String message) {
      getLogger(loggerPrefix + name).warn(message);
   }

   public static void write(String name, String message) {
      info2(name, message);
   }
}
