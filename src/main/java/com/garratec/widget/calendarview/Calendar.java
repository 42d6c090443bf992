package com.garratec.widget.calendarview;

import android.icu.util.ChineseCalendar;
import android.os.Build;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * One day of the calendar: year, month (1 to 12) and day, with the schemes (marks) its owner puts
 * on it. toString() gives "yyyyMMdd", the key under which CalendarView.setSchemeDate() looks a
 * day's schemes up.
 */
public class Calendar {

    /**
     * A mark on a day: its type, colour (0 leaves the month view's own) and text.
     */
    public static class Scheme {
        public final int type;
        public final int color;
        public final String text;

        Scheme(int type, int color, String text) {
            this.type = type;
            this.color = color;
            this.text = text;
        }
    }

    private static final String[] LUNAR_NUMBERS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    private static final String[] LUNAR_MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};

    private int mYear;
    private int mMonth;
    private int mDay;
    private List<Scheme> mSchemes = new ArrayList<>();

    public Calendar() {
    }

    Calendar(int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    public int getYear() {
        return mYear;
    }

    public void setYear(int year) {
        mYear = year;
    }

    public int getMonth() {
        return mMonth;
    }

    public void setMonth(int month) {
        mMonth = month;
    }

    public int getDay() {
        return mDay;
    }

    public void setDay(int day) {
        mDay = day;
    }

    public void addScheme(int type, int schemeColor, String scheme) {
        mSchemes.add(new Scheme(type, schemeColor, scheme));
    }

    /**
     * The first scheme of the type, or null.
     */
    public Scheme getScheme(int type) {
        for (Scheme s : mSchemes) {
            if (s.type == type) {
                return s;
            }
        }
        return null;
    }

    /**
     * The day in the Chinese lunar calendar: the month's name on its first day ("正月", "闰四月"),
     * else the day ("初五", "廿三"). Empty before Android 7, which lacks the lunar calendar.
     */
    public String getLunar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return "";
        }
        ChineseCalendar lunar = new ChineseCalendar(new GregorianCalendar(mYear, mMonth - 1, mDay, 12, 0).getTime());
        int day = lunar.get(ChineseCalendar.DAY_OF_MONTH);
        if (day == 1) {
            String leap = lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" : "";
            return leap + LUNAR_MONTHS[lunar.get(ChineseCalendar.MONTH)] + "月";
        }
        if (day <= 10) {
            return "初" + LUNAR_NUMBERS[day - 1];
        }
        if (day < 20) {
            return "十" + LUNAR_NUMBERS[day - 11];
        }
        if (day == 20) {
            return "二十";
        }
        if (day < 30) {
            return "廿" + LUNAR_NUMBERS[day - 21];
        }
        return "三十";
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%04d%02d%02d", mYear, mMonth, mDay);
    }
}
