/*
 * Lists upcoming Hijri and national occasions. It steps one Gregorian day at a time from today and
 * reads each day's Umm al-Qura Hijri date. That date is matched against fixed Hijri dates, and
 * otherwise against the holidays of the current city's country. Each match becomes an Occ holding
 * its name, its offset in days and that day's noon instant, and when turns such an offset into an
 * Arabic phrase.
 */
package com.ralvolix.rattib;

import android.content.Context;
import android.icu.util.IslamicCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Islamic + national occasions the app has rules for, counted in days and dated. */
final class Occasions {

    private Occasions() {}

    /**
     * days is the loop counter at which next found the occasion, so the list it returns is already
     * ascending by days.
     */
    static final class Occ {
        final String name;
        final int days; // from today
        final long at;  // noon of the occasion's day
        Occ(String name, int days, long at) { this.name = name; this.days = days; this.at = at; }
    }

    /** The next n occasions starting today, ordered by nearness, looked up within 380 days.
     *  Hijri dates follow the Umm al-Qura calendar. */
    static List<Occ> next(Context c, int n) {
        List<Occ> out = new ArrayList<>();
        Calendar g = Calendar.getInstance();
        // add(DATE, 1) keeps the wall time, so every instant converted to Hijri and stored as at
        // falls at noon.
        g.set(Calendar.HOUR_OF_DAY, 12); // noon today
        g.set(Calendar.MINUTE, 0); g.set(Calendar.SECOND, 0); g.set(Calendar.MILLISECOND, 0);
        IslamicCalendar isl = new IslamicCalendar();
        isl.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);

        String country = Cities.country(Cities.current(c));
        boolean whiteDays = false;
        // Stops after n matches or 380 days, so fewer than n can come back, and none when n is
        // zero or less.
        for (int day = 0; day < 380 && out.size() < n; day++) {
            isl.setTimeInMillis(g.getTimeInMillis());
            // Both calendars count months from zero, hence the +1 before comparing against 1–12.
            int m = isl.get(Calendar.MONTH) + 1, hd = isl.get(Calendar.DAY_OF_MONTH);
            int gm = g.get(Calendar.MONTH) + 1, gd = g.get(Calendar.DAY_OF_MONTH);

            String name = null;
            // One name per day: a Hijri match here hides a national holiday on the same date.
            if      (m == 9  && hd == 1)  name = "رمضان";
            else if (m == 10 && hd == 1)  name = "عيد الفطر";
            else if (m == 12 && hd == 9)  name = "يوم عرفة";
            else if (m == 12 && hd == 10) name = "عيد الأضحى";
            else if (m == 1  && hd == 1)  name = "رأس السنة الهجرية";
            else if (m == 1  && hd == 10) name = "عاشوراء";
            else if ((hd == 13 || (day == 0 && hd > 13 && hd <= 15))
                    && m != 9 && m != 12 && !whiteDays) {
                // White days are listed once: on the first Hijri 13th outside months 9 and 12, or
                // on day 0 if today is already the 14th or 15th. For example, starting on the 14th
                // lists today and skips every later 13th, which then falls through to the national
                // check.
                name = "أيام البيض";
                whiteDays = true;
            } else {
                name = national(country, gm, gd);
            }
            if (name != null) out.add(new Occ(name, day, g.getTimeInMillis()));
            g.add(Calendar.DATE, 1);
        }
        return out;
    }

    /** National holiday of the given country on Gregorian month m, day d, or null. */
    private static String national(String country, int m, int d) {
        switch (country) {
            case "الإمارات":
                return (m == 12 && d == 2)  ? "عيد الاتحاد" : null;
            case "السعودية":
                if (m == 9 && d == 23) return "اليوم الوطني";
                if (m == 2 && d == 22) return "يوم التأسيس";
                return null;
            case "البحرين":
                return (m == 12 && d == 16) ? "العيد الوطني" : null;
            case "قطر":
                return (m == 12 && d == 18) ? "اليوم الوطني" : null;
            case "الكويت":
                if (m == 2 && d == 25) return "العيد الوطني";
                if (m == 2 && d == 26) return "عيد التحرير";
                return null;
            case "عُمان":
                return (m == 11 && d == 20) ? "العيد الوطني" : null;
            default:
                return null;
        }
    }

    /** Arabic phrase for the distance, e.g. "بعد يومين" / "اليوم". */
    static String when(int days) {
        // Days 0–2 get fixed words. From 3 to 10 the count takes the plural word and above 10 the
        // singular, so 4 and 15 differ in their last word.
        if (days == 0) return "اليوم";
        if (days == 1) return "بكرة";
        if (days == 2) return "بعد يومين";
        String n = Feed.ar(String.valueOf(days));
        return "بعد " + n + (days <= 10 ? " أيام" : " يوم");
    }
}
