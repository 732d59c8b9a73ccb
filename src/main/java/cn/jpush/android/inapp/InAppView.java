/*
 * Builds a fixed app-promotion card as a vertical LinearLayout: a bordered frame with a colored
 * header holding an icon and a title, a weighted scroll area with text sections, a star-rating row
 * and a preview image, and a bar of two half-width buttons. Images come from the app's assets, and
 * any that fail to open are left out. loadPage later swaps the scroll contents for a
 * JavaScript-enabled WebView wired to the PushMessage2 given to the constructor, and
 * destroyWebView releases it. The star pattern and the count beside it are picked at random for
 * each instance.
 */
package cn.jpush.android.inapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.storage.Logger;
import cn.jpush.android.ui.MessageWebViewClient;
import cn.jpush.android.ui.WebJavascriptInterface;

import java.io.IOException;
import java.util.Random;

public final class InAppView extends LinearLayout
{
	private static final String[] strings;
	ImageView iconView;
	ImageView imageView;
	Bitmap collapsedBitmap;
	Bitmap expandedBitmap;
	private int screenWidth;
	private float density;
	private LinearLayout outerLayout;
	private LinearLayout headerLayout;
	private LinearLayout contentLayout;
	private LinearLayout imageLayout;
	private LinearLayout buttonLayout;
	private Button firstButton;
	private Button secondButton;
	private WebView webView;
	/**
	 * Each star image stays null if its asset cannot be opened. addStarRow then skips the three
	 * leading full stars or adds blank star slots.
	 */
	private Bitmap starBitmap = null;
	private Bitmap emptyStarBitmap = null;
	private int layoutIndex = 0;
	/**
	 * Each template gives the state of the last two of five stars, 0 for full and 1 for empty.
	 * layoutIndex selects one in the constructor.
	 */
	int[][] layoutTemplates = { { 0, 0 }, { 1, 1 }, { 0, 1 } };
	private Context context;
	private TextView titleView;
	private TextView bodyView;
	private TextView dateView;
	private TextView timeView;
	private TextView countView;
	private TextView footerView;
	private TextView noteView;
	private LinearLayout ratingLayout;
	private PushMessage2 actionListener;
	/**
	 * Created as a field initializer, so it exists before the constructor body runs.
	 */
	Handler handler = new InAppViewHandler(this);
	private ScrollView scrollView;

	static
	{
		strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
	}

