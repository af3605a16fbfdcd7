/*
 * Holds integer Android resource ids grouped by resource type (drawables, colour, strings, style,
 * layout, view id, dimension and font) in nested holder classes. Every holder has a private
 * constructor, so only the static fields are ever used. The fields are public static but not
 * final, so they are read at run time rather than folded in as compile-time constants.
 */
package ir.melderel.billingclient;

public final class AppResources {
    /**
     * Private so the outer holder is never instantiated; each nested class repeats the same
     * pattern.
     */
    private AppResources() {
    }

    public static final class drawable {
        public static int button_bg = 0x7f080172;
        public static int ic_logo_gradient = 0x7f080182;
        public static int payment_logo_type = 0x7f0801d6;

        private drawable() {
        }
    }

    public static final class color {
        public static int logo_type_color = 0x7f060063;

        private color() {
        }
    }

    public static final class string {
        public static int dialog_botton_text = 0x7f110030;
        public static int dialog_text = 0x7f110031;
        public static int error_browser_not_found = 0x7f110033;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Transparent = 0x7f12027b;

        private style() {
        }
    }

    public static final class layout {
        public static int activity = 0x7f0d001c;

        private layout() {
        }
    }

    public static final class id {
        public static int layout = 0x7f0a00d9;

        private id() {
        }
    }

    public static final class dimen {
        public static int bottom_dialog_horizontal_margin = 0x7f070052;

        private dimen() {
        }
    }

    public static final class font {
        public static int iransans = 0x7f090000;

        private font() {
        }
    }
}
