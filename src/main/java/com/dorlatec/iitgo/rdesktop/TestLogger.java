/*
 * Logging hooks switched off by a constant false flag; init, close and println have empty bodies.
 */
package com.dorlatec.iitgo.rdesktop;

import java.io.PrintWriter;

final class TestLogger {

   private static final String BASE_NAME = "zeroonelog_";
   public static final boolean enabled = false;

   private static PrintWriter wr;

   public static void init() {
   }

   public static void close() {
   }

   public static void println(String str) {
   }
}
