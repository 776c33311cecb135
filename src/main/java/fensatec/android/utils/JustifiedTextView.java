package fensatec.android.utils;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A text view that spreads each full line over the whole width. The last line of each paragraph
 * (a paragraph ends at a line break), and a line holding one word, are placed by the alignment.
 */
public class JustifiedTextView extends View {
	private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private String text = "";
	private int lineSpacing;
	private Paint.Align alignment = Paint.Align.LEFT;
	/** The words of each line laid out for layoutWidth, and whether the line ends its paragraph. */
	private final List<String[]> lines = new ArrayList<String[]>();
	private final List<Boolean> paragraphEnds = new ArrayList<Boolean>();
	private int layoutWidth = -1;

	public JustifiedTextView(Context context) {
		this(context, null);
	}

	public JustifiedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		paint.setColor(a.getColor(0, Color.BLACK));
		a.recycle();
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics()));
		// a layout may give the text (android:text)
		TypedArray t = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		setText(t.getString(0));
		t.recycle();
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		relayout();
	}

	public void setTextSize(int unit, float size) {
		paint.setTextSize(TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));
		relayout();
	}

	/** Extra pixels between lines. */
	public void setLineSpacing(int pixels) {
		this.lineSpacing = pixels;
		relayout();
	}

	public void setAlignment(Paint.Align alignment) {
		this.alignment = alignment;
		invalidate();
	}

	private void relayout() {
		layoutWidth = -1;
		requestLayout();
		invalidate();
	}

	private float lineHeight() {
		return paint.getFontSpacing() + lineSpacing;
	}

	/** Breaks the text into lines no wider than width; a word wider than that gets its own line. */
	private void breakLines(int width) {
		if (width == layoutWidth)
			return;
		layoutWidth = width;
		lines.clear();
		paragraphEnds.clear();
		float space = paint.measureText(" ");
		for (String paragraph : text.split("\n", -1)) {
			List<String> line = new ArrayList<String>();
			float used = 0;
			for (String word : paragraph.trim().split("\\s+")) {
				if (word.length() == 0)
					continue;
				float w = paint.measureText(word);
				if (!line.isEmpty() && used + space + w > width) {
					lines.add(line.toArray(new String[0]));
					paragraphEnds.add(false);
					line.clear();
					used = 0;
				}
				used += (line.isEmpty() ? 0 : space) + w;
				line.add(word);
			}
			lines.add(line.toArray(new String[0]));
			paragraphEnds.add(true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
			width = (int) Math.ceil(paint.measureText(text)) + getPaddingLeft() + getPaddingRight();
		breakLines(Math.max(0, width - getPaddingLeft() - getPaddingRight()));
		int height = (int) Math.ceil(lines.size() * lineHeight()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		breakLines(width);
		float y = getPaddingTop() - paint.ascent();
		float space = paint.measureText(" ");
		for (int i = 0; i < lines.size(); i++, y += lineHeight()) {
			String[] words = lines.get(i);
			float wordsWidth = 0;
			for (String word : words)
				wordsWidth += paint.measureText(word);
			float x = getPaddingLeft();
			float gap = space;
			if (!paragraphEnds.get(i) && words.length > 1) {
				gap = (width - wordsWidth) / (words.length - 1);
			} else {
				float lineWidth = wordsWidth + space * Math.max(0, words.length - 1);
				if (alignment == Paint.Align.CENTER)
					x += (width - lineWidth) / 2;
				else if (alignment == Paint.Align.RIGHT)
					x += width - lineWidth;
			}
			for (String word : words) {
				canvas.drawText(word, x, y, paint);
				x += paint.measureText(word) + gap;
			}
		}
	}
}
