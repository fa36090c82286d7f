/*
 * Draws a table as a fixed header bar above a scrollable grid of rows, both custom-painted views
 * that read the same Columns and Rows collections owned by the outer layout. Callers fill Columns,
 * then Rows, then call EndInit so both children re-measure against the new data. Column widths are
 * used as percentages of the view width when drawing, while measuring sums them as given. In
 * DoubleRow mode column 0 fills the top half of each row and the other columns share the bottom
 * half. GridCtrl keeps a cursor row set by touch or the D-pad, highlights it while focused, and
 * forwards clicks to listeners stored on the outer view.
 */
package ru.renmelio.dbwidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;

import ru.drarilix.multiversion.Globals;

public class DataGridView extends LinearLayout {

	protected HeaderCtrl Header;
	protected GridCtrl Grid;

	public Columns Columns;
	public Rows Rows;


	/**
	 * Called with the DataGridView itself, not the grid or a row, so the listener reads the tapped
	 * row through getCursorRow.
	 */
	public View.OnClickListener OnRowClickListener = null;
	public View.OnLongClickListener OnRowLongClickListener = null;

	/**
	 * When true, the default, each row is drawn as two half-height lines and the header skips
	 * column 0.
	 */
	public boolean DoubleRow = true;



	public DataGridView(Context context) {
		super(context);
		Init();
	}

