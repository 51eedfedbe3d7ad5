/*
 * Draws a short HTML-like string character by character, justifies each wrapped line to the full
 * width and turns link characters into tap targets. setContent stores color, spacing and size.
 * setText then runs parseText to turn tags into per-character cells, and updateFontMetrics to get
 * the line height. onMeasure runs layoutLines to wrap the cells into lines, then measureMaxWidth.
 * onDraw records each cell's drawn bounds, which onTouchEvent hit-tests to report link URLs, so
 * the shared cells, lines and lineTops depend on that order of calls.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceHelper;
import cn.m4399.operate.support.ResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlignTextView extends View {

    /**
     * The alternatives are, in order: a font with a color, bold around a colored font, bold, a
     * link, a link with a style color, a self-closing font size, and a line break. Inner text is
     * matched with \S, so a tag whose content holds whitespace doesn't match, and its characters
     * are shown literally.
     */
    private final static String HTML_TAG_PATTERN = "<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>|" +
            "<b\\s*?>\\s*?<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>\\s*?</b\\s*?>|" +
            "<b\\s*?>(\\S*?)</b\\s*?>|" +
            "<a\\s+?href=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|" +
            "<a\\s+?href=[\"'](\\S+?)[\"']\\s+?style=[\"']color:(\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|" +
            "<font\\s+?size=[\"'](\\S+?)[\"']\\s*?/>" +
            "|<br\\s*?/\\s*?>";

    private int textColor;
    private float textSize;
    private float lineHeight;
    private float lineSpacing = 0;
    private float verticalPadding = 0;
    private float horizontalPadding = 0;
    private String text = "";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Baselines drawn so far; the previous baseline is the top of the next line's tap area.
     */
    private final ArrayList<Float> lineTops = new ArrayList<>();
    private final List<TextLine> lines = new ArrayList<>();
    private final List<TextCell> cells = new ArrayList<>();
    /**
     * Pixels per sp and per dp. Field initializers run before the constructor's init call, so init
     * can already scale by them.
     */
    private final float spUnit = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
    private final float dpUnit = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

    /**
     * tag is the whole matched text, so parseText can find it again. text is empty for a size tag
     * and holds the sentinel "enter" for a line break.
     */
    private static class HtmlSpan {
        int color;
        String tag;
        String text;
        String url;
        boolean bold;
    }

    private static class TextLine {
        TextCell[] cells;
        /**
         * Extra width added after every cell so that a wrapped line fills the content width. It is
         * 0 on lines ended by a break and on the last line.
         */
        float spacing;
    }

    private static class TextCell {
        int color;
        String character;
        String url;
        boolean lineBreak;
        boolean bold;
        float width;
        /**
         * Horizontal bounds of the drawn cell: start and end.
         */
        float[] xRange;
        float[] yRange;

        TextCell(int color) {
            this.color = color;
        }
    }

    private ResultCallback<String> labelClickListener;

    /**
     * Copies references, so widths set in layout and ranges set in drawing are visible through the
     * cells list that onTouchEvent scans.
     */
    private TextLine createLine(int from, int to, float spacing) {
        TextLine line = new TextLine();
        line.cells = new TextCell[to - from];
        line.spacing = spacing;
        for (int i = from; i < to; i++) {
            line.cells[i - from] = cells.get(i);
        }
        return line;
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    /**
     * The first pass collects one HtmlSpan per match. The second walks the text, adding a plain
     * textColor cell for each character before a match, then the span's cells, then the rest of
     * the text. A size tag calls setTextSize while parsing, which resizes the whole view and
     * overrides the size given to setContent.
     */
    private void parseText() {
        cells.clear();

        Pattern regex = Pattern.compile(HTML_TAG_PATTERN);
        List<HtmlSpan> spans = new ArrayList<>();
        Matcher matcher = regex.matcher(text);
        while (matcher.find()) {
            HtmlSpan span = new HtmlSpan();
            span.tag = matcher.group(0);
            if (matcher.group(1) != null) {
                span.color = parseColor(matcher.group(1));
                span.text = matcher.group(2);
            } else if (matcher.group(3) != null) {
                span.color = parseColor(matcher.group(3));
                span.text = matcher.group(4);
                span.bold = true;
            } else if (matcher.group(5) != null) {
                span.text = matcher.group(5);
                span.bold = true;
                span.color = textColor;
            } else if (matcher.group(6) != null) {
                span.url = matcher.group(6);
                span.text = matcher.group(7);
                span.color = textColor;
            } else if (matcher.group(8) != null) {
                span.url = matcher.group(8);
                span.color = parseColor(matcher.group(9));
                span.text = matcher.group(10);
            } else if (matcher.group(11) != null) {
                float size = 13;
                try {
                    size = Float.parseFloat(matcher.group(11));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                setTextSize(size);
                span.text = "";
            } else {
                span.text = "enter";
            }

            spans.add(span);
        }

        int progress = 0;
        for (HtmlSpan span : spans) {
            // Matches come in order and progress only moves past them, so indexOf from progress
            // lands on the match the regex found.
            int position = text.indexOf(span.tag, progress);
            while (progress < position) {
                TextCell cell = new TextCell(textColor);
                cell.character = String.valueOf(text.charAt(progress));
                cells.add(cell);
                progress += 1;
            }

            if (span.text.isEmpty()) {
                TextCell cell = new TextCell(textColor);
                cell.character = "";
                cells.add(cell);
            } else if (!span.text.equals("enter")) {
                char[] array = span.text.toCharArray();
                for (char c : array) {
                    String character = String.valueOf(c);
                    TextCell cell = new TextCell(textColor);
                    cell.character = character;
                    cell.color = span.color;
                    cell.bold = span.bold;
                    cell.url = span.url;
                    cells.add(cell);
                }
            } else {
                // A break becomes a marker cell that layoutLines turns into a forced line end; it
                // is never drawn.
                TextCell cell = new TextCell(textColor);
                cell.character = "";
                cell.lineBreak = true;
                cells.add(cell);
            }

            progress = position + span.tag.length();
        }

        while (progress < text.length()) {
            TextCell cell = new TextCell(textColor);
            cell.character = String.valueOf(text.charAt(progress));
            cells.add(cell);
            progress += 1;
        }
    }

    /**
     * A color that Color.parseColor rejects, such as a three-digit hex code, falls back to the
     * text color.
     */
    private int parseColor(String value) {
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return textColor;
        }
    }

    private void setLineSpacing(float value) {
        lineSpacing = value * dpUnit;
    }

    private void setTextColor(int value) {
        textColor = value;
        paint.setColor(value);
    }

    /**
     * Each cell's xRange spans its width plus the line spacing, so the gap after a character
     * belongs to its tap area. The paint keeps the last cell's typeface and color.
     */
    private void drawLine(Canvas canvas, TextLine line, float baseline, int lineIndex) {
        float offset;
        int total = line.cells.length;
        offset = 0 + horizontalPadding;
        for (int i = 0; i < total; i++) {
            TextCell cell = line.cells[i];
            Typeface font = cell.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            paint.setTypeface(font);
            paint.setColor(cell.color);
            canvas.drawText(cell.character, offset, baseline, paint);

            cell.xRange = new float[]{offset, offset + cell.width + line.spacing};
            cell.yRange = lineIndex == 0
                    ? new float[]{0, baseline}
                    : new float[]{lineTops.get(lineIndex - 1), baseline};

            offset += cell.width + line.spacing;
        }
    }

    private void setText(String text) {
        if (text == null) {
            return;
        }

        this.text = text;
        // Parsing runs before updateFontMetrics, so lineHeight reflects any size tag in the text.
        parseText();
        updateFontMetrics();

        requestLayout();
    }

    /**
     * Wraps greedily: when cell i overflows, cells from to i-1 form a line and the leftover width
     * is spread over them. With contentWidth 100 and cells 30 wide, the fourth cell reaches 120,
     * so spacing is (100 - 120 + 30) / 3 ≈ 3.33, and the first three fill exactly 100.
     */
    private float layoutLines(float maxWidth) {
        lines.clear();

        float contentWidth = maxWidth - 2 * horizontalPadding;
        float position = 0;
        int count = 0, from = 0;
        for (int i = 0; i < cells.size(); i++) {
            final TextCell cell = cells.get(i);
            // A break ends the line without justification and is left out of every line, so it
            // never gets a width or a tap range.
            if (cell.lineBreak) {
                lines.add(createLine(from, i, 0));
                from = i + 1;
                count++;
                position = 0;
                continue;
            }
            paint.setTypeface(cell.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            cell.width = paint.measureText(cell.character);
            position += cell.width;
            if (position <= contentWidth) {
                continue;
            }

            // Spread the remaining width of the full line over its cells
            float spacing = (contentWidth - position + cell.width) / (i - from);

            lines.add(createLine(from, i, spacing));
            from = i;
            position = cell.width;
            count++;
        }

        // The remaining cells always form a last, unjustified line, so lines is never empty, even
        // for empty text.
        lines.add(createLine(from, cells.size(), 0));

        // Three lines give 3 × lineHeight + 2 × lineSpacing + 2 × verticalPadding.
        return (count + 1) * lineHeight + lineSpacing * count + verticalPadding * 2;
    }

    private void init() {
        textSize = 13 * spUnit;
        lineSpacing = 0.1f * textSize;
        horizontalPadding = 0 * dpUnit;
        verticalPadding = 0 * dpUnit;

        textColor = Color.BLACK;
        text = "";

        // Parse all span infos from html
        parseText();

        updateFontMetrics();

        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    private void updateFontMetrics() {
        // Calculate the line height.
        paint.setTextSize(textSize);
        // The bold metrics set one height for every line; setTextSize alone doesn't refresh it.
        paint.setTypeface(Typeface.DEFAULT_BOLD); // Just for measurement.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        lineHeight = metrics.bottom - metrics.top;
    }

    /**
     * Sums the widths and spacings that layoutLines stored. A justified line adds up to the full
     * available width, while a single short line shrinks the view to its text.
     */
    private float measureMaxWidth() {
        List<Float> lineWidths = new ArrayList<>();
        for (TextLine line : lines) {
            float size = 2 * horizontalPadding;
            for (TextCell cell : line.cells) {
                size += cell.width + line.spacing;
            }
            lineWidths.add(size);
        }
        return Collections.max(lineWidths);
    }

    private void setTextSize(float size) {
        textSize = size * spUnit;
        paint.setTextSize(textSize);
    }

    /**
     * Empty text hides the view. Size is scaled as sp and spacing as dp; updateContent does the
     * same and also invalidates.
     */
    public void setContent(String text, int colorId, float lineSpacingDP,
                           int textSizeSP) {
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);

        setTextColor(ResourceHelper.getColor(colorId));
        setLineSpacing(lineSpacingDP);
        setTextSize(textSizeSP);
        setText(text);
    }

    /**
     * Holds when min ≤ value ≤ max, bounds included: with 10 and 20, the value 15 gives 15 == 15,
     * and the value 5 gives 10 vs 5.
     */
    public boolean isInRange(float value, float min, float max) {
        return Math.max(min, value) == Math.min(value, max);
    }

    public void updateContent(String text, int colorId, float lineSpacing,
                              int textSizeDP) {
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);

        setTextColor(ResourceHelper.getColor(colorId));
        setLineSpacing(lineSpacing);
        setTextSize(textSizeDP);
        setText(text);

        invalidate();
    }

    public void setHorizontalPadding(float horizontalPadding) {
        this.horizontalPadding = horizontalPadding * dpUnit;
    }

    public void setVerticalPadding(float verticalPadding) {
        this.verticalPadding = verticalPadding * dpUnit;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float baseline;
        paint.setStyle(Paint.Style.FILL);

        lineTops.clear();
        // The first baseline sits textSize below the top padding. lineTops.add follows drawLine,
        // so line i reads only earlier baselines.
        baseline = textSize + verticalPadding;
        for (int i = 0; i < lines.size(); i++) {
            drawLine(canvas, lines.get(i), baseline, i);
            lineTops.add(baseline);
            baseline += lineHeight + lineSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float height = layoutLines(MeasureSpec.getSize(widthMeasureSpec));
        int width = (int) measureMaxWidth();

        // Both dimensions are forced to EXACTLY, whatever mode the parent passed.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Cells are scanned in text order and the first one containing the point wins. Cells not
        // yet drawn have no ranges. Touches off links, or with no listener set, go to the default
        // handling.
        for (TextCell cell : cells) {
            if (cell.xRange == null || cell.yRange == null) {
                continue;
            }
            if (isInRange(x, cell.xRange[0], cell.xRange[1])
                    && isInRange(y, cell.yRange[0], cell.yRange[1])) {
                if (!TextUtils.isEmpty(cell.url) && labelClickListener != null) {
                    // A press on a link keeps the gesture, and the link opens only when the tap
                    // is lifted on it.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        labelClickListener.onResult(new AlResult<>(AlResult.OK, cell.url));
                    }
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    public void setOnALabelClick(ResultCallback<String> labelClick) {
        labelClickListener = labelClick;
    }
}
