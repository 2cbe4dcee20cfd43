package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

/**
 * Табличный контейнер: раскладывает дочерние элементы по сетке из cols столбцов
 * и рисует линии между ячейками.
 */

class BoxLayout extends RelativeLayout implements GridBox, Scalable {

    private static final float BITMAP_FACTOR = 1f;
    private final float density;
    private int cols = 1;
    private float radius = 0;
    private int padding = 7;

    private float[] colWidth;
    private float[] rowHeight;
    private Rect paddingRect;
    //высота (h) и ширина (w) виджета
    private int w, h;

    private float currentScaleFactor = 1f;
    Paint paint;
    private final float strokeWidth;

    private final static int borderColor = 0xff949294;

    Path path = new Path();

    /**
     * The styled attributes are read by index: 0 is cols, 1 is padding and 2 is radius. A missing
     * attribute keeps the field's default.
     */
    public BoxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoxLayout);
        cols = a.getInt(0, cols);
        padding = a.getDimensionPixelSize(1, padding);
        radius = a.getDimensionPixelSize(2, (int) radius);
        a.recycle();

        strokeWidth = 1f * density;

        paint = new Paint(){{
            setColor(0xffaaaaaa);
            setStyle(Paint.Style.STROKE);
            setStrokeWidth(strokeWidth);
        }};
    }

    @Override
    public void scale(float factor) {
        // k is measured against the last applied factor, so calling again with the same factor
        // gives k = 1 and changes nothing. For example, 1 to 1.5 gives k = 1.5, then 1.5 to 2
        // gives k ≈ 1.33.
        float k = factor / currentScaleFactor;
        radius *= k;
        padding *= k;
        // paddingRect is created in onFinishInflate, so scale must not run before inflation
        // finishes.
        paddingRect.left *= k;
        paddingRect.top *= k;
        paddingRect.right *= k;
        // The bottom is rounded down and then gets one pixel back, and each call with k != 1 adds
        // that pixel again.
        paddingRect.bottom = (int) (paddingRect.bottom * k) + 1;
        if (colWidth != null) {
            for (int i = 0; i < colWidth.length; i++)
                colWidth[i] *= k;
        }
        if (rowHeight != null)
            for (int i = 0; i < rowHeight.length; i++) {
                // When there is more than one row, the last row gets 2 extra pixels on every call.
                if ((i > 0) && (i == rowHeight.length - 1))
                    rowHeight[i] = rowHeight[i] * k + 2;
                else rowHeight[i] *= k;
            }
        currentScaleFactor = factor;
        loadBackground();
    }

    @Override
    protected void onFinishInflate() {

        //отступы padding
        paddingRect = new Rect(0, getPaddingTop() + padding, 0, getPaddingBottom() + padding);

        //кол-во кнопок.
        int n = getChildCount();

        //текущий фактор маштабирования
        float scale = new ScaleLayoutTraits(this).getScaleFactor();

        // Children without an id get 1, 2, 3 and so on, so the RIGHT_OF, BELOW and ALIGN_BASELINE
        // rules below can name their neighbours.
        View[] btn = new View[n];
        int ID = 1;
        // сначала создаем массив btn и назначаем ID.
        for (int i = 0; i < n; i++) {
            btn[i] = getChildAt(i);
            if (btn[i].getId() == View.NO_ID) btn[i].setId(ID++);
        }
        // убираем все кнопки
        detachAllViewsFromParent();

        //создаем массив для хранения ширины. cols = кол-во столбцов.
        colWidth = new float[cols];
        //создаем массив для хранения высоты. n = кол-во кнопок, cols = кол-во столбцов, (n + cols - 1)/cols = кол-во строк.
        rowHeight = new float[(n + cols - 1) / cols];
        //j - номер столбца (от 0 до cols)
        int j = 0;
        //перебираем все кнопки от первой до последней
        for (int i = 0; i < n; i++) {
            //текущий дочерний элемент
            View child = btn[i];
            // если i < cols, то это первая строка, обнуляем ширину столбца
            if (i < cols) colWidth[j] = 0;
            // обнуляем начало каждой строки
            if ((i%cols) == 0) rowHeight[i / cols] = 0;
            // добавляем padding (отступы)
            child.setPadding(padding,padding+1,padding,padding-1);
            //если child да TextView (или его наследник)
            if (child instanceof TextView) {
                //ширина/высота
                TextView textView = (TextView) child;
                // загоняем текст в String
                String text = textView.getText().toString();
                TextPaint textPaint = textView.getPaint();
                //если это не наследник EditText
                if (!(child instanceof EditText)) {
                    //вычисляем ширину текста с учетом padding
                    float textWidth = (int) (textPaint.measureText(text) + 0.5) + textView.getCompoundPaddingLeft() + textView.getCompoundPaddingRight();
                    //Сравниваем ширину нашего текста с массивом ширин
                    if (textWidth > colWidth[j]) colWidth[j] = textWidth;
                }
                //вычисляем высоту текста
                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                // Row height is the full font extent, from top to bottom, plus the compound
                // paddings, and each row keeps its tallest cell.
                int textHeight = (int) (fontMetrics.bottom - fontMetrics.top) + textView.getCompoundPaddingTop() + textView.getCompoundPaddingBottom();
                //Сравниваем высоту нашего текста с массивом высот
                if (rowHeight[i/cols] < textHeight) rowHeight[i/cols] = textHeight;
            }
            j++;
            if (j == cols) j = 0;
        }
        //j - номер столбца, перебираем все кнопки
        j = 0;
        for (int i = 0; i < n; i++) {
            //создаем параметры, засовываем все виджеты
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(0,0,0,0);
            // устанавливаем ширину и проверяем
            if (colWidth[j] > 0) lp.width = (int) (colWidth[j]);
            else if (i%cols != cols-1) lp.width = LayoutParams.WRAP_CONTENT;
            //устанавливаем высоту и проверяем
            if (rowHeight[i/cols] > 0) lp.height = Math.round(rowHeight[i/cols]);
            //выравниваем слева и с отступами
            if (j == 0) {
                lp.addRule(ALIGN_PARENT_LEFT);
                // The side margin grows as scale shrinks. At scale 1 it is 0, and with padding 7
                // at scale 0.5 it is 7.
                lp.leftMargin = (int) (padding * 2f * (1f - scale));
            }
            //выравниваем справа и с отступами
            else {
                if (j == cols - 1) {
                    lp.addRule(ALIGN_PARENT_RIGHT);
                    lp.rightMargin = (int)(padding * 2f * (1f - scale));
                }
                // Every cell after the first in a row sits to the right of the previous cell and
                // shares its baseline.
                lp.addRule(RIGHT_OF, btn[i-1].getId());
                lp.addRule(ALIGN_BASELINE, btn[i-1].getId());
            }
            // The first row is pinned to the top. Later cells go below the cell cols positions
            // earlier, which is the same column one row up.
            if (i < cols) lp.addRule(ALIGN_PARENT_TOP);
            else lp.addRule(BELOW, btn[i-cols].getId());
            //добавляем в родительский виджет (view) кнопку, номер (index) и параметры.
            attachViewToParent(btn[i], i, lp);
            j++;
            if (j == cols) j = 0;
        }
        loadBackground();
        // All children are re-attached with their grid rules before the superclass finishes
        // inflation.
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Sizes are taken again from the laid-out children. Column widths are reset while the
        // first row is visited, but row heights can only grow here.
        super.onLayout(changed, l, t, r, b);
        int n = getChildCount();

        int j = 0;
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            // если i < cols (строка)
            if (i < cols) colWidth[j] = 0;
            //если ширина child больше текущей ширины столбца
            if ((float) child.getWidth() > colWidth[j])
                //тогда берем ширину (ширина = максимальная)
                colWidth[j] = (float)child.getWidth();
            //аналог для высоты
            if ((float) child.getHeight() > rowHeight[i/cols]) {
                rowHeight[i/cols] = (float) child.getHeight();
            }
            j++;
            if (j == cols) j = 0;
        }
        w = r-l;
        h = b-t;

        path.reset();

        float y = paddingRect.top;
        float x = paddingRect.left;
        float r2 = paddingRect.right;
        float b2 = paddingRect.bottom;
        // Vertical lines are placed after each column except the last, and only while they are
        // left of the right padding. A horizontal line follows every row except the last. Each
        // line is shifted by half a stroke so it stays inside the cell.
        for (int i = 0; i < getRows(); i++) {
            y += getHeight(i);
            x = paddingRect.left;
            for (int j2 = 0; j2 < getCols() - 1; j2++) {
                x += getWidth(j2);
                if (x < w - r2) {
                    path.moveTo(x - strokeWidth / 2, paddingRect.top + strokeWidth / 2);
                    path.lineTo(x - strokeWidth / 2, h - b2 - strokeWidth / 2 - 1);
                }
            }
            if (i < getRows() - 1) {
                path.moveTo(paddingRect.left + strokeWidth / 2, y - strokeWidth / 2);
                path.lineTo(w - r2 - strokeWidth / 2, y - strokeWidth / 2);
            }
        }
    }

    @Override
    public float getWidth(int col) {
        // This returns 0 before inflation and for out-of-range columns. getHeight has no such
        // bounds check.
        return colWidth != null && col >= 0 && col < colWidth.length ? colWidth[col] : 0;
    }

    @Override
    public float getHeight(int row) {
        return rowHeight[row];
    }

    @Override
    public int getCols() {
        return cols;
    }

    @Override
    public int getRows() {
        // Integer division drops a partly filled last row.
        return getChildCount() / cols;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    private void loadBackground() {
    }
}