	public DataGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	private void Init() {
        try {
            setOrientation(LinearLayout.VERTICAL);

            Columns = new Columns();
            Rows = new Rows();

            Header = new HeaderCtrl(getContext(), this);
            Grid = new GridCtrl(getContext(), this);


            // The header is added outside the ScrollView, so it stays in place while only the grid
            // scrolls beneath it.
            ViewGroup.LayoutParams paramsHeader = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            Header.setLayoutParams(paramsHeader);

            ViewGroup.LayoutParams paramsGrid = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            Grid.setLayoutParams(paramsGrid);

            ScrollView sv = new ScrollView(getContext());


            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            sv.setLayoutParams(params);
            sv.addView(Grid);


            addView(Header);
            addView(sv);


            // Long presses on the container are consumed and do nothing; long presses on rows are
            // handled by GridCtrl, which forwards them to OnRowLongClickListener.
            setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    cancelLongPress();

                    return true;
                }
            });


        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}

	public void setOnRowClickListener(View.OnClickListener l) {
		OnRowClickListener = l;
	}

	public void setOnRowLongClickListener(View.OnLongClickListener l) {
		OnRowLongClickListener = l;
	}

	public DataGridRow getCursorRow() {
		// Returns null while no row is selected (cursor -1, the initial value) or when the stored
		// index is past the current rows, for example after Rows.clear().
		if (Grid.CursorRowIndex < 0 || Grid.CursorRowIndex >= Rows.size()) return null;
		return Rows.get(Grid.CursorRowIndex);
	}

	public void setCursorRow(int rowIndex) {
		// Stores the index as given without redrawing; the highlight moves at the next invalidate,
		// and getCursorRow yields null for an index outside the rows.
		Grid.CursorRowIndex = rowIndex;
	}

	public void EndInit() {
		// Both children size themselves from Columns and Rows in onMeasure, so a new layout pass
		// is needed once those are filled.
		Header.requestLayout();
		Grid.requestLayout();
		invalidate();
	}

	/**
	 * The add methods build rows sized to the current column count, so columns must be defined
	 * before rows are added.
	 */
	public class Rows implements Iterable<DataGridRow> {
		protected ArrayList<DataGridRow> Rows = new ArrayList<DataGridRow>();

		public DataGridRow get(int i) {
			return Rows.get(i);
		}

		public int size() {
			return Rows.size();
		}

		public DataGridRow add(String id, Object[] s) {
			// A value array whose length differs from the column count is rejected, e.g. three
			// values for four columns throws IndexOutOfBoundsException.
			if (s.length != Columns.size())
				throw new IndexOutOfBoundsException("Неверное количество колонок");
			DataGridRow row = DataGridRow.fromArray(id, s);
			Rows.add(row);
			return row;
		}

		public void add(String id, VirtualRowFill virtualRowFiller) {
			// The row's cells are sized to Columns.size() and its values come from the given
			// VirtualRowFill.
			DataGridRow row = new DataGridRow(Columns.size());
			row.Id = id;
			row.VirtualRowFiller = virtualRowFiller;
			Rows.add(row);
		}

		/**
		 * Appends RowsCount rows sharing one filler; each Index is the row's position in the list,
		 * so adding 3 rows to a list of 2 gives indexes 2, 3 and 4.
		 */
		public void add(int RowsCount, VirtualRowFill virtualRowFiller) {
			for (int i = 0; i < RowsCount; i++) {
				DataGridRow row = new DataGridRow(Columns.size());
				row.Index = Rows.size();
				row.VirtualRowFiller = virtualRowFiller;
				Rows.add(row);
			}
		}

		public void add(DataGridRow row) {
			Rows.add(row);
		}

		public void clear() {
			Rows.clear();
		}

		public Iterator<DataGridRow> iterator() {
			return Rows.iterator();
		}

	}

	public class Columns {
		private ArrayList<DataGridColumn> Columns = new ArrayList<DataGridColumn>();

		DataGridColumn get(int Index) {
			return Columns.get(Index);
		}

		public int size() {
			return Columns.size();
		}

		public void clear() {
			Columns.clear();
		}

		/**
		 * Returns the new column count, which is the 1-based position of the added column;
		 * ArrayList.add always returns true, so 0 does not come back. Width is read as a
		 * percentage of the view width when drawing.
		 */
		public int add(String Id, String Name, int Width, boolean Visible, Paint.Align TextAlign) {
			DataGridColumn col = new DataGridColumn(getContext());
			col.Id = Id;
			col.Name = Name;
			col.Width = Width;
			col.Visible = Visible;
			col.SetTextAlign(TextAlign);

			return Columns.add(col) ? Columns.size() : 0;
		}

	}


	protected class HeaderCtrl extends View {

		protected DataGridView Owner;
		protected int BackColor;
		protected int BorderColor;
		protected int TextSize;
		protected int TextColor;
		public int Height;

		public HeaderCtrl(Context context, DataGridView Owner) {
			super(context);

			float scale = this.getResources().getDisplayMetrics().density;

            this.Owner = Owner;
			BackColor = 0xffb0b0b0;
			BorderColor = 0xff000000;
			TextColor = 0xffffffff;
			// Scaled by display density: at density 2 the text is 28 px and the bar 40 px high.
			TextSize = (int)(14.f*scale);
            Height = (int)(20.f*scale);

        }

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			setMeasuredDimension(MeasureWidth(widthMeasureSpec), MeasureHeight(heightMeasureSpec));
		}

		/**
		 * Starts from the fixed Height, cut to the limit under AT_MOST and replaced by the
		 * parent's size under EXACTLY.
		 */
		private int MeasureHeight(int measureSpec) {
			int result = 0;
			int specMode = MeasureSpec.getMode(measureSpec);
			int specSize = MeasureSpec.getSize(measureSpec);

			result = Height;

			switch (specMode) {
				case MeasureSpec.UNSPECIFIED:
					break;
				case MeasureSpec.AT_MOST:
					if (result > specSize) result = specSize;
					break;
				case MeasureSpec.EXACTLY:
					result = specSize;
					break;
			}
			return result;
		}

		/**
		 * Sums the raw Width of every column, then applies the same spec rules as MeasureHeight.
		 */
		private int MeasureWidth(int measureSpec) {
			int result = 0;
			int specMode = MeasureSpec.getMode(measureSpec);
			int specSize = MeasureSpec.getSize(measureSpec);

			for (int i = 0; i < Owner.Columns.size(); i++) result += Owner.Columns.get(i).Width;

			switch (specMode) {
				case MeasureSpec.UNSPECIFIED:
					break;
				case MeasureSpec.AT_MOST:
					if (result > specSize) result = specSize;
					break;
				case MeasureSpec.EXACTLY:
					result = specSize;
					break;
			}
			return result;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int CurrentPos;
			float CurrentX;
			int HeaderTextAlign;
			canvas.save();


			Paint backPaint = new Paint();
			backPaint.setColor(BackColor);
			backPaint.setStyle(Paint.Style.FILL);

            Paint borderPaint = new Paint();
			borderPaint.setColor(BorderColor);
			borderPaint.setStrokeWidth(1);
			borderPaint.setStrokeJoin(Paint.Join.BEVEL);
			borderPaint.setStyle(Paint.Style.STROKE);

			Paint TextPaint = new Paint();
			TextPaint.setColor(TextColor);
			TextPaint.setTextAlign(Paint.Align.CENTER);
			TextPaint.setTextSize(TextSize);
			TextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			TextPaint.setAntiAlias(true);

			Rect r = new Rect();
			r.top = 0;
			r.bottom = r.top + Height;


			// Baseline that roughly centres the text: with Height 40 and TextSize 28 it is 40 - 12
			// / 2 = 34.
			CurrentPos = r.top + Height - ((Height - TextSize) / 2);

			// in double-row mode the first column is drawn on its own line and gets no header cell
			if (Owner.DoubleRow)
				HeaderTextAlign = 1;
			else
				HeaderTextAlign = 0;

			CurrentX = 0;
			for (int i = HeaderTextAlign; i < Owner.Columns.size(); i++) {
				DataGridColumn col = Owner.Columns.get(i);


				// Width is a percentage of the header width: 25 on a 480 px header gives a 120 px
				// cell. Edges are rounded from the running float X so rounding errors do not pile
				// up across columns.
				float ColumnWidth = (((float) getWidth()) * col.Width / 100f);
				r.left = Math.round(CurrentX);
				r.right = Math.round(r.left + ColumnWidth);
				canvas.save();

				// The clip keeps a title longer than its column from spilling into the next cell.
				canvas.clipRect(r, Region.Op.INTERSECT);

				canvas.drawRect(r, backPaint);
				canvas.drawRect(r, borderPaint);
				// Drawn at the cell's middle because TextPaint uses CENTER alignment.
				canvas.drawText(col.Name, CurrentX + ColumnWidth / 2, CurrentPos, TextPaint);

				canvas.restore();

				CurrentX += ColumnWidth;
			}


			canvas.restore();
		}

	}

	/**
	 * Sits inside the ScrollView built in the outer Init; paints only the visible rows and turns
	 * touches and D-pad keys into cursor moves.
	 */
	protected class GridCtrl extends View implements OnClickListener, OnLongClickListener {

		protected int Height = 0;

		protected DataGridView Owner;
		protected int BackColor;
		protected int TextColor;
		protected int TextSize;
		protected int CellHeight;
        /**
         * -1 means no row selected; onDraw highlights the row with this index only while the view
         * has focus.
         */
        protected int CursorRowIndex = -1;

		Paint CellBorderPaint;


		public GridCtrl(Context context, final DataGridView Owner) {
			super(context);
			this.Owner = Owner;

			TypedValue typeValue = new TypedValue();
			// Text colour comes from the theme's colorForeground attribute, resolved through
			// Globals.context rather than this view's context.
			Globals.context.getTheme().resolveAttribute(android.R.attr.colorForeground, typeValue, true);
			int textColor = typeValue.data;

			BackColor = getResources().getColor(android.R.color.background_dark);
			TextColor = textColor;
            float scale = this.getResources().getDisplayMetrics().density;
            TextSize =  (int) (10.f * scale);
			// Rounded down to an even number so CellHeight / 2 splits a double row exactly: at
			// density 1.5 it is 27 * 2 = 54, at density 1.33 it is 23 * 2 = 46 rather than 47.
			CellHeight = ((int) (36.f * scale / 2)) * 2;

			CellBorderPaint = new Paint();
			CellBorderPaint.setColor(Globals.CalcColor(BackColor, 1, TextColor, 1));
			CellBorderPaint.setStrokeWidth(1);
			CellBorderPaint.setStrokeJoin(Paint.Join.BEVEL);
			CellBorderPaint.setStyle(Paint.Style.STROKE);

			// The grid handles its own clicks and long clicks and forwards them; focusable in
			// touch mode so a tap can give it the focus onDraw needs to show the highlight.
			setOnClickListener(this);
			setOnLongClickListener(this);
			setLongClickable(true);

            setFocusable(true);

            setFocusableInTouchMode(true);

        }

		@Override
		public void onClick(View v) {
			// The row that was tapped was already stored in CursorRowIndex by onTouchEvent on
			// ACTION_DOWN.
			if (Owner.OnRowClickListener != null) Owner.OnRowClickListener.onClick(Owner);
		}

		@Override
		public boolean onLongClick(View v) {
			// Returning false when no listener is set leaves the long press unconsumed.
			if (Owner.OnRowLongClickListener != null) return Owner.OnRowLongClickListener.onLongClick(Owner);
			else return false;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(MeasureWidth(widthMeasureSpec), MeasureHeight(heightMeasureSpec));
		}

		private int MeasureHeight(int measureSpec) {
			int result = 0;

			int specMode = MeasureSpec.getMode(measureSpec);
			int specSize = MeasureSpec.getSize(measureSpec);

			// Full height is CellHeight times the row count, e.g. 54 * 20 = 1080 px, and the
			// enclosing ScrollView scrolls through it.
			result = CellHeight * Owner.Rows.size();

			switch (specMode) {
				case MeasureSpec.UNSPECIFIED:
					break;
				case MeasureSpec.AT_MOST:
					if (result > specSize) result = specSize;
					break;
				case MeasureSpec.EXACTLY:
					result = specSize;
					break;
			}
			return result;
		}

		private int MeasureWidth(int measureSpec) {
			int result = 0;
			int specMode = MeasureSpec.getMode(measureSpec);
			int specSize = MeasureSpec.getSize(measureSpec);

			// Same raw width sum as the header's MeasureWidth, so both children agree on width.
			for (int i = 0; i < Owner.Columns.size(); i++) result += Owner.Columns.get(i).Width;

			switch (specMode) {
				case MeasureSpec.UNSPECIFIED:
					break;
				case MeasureSpec.AT_MOST:
					if (result > specSize) result = specSize;
					break;
				case MeasureSpec.EXACTLY:
					result = specSize;
					break;
			}
			return result;
		}

		/**
		 * Splits text into lines no wider than MaxWidth using Paint.breakText, moving each break
		 * back to the start of a word except on the last allowed line. Each remainder is trimmed
		 * before the next pass, and the loop stops when nothing is left or not one character fits.
		 * MaxLines limits only the word-boundary handling, not the number of lines returned.
		 */
		protected String[] BreakText(String text, Paint paint, int MaxWidth, int MaxLines) {
			int Pos;
			ArrayList<String> result = new ArrayList<String>();

			char ch[] = text.toCharArray();
			while (ch.length > 0) {
				Pos = paint.breakText(ch, 0, ch.length, MaxWidth, null);


				if (Pos > 0) {
					// avoid splitting a word unless this is the last allowed line
					if (Pos < ch.length && MaxLines > 0 && result.size() < MaxLines - 1) {
						// If 8 characters of "hello world" fit, the break falls between 'o' and
						// 'r', so the scan back finds the space at 5 and the line becomes "hello "
						// with "world" left over. With no non-letter before the break, Pos is kept
						// and the word is split.
						char CurChar = ch[Pos];
						char PrevChar = ch[Pos - 1];
						if (Character.isLetterOrDigit(CurChar) && Character.isLetterOrDigit(PrevChar)) {
							for (int i = Pos - 1; i >= 0; i--) {
								if (!Character.isLetterOrDigit(ch[i])) {
									Pos = i + 1;
									break;
								}
							}
						}
					}


					result.add(String.copyValueOf(ch, 0, Pos));

					// The trim drops the space at the break, so the next line does not start with
					// it.
					ch = String.copyValueOf(ch, Pos, ch.length - Pos).trim().toCharArray();
				} else break;
			}
			return result.toArray(new String[result.size()]);
		}


		void DrawCell(Canvas canvas, int RowIndex, int ColumnIndex, Rect r, Paint BackPaint) {
			canvas.save();
			// The clip reaches one pixel past right and bottom so the border line drawn at r.right
			// is not clipped away.
			canvas.clipRect(r.left, r.top, r.right + 1, r.bottom + 1, Region.Op.INTERSECT);

			DataGridColumn col = Owner.Columns.get(ColumnIndex);
			DataGridRow row = Owner.Rows.get(RowIndex);

			// The right border uses BackPaint when one is passed, as for the top line of a double
			// row, otherwise the normal cell border paint.
			if (BackPaint != null)
				canvas.drawLine(r.right, r.top, r.right, r.bottom, BackPaint);
			else
				canvas.drawLine(r.right, r.top, r.right, r.bottom, CellBorderPaint);


			String Text = row.getValue(ColumnIndex).toString();

            // Copied so that the row colour override below does not change the column's own Paint.
            Paint TextPaint = new Paint(col.CellTextPaint);

            if (row.CellTextPaint != null) TextPaint.setColor(row.CellTextPaint.getColor());
            TextPaint.setAntiAlias(true);

			int CurrentPos = r.top + r.height() - ((r.height() - TextSize) / 2);


			// Left and right aligned text is inset 3 px from the cell edge; centred text is drawn
			// at the cell's middle.
			switch (TextPaint.getTextAlign()) {
				case LEFT:
					canvas.drawText(Text, r.left + 3, CurrentPos, TextPaint);
					break;
				case CENTER:
					canvas.drawText(Text, r.left + r.width() / 2, CurrentPos, TextPaint);
					break;
				case RIGHT:
					canvas.drawText(Text, r.left + r.width() - 3, CurrentPos, TextPaint);
					break;
			}

			canvas.restore();
		}


		@Override
		protected void onDraw(Canvas canvas) {

            Rect r = new Rect();
            // Inside the ScrollView the local visible rectangle is the scrolled-in part of the
            // grid, so only those rows are painted.
            getLocalVisibleRect(r);
			int CurrentPos;
			int DrawRowCount;


			canvas.save();
			canvas.clipRect(r, Region.Op.INTERSECT);



			// only the rows within the visible rectangle are drawn
			DrawRowCount = (r.height() / CellHeight) + 2;

			// The row count above adds two rows for partly visible rows at the edges: CellHeight
			// 54, visible top 100 and height 300 give FirstRow 1 and 300 / 54 + 2 = 7 rows, then
			// the count is cut so FirstRow + count never exceeds Rows.size().
			int FirstRow = r.top / CellHeight;
			if (FirstRow < 0) FirstRow = 0;
			if (FirstRow + DrawRowCount > Owner.Rows.size()) DrawRowCount = Owner.Rows.size()
					- FirstRow;
			// Negative when the visible top lies past the last row, e.g. after rows were removed;
			// then nothing is drawn.
			if (DrawRowCount < 0) DrawRowCount = 0;


            Rect p1 = new Rect();
			// p1 walks down one row per iteration, starting at the top of the first visible row.
			p1.top = CellHeight * FirstRow;
			p1.bottom = p1.top + CellHeight;




            Paint TextPaint = new Paint();


			Paint BackPaint = new Paint();
			BackPaint.setColor(Globals.CalcColor(BackColor, 7, TextColor, 1));
			BackPaint.setStyle(Paint.Style.FILL);

			for (int i = 0; i < DrawRowCount; i++) {

                // FirstRow is the index of the row drawn in this iteration; the selector drawable
                // is forced into its pressed and focused state to paint the highlight behind the
                // cells.
                if (FirstRow == CursorRowIndex && isFocused()) {


                    Drawable d = getContext().getResources().getDrawable(android.R.drawable.list_selector_background);
                    d.setState(PRESSED_ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET);
                    d.setBounds(0, p1.top, getWidth(),p1.top + CellHeight);

                    d.draw(canvas);

                }

                float x = 0;


				// Column 0 spans the full width in the top half; columns 1 onward share the bottom
				// half.
				if (Owner.DoubleRow) {

					p1.left = Math.round(x);
					p1.right = getWidth();
					p1.bottom = p1.top + CellHeight / 2;
					DrawCell(canvas, FirstRow, 0, p1, BackPaint);

					canvas.save();
					canvas.clipRect(r, Region.Op.INTERSECT);


					// Moves to the bottom half; offset keeps the half height set above.
					p1.offset(0, CellHeight / 2);


					for (int j = 1; j < Owner.Columns.size(); j++) {
						DataGridColumn col = Owner.Columns.get(j);

						float cellWidth = ((float) getWidth()) * col.Width / 100f;

						p1.left = Math.round(x);
						p1.right = Math.round(p1.left + cellWidth);
						DrawCell(canvas, FirstRow, j, p1, null);
						x += cellWidth;
					}



					// The separator lies on the row's last pixel line, so it stays inside the
					// row's bounds.
					canvas.drawLine(0, p1.bottom - 1, getWidth(), p1.bottom - 1, CellBorderPaint);


					canvas.restore();


					// The two half offsets add up to exactly CellHeight because CellHeight is
					// even.
					p1.offset(0, CellHeight / 2);
				} else {


					p1.left = Math.round(x);
					p1.bottom = p1.top + CellHeight;


					for (int j = 0; j < Owner.Columns.size(); j++) {
						DataGridColumn col = Owner.Columns.get(j);

						float cellWidth = ((float) getWidth()) * col.Width / 100f;

						p1.left = Math.round(x);
						p1.right = Math.round(p1.left + cellWidth);
						DrawCell(canvas, FirstRow, j, p1, null);
						x += cellWidth;

					}


					// This separator ends at the last column's right edge rather than at the view
					// width.
					canvas.drawLine(0, p1.bottom - 1, p1.right, p1.bottom - 1, CellBorderPaint);


					p1.offset(0, CellHeight);
				}


                FirstRow++;
			}


			canvas.restore();
		}


		@Override
		protected void onAnimationStart() {
			CursorRowIndex = -1;
			super.onAnimationStart();
		}



		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// super runs first so the View's click and long-click detection keeps working; its
			// result is returned for actions not handled below.
			boolean result = super.onTouchEvent(event);

            // Focus is requested on each touch because the highlight is drawn only while focused.
            requestFocus();

			// Row under the finger: y 120 with CellHeight 54 gives row 2. Grid and Rows here are
			// the outer DataGridView's fields.
			int Pos = (int)event.getY()/Grid.CellHeight;

			int action = event.getAction();

			switch (action) {
				case MotionEvent.ACTION_DOWN:
					// A touch below the last row leaves the cursor unchanged; returning true for
					// DOWN keeps the following events coming to this view.
					if(Pos < Rows.size()){
						CursorRowIndex = Pos;
						invalidate();
					}
					return true;
				case MotionEvent.ACTION_CANCEL:
					invalidate();
					return true;
				case MotionEvent.ACTION_UP:
					invalidate();
					return true;
				default:
					return result;
			}

		}


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only key-down events move the cursor; everything else takes the default dispatch.
        if(event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);

        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // At the last row the key goes to the default dispatch. Otherwise the cursor moves
                // repeatCount + 1 rows and is clamped: from 3 with repeat count 2 and 5 rows it
                // would reach 6 and becomes 4. From -1 a first press lands on row 0.
                if(CursorRowIndex >= Rows.size() - 1) return super.dispatchKeyEvent(event);
                CursorRowIndex+=event.getRepeatCount()+1;
                if(CursorRowIndex >= Rows.size()) CursorRowIndex = Rows.size()-1;
                // Asks the enclosing ScrollView to bring the new cursor row into view.
                requestRectangleOnScreen(new Rect(0,CursorRowIndex*CellHeight,getWidth(),(CursorRowIndex+1)*CellHeight));
                invalidate();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // At row 0, or with no selection, the key goes to the default dispatch; otherwise
                // the cursor moves up repeatCount + 1 rows and stops at 0.
                if(CursorRowIndex <=0 )return super.dispatchKeyEvent(event);
                CursorRowIndex-=event.getRepeatCount()+1;
                if(CursorRowIndex <=0 )CursorRowIndex=0;
                requestRectangleOnScreen(new Rect(0,CursorRowIndex*CellHeight,getWidth(),(CursorRowIndex+1)*CellHeight));
                invalidate();
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Redraws so the cursor highlight appears or disappears with focus.
        invalidate();
    }
}

}
