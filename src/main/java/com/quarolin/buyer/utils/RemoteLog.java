/*
 * Writes each debug message to Crashlytics, to a text file in the app's private files directory
 * named after the package, and to logcat, and can upload that file. d(String, String) is the entry
 * point, and d(String, Throwable) turns a stack trace into text and passes it on. appendLog
 * deletes the whole file once it grows past 2 MB and then starts a new one. sendLog reads the same
 * file on a new thread and POSTs it as multipart form data, along with device info fields.
 */
package com.quarolin.buyer.utils;

import android.content.Context;
import android.util.Log;

import com.quarolin.buyer.App;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.msebera.android.httpclient.NameValuePair;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class RemoteLog {
  private final static String TAG = "RemoteLog";

  /**
   * 2097152 bytes. The size is checked before each append, so the file can pass this by one line
   * before it is deleted.
   */
  private static final long MAX_LOG_FILE_LENGTH = 1024 * 1024 * 2; // 2MB

  private static final String DATE_TIME_STAMP_HIRES_FORMAT = "yyyy-MM-dd HH:mm:ss";


  private static String calToStr(Calendar cal, String format) {
    // A new formatter per call avoids sharing a SimpleDateFormat across threads. It uses the
    // default locale and time zone.
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    return sdf.format(cal.getTime());
  }

  private static String calToDateTimeHiresStr(Calendar cal) {
    return calToStr(cal, DATE_TIME_STAMP_HIRES_FORMAT);
  }

  private static String getTimeStampString() {
    Calendar cal = Calendar.getInstance();
    return calToDateTimeHiresStr(cal);
  }

  private static String getAppNameFileName(Context context) {
    String appName = getAppName(context);
    // Any character other than a letter, digit, dot or hyphen becomes an underscore, so "my app"
    // gives "my_app.txt".
    return appName.replaceAll("[^a-zA-Z0-9.-]", "_") + ".txt";

  }

  private static String getAppName(Context context) {
    return context.getPackageName();
  }

  private static boolean deleteLog(Context context) {
    File absPath = context.getFilesDir();
    File logFile = new File(absPath, getAppNameFileName(context));
    if (logFile.isFile()) {
      return logFile.delete();
    }
    // Reports true when there was no file to delete. appendLog ignores the result.
    return true;
  }

  /**
   * Each call opens, appends one line "yyyy-MM-dd HH:mm:ss message" and closes the file.
   */
  private static void appendLog(Context context, String message) {
    File absPath = context.getFilesDir();
    File logFile = new File(absPath, getAppNameFileName(context));
    String timeStamp = getTimeStampString();

    if (logFile.exists()) {
      long length = logFile.length();

      if (length > MAX_LOG_FILE_LENGTH) {
        // The whole history is dropped, not trimmed. The next block starts a new file.
        deleteLog(context);
      }
    }

    if (!logFile.exists()) {
      try {
        logFile.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    try {
      // Append mode keeps earlier lines. FileWriter creates the file itself, so a failed
      // createNewFile above does not stop the write.
      BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
      buf.append(timeStamp + " ");
      buf.append(message);
      buf.newLine();
      buf.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns at once, and the outcome is only logged. When no log file exists yet, opening it
   * throws, and the request is abandoned before the body is finished.
   */
  public static void sendLog() {
    final Context context = App.getInstance();
    new Thread(new Runnable() {
      public void run() {
        try {
          String newLine = "\r\n";
          // Every part is followed by a "--*****" line, and the body ends with "--*****--".
          String boundary = "*****";
          String twoHyphens = "--";

          URL url = new URL(App.serverUrl("https://logs.example/api/service.php"));
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();

          connection.setRequestMethod("POST");
          connection.setDoInput(true);
          connection.setDoOutput(true);
          connection.setUseCaches(false);

          connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

          DataOutputStream output = new DataOutputStream(connection.getOutputStream());

          output.writeBytes(twoHyphens + boundary + newLine);


          List<NameValuePair> infoList = DeviceInfo.getInfoAsList(context);

          for (NameValuePair param : infoList) {
            String name = param.getName();
            String value = param.getValue();

            // A null device-info value is sent as an empty field.
            if(value == null) {
              value = "";
            }

            // writeBytes keeps only the low byte of each char, so non-ASCII names or values lose
            // their high bits.
            output.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + newLine);
            output.writeBytes(newLine);
            output.writeBytes(value);
            output.writeBytes(newLine);
            output.writeBytes(twoHyphens + boundary + newLine);
          }

          // log file part headers
          output.writeBytes("Content-Disposition: form-data; name=\"log." + getAppName(context) +
                  "\"; filename=\"" +
                  getAppNameFileName(context) + "\"" + newLine);
          output.writeBytes(newLine);

          // send file data
          int bufferSize = 1024 * 1024;
          File absPath = context.getFilesDir();
          File logFile = new File(absPath, getAppNameFileName(context));

          FileInputStream fileInputStream = new FileInputStream(logFile);
          // The file is read in chunks sized by available() and capped at 1 MB.
          int bytesAvailable = fileInputStream.available();
          int bufferRead = Math.min(bytesAvailable, bufferSize);

          byte[] buffer = new byte[bufferRead];
          int bytesRead = fileInputStream.read(buffer, 0, bufferRead);

          while (bytesRead > 0) {
            output.write(buffer, 0, bufferRead);
            bytesAvailable = fileInputStream.available();
            bufferRead = Math.min(bytesAvailable, bufferSize);
            bytesRead = fileInputStream.read(buffer, 0, bufferRead);
          }
          fileInputStream.close();

          output.writeBytes(newLine);
          output.writeBytes(twoHyphens + boundary + twoHyphens + newLine);
          output.close();

          // ensures there are some response code from the server, otherwise - no data will be send
          connection.getResponseCode();
          // getResponseCode just above is what makes the request actually go out before the
          // disconnect.
          connection.disconnect();

        } catch (IOException ex) {
          ex.printStackTrace();
          // Upload failures go back into the same log file that was being sent.
          RemoteLog.d(TAG, ex);
        }
      }
    }).start();
  }

  public static void d(String tag, String message) {
    // One try covers all three sinks in order, so if Crashlytics throws, the file and logcat
    // writes are skipped. Exceptions are never passed to the caller.
    try {
      FirebaseCrashlytics.getInstance().log(tag + ": " + message);
      appendLog(App.getInstance().getApplicationContext(), tag + ": " + message);
      Log.d(tag, message);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void d(String tag, Throwable e) {
    // Only the frames are logged, one per line, without the exception's type, message or cause.
    StringBuilder eTrace = new StringBuilder();
    StackTraceElement[] stackTrace = e.getStackTrace();
    for (StackTraceElement frame : stackTrace) {
      eTrace.append(frame.toString());
      eTrace.append("\n");
    }
    d(tag, eTrace.toString());
  }
}
