package br.com.syrelor.downloader;

public final class R {
    private R() {}

    public static final class string {
        public static int pasta_liberada       = 2131361812;
        public static int nao_permitido        = 2131361807;
        public static int srv_invalido         = 2131361817;
        public static int srv_repetido         = 2131361818;
        public static int sem_seletor          = 2131361815;
        public static int pasta_jogos_falta    = 2131361811;
        public static int pasta_nao_criou      = 2131361814;
        public static int pasta_nao_abriu      = 2131361813;
        public static int link_recebido        = 2131361806;
        public static int erro_servidor        = 2131361805;
        public static int erro_local           = 2131361804;
        public static int erro_iniciar         = 2131361803;
        public static int channel_name         = 2131361802;
        public static int channel_desc         = 2131361801;
        public static int servico_negado       = 2131361816;
        public static int notif_preparando     = 2131361809;
        public static int notif_fila           = 2131361808;
        public static int notif_toque          = 2131361810;
        public static int app_name             = 2131361793;

        private string() {}
    }

    public static final class drawable {
        public static int ic_stat_download     = 2130968582;

        private drawable() {}
    }

    public static final class plurals {
        public static int notif_baixando       = 2131296256;

        private plurals() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2130837509;
        public static int bg                   = 2130837506;

        private color() {}
    }

    public static final class style {
        public static int Theme_Nitro          = 2131427333;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher          = 2131230720;
        public static int ic_launcher_round    = 2131230722;

        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 2131558400;

        private xml() {}
    }
}
