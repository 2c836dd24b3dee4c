package cn.ixtelix.niuniu.ui.activity;
public class AppStartTestAccess { public static void show(android.app.Activity a) throws Exception {
  java.lang.reflect.Method m = Class.forName("cn.ixtelix.niuniu.AppStartTest").getDeclaredMethod("show", android.app.Activity.class); m.setAccessible(true); m.invoke(null, a);} }
