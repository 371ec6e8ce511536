package com.torrorix.keydiyentry.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A horizontal progress bar with the percentage written at the end of the filled part. */
public class HorizontalProgressBarWithNumber extends ProgressBar {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float barHeight;

	public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		float density = getResources().getDisplayMetrics().density;
		barHeight = 2 * density;
		paint.setTextSize(12 * density);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int textHeight = (int) (paint.getTextSize() * 1.3f);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				resolveSize(textHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		String text = getProgress() * 100 / getMax() + "%";
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float textWidth = paint.measureText(text);
		float end = Math.min(width * getProgress() / getMax(), width - textWidth);
		float left = getPaddingLeft();
		float y = getHeight() / 2f;
		paint.setColor(Color.rgb(0, 150, 255));
		canvas.drawRect(left, y - barHeight / 2, left + end, y + barHeight / 2, paint);
		canvas.drawText(text, left + end, y - (paint.descent() + paint.ascent()) / 2, paint);
		paint.setColor(Color.LTGRAY);
		canvas.drawRect(left + end + textWidth, y - barHeight / 2, left + width, y + barHeight / 2, paint);
	}
}
