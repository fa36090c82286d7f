/*
 * Fills a goods-table row view from a GoodRow: the title is colored by the row or by a default, up
 * to ten cells get text and color from a CellTextGenerator, and when a photo root URI is given,
 * the row's photos go to a pager and to a single image. bindAsync stores the row that the pager's
 * page callback later reports to pageChanged along with the page index. That index is also kept in
 * indexImage, which setPhoto resets to 0 on every bind. Views absent from the layout stay null and
 * are skipped, except clickableItem, which the layout must contain.
 */
package ru.drarilix.multiversion.documents

import android.graphics.Color
import android.net.Uri
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import ru.drarilix.multiversion.PhotoOwner
import ru.drarilix.multiversion.R
import ru.drarilix.multiversion.photo.AsyncImageView
import ru.drarilix.multiversion.photo.ItemPhotoPagerAdapter

class GoodsTableViewHolder(
	private val contextDrariLix: DrariLixContext,
	val layout: ViewGroup,
	private val uriPhotoRoot: Uri?,
	private val pageChanged: ((row: GoodRow, position: Int) -> Unit)?
) : RecyclerView.ViewHolder(layout) {
	private val textTitle: TextView? = layout.findViewById(R.id.textTitle)
	private val cells: Array<TextView?> = arrayOf(
		layout.findViewById(R.id.textCell1),
		layout.findViewById(R.id.textCell2),
		layout.findViewById(R.id.textCell3),
		layout.findViewById(R.id.textCell4),
		layout.findViewById(R.id.textCell5),
		layout.findViewById(R.id.textCell6),
		layout.findViewById(R.id.textCell7),
		layout.findViewById(R.id.textCell8),
		layout.findViewById(R.id.textCell9),
		layout.findViewById(R.id.textCell10)
	)
	private val column1: View? = layout.findViewById(R.id.layout1)
	private val column2: View? = layout.findViewById(R.id.layoutWide)
	val checkMark: CheckBox? = layout.findViewById(R.id.checkMark)
	val imagePhoto: AsyncImageView? = layout.findViewById(ru.drarilix.resources.R.id.imagePhoto)
	val buttonPreview: View? = layout.findViewById(R.id.buttonPreview)
	/**
	 * The !! throws during construction if the layout has no clickableItem.
	 */
	val layoutItem: View = layout.findViewById<View>(R.id.clickableItem)!!
	val pagerPhoto: ViewPager2? = layout.findViewById(R.id.pagerPhoto)

	private var photos: ArrayList<PhotoOwner.PhotoInfo>? = null
	var indexImage = 0

	var row: GoodRow? = null

	init {
		if (null != pagerPhoto) {
			pagerPhoto.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
				override fun onPageSelected(position: Int) {
					// Before the first bind row is null, so page changes are not reported.
					row?.apply {
						pageChanged?.invoke(this, position)
						indexImage = position
					}
				}
			})
		}
	}

	fun bindAsync(row: GoodRow,
				  colorDefault: Int,
				  cellTextGenerator: CellTextGenerator,
				  fastCountChangeCellId: Int,
				  position: Int,
				  touchListener: (view: View) -> View.OnTouchListener) {
		this.row = row
		setText(row, colorDefault, cellTextGenerator, fastCountChangeCellId)
		if (null != pagerPhoto) {
			uriPhotoRoot?.also {
				// Falls back to an empty array because retrievePhotos returns null rather than an
				// empty list.
				val photos = retrievePhotos(contextDrariLix, row, it)?.map { it.uri }?.toTypedArray() ?: arrayOf()
				pagerPhoto.adapter = ItemPhotoPagerAdapter(contextDrariLix.context, photos, false, touchListener(layout))
				// The pager is set to the first photo, without animation.
				pagerPhoto.setCurrentItem(0, false)
			}
		}
		// touchListener is invoked again here, so the item and the pager may get different
		// listener instances.
		layoutItem.setOnTouchListener(touchListener(layout))
		setPhoto(row)
	}

	private fun setPhoto(row: GoodRow) {
		uriPhotoRoot?.also { uriRoot ->
			indexImage = 0
			photos = null
			// Setting imagePath to null when the row has no photos clears the image left by a
			// previously bound row.
			imagePhoto?.also { ip ->
				retrievePhotos(contextDrariLix, row, uriRoot)?.firstOrNull()?.let { photo ->
					ip.imagePath = photo.uri
				} ?: run { ip.imagePath = null }
			}
		}
	}

	// Replaces spaces with non-breaking spaces
	private fun hyphenate(s: String): String = s.replace(' ', '\u00A0')

	private fun setText(row: GoodRow,
						colorDefault: Int,
						cellTextGenerator: CellTextGenerator,
						fastCountChangeCellId: Int
	) {
		textTitle?.also {
			val color: Int = row.color
			// ORing with BLACK forces full alpha: a row color 0x00FF0000 becomes 0xFFFF0000; a row
			// color of 0 means the default is used.
			val colorTitle: Int = Color.BLACK or (if (color != 0) color else colorDefault)
			it.setTextColor(colorTitle)
			// Non-breaking spaces keep the title from wrapping at a space.
			it.text = hyphenate(row.good.Descr)
		}

		// Entries stay null for cells missing from the layout; the visibility checks below rely on
		// that null.
		val texts = arrayOfNulls<String>(cells.size)
		for (I in 0 until cells.size) {
			cells[I]?.also { tv ->
				texts[I] = cellTextGenerator.getCellText(row, tv, I)
			}
		}
		for (i in 0 until cells.size) {
			cells[i]?.also { it ->
				cellTextGenerator.getCellColor(i)?.also { cellColor -> it.setTextColor(cellColor) }
				texts[i]?.apply {
					if (isNotEmpty())
						// Only cell 0 is parsed as HTML; the other cells show the text as it is.
						if (0 == i)
							it.text = Html.fromHtml(this)
						else
							it.text = this
					else
						it.text = ""
				} ?: run {
					// Cells also have to be cleared here, because a recycled holder would
					// otherwise keep the previous row's text.
					it.text = ""
				}
			}
		}
		// A column shows if any of its cells got a non-null text, even an empty one: indices 1 to
		// 3 for column1 and 4 to 6 for column2; indices 7 to 9 affect neither.
		val visibilityColumn1 = if (null != texts[1] || null != texts[2] || null != texts[3]) View.VISIBLE else View.GONE
		val visibilityColumn2 = if (null != texts[4] || null != texts[5] || null != texts[6]) View.VISIBLE else View.GONE
		column1?.visibility = visibilityColumn1
		column2?.visibility = visibilityColumn2
		cells[0]?.also {
			// Unlike the other cells, cell 0 is hidden when its text is blank.
			it.visibility = if (texts[0].isNullOrBlank()) View.GONE else View.VISIBLE
		}
	}

	/**
	 * Supplies each cell's text by index, and an optional color, where null means the color is
	 * left as it is.
	 */
	interface CellTextGenerator {
		fun getCellText(row: GoodRow, view: TextView, indexCell: Int): String
		@ColorInt fun getCellColor(indexCell: Int) : Int?
	}
}

/**
 * Returns null instead of an empty list so callers can chain with ?.; row.good!! throws if the row
 * has no good.
 */
internal fun retrievePhotos(contextDrariLix: DrariLixContext, row: GoodRow, uriPhotoRoot: Uri) =
	PhotoOwner.Util.retrievePhotos(contextDrariLix, row.good!!, uriPhotoRoot).let {
		if (it.isEmpty()) null else it
	}
