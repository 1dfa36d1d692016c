/*
 * Holds fixed integer identifiers grouped by resource kind in nested classes, so code can name
 * layouts, views, strings, drawables, dimensions, colors and attribute sets by field instead of by
 * raw number. The styleable class pairs each int[] with index constants that name positions in it,
 * which is the shape obtainStyledAttributes and the TypedArray getters expect, as
 * AspectRatioImageView uses with its own table. Nothing here computes anything: each value is set
 * once when its nested class is initialized and never changes.
 */
package android.support.a;

public final class a {
    /**
     * Index constants here are positions inside the FontFamily and FontFamilyFont arrays, not
     * identifiers themselves, and the prefix before the first underscore names the array they
     * index. For example FontFamily_fontProviderQuery is 2, so a TypedArray built from FontFamily
     * returns the value for its third entry, 2130772317, at that index.
     */
    public static final class styleable {
        public static final int FontFamilyFont_android_font;
        public static final int FontFamilyFont_android_fontStyle;
        public static final int FontFamilyFont_android_fontWeight;
        public static final int FontFamilyFont_font;
        public static final int FontFamilyFont_fontStyle;
        public static final int FontFamilyFont_fontWeight;
        public static final int FontFamily_fontProviderAuthority;
        public static final int FontFamily_fontProviderCerts;
        public static final int FontFamily_fontProviderFetchStrategy;
        public static final int FontFamily_fontProviderFetchTimeout;
        public static final int FontFamily_fontProviderPackage;
        public static final int FontFamily_fontProviderQuery;
        /**
         * Each array has six entries, matching indices 0 to 5 from the constants above; reordering
         * an array without renumbering those constants would make the getters read the wrong
         * attribute.
         */
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;

