package com.telnetec.obiwan.frameworks.util;

import timber.log.Timber;

/**
 * @deprecated Use: Timber.tag(CLASSNAME).LEVEL(MESSAGE)
 */
@Deprecated
public class OBLog
{
    /**
     * Shared buffer for HTTP log lines. It holds at most PttTxQueue.SIZE * 20 entries, which is 5
     * * 20 = 100 with the current SIZE, and drops the oldest when full.
     */
    static private PttTxQueue mApiMessageQueue = new PttTxQueue(PttTxQueue.SIZE * 20);

    @Deprecated
    public static void d(Class clazz, final String txt)
    {
        // Any message containing the lowercase word "password" is dropped rather than logged. The
        // match is case-sensitive, so "Password" still gets through.
        if (!containsPassword(txt))
        {
            Timber.tag(clazz.getSimpleName()).d(txt);
        }
    }

    @Deprecated
    public static void i(Class clazz, final String txt)
    {
        if (!containsPassword(txt))
            Timber.tag(clazz.getSimpleName()).i(txt);
    }

    @Deprecated
    public static void w(Class clazz, final String txt)
    {
        if (!containsPassword(txt))
            Timber.tag(clazz.getSimpleName()).w(txt);
    }

    @Deprecated
    public static void e(Class clazz, final String txt)
    {
        if (!containsPassword(txt))
            Timber.tag(clazz.getSimpleName()).e(txt);
    }

    /**
     * Add a Http message to the end of our queue.
     *
     * @param message Message to add to the end of the queue
     */
    static public void addHttpLineToQueue(final String message)
    {
        // Ignore empty lines and lines mentioning a password
        if (!message.contains("password") && !message.isEmpty())
        {
            mApiMessageQueue.add(message);
        }
    }

    /**
     * Fetches all queued Http messages and clears the queue.
     *
     * @return String of all queued messages, one tab-indented line each
     */
    static public String getHttpMessages()
    {
        String httpStatString = "";
        for(String string : mApiMessageQueue)
        {
            httpStatString += "\t" + string + "\n";
        }
        // The queue is cleared after reading, so each call returns only the lines added since the
        // previous call.
        mApiMessageQueue.clear();

        return httpStatString;
    }

    /**
     * Check line to see if the password is contained in the string
     */
    static private boolean containsPassword(final String line)
    {
       return line.contains("password");
    }
}
