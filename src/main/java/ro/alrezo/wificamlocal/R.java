package ro.alrezo.wificamlocal;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f0800f7;
        public static int ic_camera = 0x7f0800f3;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_dashboard = 0x7f0d0023;
        public static int activity_main = 0x7f0d0029;
        public static int activity_locations = 0x7f0d0028;
        public static int activity_player = 0x7f0d002c;
        public static int activity_grid = 0x7f0d0026;
        public static int activity_watch_mode = 0x7f0d0034;
        public static int activity_events = 0x7f0d0024;
        public static int activity_playback = 0x7f0d002b;
        public static int activity_native_clips = 0x7f0d002a;
        public static int activity_backup = 0x7f0d001d;
        public static int activity_health = 0x7f0d0027;
        public static int activity_external_access = 0x7f0d0025;
        public static int activity_audit = 0x7f0d001c;
        public static int activity_share_camera = 0x7f0d0030;
        public static int activity_smart_alerts = 0x7f0d0031;
        public static int activity_security = 0x7f0d002e;
        public static int activity_cloud_access = 0x7f0d001e;
        public static int activity_cloud_devices = 0x7f0d0020;
        public static int activity_two_factor = 0x7f0d0033;
        public static int activity_security_settings = 0x7f0d002f;
        public static int activity_rule_engine = 0x7f0d002d;
        public static int activity_cloud_sync = 0x7f0d0021;
        public static int activity_cloud_account = 0x7f0d001f;
        public static int activity_cloud_users = 0x7f0d0022;
        public static int activity_webrtc = 0x7f0d0035;
        public static int activity_tv_dashboard = 0x7f0d0032;
        public static int item_camera = 0x7f0d0052;
    }

    public static final class id {
        private id() {
        }

        public static int txtName = 0x7f0a02a3;
        public static int txtAddress = 0x7f0a0294;
        public static int txtStatus = 0x7f0a02ac;
        public static int txtNetwork = 0x7f0a02a4;
        public static int txtTimelineTime = 0x7f0a02af;
        public static int txtTimelineEvents = 0x7f0a02ae;
        public static int txtWatchName = 0x7f0a02b2;
        public static int txtWatchInfo = 0x7f0a02b1;
        public static int txtShareResult = 0x7f0a02ab;
        public static int listCameras = 0x7f0a018f;
        public static int listEvents = 0x7f0a0190;
        public static int listLocations = 0x7f0a0191;
        public static int playerView = 0x7f0a01ff;
        public static int webRtcView = 0x7f0a02c1;
        public static int grid = 0x7f0a016b;
        public static int watchPlayer = 0x7f0a02c0;
        public static int timelineEventView = 0x7f0a027e;
        public static int playbackView = 0x7f0a01fe;
        public static int timelineSeek = 0x7f0a027f;
        public static int btnScan = 0x7f0a00a2;
        public static int btnGrid = 0x7f0a0088;
        public static int btnEvents = 0x7f0a0084;
        public static int btnSubnet = 0x7f0a00ac;
        public static int btn2x2 = 0x7f0a005f;
        public static int btn3x3 = 0x7f0a0060;
        public static int btn4x4 = 0x7f0a0061;
        public static int btnWatch = 0x7f0a00b8;
        public static int btnWatchNext = 0x7f0a00b9;
        public static int btnWatchPause = 0x7f0a00ba;
        public static int btnWatchPrev = 0x7f0a00bb;
        public static int btnStartEvents = 0x7f0a00aa;
        public static int btnStopEvents = 0x7f0a00ab;
        public static int btnClearEvents = 0x7f0a006b;
        public static int btnPlayback = 0x7f0a0095;
        public static int btnLastHour = 0x7f0a008d;
        public static int txtPlaybackTitle = 0x7f0a02a6;
        public static int txtTitle = 0x7f0a02b0;
        public static int btnLive = 0x7f0a008f;
        public static int btnRecord = 0x7f0a009a;
        public static int btnSnapshot = 0x7f0a00a9;
        public static int btnPlaybackDate = 0x7f0a0096;
        public static int spinnerEventCamera = 0x7f0a023f;
        public static int spinnerEventType = 0x7f0a0240;
        public static int btnPlaybackPlay = 0x7f0a0098;
        public static int btnPlaybackPip = 0x7f0a0097;
        public static int btnEdit = 0x7f0a0083;
        public static int btnDelete = 0x7f0a0081;
        public static int btnTest = 0x7f0a00b0;
        public static int btnExternal = 0x7f0a0086;
        public static int btnAudit = 0x7f0a0067;
        public static int btnLocations = 0x7f0a0090;
        public static int btnBackup = 0x7f0a0068;
        public static int txtDashboardSummary = 0x7f0a029d;
        public static int txtDashCameras = 0x7f0a029a;
        public static int txtDashEvents = 0x7f0a029c;
        public static int btnDashWatch = 0x7f0a007f;
        public static int btnDashEvents = 0x7f0a0079;
        public static int btnDashGrid = 0x7f0a007a;
        public static int btnDashCameras = 0x7f0a0076;
        public static int btnListClips = 0x7f0a008e;
        public static int ptzPanel = 0x7f0a0208;
        public static int ptzUp = 0x7f0a020b;
        public static int ptzLeft = 0x7f0a0207;
        public static int ptzStop = 0x7f0a020a;
        public static int ptzRight = 0x7f0a0209;
        public static int ptzDown = 0x7f0a0206;
        public static int ptzZoomIn = 0x7f0a020c;
        public static int ptzZoomOut = 0x7f0a020d;
        public static int spnClipCamera = 0x7f0a0243;
        public static int spnDuration = 0x7f0a0244;
        public static int edtClipStart = 0x7f0a0108;
        public static int edtClipDuration = 0x7f0a0107;
        public static int txtClipResult = 0x7f0a0298;
        public static int btnBackupQr = 0x7f0a0069;
        public static int btnImportBackupText = 0x7f0a008b;
        public static int btnScanBackupQr = 0x7f0a00a3;
        public static int edtBackupText = 0x7f0a0106;
        public static int edtBackupPass = 0x7f0a0105;
        public static int imgBackupQr = 0x7f0a017c;
        public static int txtBackupStatus = 0x7f0a0297;
        public static int btnDownloadClip = 0x7f0a0082;
        public static int btnExportClip = 0x7f0a0085;
        public static int spnMainLocation = 0x7f0a0245;
        public static int txtSecurityStatus = 0x7f0a02aa;
        public static int btnUnlockPin = 0x7f0a00b6;
        public static int btnUnlockBiometric = 0x7f0a00b5;
        public static int edtUnlockPin = 0x7f0a0115;
        public static int edt2faCode = 0x7f0a0103;
        public static int spnWatchInterval = 0x7f0a0249;
        public static int btnCreateShare = 0x7f0a0071;
        public static int spnShareCamera = 0x7f0a0247;
        public static int spnShareTtl = 0x7f0a0248;
        public static int txtCloudAccountStatus = 0x7f0a0299;
        public static int edtCloudEmail = 0x7f0a0109;
        public static int edtCloudPassword = 0x7f0a010b;
        public static int edtCloudOtp = 0x7f0a010a;
        public static int cloudUsersBox = 0x7f0a00d4;
        public static int btnRefreshDevices = 0x7f0a009c;
        public static int btnFcmToken = 0x7f0a0087;
        public static int rulesBox = 0x7f0a0219;
        public static int btnAddRule = 0x7f0a0065;
        public static int btnRefreshCloudUsers = 0x7f0a009b;
        public static int edtNewUserEmail = 0x7f0a010f;
        public static int edtNewUserPassword = 0x7f0a0110;
        public static int spnNewUserRole = 0x7f0a0246;
        public static int btnCreateCloudUser = 0x7f0a0070;
        public static int txtSecurityInfo = 0x7f0a02a9;
        public static int btn2faSetup = 0x7f0a005e;
        public static int btn2faConfirm = 0x7f0a005c;
        public static int btn2faDisable = 0x7f0a005d;
        public static int img2faQr = 0x7f0a017b;
        public static int txt2faStatus = 0x7f0a0293;
        public static int txt2faSecret = 0x7f0a0292;
        public static int edtNewPin = 0x7f0a010e;
        public static int edtConfirmPin = 0x7f0a010d;
        public static int chkBiometric = 0x7f0a00ca;
        public static int chkAppLock = 0x7f0a00c9;
        public static int btnSaveSecurity = 0x7f0a00a1;
        public static int cloudDevicesBox = 0x7f0a00d3;
        public static int btnSyncPull = 0x7f0a00ad;
        public static int btnSyncPush = 0x7f0a00ae;
        public static int btnCloudRegisterDevice = 0x7f0a006f;
        public static int txtSyncStatus = 0x7f0a02ad;
        public static int txtFcmToken = 0x7f0a029f;
        public static int edtCloudV2Url = 0x7f0a010c;
        public static int btnCloudLogin = 0x7f0a006d;
        public static int btnCloudLogout = 0x7f0a006e;
        public static int btnDashWebRtc = 0x7f0a0080;
        public static int txtGridTitle = 0x7f0a02a0;
        public static int btnTvWatch = 0x7f0a00b4;
        public static int btnTvGrid = 0x7f0a00b2;
        public static int btnTvEvents = 0x7f0a00b1;
        public static int btnTvHealth = 0x7f0a00b3;
        public static int txtResults = 0x7f0a02a8;
        public static int btnHealthRefresh = 0x7f0a008a;
        public static int txtHealthSummary = 0x7f0a02a2;
        public static int btnCloud = 0x7f0a006c;
        public static int spnWebRtcCamera = 0x7f0a024a;
        public static int btnOpenWebRtc = 0x7f0a0092;
        public static int btnPreset = 0x7f0a0099;
        public static int alertClassesBox = 0x7f0a0047;
        public static int chkAlertsEnabled = 0x7f0a00c8;
        public static int edtAlertCooldown = 0x7f0a0104;
        public static int chkSilentHours = 0x7f0a00cc;
        public static int edtSilentStart = 0x7f0a0114;
        public static int edtSilentEnd = 0x7f0a0113;
        public static int chkRelayEnabled = 0x7f0a00cb;
        public static int edtRelayUrl = 0x7f0a0112;
        public static int edtRelayToken = 0x7f0a0111;
        public static int btnRelayTest = 0x7f0a009e;
        public static int txtRelayStatus = 0x7f0a02a7;
        public static int btnSaveAlerts = 0x7f0a00a0;
        public static int txtAlertsStatus = 0x7f0a0295;
        public static int btnShareLink = 0x7f0a00a7;
        public static int txtAudit = 0x7f0a0296;
        public static int btnClearAudit = 0x7f0a006a;
        public static int btnImportNvr = 0x7f0a008c;
        public static int txtOnline = 0x7f0a02a5;
        public static int btnDashAccount = 0x7f0a0073;
        public static int txtDashCloud = 0x7f0a029b;
        public static int btnDashHealth = 0x7f0a007b;
        public static int btnDashAlerts = 0x7f0a0074;
        public static int btnDashRules = 0x7f0a007c;
        public static int btnDashUsers = 0x7f0a007e;
        public static int btnDashAudit = 0x7f0a0075;
        public static int btnAccount = 0x7f0a0062;
        public static int btnAdd = 0x7f0a0063;
        public static int btnAddLocation = 0x7f0a0064;
        public static int btnAudio = 0x7f0a0066;
        public static int btnDash2fa = 0x7f0a0072;
        public static int btnDashClips = 0x7f0a0077;
        public static int btnDashDevices = 0x7f0a0078;
        public static int btnDashSync = 0x7f0a007d;
        public static int btnHealth = 0x7f0a0089;
        public static int btnOnvif = 0x7f0a0091;
        public static int btnPatrol = 0x7f0a0093;
        public static int btnPip = 0x7f0a0094;
        public static int btnRelaySave = 0x7f0a009d;
        public static int btnRemoteTest = 0x7f0a009f;
        public static int btnSecurity = 0x7f0a00a4;
        public static int btnShare = 0x7f0a00a5;
        public static int btnShareBackup = 0x7f0a00a6;
        public static int btnSmartAlerts = 0x7f0a00a8;
        public static int btnTalk = 0x7f0a00af;
        public static int btnVpnTest = 0x7f0a00b7;
        public static int txtEventsInfo = 0x7f0a029e;
        public static int txtHealthResults = 0x7f0a02a1;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_round = 0x7f0f0002;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_WifiCamLocal = 0x7f130299;
    }
}
