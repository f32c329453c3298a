package com.evvolor.cesem;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int altec = 0x7f020000;
        public static final int evvolor = 0x7f020001;
        public static final int bg_general_wrapper = 0x7f020002;
        public static final int ic_launcher = 0x7f020003;
        public static final int panic = 0x7f020004;
        public static final int phone = 0x7f020005;
        public static final int set = 0x7f020006;
    }
    public static final class id {
        public static final int ImageButton1 = 0x7f080044;
        public static final int ImageButton2 = 0x7f080045;
        public static final int LinearLayout1 = 0x7f08001d;
        public static final int LinearLayout2 = 0x7f080043;
        public static final int LinearLayout3 = 0x7f08003b;
        public static final int ScrollView1 = 0x7f080000;
        public static final int button1 = 0x7f08001f;
        public static final int button2 = 0x7f08001e;
        public static final int button3 = 0x7f080032;
        public static final int editText1 = 0x7f080025;
        public static final int editText111 = 0x7f08004a;
        public static final int editText2 = 0x7f08003a;
        public static final int editText3 = 0x7f08004b;
        public static final int editText4 = 0x7f08001c;
        public static final int editText5 = 0x7f080008;
        public static final int editText6 = 0x7f080055;
        public static final int imageView1 = 0x7f080042;
        public static final int linearLayout1 = 0x7f080001;
        public static final int linearLayout10 = 0x7f080050;
        public static final int linearLayout11 = 0x7f080053;
        public static final int linearLayout2 = 0x7f080002;
        public static final int linearLayout3 = 0x7f080009;
        public static final int linearLayout4 = 0x7f08000c;
        public static final int linearLayout5 = 0x7f080012;
        public static final int linearLayout6 = 0x7f080014;
        public static final int linearLayout7 = 0x7f08004c;
        public static final int linearLayout8 = 0x7f08004d;
        public static final int linearLayout9 = 0x7f08004f;
        public static final int listview1 = 0x7f080047;
        public static final int listview2 = 0x7f080046;
        public static final int menu_conn = 0x7f080057;
        public static final int menu_datosFormularioDelete = 0x7f080058;
        public static final int menu_delpuntos = 0x7f08005e;
        public static final int menu_loadpuntos = 0x7f08005f;
        public static final int menu_mensajes = 0x7f08005a;
        public static final int menu_mensajesdelete = 0x7f08005c;
        public static final int menu_nuevomensaje = 0x7f08005b;
        public static final int menu_puntos = 0x7f08005d;
        public static final int menu_sqldelete = 0x7f080059;
        public static final int menu_turnos = 0x7f080060;
        public static final int radio0 = 0x7f080030;
        public static final int radio1 = 0x7f080031;
        public static final int radio10 = 0x7f08000e;
        public static final int radio11 = 0x7f08000f;
        public static final int radio12 = 0x7f080010;
        public static final int radio13 = 0x7f080011;
        public static final int radio14 = 0x7f080016;
        public static final int radio15 = 0x7f080017;
        public static final int radio16 = 0x7f080019;
        public static final int radio17 = 0x7f08001a;
        public static final int radio18 = 0x7f080020;
        public static final int radio19 = 0x7f080021;
        public static final int radio2 = 0x7f080033;
        public static final int radio20 = 0x7f080023;
        public static final int radio21 = 0x7f080024;
        public static final int radio22 = 0x7f080026;
        public static final int radio23 = 0x7f080027;
        public static final int radio24 = 0x7f080028;
        public static final int radio25 = 0x7f080029;
        public static final int radio3 = 0x7f080034;
        public static final int radio34 = 0x7f08002a;
        public static final int radio35 = 0x7f08002b;
        public static final int radio36 = 0x7f08002c;
        public static final int radio37 = 0x7f08002d;
        public static final int radio38 = 0x7f08002e;
        public static final int radio39 = 0x7f08002f;
        public static final int radio4 = 0x7f080035;
        public static final int radio5 = 0x7f080036;
        public static final int radio6 = 0x7f080037;
        public static final int radio7 = 0x7f080039;
        public static final int radio8 = 0x7f080006;
        public static final int radio9 = 0x7f080007;
        public static final int radioGroup1 = 0x7f08000d;
        public static final int radioGroup2 = 0x7f080005;
        public static final int radioGroup3 = 0x7f080015;
        public static final int radioGroup4 = 0x7f080018;
        public static final int radioGroup5 = 0x7f080038;
        public static final int radioGroup6 = 0x7f080054;
        public static final int spinner1 = 0x7f080022;
        public static final int spinner2 = 0x7f08003e;
        public static final int spinner3 = 0x7f08003c;
        public static final int spinner4 = 0x7f08003f;
        public static final int spinner5 = 0x7f080041;
        public static final int textView1 = 0x7f080003;
        public static final int textView10 = 0x7f080051;
        public static final int textView11 = 0x7f080052;
        public static final int textView111 = 0x7f080048;
        public static final int textView112 = 0x7f080049;
        public static final int textView12 = 0x7f080056;
        public static final int textView2 = 0x7f08000a;
        public static final int textView3 = 0x7f08000b;
        public static final int textView4 = 0x7f080013;
        public static final int textView5 = 0x7f08001b;
        public static final int textView6 = 0x7f080004;
        public static final int textView7 = 0x7f080040;
        public static final int textView8 = 0x7f08003d;
        public static final int textView9 = 0x7f08004e;
    }
    public static final class layout {
        public static final int cesem_armamento = 0x7f030000;
        public static final int cesem_comunicaciones = 0x7f030001;
        public static final int cesem_documental = 0x7f030002;
        public static final int cesem_elementos = 0x7f030003;
        public static final int cesem_formulario = 0x7f030004;
        public static final int cesem_general = 0x7f030005;
        public static final int cesem_guarda = 0x7f030006;
        public static final int cesem_login = 0x7f030007;
        public static final int cesem_mensaje = 0x7f030008;
        public static final int cesem_ptolist = 0x7f030009;
        public static final int cesem_respondermsj = 0x7f03000a;
        public static final int cesem_riesgos = 0x7f03000b;
        public static final int cesem_turnos = 0x7f03000c;
        public static final int ubica_cliente = 0x7f03000d;
    }
    public static final class menu {
        public static final int menu_cesem = 0x7f070000;
        public static final int menu_puntos = 0x7f070001;
    }
    public static final class raw {
        public static final int alarm = 0x7f040000;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int evvolor = 0x7f05000e;
        public static final int btn_ingresar = 0x7f05000d;
        public static final int cesem = 0x7f050001;
        public static final int cesem_supervision = 0x7f050014;
        public static final int creditos = 0x7f05000f;
        public static final int menu_SQLdelete = 0x7f050008;
        public static final int menu_conn = 0x7f050002;
        public static final int menu_delpuntos = 0x7f050005;
        public static final int menu_eliminaDatosFormulario = 0x7f050003;
        public static final int menu_loadpuntos = 0x7f050006;
        public static final int menu_mensajes = 0x7f050009;
        public static final int menu_mensajesdelete = 0x7f05000b;
        public static final int menu_puntos = 0x7f050004;
        public static final int menu_turnos = 0x7f050007;
        public static final int nuevomensaje = 0x7f05000a;
        public static final int password = 0x7f05000c;
        public static final int precision = 0x7f050013;
        public static final int reporteSup = 0x7f050012;
        public static final int tv_estado = 0x7f050010;
        public static final int ubicar = 0x7f050011;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f060000;
        public static final int AppTheme = 0x7f060001;
    }
}
