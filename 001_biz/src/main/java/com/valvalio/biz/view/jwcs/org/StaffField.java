/*
 * Renders a staff picker field backed by a popup page. It builds a query string from the
 * component's abstract flags and installs it as a JavaScript action that opens the staff selection
 * page. It then fills in the field's value and "id|name" display text, and hands rendering to
 * BasePopupField. The action, value and text are all set before the call to super.renderComponent.
 */
package com.valvalio.biz.view.jwcs.org;

import com.valvalio.biz.util.StaticUtil;
import com.valvalio.biz.view.jwcs.BasePopupField;
import com.valvalio.common.util.Utility;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

public abstract class StaffField extends BasePopupField {

    @Override
    public abstract void setAction(String action);

    public abstract String getAreaId();

    public abstract String getDeptId();

    public abstract String getAreaName();

    public abstract String getDeptName();

    @Override
    public abstract String getBeforeAction();

    public abstract boolean isEnableArea();

    public abstract boolean isEnableDepart();

    public abstract boolean isBlank();
    
    public abstract boolean isMulti();

    public abstract boolean isOpen();

    public abstract boolean isCheckDeptKind();
    
    public abstract boolean isNeedStaffTag();
    
    public abstract String getStaffTags();

    @Override
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle,
            String fieldName, String textName) {

        StringBuilder parameters = new StringBuilder();

        // Every parameter begins with "&". For example, with fieldName "staff" and multi off, the
        // string starts "&field_name=staff&multi=false&isopen=".
        parameters.append("&field_name=").append(fieldName);

        parameters.append("&multi=").append(isMulti()).append("&isopen=")
                .append(isOpen()).append("&isblank=").append(isBlank());

        parameters.append("&check_dept_kind=").append(isCheckDeptKind());
        parameters.append("&enable_area=").append(
                isEnableArea() ? "true" : "false");
        parameters.append("&enable_depart=")
                .append(isEnableDepart() ? "true" : "false");
        parameters.append("&need_stafftag=").append(isNeedStaffTag() ? "true" : "false");
        // StringBuilder appends a null tag list as the text "null".
        parameters.append("&staff_tags=").append(getStaffTags());

        // At click time the built string is joined in JavaScript with the element's own
        // 'parameters' attribute, and fieldName is passed again as the last argument.
        setAction("javascript:popupPage('biz.org.StaffSelect','initStaffSelect','"
                + parameters.toString()
                + "&' + this.getAttribute('parameters'),'选择员工',750, null,'"
                + fieldName + "');");

        String staffId = getValue();
        String staffId_name = getText();
        // There are three cases: a value with text is kept as is, a value without text has its
        // name looked up, and a missing value falls back to the visit's staff.
        if (staffId != null) {
            setValue(staffId);
            if (staffId_name != null) {
                setText(staffId_name);
            } else {
                try {
                    // An empty id shows the fixed all-staff label. Any other id becomes id, "|",
                    // then the STAFF_NAME found for that STAFF_ID in TD_M_STAFF.
                    setText("".equals(staffId) ? "全部员工" : staffId
                            + "|"
                            + StaticUtil.getStaticValueDataSource(getVisit(),
                                    "sys", "TD_M_STAFF", "STAFF_ID",
                                    "STAFF_NAME", staffId));
                } catch (Exception ex) {
                    // A failed lookup is only logged, so the text stays unset and rendering goes
                    // on.
                    Utility.error(ex);
                }
            }
        } else {
            // When blank is allowed and there is no value, the field stays empty.
            if (!isBlank()) {
                setValue(getVisit().getStaffId());
                setText(getVisit().getStaffId() + "|" + getVisit().getStaffName());
            }
        }

        super.renderComponent(writer, cycle, fieldName, textName);
    }

    @Override
    protected void renderField(IMarkupWriter writer, IRequestCycle cycle,
            String fieldName, String textName) {
        // The parent's field markup is wrapped in a span with class e_elements.
        writer.begin("span");
        writer.attributeRaw("class", "e_elements");
        super.renderField(writer, cycle, fieldName, textName);
        writer.end("span");
   }

}
