/*
 * Lays out a parent view's children in one line, either vertical or horizontal. The constructor
 * parses the attribute string once: the first word sets the orientation and the first integer in
 * the second word sets the gap in dp. apply converts that gap to pixels and picks one of two
 * paths. For a PCustomLayout it stacks each child after the previous one through accumulated top
 * or left margins. For any other ViewGroup it sets LinearLayout margins on the existing children
 * and then sets a LinearLayout's orientation.
 */
package co.midalor.xmlscene.view.layout;

import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.impl.PCustomLayout;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinearViewLayoutStrategy implements IViewLayoutStrategy {

    /**
     * Stays true when the attributes are null or blank, so the default layout is vertical.
     */
    protected boolean isVertical = true;
    /**
     * The input is trimmed before splitting on runs of spaces, so the first token is never empty.
     */
    private static final String ATTRIBUTES_SEPARATOR = " +";

    /**
     * Held in dp and converted to pixels on each apply call, using the parent's display metrics.
     */
    private int childMargins = 0;

    /**
     * For example, "horizontal 8" gives a horizontal layout with 8, and "vertical m-5" gives -5.
     * Any first word other than "vertical" means horizontal. A second word with no digits leaves
     * the margin at 0, and a digit run beyond int range makes parseInt throw.
     */
    public LinearViewLayoutStrategy(String attributes) {
        if (attributes == null) {
            return;
        }
        attributes = attributes.trim();
        if (TextUtils.isEmpty(attributes)) {
            return;
        }
        String[] attrs = attributes.split(ATTRIBUTES_SEPARATOR);
        if (attrs.length > 0) {
            this.isVertical = "vertical".equalsIgnoreCase(attrs[0]);
        }
        if (attrs.length > 1) {
            Pattern numsPattern = Pattern.compile("[-+]?[0-9]+");
            Matcher matcher = numsPattern.matcher(attrs[1]);
            if (matcher.find()) {
                this.childMargins = Integer.parseInt(matcher.group());
            }
        }
    }

    @Override
    public void apply(View parentView, List<BuildingResult> childViews) {

        DisplayMetrics metrics = parentView.getContext().getResources().getDisplayMetrics();
        // The pixel value is truncated by the cast. At density 1.5, a 3 dp margin gives 4.5 and
        // becomes 4.
        int childMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.childMargins, metrics);

        if (parentView instanceof ViewGroup) {
            // The PCustomLayout check comes before the general ViewGroup path because that layout
            // positions children by accumulated margins rather than by flow.
            if (parentView instanceof PCustomLayout) {
                processLayout((PCustomLayout) parentView, childViews, childMargin);
            } else {
                processLayout((ViewGroup) parentView, childViews, childMargin);
            }
            // Orientation is set only on a LinearLayout; other groups get only the margins.
            if (parentView instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) parentView;
                linearLayout.setOrientation(this.isVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            }
        }
    }

    /**
     * Skipped entries do not advance the index, so the first usable child gets index 0 and no
     * offset from a previous view.
     */
    private void processLayout(PCustomLayout parentView, List<BuildingResult> childContainers, int childMargin) {
        if (childContainers != null) {
            View previousView = null;
            int index = 0;
            for (BuildingResult builderContainer : childContainers) {
                if (builderContainer == null || builderContainer.builder == null || builderContainer.view == null) {
                    continue;
                }
                setupChildParams(previousView, builderContainer.view, index, isVertical, childMargin);
                previousView = builderContainer.view;
                index++;
            }
        }
    }

    /**
     * Indexes the container list by child position, so the list must have at least as many entries
     * as the group has children, in the same order. A null entry in that range would throw.
     */
    private void processLayout(ViewGroup view, List<BuildingResult> containers, int childMargin) {
        int childCount = view.getChildCount();

        for (int i = 0; i < childCount; i++) {
            boolean isLastChild = (i == childCount - 1);
            setupChild(containers.get(i).view, childMargin, i, isLastChild);
        }
        view.invalidate();
    }

    private void setupChild(View child, int childMargin, int index, boolean isLastChild) {
        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        // Children with other layout parameter types are left unchanged.
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
            setupChildParams(params, childMargin, isLastChild);
            child.postInvalidate();
        }
    }

    /**
     * Each child gets a leading margin and only the last child also gets a trailing one. With a
     * margin of 10 and three children, every gap and both outer edges measure 10.
     */
    private void setupChildParams(LinearLayout.LayoutParams params, int childMargin, boolean isLastChild) {
        if (this.isVertical) {
            params.topMargin = childMargin;
            if (isLastChild) {
                params.bottomMargin = childMargin;
            }
        } else {
            params.leftMargin = childMargin;
            if (isLastChild) {
                params.rightMargin = childMargin;
            }
        }
    }

    // Places the view right after the previous one by offsetting its top or left margin.
    private static void setupChildParams(View previousView, View view, int index, boolean isVertical, int margin){
        PCustomLayout.LayoutParams previousParams = null;
        // The cast requires the view to carry PCustomLayout parameters or none. When there are
        // none, wrap-content parameters are created.
        PCustomLayout.LayoutParams params = (PCustomLayout.LayoutParams) view.getLayoutParams();
        if (params == null) {
            params = new PCustomLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int previousV = 0;
        int previousH = 0;
        // Offsets add up. Heights of 40 with margin 10 give tops of 10, 60 and 110. A wrap-content
        // or match-parent size is a negative constant, so the measured size stands in for it.
        if (index > 0 && previousView!= null) {
            previousParams = (PCustomLayout.LayoutParams) previousView.getLayoutParams();
            previousView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The previous top margin already holds that view's accumulated offset, so the sum
            // lands on its bottom edge.
            previousV = (previousParams.height < 0 ? previousView.getMeasuredHeight() : previousParams.height) + previousParams.topMargin;
            previousH = (previousParams.width < 0 ? previousView.getMeasuredWidth() : previousParams.width) + previousParams.leftMargin;
        }
        if (isVertical) {
            params.topMargin = previousV + margin;
        } else {
            // Only the axis of stacking changes; the other margins keep their values.
            params.leftMargin =  previousH + margin;
        }
        // Needed so that freshly created parameters are attached and the new margin takes effect.
        view.setLayoutParams(params);
    }
}
