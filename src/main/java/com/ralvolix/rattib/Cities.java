package com.ralvolix.rattib;

import android.content.Context;

/** مدن الخليج المعتمدة للأذان والطقس والمناسبات: الإحداثيات والمنطقة الزمنية وطريقة الحساب،
 *  والمدينة المختارة محفوظة، وإلا فالرياض. */
final class Cities {

    static final class City {
        final String id, name, tz;
        final double lat, lon;
        final int method; // رقم الطريقة كما يقرؤه Adhan.params

        City(String id, String name, double lat, double lon, String tz, int method) {
            this.id = id; this.name = name; this.lat = lat; this.lon = lon; this.tz = tz; this.method = method;
        }
    }

    private static final String SA = "Asia/Riyadh", AE = "Asia/Dubai", BH = "Asia/Bahrain",
            QA = "Asia/Qatar", KW = "Asia/Kuwait", OM = "Asia/Muscat";

    // Riyadh stays first: it is the default. Method 4 is Umm al-Qura, 8 the Gulf region, 9 Kuwait,
    // 10 Qatar. Makkah is the city centre, not the Kaaba itself, so its qibla is not 0/0.
    static final City[] ALL = {
        new City("riyadh",   "الرياض",          24.7136, 46.6753, SA, 4),
        new City("makkah",   "مكة المكرمة",     21.3891, 39.8579, SA, 4),
        new City("madinah",  "المدينة المنورة", 24.4672, 39.6111, SA, 4),
        new City("jeddah",   "جدة",             21.5433, 39.1728, SA, 4),
        new City("dammam",   "الدمام",          26.4344, 50.1033, SA, 4),
        new City("khobar",   "الخبر",           26.2794, 50.2083, SA, 4),
        new City("ahsa",     "الأحساء",         25.3833, 49.5833, SA, 4),
        new City("taif",     "الطائف",          21.2703, 40.4158, SA, 4),
        new City("abha",     "أبها",            18.2164, 42.5053, SA, 4),
        new City("khamis",   "خميس مشيط",       18.3000, 42.7333, SA, 4),
        new City("alula",    "العلا",           26.6085, 37.9232, SA, 4),
        new City("tabuk",    "تبوك",            28.3835, 36.5662, SA, 4),
        new City("buraidah", "بريدة",           26.3260, 43.9750, SA, 4),
        new City("hail",     "حائل",            27.5200, 41.6900, SA, 4),
        new City("jazan",    "جازان",           16.8892, 42.5511, SA, 4),
        new City("najran",   "نجران",           17.4917, 44.1322, SA, 4),
        new City("yanbu",    "ينبع",            24.0891, 38.0637, SA, 4),
        new City("baha",     "الباحة",          20.0129, 41.4677, SA, 4),
        new City("arar",     "عرعر",            30.9753, 41.0381, SA, 4),
        new City("sakaka",   "سكاكا",           29.9697, 40.2064, SA, 4),
        new City("dubai",    "دبي",             25.2048, 55.2708, AE, 8),
        new City("abudhabi", "أبوظبي",          24.4539, 54.3773, AE, 8),
        new City("sharjah",  "الشارقة",         25.3463, 55.4209, AE, 8),
        new City("ajman",    "عجمان",           25.4052, 55.5136, AE, 8),
        new City("rak",      "رأس الخيمة",      25.8007, 55.9762, AE, 8),
        new City("fujairah", "الفجيرة",         25.1288, 56.3265, AE, 8),
        new City("alain",    "العين",           24.2075, 55.7447, AE, 8),
        new City("manama",   "المنامة",         26.2285, 50.5860, BH, 8),
        new City("doha",     "الدوحة",          25.2854, 51.5310, QA, 10),
        new City("kuwait",   "الكويت",          29.3759, 47.9774, KW, 9),
        new City("muscat",   "مسقط",            23.5880, 58.3829, OM, 8),
        new City("salalah",  "صلالة",           17.0151, 54.0924, OM, 8),
        new City("sohar",    "صحار",            24.3470, 56.7090, OM, 8),
        new City("nizwa",    "نزوى",            22.9333, 57.5333, OM, 8),
    };

    private static final double KAABA_LAT = 21.4225, KAABA_LON = 39.8262;

    private Cities() {}

    private static City find(String id) {
        if (id != null) for (City x : ALL) if (x.id.equals(id)) return x;
        return null;
    }

    private static String stored(Context c) {
        return c.getSharedPreferences("city", Context.MODE_PRIVATE).getString("id", null);
    }

    /** المدينة المختارة، وإلا الرياض؛ لا تُرجع null أبداً. */
    static City current(Context c) {
        City x = find(stored(c));
        // An id from an older list that no longer exists falls back to the default too.
        return x != null ? x : ALL[0];
    }

    static void set(Context c, City city) {
        c.getSharedPreferences("city", Context.MODE_PRIVATE).edit().putString("id", city.id).apply();
    }

    /** هل اختار المستخدم مدينة فعلاً (لا الافتراضية)؟ */
    static boolean chosen(Context c) {
        // An unknown stored id counts as not chosen, so the picker is offered again.
        return find(stored(c)) != null;
    }

    /** اسم الدولة بالعربية، مطابقاً حرفياً لما يفحصه Occasions. */
    static String country(City city) {
        switch (city.tz) {
            case AE: return "الإمارات";
            case BH: return "البحرين";
            case QA: return "قطر";
            case KW: return "الكويت";
            case OM: return "عُمان";
            default: return "السعودية";
        }
    }

    /** اتجاه القبلة بالدرجات من الشمال الجغرافي (٠–٣٦٠)، الاتجاه الابتدائي للدائرة العظمى. */
    static double qibla(City city) {
        double f1 = Math.toRadians(city.lat), f2 = Math.toRadians(KAABA_LAT);
        double dl = Math.toRadians(KAABA_LON - city.lon);
        double y = Math.sin(dl) * Math.cos(f2);
        double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    static String pageBase(Context c) { return Cloud.base(c) + "/c/"; }

    static String pageUrl(Context c) { return pageBase(c) + current(c).id; }
}
