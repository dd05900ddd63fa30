/*
 * Holds one process-wide cookie store in a static field that any code can read or replace.
 */
package net.obdefen.util.network;

import cz.msebera.android.httpclient.client.CookieStore;

import java.io.Serializable;

public class SerializableCookieStore implements Serializable{
    private static final long serialVersionUID = 1L;
    public static CookieStore cookieStore;
}
