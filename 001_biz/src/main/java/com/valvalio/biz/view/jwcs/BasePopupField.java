package com.valvalio.biz.view.jwcs;

import com.valvalio.biz.view.BizComponent;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

/**
 * <p>
 * Description :弹出选择框组件基类
 * </p>
 * A hidden input holding the value (named after the component id), a read-only text input
 * showing the text (named id + "_name") and a button whose onclick runs
 * {@code beforeAction} and then {@code action}, the script that opens the picker. The button
 * carries the {@code parameters} attribute, extra query text the picker script reads. The markup
 * is written here; the component's template is not rendered.
 */
public abstract class BasePopupField extends BizComponent {

    /** 选中值 */
    public abstract String getValue();

    public abstract void setValue(String value);

    /** 显示文本 */
    public abstract String getText();

    public abstract void setText(String text);

    /** 打开选择框的脚本 */
    public abstract String getAction();

    public abstract void setAction(String action);

    /** 打开选择框之前执行的脚本 */
    public abstract String getBeforeAction();

    /** 传给选择框的附加参数(按钮的parameters属性) */
    public abstract String getParameters();

    /**
     * Nothing is rendered during a rewind pass.
     */
    @Override
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        if (cycle.isRewinding()) {
            return;
        }
        String fieldName = getId();
        // These names are fixed here. Subclasses can pass other names through the four-argument
        // overload.
        renderComponent(writer, cycle, fieldName, fieldName + "_name");
    }

    /**
     * Writes the hidden value input, then the field ({@link #renderField}).
     */
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle,
            String fieldName, String textName) {
        writer.beginEmpty("input");
        writer.attribute("type", "hidden");
        writer.attribute("id", fieldName);
        writer.attribute("name", fieldName);
        // A null value is written as an empty attribute, never as the text "null".
        writer.attribute("value", nvl(getValue()));
        writer.closeTag();

        renderField(writer, cycle, fieldName, textName);
    }

    /**
     * Writes the read-only text input and the button that opens the picker.
     */
    protected void renderField(IMarkupWriter writer, IRequestCycle cycle,
            String fieldName, String textName) {
        writer.beginEmpty("input");
        writer.attribute("type", "text");
        writer.attribute("id", textName);
        writer.attribute("name", textName);
        writer.attribute("value", nvl(getText()));
        // The user cannot type the text; it changes only by script.
        writer.attribute("readonly", "readonly");
        writer.closeTag();

        String onclick = nvl(getAction());
        String before = getBeforeAction();
        // A before-script that is null or only blanks is ignored. Otherwise it runs first, joined
        // by ";": before "check()" and action "open()" give "check();open()".
        if (before != null && before.trim().length() > 0) {
            onclick = before + ";" + onclick;
        }

        writer.beginEmpty("input");
        writer.attribute("type", "button");
        writer.attribute("id", fieldName + "_button");
        writer.attribute("value", "...");
        // parameters is not a standard HTML attribute. It is always written, and is empty when
        // unset.
        writer.attribute("parameters", nvl(getParameters()));
        writer.attribute("onclick", onclick);
        writer.closeTag();
    }

    private static String nvl(String str) {
        return str == null ? "" : str;
    }
}
