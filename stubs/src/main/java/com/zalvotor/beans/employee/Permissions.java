/*
 * Stand-in for the Zalvotor beans library's permissions (not available here):
 * the JAXB bean of the permissions XML kept in ROLES.PERMISSIONS,
 * e.g. <permissions><class name="orders.read"/></permissions>.
 */
package com.zalvotor.beans.employee;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "permissions")
@XmlAccessorType(XmlAccessType.FIELD)
public class Permissions implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "class")
    private List<ClassType> clazz;

    public List<ClassType> getClazz() {
        if (clazz == null) {
            clazz = new ArrayList<ClassType>();
        }
        return clazz;
    }
}
