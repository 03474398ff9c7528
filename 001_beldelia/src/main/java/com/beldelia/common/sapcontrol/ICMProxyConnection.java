package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ICMProxyConnection complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ICMProxyConnection">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="conid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="role" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="peer-address" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="peer-port" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="local-address" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="local-port" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="status" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="nihdl" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="socket" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="partner" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="internal-convid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="external-convid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="snc-context-length" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="failover-status" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="disconnect-time" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="objectid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="tid-uid-mode" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ICMProxyConnection", propOrder = {
    "conid",
    "role",
    "peerAddress",
    "peerPort",
    "localAddress",
    "localPort",
    "status",
    "nihdl",
    "socket",
    "partner",
    "internalConvid",
    "externalConvid",
    "sncContextLength",
    "failoverStatus",
    "disconnectTime",
    "objectid",
    "tidUidMode"
})
public class ICMProxyConnection {

    // Declaration order does not matter here, because marshalling follows propOrder, which lists
    // every bound field by its Java name, not its XML name. Optional string elements such as this
    // one stay null when absent.
    protected String conid;
    protected String role;
    // The XML names contain hyphens, which Java identifiers cannot hold, so each such field names
    // its element explicitly. Without the name, the field would bind to "peerAddress" and the
    // incoming element would be skipped with no error.
    @XmlElement(name = "peer-address")
    protected String peerAddress;
    // Required in the schema, so a primitive int. If the element is missing anyway, the field
    // keeps its default of 0, which cannot be told apart from a real port 0.
    @XmlElement(name = "peer-port")
    protected int peerPort;
    @XmlElement(name = "local-address")
    protected String localAddress;
    // Required and primitive like peerPort, so it reads 0 when the element was not sent.
    @XmlElement(name = "local-port")
    protected int localPort;
    protected String status;
    // nihdl and socket are also required ints; an absent element leaves 0, not null.
    protected int nihdl;
    protected int socket;
    protected String partner;
    @XmlElement(name = "internal-convid")
    protected String internalConvid;
    @XmlElement(name = "external-convid")
    protected String externalConvid;
    // An optional int element, so it is boxed: null means the element was absent, which a
    // primitive could not express. Unboxing a null value into an int throws NullPointerException.
    @XmlElement(name = "snc-context-length")
    protected Integer sncContextLength;
    @XmlElement(name = "failover-status")
    protected String failoverStatus;
    // Kept as the raw text from the response. No date parsing happens here, so any ordering or
    // arithmetic on it is up to the caller.
    @XmlElement(name = "disconnect-time")
    protected String disconnectTime;
    protected String objectid;
    // Hyphenated element name, so the mapping is explicit. The propOrder entry uses the Java name
    // tidUidMode.
    @XmlElement(name = "tid-uid-mode")
    protected String tidUidMode;

    /**
     * Gets the value of the conid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConid() {
        return conid;
    }

    /**
     * Sets the value of the conid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConid(String value) {
        this.conid = value;
    }

    /**
     * Gets the value of the role property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRole() {
        return role;
    }

    /**
     * Sets the value of the role property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRole(String value) {
        this.role = value;
    }

    /**
     * Gets the value of the peerAddress property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPeerAddress() {
        return peerAddress;
    }

    /**
     * Sets the value of the peerAddress property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPeerAddress(String value) {
        this.peerAddress = value;
    }

    /**
     * Gets the value of the peerPort property.
     * 
     */
    public int getPeerPort() {
        // Returns 0 both for port 0 and for a missing element.
        return peerPort;
    }

    /**
     * Sets the value of the peerPort property.
     * 
     */
    public void setPeerPort(int value) {
        this.peerPort = value;
    }

    /**
     * Gets the value of the localAddress property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLocalAddress() {
        return localAddress;
    }

    /**
     * Sets the value of the localAddress property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLocalAddress(String value) {
        this.localAddress = value;
    }

    /**
     * Gets the value of the localPort property.
     * 
     */
    public int getLocalPort() {
        return localPort;
    }

    /**
     * Sets the value of the localPort property.
     * 
     */
    public void setLocalPort(int value) {
        this.localPort = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatus(String value) {
        this.status = value;
    }

    /**
     * Gets the value of the nihdl property.
     * 
     */
    public int getNihdl() {
        return nihdl;
    }

    /**
     * Sets the value of the nihdl property.
     * 
     */
    public void setNihdl(int value) {
        this.nihdl = value;
    }

    /**
     * Gets the value of the socket property.
     * 
     */
    public int getSocket() {
        return socket;
    }

    /**
     * Sets the value of the socket property.
     * 
     */
    public void setSocket(int value) {
        this.socket = value;
    }

    /**
     * Gets the value of the partner property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPartner() {
        return partner;
    }

    /**
     * Sets the value of the partner property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPartner(String value) {
        this.partner = value;
    }

    /**
     * Gets the value of the internalConvid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInternalConvid() {
        return internalConvid;
    }

    /**
     * Sets the value of the internalConvid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInternalConvid(String value) {
        this.internalConvid = value;
    }

    /**
     * Gets the value of the externalConvid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExternalConvid() {
        return externalConvid;
    }

    /**
     * Sets the value of the externalConvid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExternalConvid(String value) {
        this.externalConvid = value;
    }

    /**
     * Gets the value of the sncContextLength property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getSncContextLength() {
        // May return null. Guard before arithmetic or assigning to an int.
        return sncContextLength;
    }

    /**
     * Sets the value of the sncContextLength property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setSncContextLength(Integer value) {
        // Setting null leaves the element out of marshalled output, because it is not declared
        // nillable.
        this.sncContextLength = value;
    }

    /**
     * Gets the value of the failoverStatus property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFailoverStatus() {
        return failoverStatus;
    }

    /**
     * Sets the value of the failoverStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFailoverStatus(String value) {
        this.failoverStatus = value;
    }

    /**
     * Gets the value of the disconnectTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDisconnectTime() {
        return disconnectTime;
    }

    /**
     * Sets the value of the disconnectTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDisconnectTime(String value) {
        this.disconnectTime = value;
    }

    /**
     * Gets the value of the objectid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObjectid() {
        return objectid;
    }

    /**
     * Sets the value of the objectid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObjectid(String value) {
        this.objectid = value;
    }

    /**
     * Gets the value of the tidUidMode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTidUidMode() {
        return tidUidMode;
    }

    /**
     * Sets the value of the tidUidMode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTidUidMode(String value) {
        this.tidUidMode = value;
    }

}
