package com.umeng.fb;

/** Stand-in for the Umeng feedback SDK's reply notification kinds (see UMFeedbackService). */
public enum NotificationType {
	NotificationBar
}
