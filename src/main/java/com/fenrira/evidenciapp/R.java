package com.fenrira.evidenciapp;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 2131034145;
        public static final int error = 2131034200;
        public static final int info = 2131034207;
        public static final int primary = 2131034730;
        public static final int purple_200 = 2131034739;
        public static final int purple_500 = 2131034740;
        public static final int purple_700 = 2131034741;
        public static final int secondary = 2131034744;
        public static final int success = 2131034749;
        public static final int teal_200 = 2131034756;
        public static final int teal_700 = 2131034757;
        public static final int warning = 2131034760;
        public static final int white = 2131034761;

        private color() {}
    }

    public static final class drawable {
        public static final int border_signature = 2131165306;
        public static final int ic_baseline_chevron_left_24 = 2131165321;
        public static final int ic_baseline_chevron_right_24 = 2131165322;
        public static final int ic_baseline_close_24 = 2131165323;
        public static final int ic_baseline_edit_24 = 2131165324;
        public static final int ic_baseline_insert_photo_24 = 2131165325;
        public static final int ic_baseline_keyboard_arrow_down_24 = 2131165326;
        public static final int ic_baseline_qr_code_scanner_24 = 2131165327;
        public static final int ic_baseline_search_24 = 2131165328;
        public static final int ic_launcher_background = 2131165332;
        public static final int ic_launcher_foreground = 2131165333;
        public static final int logo = 2131165342;
        public static final int logout = 2131165343;

        private drawable() {}
    }

    public static final class id {
        public static final int actx_completo = 2131230790;
        public static final int actx_estado = 2131230791;
        public static final int actx_razon = 2131230792;
        public static final int aditionalInfo = 2131230794;
        public static final int appBarr = 2131230804;
        public static final int bottomAppBar = 2131230819;
        public static final int btnAddFoto = 2131230824;
        public static final int btnClear = 2131230825;
        public static final int btnClose = 2131230826;
        public static final int btnFirma = 2131230827;
        public static final int btnSaveData = 2131230828;
        public static final int btnSearch = 2131230829;
        public static final int btn_escaneo = 2131230830;
        public static final int btn_login = 2131230831;
        public static final int btn_offline_acceess = 2131230832;
        public static final int buscarView = 2131230833;
        public static final int buttonAdd = 2131230834;
        public static final int cantidad = 2131230839;
        public static final int changeStatus = 2131230849;
        public static final int codigo = 2131230859;
        public static final int containArgoNota = 2131230864;
        public static final int containListProducts = 2131230865;
        public static final int containProductos = 2131230866;
        public static final int containQuienRecibe = 2131230867;
        public static final int contain_actx_completo = 2131230868;
        public static final int contain_actx_estado = 2131230869;
        public static final int contain_actx_razon = 2131230870;
        public static final int contain_numero_paquetes = 2131230871;
        public static final int containerBottomAppBar = 2131230873;
        public static final int containerSearch = 2131230874;
        public static final int contextView = 2131230877;
        public static final int context_view = 2131230878;
        public static final int edtNoGuia = 2131230923;
        public static final int edtQuienRecibe = 2131230924;
        public static final int edtSearch = 2131230925;
        public static final int edt_contrasena = 2131230926;
        public static final int edt_correo = 2131230927;
        public static final int edt_numero_paquetes = 2131230928;
        public static final int errorFirma = 2131230935;
        public static final int errorFotos = 2131230936;
        public static final int escanerView = 2131230937;
        public static final int expandBtn = 2131230939;
        public static final int fechaCita = 2131230943;
        public static final int fechaRegistro = 2131230944;
        public static final int image = 2131230980;
        public static final int imageView = 2131230981;
        public static final int imgViewSignature = 2131230982;
        public static final int lastStatus = 2131230994;
        public static final int layout_direcciones = 2131230996;
        public static final int linearLayout = 2131231003;
        public static final int linearProgressIndicator = 2131231004;
        public static final int linear_progress = 2131231005;
        public static final int listFotos1 = 2131231006;
        public static final int listFotos2 = 2131231007;
        public static final int listGuiasLayaut = 2131231008;
        public static final int listPedidosExistente = 2131231010;
        public static final int logoutBtn = 2131231012;
        public static final int noGuia = 2131231083;
        public static final int nombre = 2131231086;
        public static final int numero_paquetes = 2131231093;
        public static final int pedidoFactura = 2131231109;
        public static final int pedidosSubidosContaine = 2131231110;
        public static final int placeholder = 2131231114;
        public static final int principal_info = 2131231118;
        public static final int scollPedidosExist = 2131231135;
        public static final int signature_pad = 2131231175;
        public static final int textVersion = 2131231229;
        public static final int tilNoGuia = 2131231239;
        public static final int til_contrasena = 2131231240;
        public static final int til_correo = 2131231241;
        public static final int tipo_pquete = 2131231243;
        public static final int tipo_producto = 2131231244;
        public static final int tipo_servicio = 2131231245;
        public static final int title = 2131231246;
        public static final int tvTitleActivity = 2131231261;
        public static final int txfNotaArgo = 2131231262;
        public static final int txv_compania = 2131231263;
        public static final int txv_direccion = 2131231264;
        public static final int txv_email = 2131231265;
        public static final int txv_nombre = 2131231266;
        public static final int txv_telefono = 2131231267;
        public static final int txv_tipo = 2131231268;
        public static final int versionText = 2131231274;

        private id() {}
    }

    public static final class layout {
        public static final int activity_buscar_guias = 2131427356;
        public static final int activity_entregar = 2131427357;
        public static final int activity_login = 2131427358;
        public static final int activity_main = 2131427359;
        public static final int activity_signature = 2131427360;
        public static final int activity_spash_screen = 2131427361;
        public static final int list_item = 2131427378;
        public static final int module_direccion = 2131427398;
        public static final int module_guia = 2131427399;
        public static final int module_image_evidencia = 2131427400;
        public static final int module_item_list_product = 2131427401;

        private layout() {}
    }

    public static final class menu {
        public static final int bottom_nav_menu = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_foreground = 2131623937;
        public static final int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131820572;

        private string() {}
    }

    public static final class style {
        public static final int AlertDialogCustom = 2131886082;
        public static final int Theme_Evidenciapp20 = 2131886617;

        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 2132017152;
        public static final int data_extraction_rules = 2132017153;
        public static final int file_paths = 2132017154;
        public static final int network_security_config = 2132017155;

        private xml() {}
    }
}
