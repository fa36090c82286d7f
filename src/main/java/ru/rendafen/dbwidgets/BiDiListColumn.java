/*
 * Sizes a TextView column as a percentage of the screen width in pixels. It uses the wide
 * percentage when the screen width in dp reaches the grandparent table's wideLevel, and the normal
 * one otherwise. updateDisplayParameters must run before measuring, because until then width100 is
 * 0 and the column measures 0 wide.
 */
package ru.rendafen.dbwidgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.drarilix.resources.R;

/**
 * Колонка для таблиц двойной ориентации
 */
public class BiDiListColumn extends TextView {
    public float widthPercent=0;
    public float widthPercentWide=0;

    /**
     * Copied by updateDisplayParameters; wideLevel is a width in dp, and 0 turns off the wide
     * percentage.
     */
    int wideLevel;
    int width100;
    int widthDp;

    public BiDiListColumn(Context context) {
        super(context);
        init(context,null);
    }

    public BiDiListColumn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public BiDiListColumn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context,attrs);
    }


    void init(Context context,AttributeSet attrs)
    {
        if (attrs!=null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DrariLix);
            widthPercent = a.getFloat(R.styleable.DrariLix_relative_width, 0);
            widthPercentWide = a.getFloat(R.styleable.DrariLix_relative_width_wide, 0);
            a.recycle();
        }
    }

    public void updateDisplayParameters() {
        width100 = getResources().getDisplayMetrics().widthPixels;
        widthDp = Math.round(width100 / getResources().getDisplayMetrics().density);
        // The grandparent must be a BiDirectionalTableLayout or the cast throws.
        wideLevel = ((BiDirectionalTableLayout)getParent().getParent()).wideLevel;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureWidth(widthMeasureSpec),MeasureHeight(heightMeasureSpec));
     }

    private int MeasureHeight(int measureSpec) {
        // Ignores the measure spec: text size plus vertical padding plus 8 px.
        return Math.round(getTextSize()+getPaddingBottom()+getPaddingTop()+8);
    }

    public float getRelativeWidth(){
        // With widthDp 800 and wideLevel 600, the wide percentage is used.
        if(wideLevel > 0 && widthDp >= wideLevel){
            return this.widthPercentWide;
        }
        return this.widthPercent;
    }

    public int calculateWidth() {
        // With width100 1080 and 25 percent, the width is 270 px.
        return Math.round(width100*getRelativeWidth()/100f);
    }

    private int MeasureWidth(int measureSpec) {
        return calculateWidth();
    }

}
