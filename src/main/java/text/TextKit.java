package text;

/**
 * Persian text shared by the widget and the study reminders.
 */
public final class TextKit {
    private TextKit() {
    }

    /** A non-negative whole number in Persian digits (other characters, such as '-', stay). */
    public static String formatMinutes(int minutes) {
        String digits = String.valueOf(minutes);
        StringBuilder text = new StringBuilder(digits.length());
        for (int i = 0; i < digits.length(); i++) {
            char character = digits.charAt(i);
            text.append(character >= '0' && character <= '9' ? (char) ('\u06f0' + (character - '0')) : character);
        }
        return text.toString();
    }

    /**
     * Today's minutes against the daily goal, or null when there is no goal (null or not positive).
     * targetField (may be empty) names what the goal is for; action "resume" means a timer is open.
     */
    public static String goalMessage(String action, int minutes, String targetField, Integer dailyGoal) {
        if (dailyGoal == null || dailyGoal <= 0) {
            return null;
        }
        int done = Math.max(minutes, 0);
        String goal = formatMinutes(dailyGoal);
        String target = targetField == null || targetField.trim().isEmpty() ? "" : " برای " + targetField.trim();
        if (done >= dailyGoal) {
            return "هدف امروزت" + target + " (" + goal + " دقیقه) رو کامل کردی. آفرین!";
        }
        String left = formatMinutes(dailyGoal - done);
        if ("resume".equals(action)) {
            return "تا هدف امروزت" + target + " " + left + " دقیقه مونده؛ همین‌طور ادامه بده.";
        }
        return "هدف امروزت" + target + " " + goal + " دقیقه‌ست؛ " + formatMinutes(done) + " دقیقه‌ش رو رفتی و " + left + " دقیقه مونده.";
    }
}
