package cn.ixtelix.niuniu.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils {

    public static Calendar getCalendar(Date date) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(date.getTime());
        return c;
    }

    /**
     * Takes epoch seconds, not milliseconds.
     */
    public static Calendar getCalendar(long dataTime) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(dataTime * 1000);
        return c;
    }

    public static Calendar getCalendar() {
        return new GregorianCalendar();
    }

    public static int getYearNow() {
        return getCalendar().get(Calendar.YEAR);
    }

    /**
     * Takes epoch seconds. Compares year, month and day in the default time zone.
     */
    public static boolean isTimeToday(long time){
        Calendar now = Calendar.getInstance();
        Calendar check = Calendar.getInstance();
        check.setTimeInMillis(time * 1000);

        return check.get(Calendar.YEAR) == now.get(Calendar.YEAR) && check.get(Calendar.MONTH) == now.get(Calendar.MONTH) && check.get(Calendar.DATE) == now.get(Calendar.DATE);
    }
    /**
     * Unlike the other helpers here, this takes milliseconds. Passing seconds shows a date near
     * the epoch.
     */
    public static String getDate(long time)  {
        Date d = new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat("MM/dd/yyyy");// 创建一个SimpleDateFormat类的对象，传入参数
        return sf.format(d);
    }
}
