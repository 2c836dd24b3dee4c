package cn.ixtelix.niuniu.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateParser {
    public static long AGE_NULL = -2209017600L;

    /**
     * Takes epoch seconds; anything below AGE_NULL yields null, as in every parser here.
     */
    public static String parseSimpleChatDate(long date) {
        String output;
        if (date < AGE_NULL) output = null;
        else{
            long dateNow = new Date().getTime() / 1000;
            // Integer division counts whole local days since the epoch: the default zone's offset
            // is added first, so days turn at local midnight. Example: at UTC+8, 57600 seconds is day 1.
            int day = (int) ((date + TimeZone.getDefault().getOffset(date * 1000) / 1000) / 60 / 60 / 24);
            int dayNow = (int) ((dateNow + TimeZone.getDefault().getOffset(dateNow * 1000) / 1000) / 60 / 60 / 24);

            int dateOffset = dayNow - day;
            // Offset 0 shows the time of day, 1 shows "昨天", and 2 to 7 show "N天前". Older dates
            // show month-day in the current year, otherwise the full date.
            if (dateOffset <= 7) {
                output = dateOffset==0?getTime(date):dateOffset==1?"昨天":(dateOffset + "天前");
            }
            else {
                Calendar calendar = DateUtils.getCalendar(date);
                Calendar calendarNow = DateUtils.getCalendar(dateNow);
                if (calendarNow.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
                    output = getDate(date);
                else output = getFullDate(date);
            }
        }
        return output;
    }

    public static String parseChatDate(long date) {
        String output;
        if (date < AGE_NULL) output = null;
        else{
            Calendar calendar = DateUtils.getCalendar(date);
            Calendar calendarNow = DateUtils.getCalendar();
            // Only the calendar year and the day of year are compared. The same day shows the
            // time, another day this year shows month-day with time, and other years show the full
            // date.
            int yearOffset = calendar.get(Calendar.YEAR) - calendarNow.get(Calendar.YEAR);
            if (yearOffset == 0) {
                if (calendar.get(Calendar.DAY_OF_YEAR) == calendarNow.get(Calendar.DAY_OF_YEAR))
                    output = getTime(date);
                else output = getDateTime(date);
            }
            else{
                output = getFullDate(date);
            }
        }
        return output;
    }

    public static String parseSimplePostDate(long date) {
        String output;
        if (date < AGE_NULL) output = null;
        else{
            long dateNow = new Date().getTime()/1000;
            // Whole minutes elapsed. Nine or fewer show "刚刚".
            int offset = (int) ((dateNow - date)/60);
            if (offset <= 9)
                output = "刚刚";
            else{
                Calendar calendar = DateUtils.getCalendar(date);
                Calendar calendarNow = DateUtils.getCalendar(dateNow);
                int yearOffset = calendar.get(Calendar.YEAR) - calendarNow.get(Calendar.YEAR);
                if (yearOffset == 0) {
                    if (calendar.get(Calendar.DAY_OF_YEAR) == calendarNow.get(Calendar.DAY_OF_YEAR)) {
                        // This branch is reached only for the same calendar day. 59 minutes or
                        // less show minutes, and more show whole hours, so 150 minutes becomes
                        // "2小时前".
                        if (offset <= 59)
                            output = offset + "分钟前";
                        else{
                            int time = offset/60;
                            output = time + "小时前";
                        }
                    }
                    else output = getDate(date);
                }
                else output = getFullDate(date);
            }
        }
        return output;
    }

    public static String parsePostDate(long date) {
        String output;
        if (date < AGE_NULL) output = null;
        else{
            long dateNow = new Date().getTime()/1000;
            Calendar calendar = DateUtils.getCalendar(date);
            Calendar calendarNow = DateUtils.getCalendar(dateNow);
            int yearOffset = calendar.get(Calendar.YEAR) - calendarNow.get(Calendar.YEAR);
            if (yearOffset == 0)
                output = getDateTime(date);
            else
                output = getFullDateTime(date);
        }
        return output;
    }

    public static String parseAge(long date) {
        // A null from parseSimpleAge passes through; otherwise "岁" is appended.
        return parseSimpleAge(date)==null?null:parseSimpleAge(date) + "岁";
    }

    public static String parseSimpleAge(long date) {
        String output;
        if (date < AGE_NULL) output = null;
        else{
            Calendar calendar = DateUtils.getCalendar(date);
            Calendar calendarNow = DateUtils.getCalendar();

            int birthYear = calendar.get(Calendar.YEAR);
            int birthMonth = calendar.get(Calendar.MONTH);

            int yearNow = calendarNow.get(Calendar.YEAR);
            int monthNow = calendarNow.get(Calendar.MONTH);

            // Year difference, minus one until the birthday is reached this year. For a birthday
            // on month 6 day 15, day 6-14 subtracts one and 6-15 does not. MONTH is zero-based on
            // both sides, so the comparison still holds.
            int age = yearNow - birthYear;

            if (monthNow < birthMonth)
                age--;
            else {
                int birthDay = calendar.get(Calendar.DAY_OF_MONTH);
                int dayNow = calendarNow.get(Calendar.DAY_OF_MONTH);
                if (monthNow == birthMonth && dayNow < birthDay)
                    age--;
            }
            output = String.valueOf(age);
        }
        return output;
    }

    public static String parseBirth(long date) {
        return date < AGE_NULL?null:getFullDate(date);
    }

    public static String parsePersonalPostDatePrimary(long date) {
        String output;
        if (date < AGE_NULL) output = null;
        else{
            Calendar calendarPost = DateUtils.getCalendar(date);
            Calendar calendar = DateUtils.getCalendar();
            // The primary line shows month-day for this year's posts, otherwise only the year. The
            // secondary line pairs with it by showing the time or the month-day.
            output =  calendarPost.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)?getDate(date):getYear(date);
        }
        return output;
    }

    public static String parsePersonalPostDateSecondary(long date) {
        String output;
        if (date < AGE_NULL) output = null;
        else{
            Calendar calendarPost = DateUtils.getCalendar(date);
            Calendar calendar = DateUtils.getCalendar();
            output = calendarPost.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)?getTime(date):getDate(date);
        }
        return output;
    }

    /**
     * These helpers take epoch seconds and multiply by 1000 for the formatter. The default time
     * zone and locale apply.
     */
    private static String getDate(long date) {
        return new SimpleDateFormat("M-d").format(date * 1000);
    }

    public static String getFullDate(long date){
        return new SimpleDateFormat("yyyy-M-d").format(date * 1000);
    }

    private static String getYear(long date){
        return new SimpleDateFormat("yyyy").format(date * 1000);
    }

    public static String getTime(long date){
        return new SimpleDateFormat("HH:mm").format(date * 1000);
    }

    private static String getDateTime(long date) {
        return new SimpleDateFormat("M-d HH:mm").format(date * 1000);
    }

    public static String getFullDateTime(long date) {
        return new SimpleDateFormat("yyyy-M-d HH:mm").format(date * 1000);
    }

    public static String getFullDateTimeMDY(long date) {
        return new SimpleDateFormat("MM-dd-yyyy HH:mm").format(date * 1000);
    }

    public static String getDateChinese(long date) {
        return new SimpleDateFormat("yyyy年M月").format(date * 1000);
    }

    public static String getMonth(long date) {
        // Zero is treated as unset and yields null.
        return date == 0?null:new SimpleDateFormat("yyyy.M").format(date * 1000);
    }

    /**
     * Zero at either end yields null. Same year and month gives "Y.M", same year gives "Y.M1-M2",
     * and different years give only "Y1-Y2". Months from March to July give "Y.3-7".
     */
    public static String getMonthRange(long from, long to) {
        String output;
        if (from == 0 || to == 0) output = null;
        else{
            Calendar calendarFrom = DateUtils.getCalendar(from);
            Calendar calendarTo = DateUtils.getCalendar(to);

            int yearFrom = calendarFrom.get(Calendar.YEAR);
            int yearTo = calendarTo.get(Calendar.YEAR);

            if (yearFrom == yearTo) {
                int monthFrom = calendarFrom.get(Calendar.MONTH) + 1;
                int monthTo = calendarTo.get(Calendar.MONTH) + 1;

                if (monthFrom == monthTo)
                    output = yearFrom + "." + monthFrom;
                else
                    output = yearFrom + "." + monthFrom + "-" + monthTo;
            }
            else
                output = yearFrom + "-" + yearTo;
        }
        return output;
    }
}
