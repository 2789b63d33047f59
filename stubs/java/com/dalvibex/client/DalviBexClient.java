package com.dalvibex.client;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cloud-streaming engine (the streamed app's session, its video and audio
 * decoding and its input channel), which no served package provides and which is not rebuilt
 * here. It keeps the remote screen's size, tells the activity's handlers when the session starts,
 * resumes and has its input channel, and takes the input events, keeping them in order; it
 * decodes no stream, so its decoded frame rate and failure ratio are 0.
 */
public final class DalviBexClient {
	public static final int MSG_STARTED = 1;
	public static final int MSG_RESUMED = 2;
	public static final int MSG_INPUT_CONNECTED = 3;

	/** The remote screen's size in pixels. */
	public static int screenWidth = 480;
	public static int screenHeight = 800;

	private static final List<String> inputEvents = new ArrayList<>();
	private static Handler sessionHandler;
	private static int keyCounter;

	private DalviBexClient() {
	}

	public static synchronized void start(Handler session, Handler input, String host, int port, boolean useRtsp) {
		sessionHandler = session;
		inputEvents.clear();
		keyCounter = 0;
		session.sendEmptyMessage(MSG_STARTED);
		input.sendEmptyMessage(MSG_INPUT_CONNECTED);
	}

	public static synchronized void resume() {
		if (sessionHandler != null)
			sessionHandler.sendEmptyMessage(MSG_RESUMED);
	}

	public static synchronized void stop() {
		sessionHandler = null;
	}

	public static synchronized void sendKey(boolean down, int scanCode, int keyCode, int unicode, int modifiers) {
		if (down)
			keyCounter++;
		inputEvents.add("key " + (down ? "down " : "up ") + scanCode + " " + keyCode);
	}

	public static synchronized void sendMouseButton(boolean down, int button, float x, float y) {
		inputEvents.add("button " + (down ? "down " : "up ") + button + " " + x + " " + y);
	}

	public static synchronized void sendMouseDelta(float dx, float dy) {
		inputEvents.add("delta " + dx + " " + dy);
	}

	public static synchronized void sendMouseMove(float x, float y, float dx, float dy, int buttons, boolean relative) {
		inputEvents.add("move " + x + " " + y);
	}

	/** The input events taken since the session started, oldest first. */
	public static synchronized List<String> getInputEvents() {
		return new ArrayList<>(inputEvents);
	}

	public static float getDecodedFps() {
		return 0f;
	}

	public static float getFailureRatio() {
		return 0f;
	}

	public static synchronized int getKeyCounter() {
		return keyCounter;
	}
}
