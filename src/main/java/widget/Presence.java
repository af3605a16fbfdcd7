package widget;

/**
 * What the widget says first when there is no fresh snapshot, by whole hours since the last visit.
 * Entries are in ascending maxHours: the last one whose maxHours the elapsed hours reach is used,
 * and HERE (0) is also the choice when no visit is known.
 */
public enum Presence {
    HERE(0, "سلام! من اینجام، کنارت.", "امروز چه کاری رو با هم جلو ببریم؟", "greeting"),
    HOURS(6, "چند ساعتی بود ندیدمت.", "یه سر بزن ببینیم امروز به کجا رسیدی.", "listening"),
    DAY(24, "دلم برات تنگ شده بود! یه روزی می‌شه که نیومدی.", "یه قدم کوچیک امروز هم حساب می‌شه.", "concerned"),
    DAYS(72, "چند روزه ازت خبری نیست، نگرانت بودم.", "هر وقت برگردی، از همون‌جا که موندی ادامه می‌دیم.", "concerned"),
    WEEK(168, "یه هفته گذشته! هنوز منتظرتم.", "بیا با یه مرور کوتاه دوباره راه بیفتیم.", "encourage");

    public final int maxHours;
    public final String line;
    public final String followUp;
    public final String pose;

    Presence(int maxHours, String line, String followUp, String pose) {
        this.maxHours = maxHours;
        this.line = line;
        this.followUp = followUp;
        this.pose = pose;
    }
}
