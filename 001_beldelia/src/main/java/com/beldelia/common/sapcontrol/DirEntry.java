package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DirEntry complex type.
 * <p>
 * No field of it is read by this program.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DirEntry")
public class DirEntry {


}
