package ru.drarilix.communication;

@SuppressWarnings("unused")
public final class R {
    private R() {}

    public static final class xml {
        public static int network_security_config = 2132017160;

        private xml() {}
    }

    public static final class array {
        public static int certificates = 2130903043;

        private array() {}
    }

    public static final class raw {
        public static int ac_raiz_fnmt_rcm = 2131755008;
        public static int accvraiz1 = 2131755009;
        public static int actalis_authentication_root_ca = 2131755010;
        public static int addtrust_external_root = 2131755011;
        public static int affirmtrust_commercial = 2131755012;
        public static int affirmtrust_networking = 2131755013;
        public static int affirmtrust_premium = 2131755014;
        public static int affirmtrust_premium_ecc = 2131755015;
        public static int amazon_root_ca_1 = 2131755016;
        public static int amazon_root_ca_2 = 2131755017;
        public static int amazon_root_ca_3 = 2131755018;
        public static int amazon_root_ca_4 = 2131755019;
        public static int atos_trustedroot_2011 = 2131755020;
        public static int autoridad_de_certificacion_firmaprofesional_cif_a62634068 = 2131755021;
        public static int baltimore_cybertrust_root = 2131755022;
        public static int buypass_class_2_root_ca = 2131755023;
        public static int buypass_class_3_root_ca = 2131755024;
        public static int ca_disig_root_r2 = 2131755025;
        public static int cacert = 2131755026;
        public static int certigna = 2131755029;
        public static int certigna_root_ca = 2131755030;
        public static int certinomis___root_ca = 2131755031;
        public static int certplus_class_2_primary_ca = 2131755032;
        public static int certsign_root_ca = 2131755033;
        public static int certum_trusted_network_ca = 2131755034;
        public static int certum_trusted_network_ca_2 = 2131755035;
        public static int cfca_ev_root = 2131755036;
        public static int chambers_of_commerce_root___2008 = 2131755037;
        public static int comodo_aaa_services_root = 2131755038;
        public static int comodo_certification_authority = 2131755039;
        public static int comodo_ecc_certification_authority = 2131755040;
        public static int comodo_rsa_certification_authority = 2131755041;
        public static int cybertrust_global_root = 2131755042;
        public static int d_trust_root_class_3_ca_2_2009 = 2131755043;
        public static int d_trust_root_class_3_ca_2_ev_2009 = 2131755044;
        public static int deutsche_telekom_root_ca_2 = 2131755046;
        public static int digicert_assured_id_root_ca = 2131755047;
        public static int digicert_assured_id_root_g2 = 2131755048;
        public static int digicert_assured_id_root_g3 = 2131755049;
        public static int digicert_global_root_ca = 2131755050;
        public static int digicert_global_root_g2 = 2131755051;
        public static int digicert_global_root_g3 = 2131755052;
        public static int digicert_high_assurance_ev_root_ca = 2131755053;
        public static int digicert_trusted_root_g4 = 2131755054;
        public static int dst_root_ca_x3 = 2131755055;
        public static int e_tugra_certification_authority = 2131755056;
        public static int ec_acc = 2131755057;
        public static int ee_certification_centre_root_ca = 2131755058;
        public static int entrust_net_premium_2048_secure_server_ca = 2131755059;
        public static int entrust_root_certification_authority = 2131755060;
        public static int entrust_root_certification_authority___ec1 = 2131755061;
        public static int entrust_root_certification_authority___g2 = 2131755062;
        public static int epki_root_certification_authority = 2131755063;
        public static int gdca_trustauth_r5_root = 2131755067;
        public static int geotrust_global_ca = 2131755068;
        public static int geotrust_primary_certification_authority = 2131755069;
        public static int geotrust_primary_certification_authority___g2 = 2131755070;
        public static int geotrust_primary_certification_authority___g3 = 2131755071;
        public static int geotrust_universal_ca = 2131755072;
        public static int geotrust_universal_ca_2 = 2131755073;
        public static int global_chambersign_root___2008 = 2131755074;
        public static int globalsign_ecc_root_ca___r4 = 2131755075;
        public static int globalsign_ecc_root_ca___r5 = 2131755076;
        public static int globalsign_root_ca = 2131755077;
        public static int globalsign_root_ca___r2 = 2131755078;
        public static int globalsign_root_ca___r3 = 2131755079;
        public static int globalsign_root_ca___r6 = 2131755080;
        public static int go_daddy_class_2_ca = 2131755081;
        public static int go_daddy_root_certificate_authority___g2 = 2131755082;
        public static int gts_root_r1 = 2131755083;
        public static int gts_root_r2 = 2131755084;
        public static int gts_root_r3 = 2131755085;
        public static int gts_root_r4 = 2131755086;
        public static int hellenic_academic_and_research_institutions_ecc_rootca_2015 = 2131755087;
        public static int hellenic_academic_and_research_institutions_rootca_2011 = 2131755088;
        public static int hellenic_academic_and_research_institutions_rootca_2015 = 2131755089;
        public static int hongkong_post_root_ca_1 = 2131755090;
        public static int identrust_commercial_root_ca_1 = 2131755091;
        public static int identrust_public_sector_root_ca_1 = 2131755092;
        public static int isrg_root_x1 = 2131755093;
        public static int izenpe_com = 2131755094;
        public static int luxtrust_global_root_2 = 2131755096;
        public static int microsec_e_szigno_root_ca_2009 = 2131755097;
        public static int netlock_arany__class_gold__f_tan_s_tv_ny = 2131755098;
        public static int network_solutions_certificate_authority = 2131755099;
        public static int oiste_wisekey_global_root_ga_ca = 2131755100;
        public static int oiste_wisekey_global_root_gb_ca = 2131755101;
        public static int oiste_wisekey_global_root_gc_ca = 2131755102;
        public static int quovadis_root_ca = 2131755104;
        public static int quovadis_root_ca_1_g3 = 2131755105;
        public static int quovadis_root_ca_2 = 2131755106;
        public static int quovadis_root_ca_2_g3 = 2131755107;
        public static int quovadis_root_ca_3 = 2131755108;
        public static int quovadis_root_ca_3_g3 = 2131755109;
        public static int secure_global_ca = 2131755111;
        public static int securesign_rootca11 = 2131755112;
        public static int securetrust_ca = 2131755113;
        public static int security_communication_root_ca = 2131755114;
        public static int security_communication_rootca2 = 2131755115;
        public static int sonera_class_2_root_ca = 2131755116;
        public static int split = 2131755117;
        public static int ssl_com_ev_root_certification_authority_ecc = 2131755118;
        public static int ssl_com_ev_root_certification_authority_rsa_r2 = 2131755119;
        public static int ssl_com_root_certification_authority_ecc = 2131755120;
        public static int ssl_com_root_certification_authority_rsa = 2131755121;
        public static int staat_der_nederlanden_ev_root_ca = 2131755122;
        public static int staat_der_nederlanden_root_ca___g2 = 2131755123;
        public static int staat_der_nederlanden_root_ca___g3 = 2131755124;
        public static int starfield_class_2_ca = 2131755125;
        public static int starfield_root_certificate_authority___g2 = 2131755126;
        public static int starfield_services_root_certificate_authority___g2 = 2131755127;
        public static int swisssign_gold_ca___g2 = 2131755128;
        public static int swisssign_silver_ca___g2 = 2131755129;
        public static int szafir_root_ca2 = 2131755130;
        public static int t_telesec_globalroot_class_2 = 2131755131;
        public static int t_telesec_globalroot_class_3 = 2131755132;
        public static int taiwan_grca = 2131755133;
        public static int teliasonera_root_ca_v1 = 2131755134;
        public static int thawte_primary_root_ca = 2131755136;
        public static int thawte_primary_root_ca___g2 = 2131755137;
        public static int thawte_primary_root_ca___g3 = 2131755138;
        public static int trustcor_eca_1 = 2131755139;
        public static int trustcor_rootcert_ca_1 = 2131755140;
        public static int trustcor_rootcert_ca_2 = 2131755141;
        public static int trustis_fps_root_ca = 2131755142;
        public static int tubitak_kamu_sm_ssl_kok_sertifikasi___surum_1 = 2131755143;
        public static int twca_global_root_ca = 2131755144;
        public static int twca_root_certification_authority = 2131755145;
        public static int uca_extended_validation_root = 2131755146;
        public static int uca_global_g2_root = 2131755147;
        public static int usertrust_ecc_certification_authority = 2131755148;
        public static int usertrust_rsa_certification_authority = 2131755149;
        public static int verisign_class_3_public_primary_certification_authority___g3 = 2131755150;
        public static int verisign_class_3_public_primary_certification_authority___g4 = 2131755151;
        public static int verisign_class_3_public_primary_certification_authority___g5 = 2131755152;
        public static int verisign_universal_root_certification_authority = 2131755153;
        public static int xramp_global_ca_root = 2131755154;

        private raw() {}
    }

    public static final class string {
        public static int activatingDevice = 2131820581;
        public static int demo = 2131820776;
        public static int msgAccessRestricted = 2131821180;
        public static int msgActivationError = 2131821182;
        public static int msgActivationFailureResetKeys = 2131821183;
        public static int msgActivationIoError = 2131821184;
        public static int msgCodeNotFound = 2131821215;
        public static int msgConnectServerPort = 2131821216;
        public static int msgConnectSkyServer = 2131821217;
        public static int msgConnectionLost = 2131821218;
        public static int msgDeInterruptedByUser = 2131821229;
        public static int msgDemoLimitBreak = 2131821238;
        public static int msgErrorTimeout = 2131821257;
        public static int msgInvalidActivationAnswer = 2131821267;
        public static int msgInvalidDeviceIdDeviceKey = 2131821270;
        public static int msgInvalidDeviceIdInternetKey = 2131821271;
        public static int msgInvalidServerAnswer = 2131821282;
        public static int msgInvalidServerAnswerPassword = 2131821283;
        public static int msgNoInternetKeyDemo = 2131821314;
        public static int msgServerNotFound = 2131821355;
        public static int ok = 2131821482;
        public static int pro = 2131821535;

        private string() {}
    }
}
