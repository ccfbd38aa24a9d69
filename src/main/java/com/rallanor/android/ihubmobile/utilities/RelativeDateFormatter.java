/*
 * Turns a Date into a short age text such as "5 minutes ago" or "yesterday", and switches to the
 * locale's short date format once the age passes a limit set by the caller. The one-argument
 * overload supplies a three-day limit and delegates to the two-argument one.
 */
package com.rallanor.android.ihubmobile.utilities;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class RelativeDateFormatter {

    public static CharSequence format(Date date) {
        final int threeDaysInSeconds = 60 * 60 * 24 * 3;
        return format(date, threeDaysInSeconds);
    }

    public static CharSequence format(Date date, long maxRelativeAgeSeconds) {
        // Null dates and dates before 1990 (getYear counts from 1900) both print "never".
        if(date == null || date.getYear() + 1900 < 1990) {
            return "never";
        }
        Date now = Calendar.getInstance().getTime();
        // Both times are cut to whole seconds before subtracting. A future date gives a negative
        // delta, which lands in "just now".
        long nowSeconds = now.getTime() / 1000;
        long dateSeconds = date.getTime() / 1000;
        long deltaSeconds = nowSeconds - dateSeconds;
        // A zero or negative limit turns relative text off entirely.
        if(deltaSeconds > maxRelativeAgeSeconds || maxRelativeAgeSeconds <=0) {
            return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
        }
        else if(deltaSeconds < 60) {
            return "just now";
        }
        else if(deltaSeconds < 3600 && deltaSeconds < maxRelativeAgeSeconds) {
            long minutes = deltaSeconds / 60;
            if(minutes == 1) return "1 minute ago";
            return String.format("%d minutes ago", minutes);
        }
        else if(deltaSeconds < 86400 && deltaSeconds < maxRelativeAgeSeconds) {
            // Integer division truncates, so 7199 seconds gives 1 and prints "1 hour ago".
            long hours = deltaSeconds / 3600;
            if(hours == 1) return "1 hour ago";
            return String.format("%d hours ago", hours);
        }
        else if(deltaSeconds < 2629743 && deltaSeconds < maxRelativeAgeSeconds) {
            long days = deltaSeconds / 86400;
            if(days == 1) return "yesterday";
            return String.format("%d days ago", days);
        }

        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

}
