/*
 * Shows the user guide on screen and can print it. On create, each guide string resource is parsed
 * as HTML into its matching TextView, and each bracketed icon token in the text is drawn over by a
 * tinted bitmap ImageSpan; video link views and two buttons get click listeners. The print menu
 * action builds a standalone HTML document through HtmlGuideUtils and loads it into a hidden
 * WebView attached to the content view, handing that view and a document name to a
 * PrintWebViewClient. The printView field is the shared state: printUserGuide releases any earlier
 * view before creating a new one, and onDestroy releases whatever is left.
 */
package app.selralia.speakingbuttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import unnamed.ButtonClickListener;
import unnamed.HtmlGuideUtils;
import unnamed.IconToken;
import unnamed.PrintWebViewClient;
import unnamed.ViewLinkListener;

/**
 * User guide screen: shows every guide section with inline icons, opens the
 * tutorial video links and can print the whole guide.
 */
public final class UserGuideActivity extends AppCompatActivity {

  /**
   * Placeholder tokens in the guide texts, replaced by tinted inline icons.
   */
  public final Map<String, IconToken> iconTokens = MapsKt.mapOf(
      new Pair<>("[icon_settings]", new IconToken(R.drawable.ic_settings, R.color.sb_secondary)),
      new Pair<>("[icon_search]", new IconToken(R.drawable.ic_search_white, R.color.sb_secondary)),
      new Pair<>("[icon_delete]", new IconToken(R.drawable.ic_delete, R.color.sb_error)),
      new Pair<>("[icon_share]", new IconToken(R.drawable.ic_share, R.color.sb_secondary)),
      new Pair<>("[icon_launch]", new IconToken(R.drawable.ic_launch, R.color.sb_secondary)),
      new Pair<>("[icon_compose_mode]", new IconToken(R.drawable.ic_compose_mode, R.color.sb_secondary)),
      new Pair<>("[icon_keyboard]", new IconToken(R.drawable.ic_keyboard, R.color.sb_secondary)),
      new Pair<>("[icon_undo]", new IconToken(R.drawable.ic_backspace_filled, R.color.sb_secondary)),
      new Pair<>("[icon_cancel_presentation]", new IconToken(R.drawable.ic_cancel_presentation, R.color.sb_error)),
      new Pair<>("[icon_content_copy]", new IconToken(R.drawable.ic_content_copy, R.color.sb_secondary)),
      new Pair<>("[icon_speaker_3]", new IconToken(R.drawable.ic_speaker_3, R.color.sb_secondary)),
      new Pair<>("[icon_speaker]", new IconToken(R.drawable.ic_speaker, R.color.sb_secondary)),
      new Pair<>("[icon_narrow_right]", new IconToken(R.drawable.ic_table_narrow_right, R.color.sb_secondary)),
      new Pair<>("[icon_expand_right]", new IconToken(R.drawable.ic_table_expand_right, R.color.sb_secondary)));

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_guide);
    ActionBar actionBar = getSupportActionBar();
    // getSupportActionBar() may return null.
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(getString(R.string.user_guide));
    }
    // guideBodies and guideTextViews are parallel arrays: entry i of one is shown in entry i of
    // the other, so a new section must be added to both at the same position. The loop below is
    // bounded by guideBodies, so a shorter view array would throw ArrayIndexOutOfBoundsException.
    int[] guideBodies = new int[] {
        R.string.guide_create_board_body,
        R.string.guide_image_board_body,
        R.string.guide_reorder_layouts_body,
        R.string.guide_app_settings_body,
        R.string.guide_find_buttons_body,
        R.string.guide_board_size_body,
        R.string.guide_names_colors_body,
        R.string.guide_add_remove_buttons_body,
        R.string.guide_customize_body,
        R.string.guide_customize_text_body,
        R.string.guide_customize_lang_body,
        R.string.guide_customize_record_body,
        R.string.guide_customize_bg_body,
        R.string.guide_customize_note_body,
        R.string.guide_reorder_body,
        R.string.guide_folders_body,
        R.string.guide_compose_body,
        R.string.guide_autostart_body,
        R.string.guide_widget_body,
        R.string.guide_backup_body,
        R.string.guide_chrome_body,
        R.string.guide_board_library_body
    };
    int[] guideTextViews = new int[] {
        R.id.guideCreateBoardBody,
        R.id.guideImageBoardBody,
        R.id.guideReorderLayoutsBody,
        R.id.guideAppSettingsBody,
        R.id.guideFindButtonsBody,
        R.id.guideBoardSizeBody,
        R.id.guideNamesColorsBody,
        R.id.guideAddRemoveButtonsBody,
        R.id.guideCustomizeBody,
        R.id.guideCustomizeTextBody,
        R.id.guideCustomizeLangBody,
        R.id.guideCustomizeRecordBody,
        R.id.guideCustomizeBgBody,
        R.id.guideCustomizeNoteBody,
        R.id.guideReorderBody,
        R.id.guideFoldersBody,
        R.id.guideComposeBody,
        R.id.guideAutostartBody,
        R.id.guideWidgetBody,
        R.id.guideBackupBody,
        R.id.guideChromeBody,
        R.id.guideBoardLibraryBody
    };
    // A body whose view is not found in the layout is skipped, not treated as an error.
    for (int i = 0; i < guideBodies.length; i++) {
      // Bracketed tokens are not HTML tags, so they survive parsing as literal text next to the
      // bold and other spans the markup produces.
      Spanned spanned = Html.fromHtml(getString(guideBodies[i]), Html.FROM_HTML_MODE_COMPACT);
      TextView txtView = findViewById(guideTextViews[i]);
      if (txtView != null) {
        // Copying into a builder keeps the spans from the HTML and allows the icon spans to be
        // layered on top.
        SpannableStringBuilder sb = new SpannableStringBuilder(spanned);
        // 18dp converted to pixels and truncated: density 2.0 gives 36, density 2.625 gives 47.25,
        // which becomes 47.
        int sizePx = (int)(18 * getResources().getDisplayMetrics().density);
        // Replace every icon token in the text with a tinted bitmap of its icon.
        for (Map.Entry<String, IconToken> entry : iconTokens.entrySet()) {
          String token = entry.getKey();
          IconToken iconToken = entry.getValue();
          // The match is case-sensitive and includes the closing bracket, so "[icon_speaker]" is
          // never found inside "[icon_speaker_3]" and the map order does not decide which token
          // wins.
          int index = StringsKt.indexOf(sb, token, 0, false);
          while (index >= 0) {
            int end = index + token.length();
            // Each occurrence loads its own drawable; mutate() gives it private state, so the tint
            // does not reach other drawables loaded from the same resource.
            Drawable original = getDrawable(iconToken.drawableRes);
            Drawable d = original.mutate();
            d.setTint(getColor(iconToken.colorRes));
            // Each occurrence is rendered into a new square ARGB bitmap of sizePx by sizePx, with
            // the drawable's bounds set to fill it.
            Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            d.setBounds(0, 0, sizePx, sizePx);
            d.draw(c);
            // The span covers the token's characters, so they are drawn as the icon while staying
            // in the text, baseline-aligned with the surrounding words.
            ImageSpan span = new ImageSpan(this, bmp, ImageSpan.ALIGN_BASELINE);
            sb.setSpan(span, index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Only spans are added and the text never changes, so earlier indices stay valid;
            // searching from end moves past each match, which makes the loop end.
            index = StringsKt.indexOf(sb, token, end, false);
          }
        }
        txtView.setText(sb);
      }
    }
    // Each pair maps a link view to the string resource holding its video URL. The chrome and
    // board library video views both use the same URL resource.
    for (Pair<Integer, Integer> pair : CollectionsKt.listOf(
        new Pair<>(R.id.textVideoLink, R.string.guide_video_url),
        new Pair<>(R.id.textVideoLinkGettingStarted, R.string.guide_video_url_getting_started),
        new Pair<>(R.id.guideCreateBoardVideo, R.string.guide_video_url_create_board),
        new Pair<>(R.id.guideReorderLayoutsVideo, R.string.guide_video_url_reorder_layouts),
        new Pair<>(R.id.guideBoardSizeVideo, R.string.guide_video_url_board_size),
        new Pair<>(R.id.guideAddRemoveButtonsVideo, R.string.guide_video_url_add_remove_buttons),
        new Pair<>(R.id.guideCustomizeVideo, R.string.guide_video_url_customize),
        new Pair<>(R.id.guideReorderVideo, R.string.guide_video_url_reorder_buttons),
        new Pair<>(R.id.guideFoldersVideo, R.string.guide_video_url_folders),
        new Pair<>(R.id.guideComposeVideo, R.string.guide_video_url_compose),
        new Pair<>(R.id.guideAutostartVideo, R.string.guide_video_url_autostart),
        new Pair<>(R.id.guideBackupVideo, R.string.guide_video_url_backup),
        new Pair<>(R.id.guideChromeVideo, R.string.guide_video_url_chrome_library),
        new Pair<>(R.id.guideBoardLibraryVideo, R.string.guide_video_url_chrome_library))) {
      final int linkViewId = pair.getFirst();
      final int linkLabelId = pair.getSecond();
      // No null check here: each id must exist in the layout, or setOnClickListener throws.
      final TextView linkView = findViewById(linkViewId);
      // The listener receives the resource id, not the resolved URL string.
      linkView.setOnClickListener(new ViewLinkListener(this, linkLabelId, (byte) 2));
    }
    Button chromeBtn = findViewById(R.id.buttonChromeStore);
    // Both buttons use ButtonClickListener and differ only in the byte argument, 0 here and 1
    // below.
    chromeBtn.setOnClickListener(new ButtonClickListener(this, (byte) 0));
    Button boardLibButton = findViewById(R.id.buttonBoardLibrary);
    boardLibButton.setOnClickListener(new ButtonClickListener(this, (byte) 1));
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_user_guide, menu);
    // Returning true lets the inflated menu be displayed.
    return true;
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Only the print item is handled here; every other item falls through to the superclass.
    if (id == R.id.action_print_guide) {
      printUserGuide();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final boolean onSupportNavigateUp() {
    // The up arrow only closes this activity; no parent activity is started.
    finish();
    return true;
  }

  /**
   * Hidden WebView used for printing; released in {@link #onDestroy()}.
   */
  public WebView printView;

  @Override
  public final void onDestroy() {
    // The print WebView is released before the superclass finishes tearing the activity down.
    releasePrintView();
    super.onDestroy();
  }

  public final void releasePrintView() {
    // The field is cleared before any cleanup, so a second call returns early and the view is
    // destroyed once.
    WebView v = printView;
    if (v == null) return;
    printView = null;
    // The view is detached from its parent before destroy(), so the content view no longer holds a
    // destroyed child.
    ViewParent parent = v.getParent();
    if (parent instanceof ViewGroup) {
      ((ViewGroup) parent).removeView(v);
    }
    v.stopLoading();
    // A plain WebViewClient replaces the print client, so callbacks arriving after stopLoading no
    // longer reach PrintWebViewClient.
    v.setWebViewClient(new WebViewClient());
    v.destroy();
  }

  /**
   * Builds the guide as an HTML document and loads it into a hidden
   * {@link WebView} whose client handles the printing.
   */
  private void printUserGuide() {
    // Only one print view exists at a time: a second print request tears down the first before
    // starting again.
    releasePrintView();
    WebView webView = new WebView(this);
    // GONE and the 1x1 layout params keep the view invisible while it sits in the window's content
    // view.
    webView.setVisibility(View.GONE);
    WebSettings settings = webView.getSettings();
    // The printed document is static markup, so JavaScript stays off.
    settings.setJavaScriptEnabled(false);
    ViewGroup decor = findViewById(android.R.id.content);
    decor.addView(webView, new ViewGroup.LayoutParams(1, 1));
    // The field is set before loading starts, so onDestroy can release the view even mid-load.
    printView = webView;

    String html = buildPrintableHtml();
    // The document name is the guide title, then an em dash, then the app name.
    String docName = getString(R.string.user_guide)
        + " — " + getString(R.string.app_name);
    // The client is installed before loadDataWithBaseURL, so it receives that load's callbacks.
    webView.setWebViewClient(new PrintWebViewClient(this, docName, webView));
    // A null base URL and null history URL are passed; the content is read as UTF-8 HTML.
    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
  }

  /**
   * Renders the user guide as a full HTML document.
   */
  private String buildPrintableHtml() {
    // The application context supplies strings and display metrics here rather than the activity.
    Context context = getApplicationContext();
    // Same 18dp size as the on-screen icons. The clamp below matters because a product under 1,
    // such as 0.9, truncates to 0, which would give zero-size icons.
    int iconPx = (int)(18 * context.getResources().getDisplayMetrics().density);
    if (iconPx < 1) iconPx = 1;
    // The initial capacity of 48,000 chars only avoids repeated growth; the builder still grows
    // past it if needed.
    StringBuilder sb = new StringBuilder(48_000);
    // The stylesheet sets page margins through @page, keeps headings from breaking off their
    // following text, avoids page breaks inside sections, and sizes inline-icon images at 18px.
    sb.append("<!DOCTYPE html>\n")
        .append("<html>\n")
        .append("<head>\n")
        .append("<meta charset=\"UTF-8\"/>\n")
        .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>\n")
        .append("<style>\n")
        .append("  /* Per-page margins (body padding only affects the start of the flow, not after page breaks). */\n")
        .append("  @page { margin: 0.6in; }\n")
        .append("  html { box-sizing: border-box; }\n")
        .append("  *, *::before, *::after { box-sizing: inherit; }\n")
        .append("  body { font-family: sans-serif; color: #111; background: #fff; font-size: 15px; line-height: 1.5;\n")
        .append("         margin: 0; padding: 0; max-width: none; }\n")
        .append("  h1 { font-size: 22px; margin: 0 0 12px 0; page-break-after: avoid; }\n")
        .append("  .intro { margin: 0 0 12px 0; color: #333; }\n")
        .append("  h2 { font-size: 17px; margin: 20px 0 8px 0; page-break-after: avoid; }\n")
        .append("  h3 { font-size: 15px; margin: 14px 0 6px 0; page-break-after: avoid; color: #222; }\n")
        .append("  .section { page-break-inside: avoid; margin-bottom: 4px; }\n")
        .append("  .body { margin: 0 0 4px 0; }\n")
        .append("  .body b { font-weight: 700; }\n")
        .append("  img.inline-icon { vertical-align: -4px; width: 18px; height: 18px; margin: 0 2px; }\n")
        .append("  a { color: #1565c0; word-break: break-all; }\n")
        .append("</style>\n")
        .append("</head>\n")
        .append("<body>");

    // Titles and the intro are plain strings and are escaped; bodies go through htmlBody because
    // they carry markup and icon tokens.
    sb.append("<h1>").append(HtmlGuideUtils.escapeHtml(context.getString(R.string.user_guide))).append("</h1>");
    sb.append("<p class=\"intro\">")
        .append(HtmlGuideUtils.escapeHtml(context.getString(R.string.user_guide_intro)))
        .append("</p>");

    // Sections follow the same order as the on-screen arrays in onCreate.
    HtmlGuideUtils.appendSection(context, sb, R.string.guide_create_board_title, R.string.guide_create_board_body, iconPx);
    HtmlGuideUtils.appendSection(context, sb, R.string.guide_image_board_title, R.string.guide_image_board_body, iconPx);
    HtmlGuideUtils.appendSection(context, sb, R.string.guide_reorder_layouts_title, R.string.guide_reorder_layouts_body, iconPx);
    HtmlGuideUtils.appendSection(context, sb, R.string.guide_app_settings_title, R.string.guide_app_settings_body, iconPx);
    HtmlGuideUtils.appendSection(context, sb, R.string.guide_find_buttons_title, R.string.guide_find_buttons_body, iconPx);
    HtmlGuideUtils.appendSection(context, sb, R.string.guide_board_size_title, R.string.guide_board_size_body, iconPx);
    HtmlGuideUtils.appendSection(context, sb, R.string.guide_names_colors_title, R.string.guide_names_colors_body, iconPx);
    HtmlGuideUtils.appendSection(context, sb, R.string.guide_add_remove_buttons_title, R.string.guide_add_remove_buttons_body, iconPx);

    // The customize section holds its intro and the customize sub-sections.
    sb.append("<div class=\"section\">");
    sb.append("<h2>")
        .append(HtmlGuideUtils.escapeHtml(context.getString(R.string.guide_customize_title)))
        .append("</h2>");
    sb.append("<div class=\"body\">")
        .append(HtmlGuideUtils.htmlBody(context, R.string.guide_customize_body, iconPx))
        .append("</div>");
    // Sub-sections are written inside the open customize div, so the closing tag below must come
    // after the last of them.
    HtmlGuideUtils.appendSubSection(context, sb, R.string.guide_customize_text_title, R.string.guide_customize_text_body, iconPx);
    HtmlGuideUtils.appendSubSection(context, sb, R.string.guide_customize_lang_title, R.string.guide_customize_lang_body, iconPx);
    HtmlGuideUtils.appendSubSection(context, sb, R.string.guide_customize_record_title, R.string.guide_customize_record_body, iconPx);
    HtmlGuideUtils.appendSubSection(context, sb, R.string.guide_customize_bg_title, R.string.guide_customize_bg_body, iconPx);
    HtmlGuideUtils.appendSubSection(context, sb, R.string.guide_customize_note_title, R.string.guide_customize_note_body, iconPx);
    sb.append("</div>");

    HtmlGuideUtils.appendSection(context, sb, R.string.guide_reorder_title, R.string.guide_reorder_body, iconPx);
    HtmlGuideUtils.appendSection(context, sb, R.string.guide_folders_title, R.string.guide_folders_body, iconPx);
    HtmlGuideUtils.appendSection(context, sb, R.string.guide_compose_title, R.string.guide_compose_body, iconPx);
    HtmlGuideUtils.appendSection(context, sb, R.string.guide_autostart_title, R.string.guide_autostart_body, iconPx);
    HtmlGuideUtils.appendSection(context, sb, R.string.guide_widget_title, R.string.guide_widget_body, iconPx);
    HtmlGuideUtils.appendSection(context, sb, R.string.guide_backup_title, R.string.guide_backup_body, iconPx);
    // Chrome and board library sections each end with a link.
    sb.append("<div class=\"section\">");
    sb.append("<h2>").append(HtmlGuideUtils.escapeHtml(context.getString(R.string.guide_chrome_title))).append("</h2>");
    sb.append("<div class=\"body\">")
        .append(HtmlGuideUtils.htmlBody(context, R.string.guide_chrome_body, iconPx))
        .append("</div>");
    // The href is escaped with escapeUrl for the attribute, and the visible label with escapeHtml.
    String storeUrl = context.getString(R.string.chrome_web_store_url);
    sb.append("<p><a href=\"").append(HtmlGuideUtils.escapeUrl(storeUrl)).append("\">")
        .append(HtmlGuideUtils.escapeHtml(context.getString(R.string.guide_chrome_button)))
        .append("</a></p>");
    sb.append("</div>");
    sb.append("<div class=\"section\">");
    sb.append("<h2>").append(HtmlGuideUtils.escapeHtml(context.getString(R.string.guide_board_library_title))).append("</h2>");
    sb.append("<div class=\"body\">")
        .append(HtmlGuideUtils.htmlBody(context, R.string.guide_board_library_body, iconPx))
        .append("</div>");
    // The host string is used as the link text, while the href comes from a separate boards URL
    // resource.
    String siteHost = context.getString(R.string.talking_buttons_com);
    sb.append("<p><a href=\"").append(HtmlGuideUtils.escapeUrl(context.getString(R.string.talking_buttons_boards_url))).append("\">")
        .append(HtmlGuideUtils.escapeHtml(siteHost))
        .append("</a></p>");
    sb.append("</div>");
    // Closes the body and html elements opened at the start of the header.
    sb.append("</body></html>");
    return sb.toString();
  }

}