        static {
            // Indices for FontFamilyFont are not in declaration order (android_font 0,
            // android_fontWeight 1, android_fontStyle 2, fontStyle 3, font 4, fontWeight 5), so
            // check each name against this block rather than against its neighbours.
            FontFamilyFont_android_font = 0;
            FontFamilyFont_android_fontStyle = 2;
            FontFamilyFont_android_fontWeight = 1;
            FontFamilyFont_font = 4;
            FontFamilyFont_fontStyle = 3;
            FontFamilyFont_fontWeight = 5;
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 3;
            FontFamily_fontProviderFetchStrategy = 4;
            FontFamily_fontProviderFetchTimeout = 5;
            FontFamily_fontProviderPackage = 1;
            FontFamily_fontProviderQuery = 2;
            FontFamily = new int[]{2130772315, 2130772316, 2130772317, 2130772318, 2130772319, 2130772320};
            // Both arrays are in ascending order; here the three far lower values sit at indices 0
            // to 2, the slots named by the android_ prefixed constants.
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130772321, 2130772322, 2130772323};
        }
    }

    /**
     * Holds a single identifier; like every field set inside a static block in this class, it is
     * read from this class at run time rather than copied into callers.
     */
    public static final class string {
        public static final int status_bar_notification_info_overflow;

        static {
            status_bar_notification_info_overflow = 2131230761;
        }
    }

    /**
     * Fields with an initializer on their declaration, such as notification_template_icon_group,
     * are compile-time constants that javac copies into every class using them, while fields
     * assigned in the static block are not; changing an inline value therefore needs each user
     * recompiled.
     */
    public static final class layout {
        public static final int notification_action;
        public static final int notification_action_tombstone;
        public static final int notification_template_custom_big;
        public static final int notification_template_icon_group = 2130903109;
        public static final int notification_template_part_chronometer = 2130903113;
        public static final int notification_template_part_time = 2130903114;

        static {
            notification_action = 2130903100;
            notification_action_tombstone = 2130903101;
            notification_template_custom_big = 2130903108;
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum;

        static {
            status_bar_notification_info_maxnum = 2131558410;
        }
    }

    /**
     * Every value in this class is distinct, whether inline or set in the static block, so each
     * number maps back to exactly one field here.
     */
    public static final class id {
        public static final int action_container;
        public static final int action_divider;
        public static final int action_image;
        public static final int action_text;
        public static final int actions;
        public static final int async = 2131689618;
        public static final int blocking = 2131689619;
        public static final int chronometer;
        public static final int forever = 2131689620;
        public static final int icon;
        public static final int icon_group = 2131689779;
        public static final int info;
        public static final int italic = 2131689621;
        public static final int line1;
        public static final int line3;
        public static final int normal = 2131689590;
        public static final int notification_background;
        public static final int notification_main_column;
        public static final int notification_main_column_container;
        public static final int right_icon;
        public static final int right_side;
        public static final int tag_transition_group;
        public static final int text;
        public static final int text2;
        public static final int time;
        public static final int title;

        static {
            action_container = 2131689762;
            action_divider = 2131689769;
            action_image = 2131689763;
            action_text = 2131689764;
            actions = 2131689778;
            chronometer = 2131689774;
            icon = 2131689656;
            info = 2131689775;
            line1 = 2131689504;
            line3 = 2131689505;
            notification_background = 2131689777;
            notification_main_column = 2131689771;
            notification_main_column_container = 2131689770;
            right_icon = 2131689776;
            right_side = 2131689772;
            tag_transition_group = 2131689527;
            text = 2131689528;
            text2 = 2131689529;
            time = 2131689773;
            title = 2131689535;
        }
    }

    /**
     * Values 2130837675 through 2130837684 form an unbroken run split between inline and
     * static-block fields, with the two template icon backgrounds apart at 2130837701 and
     * 2130837702.
     */
    public static final class drawable {
        public static final int notification_action_background = 2130837675;
        public static final int notification_bg;
        public static final int notification_bg_low;
        public static final int notification_bg_low_normal = 2130837678;
        public static final int notification_bg_low_pressed = 2130837679;
        public static final int notification_bg_normal = 2130837680;
        public static final int notification_bg_normal_pressed = 2130837681;
        public static final int notification_icon_background;
        public static final int notification_template_icon_bg;
        public static final int notification_template_icon_low_bg;
        public static final int notification_tile_bg = 2130837683;
        public static final int notify_panel_notification_icon_bg = 2130837684;

        static {
            notification_bg = 2130837676;
            notification_bg_low = 2130837677;
            notification_icon_background = 2130837682;
            notification_template_icon_bg = 2130837701;
            notification_template_icon_low_bg = 2130837702;
        }
    }

    /**
     * The notification values from 2131361968 to 2131361978 form an unbroken run, while the compat
     * values and the four lower notification values sit in separate runs.
     */
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131361899;
        public static final int compat_button_inset_vertical_material = 2131361900;
        public static final int compat_button_padding_horizontal_material = 2131361901;
        public static final int compat_button_padding_vertical_material = 2131361902;
        public static final int compat_control_corner_material = 2131361903;
        public static final int notification_action_icon_size = 2131361968;
        public static final int notification_action_text_size = 2131361969;
        public static final int notification_big_circle_margin;
        public static final int notification_content_margin_start = 2131361820;
        public static final int notification_large_icon_height = 2131361971;
        public static final int notification_large_icon_width;
        public static final int notification_main_column_padding_top = 2131361821;
        public static final int notification_media_narrow_margin = 2131361822;
        public static final int notification_right_icon_size;
        public static final int notification_right_side_padding_top = 2131361818;
        public static final int notification_small_icon_background_padding;
        public static final int notification_small_icon_size_as_large;
        public static final int notification_subtext_size;
        public static final int notification_top_pad;
        public static final int notification_top_pad_large_text;

        static {
            notification_big_circle_margin = 2131361970;
            notification_large_icon_width = 2131361972;
            notification_right_icon_size = 2131361973;
            notification_small_icon_background_padding = 2131361974;
            notification_small_icon_size_as_large = 2131361975;
            notification_subtext_size = 2131361976;
            notification_top_pad = 2131361977;
            notification_top_pad_large_text = 2131361978;
        }
    }

    /**
     * notification_action_color_filter is the only value here set in the static block, and it is
     * lower than the three inline values.
     */
    public static final class color {
        public static final int notification_action_color_filter;
        public static final int notification_icon_bg_color = 2131624172;
        public static final int ripple_material_light = 2131624241;
        public static final int secondary_text_default_material_light = 2131624243;

        static {
            notification_action_color_filter = 2131623936;
        }
    }
}
