/*
 * Stand-in for the Zalvotor beans library's permission entry (not available here):
 * one <class name="..."/> of the permissions XML; its name is the permission.
 */
package com.zalvotor.beans.employee;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class ClassType implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private String name;

    public String getName() {
        return name;
    }
}
