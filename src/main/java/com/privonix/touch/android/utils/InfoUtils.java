/*
 * Diagnostic helpers that write to the Android log or to a file. They report the digest of the
 * app's signing certificate, dump a database table or an FCM message, render maps and the current
 * login identifiers, print heap figures from a background thread, and dump an object's public
 * fields by reflection. ErrorLogger, when set as an uncaught exception handler, formats the stack
 * trace, appends it through FileLog to a file in the app's external files folder, and exits the
 * process. FileLog runs its appends and deletion under one class-level lock.
 */
package com.privonix.touch.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.firebase.messaging.RemoteMessage;
import com.privonix.touch.android.App;
import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.api.volo.apimodels.LoginRequest;
import com.privonix.touch.android.api.volo.apimodels.LoginResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InfoUtils
{
    /**Logs the applications SHA1 code in base64 form*/
    public static void logSHA1InBase64(Context context, String tag)
    {
        byte[] sha1 = getAppSHA1(context);
        Log.d(tag, "App hash key: " + Base64.encodeToString(sha1, 0));
    }

    /**Retrieves the byte representation of the application SHA1 certificate*/
    public static byte[] getAppSHA1(Context context)
    {
        try
        {
            String packageName = context.getPackageName();
            // GET_SIGNATURES asks the package manager to fill info.signatures, which are read just
            // below.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            Signature[] signatures = info.signatures;
            if (signatures.length > 0)
            {
                // Only the first signature is hashed; "SHA" is the standard Java name for SHA-1,
                // giving a 20-byte digest.
                Signature signature = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                byte[] digest = md.digest();
                return digest;
            }
        }
        catch (Throwable t)
        {
            // A missing package or digest algorithm is rethrown as an Error wrapping the cause
            // instead of returning null.
            Error er = new Error(t);
            er.fillInStackTrace();
            throw er;
        }

        // Reached only when the package reports an empty signature list.
        return null;
    }

    /**Logs the SHA1 code of the application in hex form*/
    @SuppressWarnings("ALL")
    public static void logSHA1InHex(Context context, String tag)
    {
        byte[] sha1 = getAppSHA1(context);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sha1.length; i++)
        {
            // The & 0xFF mask turns the signed byte into 0..255, so a byte of -1 prints as FF
            // rather than FFFFFFFF.
            sb.append(Integer.toHexString(sha1[i] & 0xFF).toUpperCase());
            if (i < sha1.length - 1)
            {
                // Separators go between bytes only, giving a form like AB:CD:EF with no trailing
                // colon.
                sb.append(':');
            }
        }

        Log.d(tag, "SHA1 = " + sb.toString());
    }


    /*------------------------------------ READABLE FORMAT TO SHOW DATABASE CONTENT-----------------------*/
    @SuppressWarnings("ALL")
    public static void showDbTableContent(SQLiteDatabase database, String tableName, String tag)
    {
        Cursor cursor = database.query(tableName, null, null, null, null, null, null);
        StringBuilder builder = new StringBuilder();

        String[] columnNames = new String[cursor.getColumnCount()];
        for (int i = 0; i < cursor.getColumnCount(); i++)
        {
            // One right-aligned 15-character field per column; with three columns the format
            // becomes %15s%15s%15s and is reused for the header and every row.
            builder.append("%15s");
            columnNames[i] = cursor.getColumnName(i);
        }
        // The names array is passed as the varargs of String.format, one argument per %15s.
        Log.d(tag, String.format(Locale.US, builder.toString(), columnNames));
        Log.d(tag, "----------------------------------------------------------------------------------------------");

        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop body
        // does not run.
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            String[] row = new String[cursor.getColumnCount()];
            for (int i = 0; i < cursor.getColumnCount(); i++)
            {
                switch (cursor.getType(i))
                {
                    case Cursor.FIELD_TYPE_NULL:
                        row[i] = "null";
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        row[i] = String.valueOf(cursor.getInt(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row[i] = String.valueOf(cursor.getFloat(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        row[i] = cursor.getString(i);
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        // Blob contents are not printed; the cell shows a fixed mask instead.
                        row[i] = "******";
                        break;
                    default:
                        row[i] = "\\/";
                        break;
                }
            }
            Log.d(tag, String.format(Locale.US, builder.toString(), row));

            cursor.moveToNext();
        }
        cursor.close();
        Log.d(tag, "----------------------------------------------------------------------------------------------");
    }


    public static void logFcmMessageContent(String tag, RemoteMessage message)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("=========================\n");
        sb.append("NOTIFICATION:\n");

        // getNotification is null for data-only messages, which then print the No notification
        // line.
        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null)
        {
            sb.append("Body --> " + notification.getBody() + "\n");
            sb.append("BodyLocalizationKey --> " + notification.getBodyLocalizationKey() + "\n");
            sb.append("ChannelId --> " + notification.getChannelId() + "\n");
            sb.append("ClickAction --> " + notification.getClickAction() + "\n");
            sb.append("Color --> " + notification.getColor() + "\n");
            sb.append("Icon --> " + notification.getIcon() + "\n");
            sb.append("Sound --> " + notification.getSound() + "\n");
            sb.append("Tag --> " + notification.getTag() + "\n");
            sb.append("Title --> " + notification.getTitle() + "\n");
            sb.append("TitleLocalizationKey --> " + notification.getTitleLocalizationKey() + "\n");
            sb.append("ImageUrl --> " + notification.getImageUrl() + "\n");
            sb.append("Link --> " + notification.getLink() + "\n");
        }
        else
        {
            sb.append("No notification\n");
        }

        sb.append("DATA:\n");
        // The raw Map is passed to logMap, which prints each entry between separator lines.
        Map data = message.getData();
        if (data != null)
            logMap(sb, data);
        else
            sb.append("No Data");

        sb.append("\n===================================");

        Log.d(tag, sb.toString());
    }

    public static void logMap(StringBuilder sb, Map map)
    {
        sb.append("________________________\n");
        for (Object key : map.keySet())
        {
            Object value = map.get(key);
            // Each entry becomes one line such as key --> value.
            sb.append(key.toString() + " --> " + value.toString() + "\n");
        }
        sb.append("------------------------");
    }

    public static void logMap(String tag, Map map)
    {
        StringBuilder sb = new StringBuilder();
        // Delegates to the builder overload so both produce the same separator lines.
        InfoUtils.logMap(sb, map);
        Log.d(tag, sb.toString());
    }

    /**
     * Builds a string from the user name of the login request and the record id of the login data,
     * for those of them that are present.
     * @return the concatenation of the available login data */
    public static String getUserLogString()
    {
        GlobalData globalData = GlobalData.getInstance();
        LoginRequest loginRequest = globalData.getLoginRequest();

        StringBuilder logSb = new StringBuilder();
        if (loginRequest != null)
            logSb.append(loginRequest.username + " --> ");
        LoginResult loginData = globalData.getLoginData();
        if (loginData != null)
            logSb.append("" + loginData.recordID);

        return logSb.toString();
    }


    /**
     * Shows into the logs the state of the memory. The information is used to check for memory leaks
     * and availability of large allocated blocks in the heap
     */
    public static class MemoryLogger
    {
        public static void start(int seconds, String tag)
        {
            // Each call starts another thread that loops without end, so calling twice gives two
            // interleaved log streams.
            Runnable observer = new PeriodicLogger(seconds, tag);
            Thread thread = new Thread(observer);
            thread.start();
        }

        @SuppressWarnings("ALL")
        private static class PeriodicLogger implements Runnable
        {
            private final int interval;
            private final String tag;

            PeriodicLogger(int intervalSeconds, String tag)
            {
                // Seconds are converted to the milliseconds Thread.sleep expects; 5 gives 5000.
                this.interval = intervalSeconds * 1000;
                this.tag = tag;
            }

            @Override
            public void run()
            {
                while (true)
                {
                    Runtime runtime = Runtime.getRuntime();
                    long freeMemory = runtime.freeMemory();
                    // Allocated is the part of the heap the runtime has claimed that is in use:
                    // totalMemory minus freeMemory. maxMemory is the ceiling the heap may grow to.
                    long allocatedMemory = runtime.totalMemory() - freeMemory;
                    long maxMemory = runtime.maxMemory();

                    // Each figure is bytes divided by 1024 twice, so 3,145,728 free bytes print as
                    // 3.000 MB.
                    String freeStr = String.format("Memory:  Free -> %.3f MB,   Allocated -> %.3f MB,    Max -> %.3f MB",
                            freeMemory / 1024.0 / 1024,
                            allocatedMemory / 1024.0 / 1024,
                            maxMemory / 1024.0 / 1024);
                    Log.d(tag, freeStr);

                    try
                    {
                        Thread.sleep(interval);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt ends the loop by throwing an Error out of run, which
                        // terminates this thread.
                        throw new Error(e);
                    }
                }
            }
        }
    }

    /*
    * Represents an object that contains handling for the unhandled exceptions within the app.
    * The handler shuts down the app and logs the error to a file in order to be checked later
    * */
    public static class ErrorLogger implements Thread.UncaughtExceptionHandler
    {
        /**
         * {@inheritDoc}
         * Shuts down the app and logs the error into a file
         */
        @Override
        public void uncaughtException(Thread t, Throwable e)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            // The stack trace is printed into an in-memory buffer and then turned into a string,
            // so it can be written to the log file.
            e.printStackTrace(ps);
            String error = new String(baos.toByteArray());
            ps.close();
            Utils.closeStream(baos);

            //log the error to the log file
            NewLineStringBuilder logBuilder = new NewLineStringBuilder();
            logBuilder.append("======Error=====");
            logBuilder.append("Thread: " + t.getName());
            logBuilder.append(e.getMessage());
            logBuilder.append(error);
            logBuilder.append("=========end error==========");

            // The log is written before the exit below, so the file holds the error when the
            // process ends.
            FileLog.log(logBuilder.toString());

            // The process ends with status 0 right after the error is saved.
            System.exit(0);
        }
    }




    public static class FileLog
    {
        private static final String FILE_NAME = "volo_logs.txt";
        /**
         * SimpleDateFormat keeps mutable state, so this shared instance is only used inside the
         * lock in log.
         */
        private static SimpleDateFormat logDateFormat = new SimpleDateFormat("MMMM dd  HH:mm ss");

        public static void log(String log)
        {
            // The class-level lock keeps concurrent appends from interleaving and keeps
            // deleteLogFile from removing the file mid-write.
            synchronized (FileLog.class)
            {
                Context context = App.getContext();
                File folder = context.getExternalFilesDir(null);
                // mkdirs creates the external files folder when it does not exist yet.
                folder.mkdirs();
                File file = new File(folder, FILE_NAME);

                try
                {
                    String logDate = logDateFormat.format(new Date());
                    // The true flag opens the file in append mode, so each call adds one dated
                    // line after the earlier entries.
                    FileOutputStream fos = new FileOutputStream(file, true);
                    String completeLog = logDate + "  " + log + "\n";
                    fos.write(completeLog.getBytes("UTF-8"));
                    fos.close();
                }
                catch (IOException e)
                {
                    Error er = new Error(e);
                    er.fillInStackTrace();
                    throw er;
                }
            }
        }

        public static void deleteLogFile()
        {
            synchronized (FileLog.class)
            {
                Context context = App.getContext();
                File folder = context.getExternalFilesDir(null);
                File file = new File(folder, FILE_NAME);
                if (file.exists())
                {
                    file.delete();
                }
            }
        }
    }


    public static class ModelClass
    {
        /**
         * Logs the content of the given objects, recursively and based on their reflected fields
         * @param modelObject the object to be shown into the log
         * @param tag the tag that is used for the Log.d function
         */
        public static void logModelObjectInfo(Object modelObject, String tag)
        {
            logModelObjectInfo(modelObject, tag, 0);
        }

        /**
         * Turns simple values into strings so the caller prints them inline: numbers, strings,
         * booleans and dates through toString, and a SparseIntArray as key-->value pairs, e.g.
         * 1-->5; 2-->7; . Any other non-null value is returned as the object itself and the caller
         * recurses into it.
         */
        private static Object getValue(Field field, Object modelObject)
        {
            try
            {
                Object fieldValue = field.get(modelObject);
                if (fieldValue == null)
                    return null;

                if (fieldValue instanceof Number || fieldValue instanceof String ||
                        fieldValue instanceof Boolean || fieldValue instanceof Date)
                {
                    return fieldValue.toString();
                }
                else if (fieldValue instanceof SparseIntArray)
                {
                    SparseIntArray sia = (SparseIntArray)fieldValue;
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0, len = sia.size(); i < len; i++)
                    {
                        int key = sia.keyAt(i);
                        int value = sia.get(key);

                        sb.append(key + "-->" + value + "; ");
                    }

                    return sb.toString();
                }

                return fieldValue;
            }
            catch (IllegalAccessException e)
            {
                // An access failure is rethrown as an Error wrapping the cause.
                Error er = new Error(e);
                er.fillInStackTrace();
                throw er;
            }
        }

        private static final int INDENT_INCREMENTER = 2;

        private static List<Field> getFields(Class type)
        {
            // Class.getFields returns only public fields, including inherited ones, so private
            // state of the object is never logged.
            Field[] fieldsA = type.getFields();
            List<Field> result = new ArrayList<>();
            if (fieldsA != null)
                result.addAll(Arrays.asList(fieldsA));

            return result;
        }

        private static String getLogIndentSpace(int indentValue)
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < indentValue; i++)
            {
                sb.append(' ');
            }

            return sb.toString();
        }

        /**
         * Strings and numbers at this level print as a single indented line; any other object
         * prints its public instance fields one per line, with lists and nested objects logged
         * recursively two spaces deeper.
         */
        private static void logModelObjectInfo(Object modelObject, String tag, int indentValue)
        {
            String indent = getLogIndentSpace(indentValue);

            if (modelObject == null)
            {
                Log.d(tag, indent + "NULL");
            }
            else if (modelObject instanceof String || modelObject instanceof Number)
            {
                Log.d(tag, indent + modelObject.toString());
            }
            else
            {
                List<Field> fields = getFields(modelObject.getClass());
                for (Field field : fields)
                {
                    // Static fields belong to the class, not to this object, so they are skipped.
                    if (Modifier.isStatic(field.getModifiers()))
                        continue;
                    Object value = getValue(field, modelObject);
                    // After getValue, numbers, booleans, dates and SparseIntArrays arrive here as
                    // strings, so all of them print as name :: value.
                    if (value == null || value instanceof String)
                    {
                        Log.d(tag, indent + field.getName() + " :: " + value);
                    }
                    else if (value instanceof List)
                    {
                        Log.d(tag, indent + field.getName() + " =====");
                        List collection = (List)value;
                        for (Object collectionItem : collection)
                        {
                            logModelObjectInfo(collectionItem, tag, indentValue + INDENT_INCREMENTER);
                            // A separator line at the parent's indent follows each list item, e.g.
                            // items ===== then each item two spaces deeper then the plus line.
                            Log.d(tag, indent + " ++++++++++++++++++++++");
                        }
                    }
                    else
                    {
                        Log.d(tag, indent + field.getName() + " : ");
                        logModelObjectInfo(value, tag, indentValue + INDENT_INCREMENTER);
                    }
                }
                // Closing line marking the end of this object's fields.
                Log.d(tag, indent + "------------------------------------------");
            }
        }
    }
}
