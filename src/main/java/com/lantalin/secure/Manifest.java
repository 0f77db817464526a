/*
 * Holds the app's custom push-message permission name as a compile-time constant.
 */
package com.lantalin.secure;

public final class Manifest { 
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.lantalin.secure.permission.JPUSH_MESSAGE";
  }
}
