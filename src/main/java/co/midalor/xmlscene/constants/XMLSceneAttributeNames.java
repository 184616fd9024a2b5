/*
 * Declares the attribute name strings as constants of an interface, so each field is implicitly
 * public, static and final and can be read through the interface name or by implementing it.
 */
package co.midalor.xmlscene.constants;

public interface XMLSceneAttributeNames {

    String XML_FILE = "xmlFile";
    String ANIMATION_DURATION = "animationDuration";
    /**
     * The constant name and its value differ here, so markup must use the literal "cells" and not
     * a form of the constant name.
     */
    String LIST_VIEW_CONTENT_TYPE = "cells";
    String AUTORESIZING_MASK = "autoresizingMask";
    String AUTOCAPITALIZATION_TYPE = "autocapitalizationType";
    String BACKGROUND_IMAGE = "backgroundImage";
    String BACKGROUND_COLOR = "backgroundColor";
    String BORDER_STYLE = "borderStyle";
    String BORDER_IMAGE = "borderImage";
    String EDGE_INSETS = "edgeInsets";
    String FRAME = "frame";
    String FONT = "font";
    String HIDDEN = "hidden";
    String ID = "id";
    /**
     * This value uses an underscore, unlike the camel-case values around it, so it must be matched
     * exactly as written.
     */
    String IMAGE_SELECTED = "image_selected";
    String IMAGE = "image";
    String INDICATOR_DIAMETER = "indicatorDiameter";
    String INDICATOR_SPACE = "indicatorSpace";
    String IMPLEMENTER = "implementer";
    String KEYBOARD_TYPE = "keyboardType";
    String LAYOUT = "layout";
    String LINE_BREAK_MODE = "lineBreakMode";
    String MARGIN = "margin";
    String NUMBER_OF_LINES = "numberOfLines";
    String OFF_IMAGE = "offImage";
    String ON_IMAGE = "onImage";
    String ON_TAP = "onTap";
    String ORIGIN = "origin";
    String PAGING_ENABLED = "pagingEnabled";
    String PADDING = "padding";
    String PLACEHOLDER = "placeholder";
    String POSITION = "position";
    String SECURE_TEXT_ENTRY = "secureTextEntry";
    String SEPARATOR_STYLE = "separatorStyle";
    String SIZE = "size";
    String TEXT_ALIGNMENT = "textAlignment";
    String TEXT_COLOR = "textColor";
    String TEXT_DECORATION = "textDecoration";
    /**
     * The value omits the "text" prefix of the constant name and reads just "shadowColor"; the
     * shadow offset below follows the same pattern.
     */
    String TEXT_SHADOW_COLOR = "shadowColor";
    String TEXT_SHADOW_OFFSET = "shadowOffset";
    String TEXT = "text";
    String TITLE_EDGE_INSETS = "titleEdgeInsets";
    String TITLE = "title";
    String VIEW_TYPE = "viewType";
    String VIEW_CONTROLLER_INSETS = "viewControllerInsets";
    String SHOWS_HORIZONTAL_SCROLL_INDICATOR = "showsHorizontalScrollIndicator";
    String SHOWS_VERTICAL_SCROLL_INDICATOR = "showsVerticalScrollIndicator";

}