	// XOR-decodes an obfuscated string constant.
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++)
		{
			int key;
			switch (pos % 5)
			{
				case 0:
					key = 23;
					break;
				case 1:
					key = 89;
					break;
				case 2:
					key = 44;
					break;
				case 3:
					key = 5;
					break;
				default:
					key = 127;
					break;
			}
			chars[pos] = (char) (key ^ chars[pos]);
		}
		return new String(chars).intern();
	}

	public InAppView(Context context, PushMessage2 message)
	{
		super(context, null);
		Logger.debug();
		this.context = context;
		this.actionListener = message;
		// Screen width sizes the buttons, and density scales only the preview image. Every other
		// size below is in raw pixels.
		this.screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
		this.density = this.context.getResources().getDisplayMetrics().density;
		try
		{
			// Both star fields must be loaded before addStarRow is called further down, because it
			// reads them.
			this.starBitmap = BitmapFactory.decodeStream(this.context.getAssets().open(strings[2]));
			this.emptyStarBitmap = BitmapFactory.decodeStream(this.context.getAssets().open(strings[0]));
		}
		catch (IOException ignored)
		{
		}
		// nextInt(3) gives 0, 1 or 2, one value for each template.
		this.layoutIndex = new Random().nextInt(this.layoutTemplates.length);
		// -1 is MATCH_PARENT and -2 is WRAP_CONTENT. Orientation 1 is vertical and 0 horizontal,
		// and gravity 17 is CENTER throughout. These params are shared by this view and
		// outerLayout.
		LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(-1, -1);
		setLayoutParams(matchParams);
		setOrientation(1);
		setPadding(5, 5, 5, 5);
		this.outerLayout = new LinearLayout(this.context);
		this.outerLayout.setOrientation(1);
		this.outerLayout.setGravity(17);
		this.outerLayout.setPadding(1, 1, 1, 1);
		// The gray shows through the 1-pixel padding as a border around the card.
		this.outerLayout.setBackgroundColor(Color.rgb(117, 117, 117));
		addView(this.outerLayout, matchParams);
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, 75);
		this.headerLayout = new LinearLayout(this.context);
		this.headerLayout.setBackgroundColor(Color.rgb(0, 160, 200));
		this.headerLayout.setPadding(5, 5, 5, 5);
		this.headerLayout.setOrientation(0);
		this.headerLayout.setGravity(17);
		this.outerLayout.addView(this.headerLayout, headerParams);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(72, 72);
		this.iconView = new ImageView(this.context);
		this.iconView.setScaleType(ImageView.ScaleType.FIT_XY);
		try
		{
			Bitmap icon = BitmapFactory.decodeStream(this.context.getAssets().open(strings[7]));
			if (icon != null)
				this.iconView.setImageBitmap(icon);
		}
		catch (IOException ignored)
		{
		}
		this.headerLayout.addView(this.iconView, iconParams);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
		this.titleView = new TextView(this.context);
		this.titleView.setMaxEms(10);
		this.titleView.setMaxLines(1);
		this.titleView.setSingleLine(true);
		// -16777216 is 0xFF000000, opaque black.
		this.titleView.setTextColor(-16777216);
		this.titleView.setPadding(15, 0, 0, 0);
		this.titleView.setTextSize(20.0F);
		this.headerLayout.addView(this.titleView, titleParams);
		LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -2);
		this.scrollView = new ScrollView(this.context);
		// Weight 1 lets the scroll area take the height left between the 75-pixel header and the
		// button bar.
		scrollParams.weight = 1.0F;
		this.outerLayout.addView(this.scrollView, scrollParams);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, -2);
		this.contentLayout = new LinearLayout(this.context);
		this.contentLayout.setOrientation(1);
		this.scrollView.addView(this.contentLayout, contentParams);
		LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(-1, -2);
		sectionParams.setMargins(0, 1, 0, 0);
		this.bodyView = new TextView(this.context);
		this.bodyView.setPadding(20, 5, 0, 5);
		this.bodyView.setBackgroundColor(Color.rgb(229, 229, 229));
		this.bodyView.setText(strings[4]);
		this.bodyView.setTextColor(-16777216);
		this.bodyView.setTextSize(15.0F);
		this.contentLayout.addView(this.bodyView, sectionParams);
		LinearLayout.LayoutParams infoRowParams = new LinearLayout.LayoutParams(-1, -2);
		infoRowParams.setMargins(0, 1, 0, 0);
		// A horizontal row: a weighted column of three small text views on the left and the rating
		// block on the right.
		LinearLayout infoRow = new LinearLayout(this.context);
		infoRow.setBackgroundColor(Color.rgb(247, 248, 249));
		infoRow.setGravity(17);
		this.contentLayout.addView(infoRow, infoRowParams);
		LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(-2, -2);
		LinearLayout.LayoutParams infoColumnParams = new LinearLayout.LayoutParams(-2, -2);
		infoColumnParams.weight = 1.0F;
		LinearLayout infoColumn = new LinearLayout(this.context);
		infoColumn.setOrientation(1);
		infoRow.addView(infoColumn, infoColumnParams);
		this.dateView = new TextView(this.context);
		this.dateView.setPadding(20, 10, 5, 5);
		this.dateView.setTextColor(-16777216);
		this.dateView.setTextSize(12.0F);
		infoColumn.addView(this.dateView, wrapParams);
		this.timeView = new TextView(this.context);
		this.timeView.setPadding(20, 5, 5, 5);
		this.timeView.setTextColor(-16777216);
		this.timeView.setTextSize(12.0F);
		infoColumn.addView(this.timeView, wrapParams);
		this.countView = new TextView(this.context);
		this.countView.setPadding(20, 5, 5, 10);
		this.countView.setTextColor(-16777216);
		this.countView.setTextSize(12.0F);
		infoColumn.addView(this.countView, wrapParams);
		LinearLayout.LayoutParams ratingParams = new LinearLayout.LayoutParams(-2, -2);
		infoColumnParams.weight = 1.0F;
		this.ratingLayout = new LinearLayout(this.context);
		this.ratingLayout.setOrientation(1);
		this.ratingLayout.setGravity(17);
		this.ratingLayout.setPadding(0, 0, 100, 0);
		infoRow.addView(this.ratingLayout, ratingParams);
		// The rating block is filled here, so layoutIndex and the star bitmaps must already be
		// set.
		addStarRow(this.ratingLayout);
		this.footerView = new TextView(this.context);
		this.footerView.setBackgroundColor(Color.rgb(229, 229, 229));
		this.bodyView.setTextSize(15.0F);
		this.footerView.setPadding(20, 5, 5, 5);
		this.footerView.setTextColor(-16777216);
		this.footerView.setText(strings[6]);
		this.contentLayout.addView(this.footerView, sectionParams);
		LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, -2);
		noteParams.setMargins(0, 1, 0, 0);
		this.noteView = new TextView(this.context);
		this.noteView.setBackgroundColor(Color.rgb(247, 248, 249));
		this.noteView.setTextSize(12.0F);
		this.noteView.setPadding(20, 20, 20, 20);
		this.noteView.setTextColor(-16777216);
		this.contentLayout.addView(this.noteView, noteParams);
		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(-1, -2);
		this.imageLayout = new LinearLayout(this.context);
		this.imageLayout.setOrientation(1);
		this.imageLayout.setGravity(17);
		this.imageLayout.setPadding(0, 20, 0, 0);
		this.contentLayout.addView(this.imageLayout, imageLayoutParams);
		// The image is 220 by 300 density-independent units, for example 440 by 600 pixels at
		// density 2.0.
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int) (220.0F * this.density), (int) (300.0F * this.density));
		this.imageView = new ImageView(this.context);
		this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		try
		{
			Bitmap image = BitmapFactory.decodeStream(this.context.getAssets().open(strings[3]));
			if (image != null)
				this.imageView.setImageBitmap(image);
		}
		catch (IOException ignored)
		{
		}
		this.imageLayout.addView(this.imageView, imageParams);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(-1, -2);
		this.buttonLayout = new LinearLayout(this.context);
		this.buttonLayout.setBackgroundColor(Color.rgb(0, 160, 200));
		this.buttonLayout.setPadding(5, 5, 5, 5);
		this.buttonLayout.setOrientation(0);
		this.buttonLayout.setGravity(17);
		this.outerLayout.addView(this.buttonLayout, buttonLayoutParams);
		// Each button is half the screen wide, for example 540 pixels on a 1080-pixel screen.
		int i = this.screenWidth / 2;
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(i, -2);
		this.firstButton = new Button(this.context);
		this.firstButton.setText(strings[5]);
		this.buttonLayout.addView(this.firstButton, buttonParams);
		this.secondButton = new Button(this.context);
		this.secondButton.setText(strings[1]);
		this.buttonLayout.addView(this.secondButton, buttonParams);
	}

	/**
	 * Adds a horizontal row of stars to parent, then a count label below it. If starBitmap loaded,
	 * three full stars come first, then the two set by the template. So index 2 ({0, 1}) gives
	 * four full stars and one empty. A template of any length other than two gives two empty
	 * stars.
	 */
	private void addStarRow(LinearLayout parent)
	{
		LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(-2, -2);
		LinearLayout starRow = new LinearLayout(this.context);
		starRow.setOrientation(0);
		starRow.setGravity(17);
		parent.addView(starRow, wrapParams);
		if (this.starBitmap != null)
			for (int i = 0; i < 3; i++)
			{
				ImageView star = new ImageView(this.context);
				star.setImageBitmap(this.starBitmap);
				starRow.addView(star, wrapParams);
			}
		int[] template = this.layoutTemplates[this.layoutIndex];
		if (template.length == 2)
		{
			ImageView firstStar = new ImageView(this.context);
			firstStar.setImageBitmap(template[0] == 0 ? this.starBitmap : this.emptyStarBitmap);
			starRow.addView(firstStar, wrapParams);
			ImageView secondStar = new ImageView(this.context);
			secondStar.setImageBitmap(template[1] == 0 ? this.starBitmap : this.emptyStarBitmap);
			starRow.addView(secondStar, wrapParams);
		}
		else
		{
			for (int i = 0; i < 2; i++)
			{
				ImageView emptyStar = new ImageView(this.context);
				emptyStar.setImageBitmap(this.emptyStarBitmap);
				starRow.addView(emptyStar, wrapParams);
			}
		}
		// Random count shown beside the stars
		Random random = new Random();
		TextView countText = new TextView(this.context);
		countText.setPadding(10, 5, 5, 5);
		countText.setTextSize(15.0F);
		// nextInt(2000) returns 0 to 1999, so the count runs from 200 to 2199. It is followed by
		// the suffix at strings[11].
		countText.setText(String.valueOf(200 + random.nextInt(2000)) + strings[11]);
		parent.addView(countText, wrapParams);
	}

	/**
	 * webView stays null until loadPage runs, so this does nothing before then.
	 */
	public final void destroyWebView()
	{
		if (this.webView != null)
			this.webView.destroy();
	}

	/**
	 * Only the second button gets the listener, and it is also the one loadPage keeps visible.
	 */
	public final void setButtonClickListener(View.OnClickListener listener)
	{
		if (this.secondButton != null)
			this.secondButton.setOnClickListener(listener);
	}

	/**
	 * Does nothing if the content area was not built. Otherwise it hides the header and removes
	 * every content section, including the rating row and the preview image. This class has no way
	 * to rebuild them.
	 */
	public final void loadPage(String url, boolean firstFlag, boolean secondFlag)
	{
		new StringBuilder(strings[8]).append(url).toString();
		Logger.debug();
		if (this.contentLayout != null)
		{
			this.headerLayout.setVisibility(View.GONE);
			this.contentLayout.removeAllViews();
			LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(-1, -2);
			webParams.weight = 1.0F;
			this.webView = new WebView(this.context);
			this.webView.clearCache(true);
			// JavaScript is on, and the cache is cleared and bypassed, so each load fetches the
			// page again. The bridge object is exposed to page scripts under the name at
			// strings[9] and, like the web view client, passes events to actionListener.
			this.webView.getSettings().setJavaScriptEnabled(true);
			this.webView.getSettings().setDefaultTextEncodingName(strings[10]);
			this.webView.getSettings().setSupportZoom(true);
			this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			this.webView.addJavascriptInterface(new WebJavascriptInterface(this.context, this.actionListener), strings[9]);
			this.webView.setWebViewClient(new MessageWebViewClient(this.actionListener));
			this.webView.loadUrl(url);
			this.webView.requestFocus();
			// Inside the content layout the WebView takes weight 1. Only the second button remains
			// in the bar.
			this.contentLayout.addView(this.webView, webParams);
			this.firstButton.setVisibility(View.GONE);
			this.secondButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Passes layout straight to LinearLayout, and onMeasure below does the same for measuring,
		// so the card has no custom sizing.
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
