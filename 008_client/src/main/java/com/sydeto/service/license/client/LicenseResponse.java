package com.sydeto.service.license.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The activation server's answer, read with JAXB: an error code and message, or the encoded
 * licences.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseResponse {

    private Integer errorCode;

    private String errorMessage;

    private String license;

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getLicense() {
        return license;
    }
}
