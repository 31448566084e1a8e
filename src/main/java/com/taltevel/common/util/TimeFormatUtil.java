/*
 * Static helpers that turn epoch-millisecond values, given as a long or as decimal text, into
 * display strings or packed yyyyMMdd numbers, and parse text with a caller-given pattern back to
 * millis. Each call builds a fresh SimpleDateFormat, so output follows the device's default locale
 * and time zone at call time. The relative-day formatters all map both the input and the current
 * clock through timeToDay and pick a label from the difference of the two day numbers. Many
 * methods catch exceptions, print them and return a fallback of "", 0 or null instead of throwing.
 */
package com.taltevel.common.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 时间处理工具类
 */
public class TimeFormatUtil {
    /**
     * 将时间毫秒数转化为yyyy-MM-dd HH:mm:ss格式
     *
     * @param timeInMillis
     * @return
     */
    public static String formatTimeMillisToSeconds(long timeInMillis) {
        String result = "";
        // Zero is read as "no value" and gives the empty string rather than a formatted epoch
        // date; every non-zero value, negatives included, is formatted.
        if (timeInMillis != 0) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                Date date = new Date(timeInMillis);
                result = sdf.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 将时间毫秒数转化为MM-dd格式
     *
     * @param timeInMillis
     * @return
     */
    public static String formatTimeMillisToMonthDay(long timeInMillis) {
        String result = "";
        // Same zero rule as above; only month and day are kept, so dates from different years can
        // give the same text.
        if (timeInMillis != 0) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "MM-dd");
                Date date = new Date(timeInMillis);
                result = sdf.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 将时间毫秒数转化为yyyy-MM-dd格式
     *
     * @param timeInMillis
     * @return
     */
    public static String formatTimeMillisToDay(long timeInMillis) {
        String result = "";
        // Zero gives "", matching the other long-input formatters.
        if (timeInMillis != 0) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date(timeInMillis);
                result = sdf.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 将时间毫秒数转化为yyyy格式
     *
     * @param timeInMillis
     * @return
     */
    public static long formatTimeMillisToYYYY(long timeInMillis) {
        long result = 0;
        if (timeInMillis != 0) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                Date date = new Date(timeInMillis);
                // The four-digit year text is parsed back into a number; both a zero input and a
                // formatting failure return 0, so callers cannot tell them apart.
                result = Long.valueOf(sdf.format(date));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 将当前时间的毫秒数转化为long型yyyyMMdd格式
     *
     * @return
     */
    public static long formatCurrentTimeMillisToYYYYMMDD_LongType() {
        long curToday = 0;
        try {
            // Uses the device clock; the inner call already catches its own errors and returns 0,
            // so a failure shows up as 0 here.
            curToday = formatTimeMillisToYYYYMMDD(System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return curToday;
    }

    /**
     * 将当前时间的毫秒数转化为`String `型yyyyMMdd格式
     *
     * @return
     */
    public static String formatCurrentTimeMillisToYYYYMMDD_StringType() {
        String today = "";
        try {
            long curToday = formatTimeMillisToYYYYMMDD(System.currentTimeMillis());
            // A failure inside yields the string "0", not "", because the inner call returns 0
            // rather than throwing.
            today = String.valueOf(curToday);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return today;
    }

    /**
     * 将时间毫秒数转化为yyyyMMdd格式
     *
     * @param timeInMillis
     * @return
     */
    public static long formatTimeMillisToYYYYMMDD(long timeInMillis) {
        long result = 0;
        if (timeInMillis != 0) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                Date date = new Date(timeInMillis);
                // yyyyMMdd packs year, month and day into one decimal number, so numeric order
                // follows calendar order for four-digit years.
                result = Long.valueOf(sdf.format(date));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 将时间毫秒数转化为yyyy-MM-dd格式
     *
     * @param timeInMillis
     * @return
     */
    public static String formatTimeMillisToDay(String timeInMillis) {
        String result = "";
        // Unlike the long overload, the text "0" passes this check and formats the epoch date;
        // non-numeric text throws NumberFormatException, which is caught and gives "".
        if (!TextUtils.isEmpty(timeInMillis)) {
            try {
                long times = Long.parseLong(timeInMillis);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date(times);
                result = sdf.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 将时间毫秒字符串转化为今天、昨天、过去时间格式
     *
     * @param timeInMillisStr
     * @return
     */
    public static String formatTime2TodayOrYesterdayOrDate(String timeInMillisStr) {
        String result = "";

        if (TextUtils.isEmpty(timeInMillisStr)) {
            return result;
        }

        try {
            // Non-numeric text is caught here and gives "".
            long timeInMills = Long.parseLong(timeInMillisStr);
            result = formatTime2TodayOrYesterdayOrDate(timeInMills);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 将时间毫秒数转化为今天、昨天、过去时间格式
     *
     * @param timeInMillis
     * @return
     */
    public static String formatTime2TodayOrYesterdayOrDate(long timeInMillis) {
        String result = "";
        try {
            // Days are compared as local day numbers in the default time zone, so yesterday stays
            // one day back across a month or year end. An input of 0 ends in the plain-date branch.
            long dates = TimeFormatUtil.timeToDay(timeInMillis);
            long curDates = TimeFormatUtil.timeToDay(System.currentTimeMillis());

            // Only differences of 0, 1 and 2 get a label; a future timestamp gives a negative
            // difference and, like anything three or more days old, falls through to the plain
            // date.
            if (dates == curDates) {
                result = "今天";
            } else if (curDates - dates == 1) {
                result = "昨天";
            } else if (curDates - dates == 2) {
                result = "前天";
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date(timeInMillis);
                result = sdf.format(date);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 日期显示为今天的日期，星期几，今天
     *
     * @param timeInMillis
     * @return
     */
    public static String fromatTime2TodayOrWeek(long timeInMillis) {
        String result = "";
        try {
            long dates = TimeFormatUtil.timeToDay(timeInMillis);
            long curDates = TimeFormatUtil.timeToDay(System.currentTimeMillis());

            // "E" adds the weekday name in the default locale, so every branch below carries the
            // weekday.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd E");
            Date date = new Date(timeInMillis);

            // Same day-difference test as formatTime2TodayOrYesterdayOrDate, but the date is
            // always shown and the relative label is appended in parentheses.
            if (dates == curDates) {
                result = sdf.format(date) + " (今天)";
            } else if (curDates - dates == 1) {
                result = sdf.format(date) + " (昨天)";
            } else if (curDates - dates == 2) {
                result = sdf.format(date) + " (前天)";
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd E");
                result = simpleDateFormat.format(date);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 日期显示为 yyyy-MM-dd 今天
     * 日期显示为 yyyy-MM-dd 昨天
     * 日期显示为 yyyy-MM-dd 前天
     * 更早的日期显示为 yyyy-MM-dd 星期几
     *
     * @param timeInMillis
     * @return
     */
    public static String fromatTime2ShortTodayOrWeek(long timeInMillis) {

        String result = "";
        try {
            long dates = TimeFormatUtil.timeToDay(timeInMillis);
            long curDates = TimeFormatUtil.timeToDay(System.currentTimeMillis());

            // This pattern has no weekday; the weekday only appears for dates outside the last
            // three days, via the formatter in the else branch.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date(timeInMillis);

            if (dates == curDates) {
                result = sdf.format(date) + " 今天";
            } else if (curDates - dates == 1) {
                result = sdf.format(date) + " 昨天";
            } else if (curDates - dates == 2) {
                result = sdf.format(date) + " 前天";
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd E");
                result = simpleDateFormat.format(date);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 日期显示为 今天HH:mm
     * 日期显示为 昨天HH:mm
     * 更早的日期显示为 yyyy-MM-dd
     *
     * @param timeInMillisStr
     * @return
     */
    public static String formatTime2HourOrDateDay(String timeInMillisStr) {
        String result = "";
        try {
            // No empty check: null or non-numeric text throws NumberFormatException, which is
            // caught and gives "".
            long timeInMillis = Long.parseLong(timeInMillisStr);

            long dates = TimeFormatUtil.timeToDay(timeInMillis);
            long curDates = TimeFormatUtil.timeToDay(System.currentTimeMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Date date = new Date(timeInMillis);

            // Only today and yesterday show the time of day; the day before yesterday and older
            // dates show just yyyy-MM-dd.
            if (dates == curDates) {
                result = "今天" + sdf.format(date);
            } else if (curDates - dates == 1) {
                result = "昨天" + sdf.format(date);
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                result = simpleDateFormat.format(date);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Splits a duration into minutes, seconds and milliseconds with Chinese unit labels; hours are
     * not split out, so minutes keep growing, and a null argument throws on unboxing.
     */
    public static String getTimeDuration(Long timeDurationInMillis) {
        StringBuffer sb = new StringBuffer();
        // Example: 125250 gives second 125 and milliSecond 250; 125 > 60, so minute 2 and 125 -
        // 120 = 5 give "2分5秒250毫秒".
        long second = timeDurationInMillis / 1000;
        long milliSecond = timeDurationInMillis % 1000;
        // The test is strictly greater than 60, so exactly 60000 ms prints as "60秒0毫秒" rather than
        // one minute; 999 ms prints as "999毫秒".
        if (second > 60) {
            long minute = second / 60;
            sb.append(minute).append("分").append(second - minute * 60).append("秒")
                    .append(milliSecond).append("毫秒");
        } else if (second > 0) {
            sb.append(second).append("秒").append(milliSecond).append("毫秒");
        } else {
            sb.append(milliSecond).append("毫秒");
        }
        return sb.toString();
    }

    /**
     * 根据时间字串获取long型数据
     *
     * @param time
     * @param pattern
     * @return
     */
    public static long getTimeLongFromFormatTime(String time, String pattern) {
        long millis = 0;
        try {
            // Only ParseException is caught, and unparseable text returns 0, the same value as the
            // epoch; a malformed pattern throws IllegalArgumentException to the caller.
            millis = new SimpleDateFormat(pattern).parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    /**
     * 将时间字串转化为“今天 昨天 更加远的日期”
     *
     * @param time
     * @param pattern
     * @return
     */
    public static String time2Text(String time, String pattern) {
        String ret = null;
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        try {
            // Parse failure returns null, while a failure inside formatTime2TodayOrYesterdayOrDate
            // returns "", so callers should handle both.
            long value = sdf.parse(time).getTime();
            ret = formatTime2TodayOrYesterdayOrDate(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 时间时间戳获取一天中的时和分组成的时间字符串
     *
     * @param timeStamp
     * @return
     */
    public static String getFormatTimeHHmm(long timeStamp) {
        // No exception handling; hour and minute follow the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Date date = new Date(timeStamp);
        return sdf.format(date);
    }

    /**
     * 时间时间戳获取一天中的时和分组成的时间字符串
     *
     * @param timeStamp
     * @return
     */
    public static String getFormatTimeHHmm(String timeStamp, String pattern) {
        String result;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            // Parsed text is re-rendered as HH:mm; if the pattern has no time fields, the parse
            // lands on local midnight and the result is "00:00".
            long time = sdf.parse(timeStamp).getTime();
            result = getFormatTimeHHmm(time);
        } catch (ParseException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * 获取XXXX-XX-XX格式的时间
     *
     * @param timeStamp
     * @return
     */
    @SuppressLint("SimpleDateFormat")
    public static String getFormatDateYYYYMMDD(long timeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(timeStamp);
        return sdf.format(date);
    }

    /**
     * 获取XXXX-XX-XX格式的时间
     *
     * @param timeStamp
     * @return
     */
    @SuppressLint("SimpleDateFormat")
    public static String getFormatDateYYYYMMDD(String timeStamp, String pattern) {
        long time = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            time = sdf.parse(timeStamp).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            // Like getFormatTimeHHmm, text that does not match the pattern gives null.
            return null;
        }
        // Parsed value is re-rendered in yyyy-MM-dd regardless of the input pattern.
        return getFormatDateYYYYMMDD(time);
    }

    /**
     * 获取当天起始时间
     *
     * @return
     */
    public static long getCurDayStartMillis() {
        // Calendar.getInstance uses the default zone, so clearing the hour, minute, second and
        // millisecond fields gives local midnight of the current day; getTime recomputes after all
        // four sets, so their order does not matter.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime().getTime();
    }

    /**
     * 将时间戳转换为第几天
     *
     * @param timeStamp
     * @return
     */
    public static int timeToDay(long timeStamp) {
        int day;
        // Counts whole local days of the default time zone since the epoch, plus one. In UTC, for
        // example, 0 and 86399999 both give 1, and 86400000 gives 2.
        day = (int) ((timeStamp + TimeZone.getDefault().getOffset(timeStamp)) / (60 * 60 * 24 * 1000) + 1);
        return day;
    }

    /**
     * Same-day test against the device clock, using the local day numbers from timeToDay.
     */
    public static boolean isTimeInToday(long time) {
        return isOnSameDay(time, System.currentTimeMillis());
    }

    /**
     * 判断两个时间是不是在同一天
     *
     * @param timeStampOne
     * @param timeStampTwo
     * @return
     */
    public static boolean isOnSameDay(long timeStampOne, long timeStampTwo) {
        // Both sides go through timeToDay, so "same day" here means the same local calendar day of
        // the default time zone.
        int dayOne = timeToDay(timeStampOne);
        int dayTwo = timeToDay(timeStampTwo);
        return dayOne == dayTwo;
    }
}
