package com.fg.persoslite;

/**
 * The older one-shot capture that the legacy preferences name: one picture, as VideoCaptureActivity2.
 */
public class VideoCaptureActivity extends VideoCaptureActivity2 {
}
