/*
 * Draws a share card for an event on a solid background: the event name wrapped and centered, a
 * line with its start-to-end time, a line with its location, a QR code of qrContent and a hint
 * string. initLayout reads sizes and colors from resources, builds the QR bitmap and computes
 * every vertical position once; onDraw only paints at those positions. The computed card size is
 * exposed through getViewWidth and getBackgroundRectHeight.
 */
package com.melderio.eventship.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.melderio.eventship.R;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.util.BitmapUtils;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.DateUtil2;

import java.util.Calendar;
import java.util.Date;

public class QRCodeView extends View {
	private Context context;
	private StaticLayout nameLayout;
	private Events event;
	private Rect backgroundRect;
	private Rect qrRect;
	private TextPaint textPaint;
	private Paint infoPaint;
	private Paint bgPaint;
	private float infoLine1Y, infoLine2Y;
	private float hintY;
	private float nameHeight,nameFontSize,infoFontSize;
	private int nameColor;
	private int infoColor;
	private int viewWidth;
	private int qrSize;
	private float margin;
	private Bitmap qrBitmap;
	private int backgroundColor;
	private String qrContent;

	public QRCodeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initLayout();

	}

	public QRCodeView(Context context, Events event, String qrContent) {
		super(context);
		this.context = context;
		this.event = event;
		this.qrContent = qrContent;
		initLayout();
	}

	public QRCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initLayout();
	}

	private void initLayout() {
		// specify size
		nameColor = getResources().getColor(R.color.blue);
		nameFontSize = getResources().getDimension(R.dimen.read_share_qrcode_name_fontsize);
		infoColor = getResources().getColor(R.color.dark);
		infoFontSize = getResources().getDimension(R.dimen.read_share_qrcode_other_fontsize);
		viewWidth = (int) getResources().getDimension(R.dimen.read_share_qrcode_view_width);
		backgroundColor = getResources().getColor(R.color.white);
		margin = getResources().getDimension(R.dimen.margin_size);
		qrSize = (int) getResources().getDimension(R.dimen.read_share_qrcode_size);

		// create qrcode
		qrBitmap = BitmapUtils.createQrCode(qrContent, qrSize);
		// 背景画笔
		bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setColor(backgroundColor);

		// 文字画笔
		textPaint = new TextPaint();
		textPaint.setColor(nameColor);
		textPaint.setTextSize(nameFontSize);
		// 信息文字画笔
		infoPaint = new Paint();
		infoPaint.setColor(infoColor);
		infoPaint.setTextSize(infoFontSize);
		infoPaint.setTextAlign(Paint.Align.CENTER);

		backgroundRect = new Rect();
		qrRect = new Rect();
		// The name wraps to viewWidth minus 40, matching the 20 px horizontal offset onDraw
		// applies, so it has 20 px on each side.
		nameLayout = new StaticLayout(event.getEvent(), textPaint, viewWidth - 40, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
		Paint.FontMetrics fontMetrics = infoPaint.getFontMetrics();
		nameHeight = nameLayout.getHeight();
		infoLine1Y = nameHeight + fontMetrics.bottom - fontMetrics.top + margin / 2;
		infoLine2Y = infoLine1Y + fontMetrics.bottom - fontMetrics.top + margin / 2;
		qrRect.top = (int) (infoLine2Y + margin / 2);
		qrRect.bottom = qrRect.top + qrSize;
		// Centers the QR square horizontally in the card.
		qrRect.left = (viewWidth - qrSize) / 2;
		qrRect.right = qrRect.left + qrSize;

		hintY = fontMetrics.bottom - fontMetrics.top + margin / 2 + qrRect.bottom;
		backgroundRect.top = 0;
		backgroundRect.left = 0;
		backgroundRect.right = viewWidth;
		// The background ends one line height plus 30 px below the hint baseline, and this bottom
		// is what getBackgroundRectHeight returns.
		backgroundRect.bottom = (int) (hintY + fontMetrics.bottom - fontMetrics.top)+30;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public int getBackgroundRectHeight() {
		return backgroundRect.bottom;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(backgroundRect, bgPaint);
		// After these translates the canvas stays 20 px down, so everything below the name is
		// drawn 20 px lower than the Y values from initLayout, while the background was already
		// drawn unshifted.
		canvas.translate(20, 20);
		nameLayout.draw(canvas);
		canvas.translate(-20, 0);

		// event time
		Calendar caleandarStart = Calendar.getInstance();
		// The end calendar is cloned from the start so both share the same time zone and settings
		// before each takes its parsed date.
		Calendar caleandarEnd = (Calendar) caleandarStart.clone();

		String startTime = event.getStartdate() + " " + event.getBegintime();
		Date startDate = DateUtil2.parseDateTime(startTime);
		caleandarStart.setTime(startDate);
		String endTime = event.getUntildate() + " " + event.getEndtime();
		Date endDate = DateUtil2.parseDateTime(endTime);
		caleandarEnd.setTime(endDate);
		// Info text is center-aligned, so x is the card's midpoint.
		canvas.drawText(DateUtil.formatRange(caleandarStart, caleandarEnd), viewWidth / 2, infoLine1Y, infoPaint);

		// event location
		canvas.drawText(event.getLocation(), viewWidth / 2, infoLine2Y, infoPaint);
		// A null source rect scales the whole QR bitmap into qrRect.
		canvas.drawBitmap(qrBitmap, null, qrRect, bgPaint);
		String string = context.getResources().getString(R.string.please_scan_qrcode_with_ttsharing);
		canvas.drawText(string, viewWidth / 2, hintY, infoPaint);
	}

}
