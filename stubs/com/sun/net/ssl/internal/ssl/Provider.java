/*
 * Stand-in for Sun's old JSSE provider class, which Java 9 and later no longer ship. It takes the
 * name of the JDK's own built-in JSSE provider, "SunJSSE", so Security.addProvider leaves the
 * installed one in place and the JDK's own providers do the work.
 */
package com.sun.net.ssl.internal.ssl;

public class Provider extends java.security.Provider {

  public Provider() {
    super("SunJSSE", "17", "Stand-in for Sun's JSSE provider");
  }

}
