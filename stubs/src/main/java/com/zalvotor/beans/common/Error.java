/*
 * Stand-in for the Zalvotor beans library's error body (not available here):
 * a JAXB root element that Jackson also writes.
 */
package com.zalvotor.beans.common;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "error")
public class Error {

    private String code;
    private String description;
    private String additionalInfo;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    @Override
    public String toString() {
        return "Error{code=" + code + ", description=" + description + "}";
    }
}
