/*
 * Lays out chip views left to right, wrapping onto new rows, and tracks one selected chip. The
 * last child is treated as a `more` view: new chips are inflated and inserted just before it, and
 * it can be clicked but is never marked selected. setItems fills chips up to capacity and addItem
 * adds or replaces one chip and selects it; both rebind clicks so each child reports its current
 * index. setItemClickListener must be set before any click, because the click handler calls it
 * unconditionally.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.AppConfig;
import cn.m4399.operate.support.ResourceHelper;

import java.util.List;

public class ChipGroup extends ViewGroup {
  private static final int DEFAULT_HORIZONTAL_SPACING = 12;
  private static final int DEFAULT_VERTICAL_SPACING = 10;

  private final float horizontalSpacing;
  private final float verticalSpacing;
  private final float bottomPadding;
  private int capacity;
  private ChipItem selection;
  private ItemClickListener itemClickListener;

  public ChipGroup(Context context) {
    this(context, null);
  }

  public ChipGroup(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ChipGroup(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // The spacings are given in dp and converted to pixels once; at density 2, 12dp becomes 24px.
    horizontalSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_HORIZONTAL_SPACING, metrics);
    verticalSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_VERTICAL_SPACING, metrics);
    bottomPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
  }

  private View addChipView() {
    // Inflated with attachToRoot false, so the view is added only by the indexed insert below,
    // which keeps `more` last.
    View chip = AppConfig.getLayoutInflater().inflate(
        ResourceHelper.layout("m4399_pay_channel_chip_item"), this, false);
    // Insert before `more` view.
    super.addView(chip, getChildCount() - 1);
    return chip;
  }

  /**
   * Binds the click event of every child; call it again after adding views.
   */
  private void bindItemClicks() {
    // Each listener captures its index at bind time, so this must run again whenever children are
    // inserted, or positions shift.
    for (int childCount = getChildCount(), i = 0; i < childCount; i++) {
      final View child = getChildAt(i);
      final int pos = i;
      child.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          itemClickListener.onItemClick(ChipGroup.this, child, pos);
          setSelected(child);
        }
      });
    }
  }

  // Set select, also need to set other items not selected.
  private void setSelected(View selectedChild) {
    // Walks from the last child backward. If the selected child is `more`, the method returns on
    // the first step, leaving every chip's state and the current selection unchanged.
    for (int childCount = getChildCount(), i = childCount - 1; i > -1; i--) {
      View child = getChildAt(i);
      if (selectedChild == child) {
        if (i == childCount - 1) {
          // `more` view is never marked selected
          return;
        }
        child.setSelected(true);
        // The selection comes from the chip's tag, so it relies on bind having set a ChipItem tag
        // on the view.
        selection = (ChipItem) selectedChild.getTag();
      } else {
        child.setSelected(false);
      }
    }
  }

  /**
   * Add single item, the UI is stacked from left to right. In addition, it will
   * immediately select the just added item.
   *
   * @param item Chip to add.
   */
  public void addItem(ChipItem item) {
    int childCount = getChildCount();
    View chip;
    // When full, the chip just before `more` is overwritten. For example, with capacity 4 (three
    // chips plus `more`), index 2 is reused and the new item replaces the previous one.
    if (childCount == capacity) {
      // Full: reuse the last chip before the `more` view.
      chip = getChildAt(childCount - 2);
      selection = item;
    } else {
      chip = addChipView();
      bindItemClicks();
    }

    // Refresh a chip item
    item.bind(chip);
    setSelected(chip);
  }

  /**
   * Trace: with 3 children (2 chips plus `more`), capacity 4 and 4 items, items 0 and 1 reuse
   * chips. At item 2, a chip is inserted before `more`. At item 3, childCount is 4 and not below
   * capacity, so that item is skipped.
   */
  public void setItems(List<? extends ChipItem> items, int selectIndex, int capacity) {
    this.capacity = capacity;
    for (int i = 0; i < items.size(); i++) {
      final ChipItem item = items.get(i);
      View chip = getChildAt(i);
      int childCount = getChildCount();
      if (chip != null) {
        final int lastIndex = childCount - 1;
        if (i < lastIndex) {
          // Reuse the existing chip
        } else if (i == lastIndex && childCount < capacity) {
          // The `more` view.
          chip = addChipView();
        } else {
          continue;
        }
      } else {
        if (childCount < capacity) {
          chip = addChipView();
        } else {
          // At capacity, discard the item.
          continue;
        }
      }

      item.bind(chip);
    }
    bindItemClicks();
    // selectIndex must point at an existing child; pointing at `more` leaves the selection as it
    // was.
    setSelected(getChildAt(selectIndex));
  }

  public ChipItem getSelection() {
    return selection;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    final int childCount = getChildCount();
    final int maxWidth = (right - left) - getPaddingRight();
    int currentX = getPaddingLeft();
    int currentLineCount = 1;

    for (int i = 0; i < childCount; i++) {
      final View child = getChildAt(i);
      final int childWidth = child.getMeasuredWidth();
      final int childHeight = child.getMeasuredHeight();
      int currentRight = currentX + childWidth;

      if (currentRight > maxWidth) {
        currentRight = childWidth + getPaddingLeft();
        currentLineCount += 1;
      }
      // Line bottoms assume every chip has the current child's height: line n ends at n*h plus
      // (n-1) vertical gaps.
      int currentBottom = currentLineCount * childHeight + (currentLineCount - 1) * (int) verticalSpacing;

      child.layout(currentRight - childWidth, currentBottom - childHeight, currentRight, currentBottom);
      currentX = (int) (currentRight + horizontalSpacing);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
    int currentLineLeft = 0;
    int currentLineHeight = 0;
    int currentLineCount = 1;

    final int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = getChildAt(i);
      // Measuring with 0, 0 gives both dimensions an UNSPECIFIED spec, so each chip takes its
      // natural size, which the wrap test then uses.
      child.measure(0, 0);
      final int childWidth = child.getMeasuredWidth();
      final int childHeight = child.getMeasuredHeight();
      if (currentLineLeft + childWidth > maxWidth) {
        // New line
        currentLineLeft = 0;
        currentLineCount += 1;
      }

      currentLineLeft += (int) (childWidth + horizontalSpacing);
      // Only the last child's line count matters, so the height is that line's bottom. For 2 lines
      // of 40px with a 10px gap, it is 90px before the 2dp bottom padding is added.
      currentLineHeight = childHeight * currentLineCount + (currentLineCount - 1) * (int) verticalSpacing;
    }

    setMeasuredDimension(
        MeasureSpec.getSize(widthMeasureSpec), currentLineHeight + (int) bottomPadding);
  }

  public void setItemClickListener(ItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
    bindItemClicks();
  }

  public interface ItemClickListener {
    void onItemClick(ChipGroup group, View item, int pos);
  }
}
