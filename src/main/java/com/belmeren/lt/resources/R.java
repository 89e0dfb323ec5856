package com.belmeren.lt.resources;

public final class R {
	public static final class drawable {
		public static final int wao_notify_s = 0x7f02009f;
	}

	public static final class id {
		public static final int count = 0x7f0a008a;
		public static final int grid_view = 0x7f0a0088;
		public static final int leftBtn = 0x7f0a0089;
		public static final int rightBtn = 0x7f0a008b;
		public static final int title = 0x7f0a000c;
	}

	public static final class integer {
		public static final int google_play_services_version = 0x7f0b0004;
	}

	public static final class layout {
		public static final int image_chooser = 0x7f030020;
	}

	public static final class string {
		public static final int app_name = 0x7f050046;
		public static final int google_app_id = 0x7f050079;
		public static final int kilobytes_per_second = 0x7f050047;
		public static final int need_save_perm = 0x7f05007d;
		public static final int no_perm = 0x7f05007e;
		public static final int no_perm_img = 0x7f05007f;
		public static final int notification_download_complete = 0x7f050048;
		public static final int notification_download_failed = 0x7f050049;
		public static final int perm_tip = 0x7f050080;
		public static final int state_completed = 0x7f05004a;
		public static final int state_connecting = 0x7f05004b;
		public static final int state_downloading = 0x7f05004c;
		public static final int state_failed = 0x7f05004d;
		public static final int state_failed_cancelled = 0x7f05004e;
		public static final int state_failed_fetching_url = 0x7f05004f;
		public static final int state_failed_sdcard_full = 0x7f050050;
		public static final int state_failed_unlicensed = 0x7f050051;
		public static final int state_fetching_url = 0x7f050052;
		public static final int state_idle = 0x7f050053;
		public static final int state_paused_by_request = 0x7f050054;
		public static final int state_paused_network_setup_failure = 0x7f050055;
		public static final int state_paused_network_unavailable = 0x7f050056;
		public static final int state_paused_roaming = 0x7f050057;
		public static final int state_paused_sdcard_unavailable = 0x7f050058;
		public static final int state_paused_wifi_disabled = 0x7f050059;
		public static final int state_paused_wifi_unavailable = 0x7f05005a;
		public static final int state_unknown = 0x7f05005b;
		public static final int text_button_cancel = 0x7f05005c;
		public static final int text_button_cancel_verify = 0x7f05005d;
		public static final int text_button_pause = 0x7f05005e;
		public static final int text_button_resume = 0x7f05005f;
		public static final int text_button_resume_cellular = 0x7f050060;
		public static final int text_button_wifi_settings = 0x7f050061;
		public static final int text_paused_cellular = 0x7f050062;
		public static final int text_paused_cellular_2 = 0x7f050063;
		public static final int text_validation_complete = 0x7f050064;
		public static final int text_validation_failed = 0x7f050065;
		public static final int text_verifying_download = 0x7f050066;
		public static final int time_remaining = 0x7f050067;
		public static final int time_remaining_notification = 0x7f050068;
	}
}
