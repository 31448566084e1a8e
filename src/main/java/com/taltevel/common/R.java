package com.taltevel.common;

public final class R {

    public static final class string {
        public static final int commonlibs_photo_loading = 2131099724;
        public static final int commonlibs_zoom_last_photo = 2131099725;
        public static final int commonlibs_zoom_loading = 2131099726;
        public static final int commonlibs_zoom_retry = 2131099727;
        public static final int app_name = 2131099720;
    }

    public static final class layout {
        public static final int image_last_tips = 2130968633;
        public static final int image_detail_view_item = 2130968632;
    }

    public static final class id {
        public static final int pb_loading_layout = 2131493086;
        public static final int gallerySubImage = 2131493085;
        public static final int zoom_img_retry = 2131493090;
        public static final int pb_loading = 2131493088;
        public static final int desc = 2131493091;
        public static final int place_holder = 2131493087;
        public static final int zoom_img_retry_layout = 2131493089;
    }

    public static final class drawable {
        public static final int zoom_try_again_bt_bg01 = 2130837754;
        public static final int zoom_try_again_bt_bg02 = 2130837755;
        public static final int zoom_retry_selector = 2130837753;
    }

    public static final class color {
        public static final int commonlibs_image_background = 2131361854;
        public static final int commonlibs_zoom_last_photo_color = 2131361857;
        public static final int commonlibs_night_mask_page_color = 2131361855;
        public static final int commonlibs_text_666666 = 2131361856;
    }
}
