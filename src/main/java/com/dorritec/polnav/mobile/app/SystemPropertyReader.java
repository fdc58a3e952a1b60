/*
 * Reads Android system properties by reflection on android.os.SystemProperties. A lazily created
 * single instance looks the class up once. getBooleanProperty then calls that class's getBoolean
 * method, and returns the caller's default whenever the class or the call is unavailable.
 */
package com.dorritec.polnav.mobile.app;

import java.lang.reflect.Method;

public class SystemPropertyReader
{
 private static final String SYSTEM_PROPERTIES_CLASS_NAME = "android.os.SystemProperties";
 public static final String HW_PROPERTY_KEY = "persist.sys.ui.hw";
 private static SystemPropertyReader instance;
 private Class systemPropertiesClass;

 /**
  * If the lookup fails, the field stays null and every later read returns its default.
  */
 private SystemPropertyReader()
 {
  this.systemPropertiesClass = null;
  try
  {
   this.systemPropertiesClass = Class.forName("android.os.SystemProperties");
  }
  catch (ClassNotFoundException e)
  {
  }
 }

 public static SystemPropertyReader getInstance()
 {
  if (instance == null)
   instance = new SystemPropertyReader();
  return instance;
 }

 public Boolean getBooleanProperty(String key, boolean defaultValue)
 {
  if (this.systemPropertiesClass != null) {
   try
   {
    Method method = this.systemPropertiesClass.getMethod("getBoolean", new Class[] { String.class, Boolean.TYPE });
    // Any exception from the lookup or the call is swallowed, so defaultValue keeps the caller's
    // value.
    defaultValue = ((Boolean)method.invoke(this.systemPropertiesClass, new Object[] { key, Boolean.valueOf(defaultValue) })).booleanValue();
   }
   catch (Exception e)
   {
   }
  }
  return Boolean.valueOf(defaultValue);
 }
}
