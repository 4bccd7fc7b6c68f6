package com.weltavia.topupadmin;

public final class R {
    private R() {}

    public static final class color {
        public static int background = 2131034141;
        public static int primary = 2131034859;
        public static int primary_variant = 2131034868;
        public static int secondary = 2131034871;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165322;
        public static int ic_launcher_foreground = 2131165323;
        private drawable() {}
    }

    public static final class id {
        public static int btnBatteryOpt = 2131230818;
        public static int btnCreatePayLink = 2131230819;
        public static int btnDirectCashTopup = 2131230820;
        public static int btnHelaPosPermission = 2131230821;
        public static int btnRefresh = 2131230822;
        public static int btnSaveShopHours = 2131230823;
        public static int btnTestAlert = 2131230824;
        public static int btnToggleAutoAccept = 2131230825;
        public static int btnToggleShopStatus = 2131230826;
        public static int btnVisaPay = 2131230827;
        public static int etCloseTime = 2131230908;
        public static int etOpenTime = 2131230909;
        public static int ordersContainer = 2131231065;
        public static int rbEnglish = 2131231088;
        public static int rbSinhala = 2131231089;
        public static int rgLanguage = 2131231093;
        public static int tvEmptyOrders = 2131231207;
        public static int tvHelaPosStatus = 2131231208;
        public static int tvHtgBalance = 2131231209;
        public static int tvShopStatusBadge = 2131231210;
        public static int tvZeroDataBadge = 2131231211;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        private string() {}
    }

    public static final class style {
        public static int Theme_WELTAVIATopupAdmin = 2131755633;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int network_security_config = 2131886082;
        private xml() {}
    }
}
