package com.lordefen.sshmanager;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int accent_dark_green = 2131099673;

    public static int accent_green = 2131099674;

    public static int bg_card = 2131099683;

    public static int bg_dark = 2131099684;

    public static int recording_red = 2131100409;

    public static int status_active = 2131100416;

    public static int status_idle = 2131100417;

    public static int status_prompt = 2131100418;

    public static int text_primary = 2131100425;

    public static int text_secondary = 2131100426;
  }

  public static final class drawable {
    private drawable() {}

    public static int badge_background = 2131230841;

    public static int floating_button_bg = 2131230857;

    public static int floating_button_recording = 2131230858;

    public static int green_dot = 2131230859;

    public static int ic_launcher_foreground = 2131230870;

    public static int ic_mic = 2131230874;

    public static int ic_notif = 2131230879;

    public static int logo_full = 2131230881;

    public static int special_key_active_bg = 2131230954;

    public static int special_key_bg = 2131230955;
  }

  public static final class id {
    private id() {}

    public static int btnAutoRespond = 2131296354;

    public static int btnBack = 2131296355;

    public static int btnClearNotifs = 2131296356;

    public static int btnConnect = 2131296357;

    public static int btnDisconnect = 2131296358;

    public static int btnSettings = 2131296359;

    public static int btnTestConnection = 2131296360;

    public static int btnTestWatcher = 2131296361;

    public static int btnTmuxDetach = 2131296362;

    public static int btnTmuxList = 2131296363;

    public static int btnTmuxNew = 2131296364;

    public static int btnTmuxNext = 2131296365;

    public static int btnTmuxPrev = 2131296366;

    public static int btnUnlockPassword = 2131296367;

    public static int btnVoice = 2131296368;

    public static int etApiKey = 2131296450;

    public static int etHost = 2131296451;

    public static int etKeyPath = 2131296452;

    public static int etOpenAiKey = 2131296453;

    public static int etPassword = 2131296454;

    public static int etPort = 2131296455;

    public static int etUsername = 2131296456;

    public static int etWatcherPort = 2131296457;

    public static int keyAlt = 2131296514;

    public static int keyBackslash = 2131296515;

    public static int keyCtrl = 2131296516;

    public static int keyDash = 2131296517;

    public static int keyDown = 2131296518;

    public static int keyEnd = 2131296519;

    public static int keyEsc = 2131296520;

    public static int keyHome = 2131296521;

    public static int keyLeft = 2131296522;

    public static int keyPgDn = 2131296523;

    public static int keyPgUp = 2131296524;

    public static int keyPipe = 2131296525;

    public static int keyRight = 2131296526;

    public static int keySlash = 2131296527;

    public static int keyTab = 2131296528;

    public static int keyTilde = 2131296529;

    public static int keyUnderscore = 2131296530;

    public static int keyUp = 2131296531;

    public static int layoutKeyPath = 2131296534;

    public static int layoutPassword = 2131296535;

    public static int passwordContainer = 2131296648;

    public static int rvSessions = 2131296672;

    public static int sliderIdleTimeout = 2131296706;

    public static int spinnerLanguage = 2131296714;

    public static int switchAuthType = 2131296736;

    public static int switchAutoRespond = 2131296737;

    public static int switchIdleNotify = 2131296738;

    public static int switchVoiceInput = 2131296739;

    public static int terminalView = 2131296754;

    public static int tvEmpty = 2131296787;

    public static int tvFontSize = 2131296788;

    public static int tvHostInfo = 2131296789;

    public static int tvHostname = 2131296790;

    public static int tvIdleTimeout = 2131296791;

    public static int tvLastAction = 2131296792;

    public static int tvLastSeen = 2131296793;

    public static int tvSessionName = 2131296794;

    public static int tvSettings = 2131296795;

    public static int tvStatus = 2131296796;

    public static int tvTestResult = 2131296797;

    public static int tvWatcherBanner = 2131296798;

    public static int tvWatcherStatus = 2131296799;

    public static int viewConnectionDot = 2131296806;

    public static int watcherBar = 2131296815;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131492892;

    public static int activity_session_monitor = 2131492893;

    public static int activity_settings = 2131492894;

    public static int activity_terminal = 2131492895;

    public static int item_session = 2131492915;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;
  }

  public static final class string {
    private string() {}

    public static int accessibility_service_description = 2131755035;

    public static int app_name = 2131755037;

    public static int channel_session_alerts = 2131755052;

    public static int channel_voice_input = 2131755053;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131820555;

    public static int DarkEditText = 2131820835;

    public static int GreenButton = 2131820836;

    public static int SpecialKey = 2131820950;

    public static int SpecialKeyActive = 2131820951;

    public static int TmuxButton = 2131821288;
  }

  public static final class xml {
    private xml() {}

    public static int accessibility_service_config = 2131951616;
  }
}
