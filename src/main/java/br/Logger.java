/*
 * Buffers log messages in memory only after init(true), though log always echoes them to standard
 * output. LOG is a shared table where other code stores named values, such as the paint timings.
 */
package br;

import java.util.Hashtable;

public class Logger {
    private static StringBuffer sb = null;
    static boolean active = false;
    public static Hashtable LOG = new Hashtable();
    
    public static void init(boolean active){
        Logger.active = active;
        if (Logger.active) sb = new StringBuffer();
        else sb = null;
    }

    public static boolean isActive(){
        return active;
    }
    
    public static void log(String message){
        System.out.println("Log: " + message);
        // When active, the buffer created by init must exist before this is called.
        if (active) sb.append(message).append('\n');
    }
    
    public static String getMessages(){
        return active?sb.toString():"";
    }
}
