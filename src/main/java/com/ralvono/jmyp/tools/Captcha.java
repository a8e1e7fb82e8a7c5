/*
 * Keeps one shared generator that draws a fresh random code onto a bitmap and remembers it, so it
 * can be compared with what the user types.
 */
package com.ralvono.jmyp.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Draws a random four-character code that the login asks for after repeated failures.
 */
public class Captcha {
	private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
	private static Captcha captcha;
	private final Random random = new Random();
	private String code = "";

	public static synchronized Captcha getInstance() {
		if (captcha == null)
			captcha = new Captcha();
		return captcha;
	}

	public Bitmap createCodeBitmap() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			builder.append(CHARS[random.nextInt(CHARS.length)]);
		}
		// Replaces the previous code, so only the code of the last bitmap drawn is valid; getCode
		// gives "" before the first one is drawn.
		code = builder.toString();
		Bitmap bitmap = Bitmap.createBitmap(120, 48, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(32);
		canvas.drawText(code, 12, 36, paint);
		return bitmap;
	}

	public String getCode() {
		return code;
	}
}
