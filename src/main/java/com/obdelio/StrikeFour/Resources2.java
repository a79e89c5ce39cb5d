/*
 * Holds integer resource ids as constants, grouped by resource type into nested classes. Within
 * each group the values count up by one in alphabetical order of the names, and the third byte of
 * every value marks its group: 02 for drawables, 06 for raw files and 05 for ids. The same name
 * can appear in two groups with different values, as textureatlas_game and textureatlas_menu do,
 * so a lookup has to use the constant from the group that matches the kind of resource it wants.
 */
package com.obdelio.StrikeFour;

/** Resource ids of the app. */
public final class Resources2 {
    /** Contains the different drawable (image/color) types of resources.  */
    public static final class Drawable {
        /**
         * Drawable values run without gaps from 0x7f020000 here to 0x7f020064 at warning, the last
         * name.
         */
        public static final int achievements_bubble=0x7f020000;
        public static final int achievements_button_small=0x7f020001;
        public static final int achievements_dialog=0x7f020002;
        public static final int achievements_dialog_gradient=0x7f020003;
        public static final int badge_new=0x7f020004;
        public static final int bg_stream_feedlette=0x7f020005;
        public static final int bg_stream_feedlette_hover=0x7f020006;
        public static final int bg_tile_stream=0x7f020007;
        public static final int bg_tile_stream_hover=0x7f020008;
        public static final int bubble=0x7f020009;
        public static final int button_action_gray=0x7f02000a;
        public static final int button_action_gray_drawable=0x7f02000b;
        public static final int button_action_gray_sel=0x7f02000c;
        public static final int button_action_green=0x7f02000d;
        public static final int button_action_green_drawable=0x7f02000e;
        public static final int button_action_green_sel=0x7f02000f;
        public static final int button_close=0x7f020010;
        public static final int button_round_green=0x7f020011;
        public static final int button_round_green_drawable=0x7f020012;
        public static final int button_round_green_sel=0x7f020013;
        public static final int button_transparent=0x7f020014;
        public static final int button_transparent_drawable=0x7f020015;
        public static final int button_transparent_sel=0x7f020016;
        public static final int dialog_background=0x7f020017;
        public static final int down_arrow=0x7f020018;
        public static final int green_action_button=0x7f020019;
        public static final int green_action_button_drawable=0x7f02001a;
        public static final int green_action_button_sel=0x7f02001b;
        public static final int green_button=0x7f02001c;
        public static final int green_button_new=0x7f02001d;
        public static final int green_button_new_down=0x7f02001e;
        public static final int grouped_stream_bg=0x7f02001f;
        public static final int heyzap_button=0x7f020020;
        public static final int heyzap_button_small=0x7f020021;
        public static final int heyzap_circle=0x7f020022;
        public static final int heyzap_header=0x7f020023;
        public static final int hz_button_fb_down=0x7f020024;
        public static final int hz_button_fb_up=0x7f020025;
        public static final int hz_checkin_dialog_bg=0x7f020026;
        public static final int hz_close=0x7f020027;
        public static final int hz_cog_down=0x7f020028;
        public static final int hz_cog_up=0x7f020029;
        public static final int hz_dialog_action_bar=0x7f02002a;
        public static final int hz_dialog_banner_default=0x7f02002b;
        public static final int hz_dialog_border=0x7f02002c;
        public static final int hz_dialog_users_ratings=0x7f02002d;
        public static final int hz_fb_login_down=0x7f02002e;
        public static final int hz_fb_login_up=0x7f02002f;
        public static final int hz_getheyzap_down=0x7f020030;
        public static final int hz_getheyzap_up=0x7f020031;
        public static final int hz_heyzap_button=0x7f020032;
        public static final int hz_heyzap_circle=0x7f020033;
        public static final int hz_toggle_bg=0x7f020034;
        public static final int hz_toggle_slider_down=0x7f020035;
        public static final int hz_toggle_slider_up=0x7f020036;
        public static final int ic_divider=0x7f020037;
        /**
         * icon sorts after ic_divider because the underscore comes before the letter o in
         * character order, which is why icon holds the larger value.
         */
        public static final int icon=0x7f020038;
        public static final int icon_check=0x7f020039;
        public static final int icon_default_badge=0x7f02003a;
        public static final int icon_default_people=0x7f02003b;
        public static final int icon_large=0x7f02003c;
        public static final int install_button=0x7f02003d;
        public static final int install_heyzap_button=0x7f02003e;
        public static final int install_heyzap_button_drawable=0x7f02003f;
        public static final int install_heyzap_button_sel=0x7f020040;
        public static final int invalid=0x7f020041;
        public static final int invite_grn_btn=0x7f020042;
        public static final int leaderboard_bottom_btn_drawable=0x7f020043;
        public static final int leaderboard_bottom_btn_sel=0x7f020044;
        public static final int leaderboard_bubble_friends=0x7f020045;
        public static final int leaderboard_bubble_pedestal=0x7f020046;
        public static final int leaderboard_bubble_pedestal_arrow=0x7f020047;
        public static final int leaderboard_dialog_x=0x7f020048;
        public static final int leaderboard_glow_bottom=0x7f020049;
        public static final int leaderboard_glow_top=0x7f02004a;
        public static final int leaderboard_heyzap_logo=0x7f02004b;
        public static final int leaderboard_highlight=0x7f02004c;
        public static final int leaderboard_in_game_dialog=0x7f02004d;
        public static final int leaderboard_people=0x7f02004e;
        public static final int leaderboard_popover=0x7f02004f;
        public static final int leaderboard_savebg=0x7f020050;
        public static final int leaderboard_top_logo=0x7f020051;
        public static final int leaderboard_top_overlay=0x7f020052;
        /**
         * This follows leaderboard_top_overlay for the same reason: at the first differing
         * character the underscore sorts before the s.
         */
        public static final int leaderboards_button_small=0x7f020053;
        public static final int notification_blue_turn=0x7f020054;
        public static final int notification_network_found=0x7f020055;
        public static final int notification_network_search=0x7f020056;
        public static final int notification_red_turn=0x7f020057;
        public static final int notification_sleep=0x7f020058;
        public static final int play_friends_action_button_drawable=0x7f020059;
        public static final int play_friends_button=0x7f02005a;
        public static final int play_friends_button_sel=0x7f02005b;
        public static final int refresh_icon=0x7f02005c;
        public static final int sdk_checkin=0x7f02005d;
        public static final int sdk_leaderboard=0x7f02005e;
        public static final int sdk_z=0x7f02005f;
        /**
         * This drawable is 0x7f020060, while Id.textureatlas_game is 0x7f050004; the same name
         * maps to two different ints depending on the group.
         */
        public static final int textureatlas_game=0x7f020060;
        public static final int textureatlas_menu=0x7f020061;
        public static final int top_left_button_drawable=0x7f020062;
        public static final int top_left_pressed_state=0x7f020063;
        public static final int warning=0x7f020064;
    }
    
    /** Contains the raw type of resources.  */
    public static final class Raw {
        /**
         * Raw values run from 0x7f060000 for click to 0x7f060006 for timer, one step per name in
         * alphabetical order.
         */
        public static final int click=0x7f060000;
        public static final int cnfdb=0x7f060001;
        public static final int drop=0x7f060002;
        public static final int gameover=0x7f060003;
        public static final int gears1=0x7f060004;
        public static final int gears2=0x7f060005;
        public static final int timer=0x7f060006;
    }
    
    /**
     * Ids use the 05 group byte, so chip at 0x7f050000 never equals the first drawable at
     * 0x7f020000 even though both come first in their groups.
     */
    public static final class Id {
        public static final int chip=0x7f050000;
        public static final int menuselector=0x7f050001;
        public static final int rotate=0x7f050002;
        public static final int smoke=0x7f050003;
        /**
         * Same name as a drawable but a separate value; the constant has to be taken from this
         * group wherever an id rather than a drawable is expected.
         */
        public static final int textureatlas_game=0x7f050004;
        public static final int textureatlas_menu=0x7f050005;
    }
}
